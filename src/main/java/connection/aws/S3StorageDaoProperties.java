/*
 * Maps the four S3-specific S3Storage settings to and from a Properties store, on top of the base
 * storage properties. Keys are built from a prefix and S3Storage's property names. Loading reads
 * each key with a default, saving writes each value as text and combines the modified flags, and
 * delete removes the same four keys.
 */
package connection.aws;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.frameworks.util.ConversionUtils;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

/**
 * DAO properties for {@link S3Storage}.
 */
public class S3StorageDaoProperties extends StorageDaoProperties {

	/**
	 * Constructor.
	 */
	public S3StorageDaoProperties() {
		// Starts from an empty Properties set.
		this(new Properties());
	}

	public S3StorageDaoProperties(Properties pProperties) {
		super(pProperties);
	}

	@Override
	public void delete(String pKeyPrefix,
			Storage pStorage) {
		super.delete(pKeyPrefix, pStorage);
		String k = key(pKeyPrefix, S3Storage.PROPERTY_SERVER_SIDE_ENCRYPTION);
		removeProperty(k);
		k = key(pKeyPrefix, S3Storage.PROPERTY_STORAGE_CLASS);
		removeProperty(k);
		k = key(pKeyPrefix, S3Storage.PROPERTY_VIRTUAL_PATH);
		removeProperty(k);
		k = key(pKeyPrefix, S3Storage.PROPERTY_VIRTUAL_PATH_ENABLED);
		removeProperty(k);
	}

	@Override
	public StorageE getType() {
		return StorageE.S3;
	}

	@Override
	protected void loadProperties(String pKeyPrefix,
			Storage pStorage, boolean pIsShared) {
		super.loadProperties(pKeyPrefix, pStorage, pIsShared);
		S3Storage s = (S3Storage) pStorage;
		String k = key(pKeyPrefix, S3Storage.PROPERTY_SERVER_SIDE_ENCRYPTION);
		// Missing or unparsable enum text falls back to the S3Storage defaults, the virtual path
		// to the Walrus default, and the flag to false.
		s.setServerSideEncryption((S3Options.ServerSideEncryption) ConversionUtils.toEnumL(
				S3Options.ServerSideEncryption.class, getProperty(k), S3Storage.DEFAULT_SERVER_SIDE_ENCRYPTION));
		k = key(pKeyPrefix, S3Storage.PROPERTY_STORAGE_CLASS);
		s.setStorageClass((S3Options.StorageClass) ConversionUtils.toEnumL(S3Options.StorageClass.class, getProperty(k),
				S3Storage.DEFAULT_STORAGE_CLASS));
		k = key(pKeyPrefix, S3Storage.PROPERTY_VIRTUAL_PATH);
		s.setVirtualPath(getProperty(k, S3Host.DEFAULT_EUCALYPTUS_VIRTUAL_PATH));
		k = key(pKeyPrefix, S3Storage.PROPERTY_VIRTUAL_PATH_ENABLED);
		s.setVirtualPathEnabled(ConversionUtils.toBooleanLogErrors(getProperty(k), S3Storage.DEFAULT_VIRTUAL_PATH_ENABLED));
	}

	@Override
	protected boolean saveProperties(String pKeyPrefix,
			Storage pStorage, boolean pIsShared) {
		boolean modified = super.saveProperties(pKeyPrefix, pStorage, pIsShared);
		S3Storage s = (S3Storage) pStorage;
		String k = key(pKeyPrefix, S3Storage.PROPERTY_SERVER_SIDE_ENCRYPTION);
		// Concatenating with "" writes each enum's or boolean's string form, which loading parses
		// back. Each result is ORed in, so one change anywhere, including in the base save, makes
		// the method return true.
		modified |= setProperty2(k, s.getServerSideEncryption() + "");
		k = key(pKeyPrefix, S3Storage.PROPERTY_STORAGE_CLASS);
		modified |= setProperty2(k, s.getStorageClass() + "");
		k = key(pKeyPrefix, S3Storage.PROPERTY_VIRTUAL_PATH);
		modified |= setProperty2(k, s.getVirtualPath());
		k = key(pKeyPrefix, S3Storage.PROPERTY_VIRTUAL_PATH_ENABLED);
		modified |= setProperty2(k, s.isVirtualPathEnabled() + "");
		return modified;
	}
}
