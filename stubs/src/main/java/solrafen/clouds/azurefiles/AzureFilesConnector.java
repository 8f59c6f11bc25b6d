/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.azurefiles;

import solrafen.clouds.storage.LocalFolderSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

/**
 * Azure Files session over the stand-in's local folder (see {@link LocalFolderSession}), scheme
 * "azure-files". The host of the file service endpoint picks the folder, whose sub-folders are the
 * shares; connecting needs the endpoint and the key.
 */
public class AzureFilesConnector extends LocalFolderSession {

    private final AzureFilesServiceConfig mServiceConfig = new AzureFilesServiceConfig();
    private AzureFilesAccess mAccess;

    public AzureFilesConnector() {
        super("azure-files");
    }

    /**
     * Takes the endpoint and the key from the access.
     */
    public void configureFromAccess(AzureFilesAccess pAccess) {
        mAccess = pAccess;
        mServiceConfig.setFileServiceEndpoint(pAccess == null || pAccess.getCredentials() == null ? null
                : pAccess.getCredentials().getFileServiceEndpoint());
    }

    public AzureFilesServiceConfig getServiceConfig() {
        return mServiceConfig;
    }

    @Override
    protected AzureFilesServiceConfig getConfig() {
        return mServiceConfig;
    }

    @Override
    protected void checkCredentials() throws BrowseException {
        if (mAccess == null || mAccess.getCredentials() == null) {
            throw new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, "Missing credentials");
        }
        requireCredentials(mAccess.getCredentials().getFileServiceEndpoint(), mAccess.getCredentials().getPassword());
    }
}
