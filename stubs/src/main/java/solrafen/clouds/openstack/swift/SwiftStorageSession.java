/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.remote.IdAndKeyAuthProvider;

/**
 * Swift session that logs in with a user id and a password (Keystone v3); set the identity URL,
 * region and project on its configuration.
 */
public class SwiftStorageSession extends SwiftSession {

    public SwiftStorageSession(final String pUserId, final String pPassword) {
        super(new IdAndKeyAuthProvider() {
            @Override
            public String getAccessId() {
                return pUserId;
            }

            @Override
            public String getSecretKey() {
                return pPassword;
            }
        });
    }
}
