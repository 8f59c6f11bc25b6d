package connection.azure;

import solrafen.frameworks.util.Constants;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.soyatec.windowsazure.authenticate.Base64;

import utils.NetworkUtils;

public class AzureStorage extends CloudStorage
{

	// ======================================================================
	// Constants
	// ======================================================================
	/**
	 * PropertyChangeListener property
	 */
	public static final String	PROPERTY_AZURE_API			= "azureApi";

	// ======================================================================
	// Internal Data
	// ======================================================================
	private AzureApi			mAzureApi					= AzureApi.BLOCK;

	// ====================================================================================
	// "Public" API
	// ====================================================================================
	public AzureApi getAzureApi()
	{
		return mAzureApi;
	}

	public void setAzureApi(AzureApi pAzureApi)
	{
		AzureApi oldValue = mAzureApi;
		mAzureApi = pAzureApi;
		// Listeners receive the old value and the new one, after the field has changed.
		firePropertyChange(PROPERTY_AZURE_API, oldValue, mAzureApi);
	}

	// ====================================================================================
	// Overrides Storage
	// ====================================================================================
	@Override
	public String getDefaultHost()
	{
		return AzureHost.DEFAULT_HTTP_HOST;
	}

	@Override
	public int getDefaultPort()
	{
		// The default port is the HTTPS one (443), matching browsing over HTTPS.
		return AzureHost.DEFAULT_HTTPS_PORT;
	}

	@Override
	public StorageE getType()
	{
		return StorageE.AZURE;
	}

	@Override
	public String getStorageRootUrl()
	{
		// Without a login id the URL is empty, even if a host is set.
		if (getLoginId().length() == 0)
		{
			return Constants.EMPTY_STR;
		}
		StringBuilder storageRoot = new StringBuilder();
		storageRoot.append(getType().getScheme());
		storageRoot.append("://");
		storageRoot.append(NetworkUtils.encodeForURI(getLoginId()));
		storageRoot.append(":");
		storageRoot.append(NetworkUtils.encodeForURI(getLoginKey()));
		storageRoot.append("@");
		storageRoot.append(NetworkUtils.encodeForURI(getHost()));
		// BLOCK is the default and is left out. PAGE appends "?solrafen.azure.api=PAGE".
		if (getAzureApi() != AzureApi.BLOCK)
		{
			storageRoot.append("?solrafen.azure.api=" + getAzureApi());
		}
		return (storageRoot.toString());
	}

	String getBase64EncodedSharedAccessSignature()
	{
		return getBase64EncodedSharedAccessSignature(getLoginKey());
	}

	// ====================================================================================
	// Enumeration
	// ====================================================================================
	public static enum AzureApi
	{
		BLOCK, PAGE;

		/**
		 * Helper method to convert from String to enum value. Using our own
		 * method as Enum.valueOf() methods are case sensitive and likely to
		 * cause NPE.
		 *
		 * @param pValue
		 *            The String form of the enum value.
		 * @return The enum value.
		 */
		public static AzureApi fromString(String pValue)
		{
			// Null or empty maps to BLOCK, which is what toString writes for BLOCK.
			if ((null == pValue) || pValue.isEmpty())
			{
				return BLOCK;
			}
			// Matching ignores case, so "page" gives PAGE. An unknown name still throws
			// IllegalArgumentException from valueOf.
			return AzureApi.valueOf(pValue.toUpperCase(Locale.US));
		};

		/**
		 * Helper method to convert from enum value to String.
		 *
		 * @param pValue
		 *            The enum value.
		 * @return The String form of the enum value.
		 */
		public static String toString(AzureApi pValue)
		{
			if (null == pValue)
			{
				return Constants.EMPTY_STR;
			}
			// BLOCK is stored as an empty string, and fromString maps it back to BLOCK.
			if (pValue == BLOCK)
			{
				return Constants.EMPTY_STR;
			}
			return (pValue.name());
		};
	}

	// ====================================================================================
	// Internal Utilities
	// ====================================================================================
	static boolean isSharedAccessSignature(String pValue)
	{
		if (null == pValue)
		{
			return false;
		}
		// All four of sig=, sr=, se= and sp= must appear somewhere in the string. Only their
		// presence is checked, not their values.
		return pValue.contains("sig=") && pValue.contains("sr=") && pValue.contains("se=")
				&& pValue.contains("sp=");
	}

	static String getBase64EncodedSharedAccessSignature(String pValue)
	{
		if (!isSharedAccessSignature(pValue))
		{
			// Anything that is not SAS-shaped gives null, which callers treat as "no signature".
			return null;
		}
		try
		{
			return org.soyatec.windowsazure.authenticate.Base64.encode(pValue.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// The Java platform guarantees UTF-8, so this branch is not expected to run.
			throw new IllegalStateException("UTF-8: required encoding.");
		}
	}

}
