package node.accessControl;

/**
 * Possible actions on access control policies, used as a key for the
 * policies action map.
 */
public enum PoliciesAction {

    /** Refreshes the table of policies. */
    GET_ALL_POLICIES,

    /** Open the dialog to create a policy. */
    CREATE_POLICY,

    /** Save a new policy. */
    SAVE_POLICY,

    /** Edit (an existing) policy. */
    EDIT_POLICY,

    /** Validate the creation. */
    VALIDATE_POLICY,

    /** Update (an existing) policy. */
    UPDATE_POLICY,

    /** Delete policy, ensure confirmation first. */
    DELETE_POLICY,

    /** Save policy users */
    SAVE_USERS_POLICY,

    /** Detach a user from all policies */
    DETACH_USER_FROM_ALL

}
