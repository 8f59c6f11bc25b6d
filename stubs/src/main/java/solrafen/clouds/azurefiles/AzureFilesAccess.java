/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.azurefiles;

/**
 * How to reach an Azure Files service: its credentials.
 */
public class AzureFilesAccess {

    /**
     * The file service endpoint (e.g. https://account.file.core.windows.net) and the account key.
     */
    public static class PasswordCredentials {
        private String mFileServiceEndpoint;
        private String mPassword;

        public String getFileServiceEndpoint() {
            return mFileServiceEndpoint;
        }

        public void setFileServiceEndpoint(String pEndpoint) {
            mFileServiceEndpoint = pEndpoint;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String pPassword) {
            mPassword = pPassword;
        }
    }

    private PasswordCredentials mCredentials;

    public PasswordCredentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(PasswordCredentials pCredentials) {
        mCredentials = pCredentials;
    }
}
