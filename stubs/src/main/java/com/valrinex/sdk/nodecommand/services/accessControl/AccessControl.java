/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.accessControl;

import java.io.IOException;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.local.NodeFault;
import com.valrinex.sdk.nodecommand.local.NodeSession;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;

/**
 * The node's access-control API: policies, the users attached to them, and the resources they
 * name. Errors are {@link AccessControlException}s whose cause holds the node's status.
 */
public class AccessControl {

    private final NodeSession mSession;

    public AccessControl(NodeSession pSession) {
        mSession = pSession;
    }

    private static AccessControlException fault(NodeFault pFault) {
        return new AccessControlException(new NodeApiException(pFault.getStatus(), pFault.getMessage()));
    }

    /** @return the policies attached to the user */
    public Policy[] getUserPolicies(String pUser) throws AccessControlException, IOException {
        return mSession.call("Reading the policies of " + pUser,
                () -> mSession.getNode().getUserPolicies(mSession.getUser(), pUser), AccessControl::fault);
    }

    /**
     * @param pArn resource name, ending with "*" for all those it starts
     * @param pAction the action, by its {@link com.valrinex.sdk.nodecommand.services.accessControl.model.Actions}
     *            name or value
     * @return the resources matching pArn on which the logged-in user may do the action
     */
    public String[] getResources(String pArn, String pAction) throws AccessControlException, IOException {
        return mSession.call("Listing resources " + pArn,
                () -> mSession.getNode().getResources(mSession.getUser(), pArn, pAction), AccessControl::fault);
    }

    public void createResource(String pArn) throws AccessControlException, IOException {
        mSession.call("Adding resource " + pArn, () -> {
            mSession.getNode().createResource(mSession.getUser(), pArn);
            return null;
        }, AccessControl::fault);
    }

    public void deleteResource(String pArn) throws AccessControlException, IOException {
        mSession.call("Removing resource " + pArn, () -> {
            mSession.getNode().deleteResource(mSession.getUser(), pArn);
            return null;
        }, AccessControl::fault);
    }

    public Policy[] getAllPolicies() throws AccessControlException, IOException {
        return mSession.call("Listing policies", () -> mSession.getNode().getAllPolicies(mSession.getUser()),
                AccessControl::fault);
    }

    public Policy getPolicy(String pId) throws AccessControlException, IOException {
        return mSession.call("Reading policy " + pId, () -> mSession.getNode().getPolicy(mSession.getUser(), pId),
                AccessControl::fault);
    }

    /** @return the id of the new policy, which is its name */
    public String createPolicy(Policy pPolicy) throws AccessControlException, IOException {
        return mSession.call("Creating policy " + pPolicy.getId(),
                () -> mSession.getNode().createPolicy(mSession.getUser(), pPolicy), AccessControl::fault);
    }

    public void updatePolicy(Policy pPolicy) throws AccessControlException, IOException {
        mSession.call("Updating policy " + pPolicy.getId(), () -> {
            mSession.getNode().updatePolicy(mSession.getUser(), pPolicy);
            return null;
        }, AccessControl::fault);
    }

    /** @return false when the node has no such policy */
    public boolean deletePolicy(String pId) throws AccessControlException, IOException {
        return mSession.call("Deleting policy " + pId, () -> mSession.getNode().deletePolicy(mSession.getUser(), pId),
                AccessControl::fault);
    }

    public String[] getAttachedUsers(String pPolicyId) throws AccessControlException, IOException {
        return mSession.call("Reading the users of policy " + pPolicyId,
                () -> mSession.getNode().getAttachedUsers(mSession.getUser(), pPolicyId), AccessControl::fault);
    }

    /** Replaces the users attached to the policy. */
    public void setAttachedUsers(String pPolicyId, String[] pUsers) throws AccessControlException, IOException {
        mSession.call("Setting the users of policy " + pPolicyId, () -> {
            mSession.getNode().setAttachedUsers(mSession.getUser(), pPolicyId, pUsers);
            return null;
        }, AccessControl::fault);
    }

    /** @return true when the user was attached to a policy */
    public boolean detachUserPolicies(String pUser) throws AccessControlException, IOException {
        return mSession.call("Detaching " + pUser + " from all policies",
                () -> mSession.getNode().detachUserPolicies(mSession.getUser(), pUser), AccessControl::fault);
    }

    /** @return the node's users */
    public String[] getAllUsers() throws AccessControlException, IOException {
        return mSession.call("Listing users", () -> mSession.getNode().getAllUsers(mSession.getUser()),
                AccessControl::fault);
    }
}
