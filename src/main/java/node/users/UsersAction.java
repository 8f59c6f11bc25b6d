package node.users;

/**
 * Keys into the controller's action map; every constant needs an entry in configureActions or
 * lookups return null.
 */
public enum UsersAction {
    /** Reload the list of users. */
    GET_ALL_USERS,
    DETACH_USER
}
