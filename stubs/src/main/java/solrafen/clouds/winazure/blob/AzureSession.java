/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.winazure.blob;

import solrafen.clouds.storage.LocalFolderSession;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;

/**
 * Azure blob session over the stand-in's local folder (see {@link LocalFolderSession}), scheme
 * "azu". The access id is the storage account, the secret its key (or a Base64 shared access
 * signature); the account's endpoint <code>&lt;account&gt;.&lt;endpoint&gt;</code> picks the folder,
 * whose sub-folders are the containers.
 */
public class AzureSession extends LocalFolderSession {

    private final IdAndKeyAuthProvider mAuthProvider;
    private final AzureServiceConfig mServiceConfig = new AzureServiceConfig();

    public AzureSession(IdAndKeyAuthProvider pAuthProvider) {
        super("azu");
        mAuthProvider = pAuthProvider;
    }

    public AzureServiceConfig getServiceConfig() {
        return mServiceConfig;
    }

    @Override
    protected AzureServiceConfig getConfig() {
        return mServiceConfig;
    }

    /**
     * @return "&lt;account&gt;.&lt;endpoint&gt;" unless the endpoint starts with the account already.
     */
    @Override
    protected String getFolderEndpoint() {
        // With account "acct" and the default endpoint, the host built below is
        // "acct.blob.core.windows.net". Here it only names a local folder, while the Azure service
        // takes that account's blob requests at that host.
        String account = mAuthProvider == null ? null : mAuthProvider.getAccessId();
        String endpoint = mServiceConfig.getEndpoint();
        if (account == null || account.isEmpty() || endpoint == null || endpoint.startsWith(account + ".")) {
            return endpoint;
        }
        return account + "." + endpoint;
    }

    @Override
    protected void checkCredentials() throws BrowseException {
        requireCredentials(mAuthProvider == null ? null : mAuthProvider.getAccessId(),
                mAuthProvider == null ? null : mAuthProvider.getSecretKey());
    }
}
