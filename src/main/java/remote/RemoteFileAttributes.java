/*
 * Provides FileAttributes with a RemoteFile's mode string minus its leading type character, so
 * "drwxr-xr-x" becomes "rwxr-xr-x", and gives an empty string when there is no mode.
 */
package remote;

import solrafen.frameworks.util.FileAttributes;

import java.io.File;

public class RemoteFileAttributes extends FileAttributes {
        public RemoteFileAttributes(RemoteFile pFile) { 
            super(pFile); }

        @Override
        protected String updateDescription(File pFile) {
            // remove initial type character
            String attr = ((RemoteFile)pFile).getAttributes();
            return attr == null || attr.length() == 0 
                    ? ""
                    : attr.substring(1);
        }

}
