package connection.clouds;

import connection.storage.Storage;

/**
 * Base implementation for cloud storages. It validates the login id of the storage.
 * 
 */
public abstract class CloudStorage extends Storage  {

	/**
	 * A null or empty login id is not a valid login.
	 */
	protected boolean validLogin() {
		return getLoginId() != null && getLoginId().length() > 0;
	}
}
