/*
 * Refreshes cached remote directory listings through the superclass using a direct invoker, but
 * first checks the directory's access-denied state.
 */
package remote;

import java.io.File;

import calsalor.ScpDirectoryModel;
import calsalor.ScpFileChooser;

/**
 * Directory model for files on remote systems.
 *
 */
public class RemoteScpDirectoryModel extends ScpDirectoryModel {

    public RemoteScpDirectoryModel(ScpFileChooser pFilechooser) {
        super(pFilechooser);
    }

    @Override
    protected Invoker createInvoker() {
        return new DirectInvoker();
    }

    @Override
    protected void validateFileCacheImpl(File pCurrentDir, boolean pNotifyUI) {
        if (pCurrentDir == null) {
            return;
        }

        // Every non-null directory passed here must be a RemoteFile, or the cast throws
        // ClassCastException.
        RemoteFile rmf = (RemoteFile) pCurrentDir;
        if (rmf.isAccessDeniedWithChildren()) {
            return;
        }
        // A plain access-denied mark is bypassed so the superclass refresh still runs.
        if (rmf.isAccessDenied()) {
            rmf.bypassAccessDenied();
        }

        super.validateFileCacheImpl(pCurrentDir, pNotifyUI);
    }
}
