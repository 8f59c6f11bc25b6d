/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.storage.LocalFolderSession;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;

/**
 * OpenStack Swift session over the stand-in's local folder (see {@link LocalFolderSession}),
 * scheme "swift"; the sub-folders of the endpoint's folder are the containers. Connecting needs a
 * user and a key.
 */
public class SwiftSession extends LocalFolderSession {

    private final IdAndKeyAuthProvider mAuthProvider;
    private final SwiftServiceConfig mServiceConfig = new SwiftServiceConfig();

    public SwiftSession(IdAndKeyAuthProvider pAuthProvider) {
        super("swift");
        mAuthProvider = pAuthProvider;
    }

    public SwiftServiceConfig getServiceConfig() {
        return mServiceConfig;
    }

    @Override
    protected SwiftServiceConfig getConfig() {
        return mServiceConfig;
    }

    @Override
    protected void checkCredentials() throws BrowseException {
        requireCredentials(mAuthProvider == null ? null : mAuthProvider.getAccessId(),
                mAuthProvider == null ? null : mAuthProvider.getSecretKey());
    }
}
