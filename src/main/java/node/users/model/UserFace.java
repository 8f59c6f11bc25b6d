package node.users.model;

/**
 * View wrapper around a user name.
 */
public class UserFace {
	/**
	 * Mutable: the table model renames rows in place through setUser.
	 */
	private String mUser;
	
	public UserFace(String pUser) {
		setUser(pUser);
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String pUser) {
		this.mUser = pUser;
	}

}
