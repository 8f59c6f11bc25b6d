/*
 * Holds the settings of an IBM Swift storage: a Keystone v3 credentials object and fixed defaults,
 * with no default host and port 0. getAuthProvider wraps this storage in an inner provider that
 * reads the user id and password from the credentials when asked and answers every key-file,
 * identity and prompt question with null or false.
 */
package connection.openstack;

import com.valrinex.ats.api.model.v1.ak.IbmSwiftStorageSpec;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

import remote.IRemoteHost;

public class IbmSwiftStorage extends CloudStorage {

	/**
	 * Null until setCredentials is called; the provider below reads this field on each call rather
	 * than copying it.
	 */
	private IbmSwiftStorageSpec.KeystoneV3 mCredentials; 
	
	@Override
	public String getDefaultHost() {
		return null;
	}

	@Override
	public int getDefaultPort() {
		return 0;
	}

	@Override
	public StorageE getType() {
		return StorageE.IBM_SWIFT_KEYSTONE;
	}

	public IbmSwiftStorageSpec.KeystoneV3 getCredentials() {
		return mCredentials;
	}

	public void setCredentials(IbmSwiftStorageSpec.KeystoneV3 pCredentials) {
		this.mCredentials = pCredentials;
	}
	
    public AuthProvider getAuthProvider() {
        // A new provider is built on every call, but each one reads the same outer credentials
        // field, so a later setCredentials is seen by providers created earlier.
        AuthProvider result = new AuthProvider();
        return result;
    }

	private class AuthProvider extends IRemoteHost.BaseAuthProvider {

		@Override
		public String getUser() {
			return mCredentials.getUserId();
		}

		@Override
		public String getPass() {
			return mCredentials.getPassword();
		}

		@Override
		public String getKeyFilePath() {
			return null;
		}

		@Override
		public String getIdentity() {
			return null;
		}

		@Override
		public boolean isPublicKeyAuth() {
			return false;
		}

		@Override
		public boolean maybePromptForPassphrase() {
			return false;
		}

		@Override
		public boolean isRememberLogin() {
			// Login is always reported as remembered, and no password prompt is offered.
			return true;
		}

		@Override
		public boolean promptPassword() {
			return false;
		}
		
	}

}
