/*
 * Pairs a Policy with the names of its users for display, keeping the policy non-null and the user
 * array never null.
 */
package node.accessControl.model;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;

public class PolicyFace {
	
	static final String[] NO_USER = {};
	
	private Policy mPolicy;
	private String[] mUsers;

	public PolicyFace(Policy pPolicy) {
		setPolicy(pPolicy);
		setUsers(NO_USER);
		
	}

	public Policy getPolicy() {
		return mPolicy;
	}

	public void setPolicy(Policy pPolicy) {
		if (pPolicy == null) {
			throw new IllegalArgumentException("Null policy not allowed.");
		}
		this.mPolicy = pPolicy;
	}

	/**
	 * A null array is replaced by the shared empty NO_USER array, so callers can iterate without a
	 * null check.
	 */
	public void setUsers(String[] pUsers) {
		if (pUsers == null) {
			pUsers = NO_USER;
		}
		this.mUsers = pUsers;
	}

	public String[] getUsers() {
		return mUsers;
	}
	
	
}
