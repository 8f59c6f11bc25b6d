/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity;

/**
 * How a Swift session proves its identity to the identity service.
 */
public enum IdentityMethod {
    /** User id and password (Keystone v3). */
    identityPassword
}
