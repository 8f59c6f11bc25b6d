/*
 * Persists connection peers into a flat Properties object and loads them back, using reflection
 * over fields annotated with PersistentField. Each peer's values live under keys built from its
 * UUID, while the PEERS entry holds the comma-joined list of known UUIDs; adding and deleting
 * update both. Loading walks the peer's class chain up to Peer, assigns stored strings to fields,
 * lets each StorageDao load its storage part, then runs version migration and saves again if
 * anything changed. Saving reverses this: field values become strings, are written, and are
 * compared with the old values to decide whether last-modified data must be set. Reflected field
 * lists are cached per class in two static maps.
 */
package connection;

import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.StringUtils;
import solrafen.frameworks.util.persistence.PersistentField;
import solrafen.frameworks.util.persistence.PersistentFieldDeprecated;

import connection.clouds.S3LikePeer;
import connection.storage.Storage;
import connection.storage.StorageDao;
import connection.storage.StorageE;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import model.AuditField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

public class PeerStorageWithProps implements PeerStorage {
    /**
     * Joins and splits the elements of List fields, so getFieldValue and assignFieldValue must
     * keep using the same separator.
     */
    private static final String ELEMENT_SEPARATOR = "\t";
	/**
	 * Sentinel returned when no peers are listed; callers compare against it by identity and
	 * replace it before adding, since it is unmodifiable.
	 */
	private static final Set<String> EMPTY_STRING_LIST = Collections.unmodifiableSet(new LinkedHashSet<String>());
    private static final Logger LOGGER = LoggerFactory.getLogger(PeerStorageWithProps.class);
    /**
     * Property holding the peer UUID list, for example "a,b," after two peers were committed.
     */
    static final String PEERS_KEY = "PEERS";
    static final String PEERS_SEPARATOR = ",";
	/**
	 * Both caches are created lazily and are only touched inside the synchronized
	 * getLoadableFields, which guards their access.
	 */
	private static Map<Class<?>,Field[]> sReadableFieldCache;
    private static Map<Class<?>,Field[]> sWritableFieldCache;
    private final Properties mProperties;
    private final ConnectionProvider mProvider;
    /**
     * Built once from the properties at construction; every load, save and delete iterates all of
     * them in array order.
     */
    private final StorageDao[] mStorageDaos;

    
    /**
     * Returns only the fields declared directly on pClass, not inherited ones, so callers walk
     * superclasses themselves. The first call per class and mode filters and caches the result;
     * later calls return the same cached array, so callers must not modify it.
     */
    private static synchronized Field[] getLoadableFields(Class<?> pClass, boolean pWritableOnly){
    	Map<Class<?>,Field[]> cache;
    	if(pWritableOnly){
    		if(sWritableFieldCache == null){
    			sWritableFieldCache = new HashMap<Class<?>,Field[]>(100);
    		}
    		cache = sWritableFieldCache;
    	}
    	else{
    		if(sReadableFieldCache == null){
    			sReadableFieldCache = new HashMap<Class<?>,Field[]>(100);
    		}
    		cache = sReadableFieldCache;
    	}
    	
    	Field[] result = cache.get(pClass);
    	if(result == null){
    		final Field[] fields = pClass.getDeclaredFields();
    		final ArrayList<Field> toUse = new ArrayList<Field>(fields.length);
    		for(Field field : fields){
    			// Writable mode keeps only fields whose annotation has writable set; readable mode
    			// keeps every PersistentField field.
    			if(isLoadable(field, pWritableOnly)){
    				toUse.add(field);
    			}
    		}
            
    		result = toUse.toArray(new Field[toUse.size()]);
    		cache.put(pClass, result);
    	}
        
        return result;
    }
    
    /**
     * A field qualifies only through a PersistentField annotation declared on it; any other
     * annotation is ignored, and a null field is rejected.
     */
    private static boolean isLoadable(Field pField, boolean pWritableOnly){
    	if(pField == null){
            return false;
        }

        final Annotation[] annots = pField.getDeclaredAnnotations();
        for(Annotation an : annots){
            if(an.annotationType() == PersistentField.class){
            	final PersistentField pf = ((PersistentField)an);
            	if(!pWritableOnly || pf.writable()){
            		return true;
            	}
            }
        }

        return false;
    }
    
    /**
     * Compares against the default types ignoring case, so "ssh" and "SSH" both match if either is
     * listed; null is never a default type.
     */
    static boolean isDefaultConnectionType(String pType){
    	if(pType == null){
    		return false;
    	}
    	
    	for(String s : PeerFactory.DEFAULT_CONNECTION_TYPES){
    		if(s.equalsIgnoreCase(pType)){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Creates a peer storage object with the supplied properties and factory.
     * 
     * @param pFactory Connection factory for instantiating different peer subclasses.
     * @param pProperties Connection properties to read from/write to.
     */
    PeerStorageWithProps(ConnectionProvider pFactory, Properties pProperties){
        // A null factory is allowed, but getPeerImpl then skips converting old-style peers because
        // it needs mProvider for that.
        if(pFactory == null){
            LOGGER.warn("Using default peer factory");
        }
        if(pProperties == null){
        	throw new IllegalArgumentException("Null Properties not allowed.");
        }
        
        mProvider = pFactory;
        mProperties = pProperties;
        mStorageDaos = CxnUtils.createStorageDaos(mProperties);
    }
    
    /**
     * Creates a peer storage object with the supplied properties and the default peer factory.
     * 
     * @param pProperties Connection properties to read from/write to.
     */
    PeerStorageWithProps(Properties pProperties){
        this(null, pProperties);
    }
    
    @Override
    public void addPeer(Peer pPeer){
        if(pPeer == null){
            return;
        }
        
        // The ID set is read before the update so the check below sees whether the UUID was listed
        // beforehand.
        Set<String> ids = getAllPeerIdsImpl();
        updatePeerImpl(pPeer, true);
        
        // The shared empty sentinel is unmodifiable, so a fresh ordered set replaces it before the
        // UUID is added.
        if(ids == EMPTY_STRING_LIST){
        	ids = new LinkedHashSet<String>();
        }
        if(ids.add(pPeer.getUuid())){
            commitPeers(ids);
        }
    }
    
    /**
     * Assigns a value to a field through reflection.
     * 
     * @param pPeer Peer to assign to.
     * @param pField Field to update.
     * @param pValue String value to assign. The value type matching to the Field type is required to set the correct value.
     */
    @SuppressWarnings("unchecked")
	private void assignFieldValue(Peer pPeer, Field pField, String pValue){
    	if(pValue == null){
    		return;
    	}
    	
    	try{
    		pField.setAccessible(true);
    		// The order of type checks matters: List and Enum are tested first, and the mailTo
    		// name check is reached only when no type branch matched.
    		if(List.class.isAssignableFrom(pField.getType())){
        		// An empty stored string leaves the existing list untouched instead of clearing
        		// it.
        		if(pValue.length() == 0){
            		return;
            	}
        		
    			// The list's element type must have a public constructor taking a String; for
    			// example "a\tb" produces two elements built from "a" and "b".
    			final Constructor<?> c = ((Class<?>)((ParameterizedType)pField.getGenericType()).getActualTypeArguments()[0]).getConstructor(String.class);
        		final String[] sa = pValue.split(ELEMENT_SEPARATOR);

        		final Object[] oa = new Object[sa.length];
        		for(int i = 0;i < sa.length;i++){
        			oa[i] = c.newInstance(sa[i]);
        		}

        		// The existing list object on the peer is refilled in place, so the field must
        		// already hold a non-null list.
        		final List<Object> list = (List<Object>)pField.get(pPeer);
        		list.clear();
        		list.addAll(Arrays.asList(oa));
        	}
    		else if(Enum.class.isAssignableFrom(pField.getType())){
    			pField.set(pPeer, Enum.valueOf((Class<Enum>)pField.getType(), pValue));
    		}
        	else if(pField.getType() == int.class){
        		// A non-numeric value throws NumberFormatException here, which the catch below
        		// logs.
        		pField.setInt(pPeer, Integer.valueOf(pValue));
        	}
        	else if((pField.getType() == boolean.class) || (pField.getType() == Boolean.class)){
        		// Boolean.valueOf yields true only for "true" ignoring case; any other text,
        		// including an empty string, stores false.
        		final boolean v = Boolean.valueOf(pValue);
        		pField.set(pPeer, Boolean.valueOf(v));
        	}
        	else if(pField.getType() == long.class){
        		pField.setLong(pPeer, Long.valueOf(pValue));
        	}
        	else if(pField.getType() == float.class){
        		pField.setFloat(pPeer, Float.valueOf(pValue));
        	}
        	else if(pField.getType() == String.class){
        		pField.set(pPeer, pValue);
        	}
        	else if(pField.getName().equals("mailTo")){
    			pField.set(pPeer, InternetAddress.parse(pValue));
    		}
        	else{
        		LOGGER.warn("Unable to assign value: " + pValue + ", to: " + pField);
        	}
    	}
    	catch(Exception e){
    		LOGGER.error(e.getLocalizedMessage(), e);
    	}
    }
    
    /**
     * Allows a peer to modify itself before an update operation is performed.
     * 
     * @param pPeer Peer that will be updated.
     */
    private void beforeUpdate(Peer pPeer){
    	// Called first in updatePeerImpl so changes the peer makes here are the ones written.
    	pPeer.beforeSave();
    }
    
    private void commitPeers(Set<String> pPeerIds){
        commitPeers(pPeerIds.toArray(new String[pPeerIds.size()]));
    }
    
    private void commitPeers(String[] pPeerIds){
        // Each UUID is followed by a separator, so {a, b} becomes "a,b,"; the trailing empty entry
        // is skipped when getAllPeerIdsImpl reads it back.
        String uuids = "";
        
        for(String uuid : pPeerIds){
            uuids += uuid + PEERS_SEPARATOR;
        }
        mProperties.setProperty(PEERS_KEY, uuids);
    }
    
    private String createKeyPrefix(String pUuid){
    	// With uuid "abc" this yields "PEER_abc"; the StorageDao calls receive this prefix, and
    	// createKeyString extends it.
    	return "PEER_" + pUuid;
    }
    
    private String createKeyString(String pUuid, String key){
        // For uuid "abc" and key "HOST" the stored key is "PEER_abc_HOST".
        return createKeyPrefix(pUuid) + "_" + key;
    }
    
    @Override
    public void deletePeer(Peer pPeer){
    	if(pPeer == null){
    		return;
    	}
    	
    	// The ID set is read before the peer is disposed and its properties removed; the PEERS
    	// entry is rewritten only if the UUID was actually listed.
    	final Set<String> ids = getAllPeerIdsImpl();
    	//Call the shutdown hook to tell the peer to clean-up its resources.
    	pPeer.dispose();
		deletePeerImpl(pPeer);
		
		// The identity check keeps remove from being called on the unmodifiable empty sentinel.
		if((ids != EMPTY_STRING_LIST) && ids.remove(pPeer.getUuid())){
        	commitPeers(ids);
        }
    }
    
    /**
     * Deletes a peer and its properties from property storage.
     * 
     * @param pPeer Peer to delete.
     * @return Properties deleted, keyed by field name; empty if no properties were deleted.
     */
    private Properties deletePeerImpl(Peer pPeer){
    	final Properties result = new Properties();

    	//Persistence is handled by classes implementing Peer.
    	Class<?> clzz = null;
    	// Walks from the runtime class up to and including Peer, so the peer's class must be Peer
    	// or a subclass of it.
    	do{
    		clzz = (clzz == null) ? pPeer.getClass() : clzz.getSuperclass();
    		Field[] fields = getLoadableFields(clzz, false);
    		for(Field field : fields){
            	// Removes the property stored under the same underscored key that loadPeerImpl
            	// reads and updatePeerImpl writes.
            	final String old = removeProperty(pPeer.getUuid(), StringUtils.underscoreCamelized(field.getName(), true));
            	if(old != null){
            		result.setProperty(field.getName(), old);
            	}
            }
    	} while(clzz != Peer.class);
    	
    	final String keyPrefix = createKeyPrefix(pPeer.getUuid());
    	for(StorageDao dao : mStorageDaos){
    		// The storage passed to each DAO comes from the peer's storage map and may be null
    		// when the peer holds no entry of that type.
    		dao.delete(keyPrefix, pPeer.getStorageMap().get(dao.getType()));
    	}
		
		return result;
    }
    
    @Override
    public String[] getAllPeerIds(){
    	// Returns a snapshot array; changing it does not affect the PEERS property.
    	return getAllPeerIdsImpl().toArray(new String[0]);
    }
    
    /**
     * Retrieves all peer IDs stored in this property store.
     * 
     * @return An ordered set containing all peer IDs.
     */
    private Set<String> getAllPeerIdsImpl(){
    	// Parses the PEERS entry, trimming entries and dropping empty ones and repeats, so " a,
    	// ,b,a" yields the ordered set {a, b}.
    	final String peerStr = mProperties.getProperty(PEERS_KEY);
        if((peerStr == null) || (peerStr.length() == 0)){
        	return EMPTY_STRING_LIST;
        }
        
        final String[] ids = peerStr.split(PEERS_SEPARATOR);
        final LinkedHashSet<String> result = new LinkedHashSet<String>(ids.length);
        
        for(int i = 0;i < ids.length;i++){
        	ids[i] = ids[i].trim();
        	if((ids[i].length() > 0) && !result.contains(ids[i])){
        		result.add(ids[i]);
        	}
        }
        return result;
    }
    
    /**
     * Only the exception itself and its direct cause are checked, not deeper causes.
     */
    private static boolean isSecurityException(Exception e){
    	return (e instanceof GeneralSecurityException) || 
    			((e.getCause() != null) && (e.getCause() instanceof GeneralSecurityException));
    }
    
    @Override
    public Peer[] getAllPeers() throws StorageException {
        return getAllPeers(false);
    }
    
    /**
     * Loads every listed peer and skips those that fail; with pFailOnError the first failure's
     * message, or a decryption message for security errors, goes into a StorageException thrown
     * after all peers have been tried.
     */
    Peer[] getAllPeers(boolean pFailOnError) throws StorageException {
        String[] peerIds = getAllPeerIds();
        
        Peer[] result = new Peer[peerIds.length];
        
        int failedCount = 0;
        int count = 0;
        String firstError = null;
        
        HashSet<String> hids = new HashSet<>(peerIds.length);
        
        for(String peerId : peerIds){
        	if(LOGGER.isTraceEnabled()){
        		LOGGER.trace("Loading connection: " + peerId);
        	}
        	
        	// An ID is recorded only after a successful load, so a repeated ID that failed is
        	// attempted and counted again.
        	if(hids.contains(peerId)){
        		continue;
        	}
        	
        	Peer peer = null;
        	try{
        		peer = getPeerImpl(peerId);
        	}
        	catch(Exception e){
        		failedCount++;
        		String msg = "Unable to load peer with UUID [" + peerId + "]: " + e.getMessage();
        		LOGGER.warn(msg);
        		if(LOGGER.isDebugEnabled()){
        			LOGGER.debug("Stack trace for " + msg, e);
        		}
        		
        		if(pFailOnError && (firstError == null)){
        			firstError = e.getMessage();
        			if(isSecurityException(e)){
        				firstError = Messages.getString("PeerManager.decryption.error");
        			}
        			
        		}
        	}

        	if(peer == null){
        		continue;
        	}
        	
        	result[count++] = peer;
        	hids.add(peerId);
		}
        
        // The array is shrunk to the peers actually loaded; for example three IDs with one failure
        // give an array of two.
        if(count < peerIds.length){
        	Peer[] tmp = new Peer[count];
        	System.arraycopy(result, 0, tmp, 0, count);
        	result = tmp;
        }
        
        if(failedCount > 0){
        	String msg = "Failed to load [" + failedCount + "] connections";
        	LOGGER.warn(msg);
        	msg = msg + "\n" + firstError;
        	// Without pFailOnError the failures are only logged and the partial array is returned.
        	if(pFailOnError){
        		throw new StorageException(msg);
        	}
        }
        
        return result;
    }
    
    /**
     * Looks only at fields declared on objectClass itself, and matches when compareVersion reports
     * pVersion equal to the annotation's when value.
     */
    protected Field[] getDeprecatedFieldsForVersion(Class objectClass, String pVersion){
        ArrayList<Field> fields = new ArrayList<Field>();
        
        for(Field field : objectClass.getDeclaredFields()){
            PersistentFieldDeprecated persistAnn = field.getAnnotation(PersistentFieldDeprecated.class);
            if((persistAnn != null) && (ProductInfo.compareVersion(pVersion, persistAnn.when()) == 0)){
                fields.add(field);
            }
        }
        
        return fields.toArray(new Field[fields.size()]);
    }
    
    /**
     * The key uses the annotation's customNameInSchema when set, else the raw field name, not the
     * underscored form used for current fields.
     */
    protected String getDeprecatedFieldValueAndRemove(Peer pPeer, Field pField){
        String customName = pField.getAnnotation(PersistentFieldDeprecated.class).customNameInSchema();
        if(customName.length() == 0){
            customName = pField.getName();
        }
        
        String keyForField = createKeyString(pPeer.getUuid(), customName);
        // Removing the value means a later migration no longer finds it; an absent key yields an
        // empty string, never null.
        String value = (String)mProperties.remove(keyForField);
        if(value == null){
           value = "";
        }
        
        return value;
    }
    
    /**
     * Retrieves a field value as string and returns that value. If the field is
     * a list, a string representation of that list is returned. If the value is
     * null or an error occurs, an empty string is returned.
     * 
     * @param pPeer Peer instance to retrieve the value from.
     * @param field Field to retrieve.
     * @return String value of the field.
     */
    private String getFieldValue(Peer pPeer, Field field){
    	String value = "";
    	
        try{
        	field.setAccessible(true);
            if(field.getName().equals("mailTemplateName") && (pPeer.getMailTemplate() != null)){
                value = pPeer.getMailTemplate().getName();
            }
            else if(Enum.class.isAssignableFrom(field.getType())){
            	// A null enum value throws here and, through the catch below, yields an empty
            	// string.
            	value = ((Enum<?>)field.get(pPeer)).name();
            }
            else if(List.class.isAssignableFrom(field.getType())){
            	value = PrintUtils.stringFromArray(((List<?>)field.get(pPeer)).toArray(), ELEMENT_SEPARATOR);
            }
            else if(field.getName().equals("mailTo")){
            	value = InternetAddress.toString(pPeer.getMailTo());
            }
            else{
            	final Object obj = field.get(pPeer);
            	if(obj != null){
            		value = obj.toString();
            	}
            }
        }
        catch(Exception e){
            LOGGER.error("Error accessing field <" + field + "> " + e.getMessage(), e);
        }
        
        return (value == null) ? "" : value;
    }
    
    @Override
    public Peer getPeer(String pUUID) throws StorageException {
        // Returns null for a UUID not in the PEERS list, even if properties for it still exist.
        if(!hasPeer(pUUID)){
            return null;
        }
        
        try{        	
        	return getPeerImpl(pUUID);
        }
        catch(Exception e){
        	// Any failure while loading is wrapped in StorageException with the UUID in its
        	// message.
        	throw new StorageException("Error loading peer [" + pUUID + "]: " + e, e);
        }
    }
    
    /**
     * Loads a peer with the supplied UUID.
     * 
     * @param pUuid Peer UUID.
     * @return A peer instance.
     * @throws Exception The peer could not be created or loaded.
     */
    private Peer getPeerImpl(String pUuid) throws Exception {
    	// A missing CONNECTION_TYPE is treated as "SSH", which decides whether the old-style
    	// branch below runs.
    	String cxnType = getProperty(pUuid, "CONNECTION_TYPE");
        if(cxnType == null){
            cxnType = "SSH";
        }
        
        // The returned peer always comes from the default factory, whatever the stored connection
        // type.
        final Peer peer = PeerFactory.DefaultPeerFactory.getInstance().createPeer(pUuid);
        
        //Load new style fields.
        loadPeerImpl(peer);
        
        // For a non-default type the same stored keys are also loaded into a peer from the
        // provider's factory; only an S3LikePeer result is converted into the default peer's
        // storage.
        if(!isDefaultConnectionType(cxnType)){
        	LOGGER.warn("Old style connection [" + pUuid + "], type [" + cxnType + "]");
        	if(mProvider != null){
        		final Peer s3Peer = mProvider.getPeerFactory(cxnType).createPeer(pUuid);
        		
        		// This load runs the same migration and possible save as any other load.
        		loadPeerImpl(s3Peer);
        		// After conversion the type is set to the default, so the next save stores the
        		// peer as the default type and this branch no longer runs for it.
        		if(s3Peer instanceof S3LikePeer){
        			((S3LikePeer)s3Peer).convertToStorage(peer);
        			// converted once: saved from now on as a peer of the default type
        			peer.setConnectionType(Peer.DEFAULT_CONNECTION_TYPE);
        		}
        		else{
        			String info = (s3Peer == null) ? "null" : s3Peer.getClass().toString();
            		LOGGER.warn("Unknown peer type: " + cxnType + ", peer: " + info);
            	}
        	}
        }
        
        return peer;
    }
    
    private String getProperty(String pUUID, String key){
        return mProperties.getProperty(createKeyString(pUUID, key));
    }
    
    @Override
    public boolean hasPeer(String pUUID){
    	final Set<String> ids = getAllPeerIdsImpl();
        
        if(ids.contains(pUUID)){
            return true;
        }
        
        return false;
    }
    
    /**
     * Loads peer properties from permanent storage. If successful, the resulting objects
     * should be ready for use.
     * 
     * @param pPeer Peer object to load properties into. The object is ready for use
     *  after this method completes.
     */
    void loadPeerImpl(Peer pPeer) throws Exception {
    	Class<?> clzz = null;
    	do{
    		clzz = (clzz == null) ? pPeer.getClass() : clzz.getSuperclass();
    		final Field[] fields = getLoadableFields(clzz, false);
    		for(Field field : fields){
        		final String key = StringUtils.underscoreCamelized(field.getName(), true);
        		final String value = getProperty(pPeer.getUuid(), key);
        		// A field with no stored property keeps whatever value the peer was created with.
        		if(value != null){
        			assignFieldValue(pPeer, field, value);
        		}
        	}
        } while(clzz != Peer.class);
    	
    	final String keyPrefix = createKeyPrefix(pPeer.getUuid());
    	for(StorageDao dao : mStorageDaos){
    		final StorageE type = dao.getType();
    		
    		// The storage map entry may be null; it is passed to load as is.
    		final Storage s = pPeer.getStorageMap().get(type);
    		
    		dao.load(keyPrefix, s, pPeer.isShared());
            
        }
        
    	final boolean migrated = performMigration(pPeer);
        
        if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("Peer [" + pPeer.getDisplayName() + "] migrated: [" + migrated + "]");
        }
        
        // A migrated peer is written back at once, which also updates its last-modified data if
        // any value changed.
        if(migrated){
            updatePeer(pPeer);
        }
        
        pPeer.afterLoad();
        
        if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("Connection loaded: " + pPeer.getDisplayName());
        }
    }
    
	/**
	 * Each block runs when compareVersion reports the stored version as older (-1) than its
	 * threshold, so a peer stored at "3.5.0" runs both blocks in order and one at "3.7.0" runs
	 * only the second.
	 */
	private boolean migrate(Peer pPeer, String pPrefsVersion){
    	boolean migrated = false;
    	
    	if(LOGGER.isDebugEnabled()){
    		LOGGER.debug("Peer Migration : "  + pPrefsVersion);
    	}
    	
        //migrate pre 3.6.1 versions
    	final String version_3_6_1 = "3.6.1";
        if((ProductInfo.compareVersion(pPrefsVersion, version_3_6_1)) == -1){
            LOGGER.info("Migrating connection: " + pPeer.getName());
            
            Field[] deprecatedFields = getDeprecatedFieldsForVersion(pPeer.getClass(), "2.7.6");
            for(int i=0; i<deprecatedFields.length; ++i){
            	// Values of the deprecated fields are moved into the HOST storage entry.
            	Storage s = pPeer.getStorageMap().get(StorageE.HOST);
                if(deprecatedFields[i].getName().equals("preserveDateAttrs")){
                    String booleanString = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                    // An empty value means the key was absent, so the access and modification
                    // flags are left unchanged.
                    if(!booleanString.isEmpty()){
                        boolean preserveDateAttrs = Boolean.valueOf(booleanString);
                        pPeer.setPreserveAccessTime(preserveDateAttrs);
                        pPeer.setPreserveModificationTime(preserveDateAttrs);
                        migrated = true;
                    }
                }
                else if(deprecatedFields[i].getName().equals("tgtDir")){
                	final String tgtDir = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                    if((tgtDir != null) && (tgtDir.length() > 0)){
                        s.setTgtDir(tgtDir);
                        migrated = true;
                    }
                }
                else if(deprecatedFields[i].getName().equals("lastDir")){
                	final String lastDir = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                    if((lastDir != null) && (lastDir.length() > 0)){
                        s.setLastVisitedDir(lastDir);
                        migrated = true;
                    }
                }
            }
            
            deprecatedFields = getDeprecatedFieldsForVersion(pPeer.getClass(), version_3_6_1);
            String decAtRestDownPass = "";
            String encAtRestUpPass = "";
            String passScrambled = "";
            String scrambler = "";
            for(int i = 0;i < deprecatedFields.length;i++){
            	if(deprecatedFields[i].getName().equals("decAtRestDownPassScrambled")){
                    decAtRestDownPass = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                }
                else if(deprecatedFields[i].getName().equals("encAtRestUpPassScrambled")){
                    encAtRestUpPass = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                }
                else if(deprecatedFields[i].getName().equals("passScrambled")){
                    passScrambled = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                }
                else if(deprecatedFields[i].getName().equals("scrambler")){
                    scrambler = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                }
            }
            
            // The at-rest passwords are set only when a scrambler value was stored; otherwise they
            // keep their loaded values.
            if((scrambler != null) && !scrambler.isEmpty()){
                final String decAtRestDownPassUnscrambled = MiscUtils.unscramble(decAtRestDownPass, scrambler);
                pPeer.setDecAtRestDownPass(decAtRestDownPassUnscrambled);

                final String encAtRestUpPassUnscrambled = MiscUtils.unscramble(encAtRestUpPass, scrambler);
                pPeer.setEncAtRestUpPass(encAtRestUpPassUnscrambled);
            }
            
            // The main password is always reset here, unscrambled with the peer's user name as the
            // second argument.
            final String passwordUnscrambled = MiscUtils.unscramble(passScrambled, pPeer.getUser());            
            pPeer.setPass(passwordUnscrambled);
            // The first block always reports a migration, even if no deprecated value was found.
            migrated = true;
        }
        
        //migrate pre 3.8.0 versions
        if((ProductInfo.compareVersion(pPrefsVersion, "3.8.0")) == -1){
        	Field[] deprecatedFields = getDeprecatedFieldsForVersion(pPeer.getClass(), "3.8.0");
            for(int i=0; i<deprecatedFields.length; ++i){
                if(deprecatedFields[i].getName().equals("decAtRestDownPassId")){
                    pPeer.setDecAtRestDownPassId(getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]));
                }
                else if(deprecatedFields[i].getName().equals("encAtRestUpPassId")){
                    pPeer.setEncAtRestUpPassId(getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]));
                }
                else if(deprecatedFields[i].getName().equals("passId")){
                    pPeer.setPassId(getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]));
                }
                else if(deprecatedFields[i].getName().equals("rateUnit")){//A single rate unit was stored per peer; apply it to all min/target rate units
                    String srate = getDeprecatedFieldValueAndRemove(pPeer, deprecatedFields[i]);
                    try{
                    	RateUnitE rate = Enum.valueOf(RateUnitE.class, srate);
                        pPeer.setMinDownRateUnit(rate);
                        pPeer.setMinUpRateUnit(rate);
                        pPeer.setTgtDownRateUnit(rate);
                        pPeer.setTgtUpRateUnit(rate);
                    }
                    catch(Exception e){//Could not convert String to Enum RateUnit
                        String err = "For peer [" + pPeer.getUuid() + "] could not convert [" + srate + "] to unit, error: " + e;
                        LOGGER.warn(err);
                    }
                }          
            }
            
            // Runs after the deprecated IDs above are copied into the peer.
            pPeer.migratePasswordsFromDb();
            
            migrated = true;
        }
        
        return migrated;
    }
    
    /**
     * Attempts to migrate the peer attributes starting from
     * the prefs version.
     */
    protected boolean performMigration(Peer pPeer){
        String currentVersion = Environment.getProductInfo().getVersion();
        String preferencesVersion = pPeer.getProductVersion();        
        
        if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("Product version [" + currentVersion + "], peer [" + pPeer.getDisplayName() + "] version [" + preferencesVersion + "]");
        }
        
        if(ProductInfo.compareVersion(currentVersion, preferencesVersion) == 0){
            return false;
        }
        
        return migrate(pPeer, preferencesVersion);
    }
    
    private String removeProperty(String pUUID, String key){
        // Returns the removed value, or null when the key was absent.
        return (String)mProperties.remove(createKeyString(pUUID, key));
    }
    
    /**
     * A null value is stored as an empty string; the previous value is returned so callers can
     * detect changes, and differences are logged unless pNoLog is set.
     */
    private String setProperty(String pKey, String pValue, boolean pNoLog){
        final String oldValue = (String)mProperties.setProperty(pKey, (pValue == null) ? "" : pValue);
        if(!pNoLog && Environment.getSyslogger().isDebugEnabled() && !org.apache.commons.lang.StringUtils.equals(oldValue, pValue)){
        	Environment.getSyslogger().debug(pKey + " changed from " + oldValue + " to " + pValue);
        }
        
        return oldValue;
    }
    
    private String setProperty(String pUuid, String pKey, String pValue, boolean pNoLog){
        return setProperty(createKeyString(pUuid, pKey), pValue, pNoLog);
    }
    
	@Override
    public boolean updatePeer(Peer pPeer){
        return updatePeerImpl(pPeer, false);
    }
    
    /**
     * In creation mode field changes are not counted as modifications and are only collected for a
     * debug log; modified can still become true there through the storage DAO saves.
     */
    private boolean updatePeerImpl(Peer pPeer, boolean pCreation){
    	if(pPeer == null){
            return false;
        }
    	
    	boolean modified = false;
    	// Runs before any field is read so the written values include the peer's pre-save
    	// adjustments.
    	beforeUpdate(pPeer);
    	
    	Properties createProps = pCreation && Environment.getSyslogger().isDebugEnabled() ? new Properties() : null;
    	Class<?> clzz = null;
    	do{
    		clzz = (clzz == null) ? pPeer.getClass() : clzz.getSuperclass();
    		// Only writable fields are saved, while loading assigns all persistent fields.
    		final Field[] fields = getLoadableFields(clzz, true);
    		for(Field field : fields){
    			//Fields marked @Deprecated are not persisted.
    			if(field.getAnnotation(Deprecated.class) != null){
    				continue;
    			}
    			
    			// Audit fields are written without change logging and are never counted as
    			// modifications.
    			final boolean auditField = field.getAnnotation(AuditField.class) != null;
    			
    			final String newVal = getFieldValue(pPeer, field);
    			final String oldVal = setProperty(pPeer.getUuid(), 
    					StringUtils.underscoreCamelized(field.getName(), true), newVal, auditField);
    			
    			/*
    			 * Ignore changes to audit fields as mods. Additionally, when in create mode, don't track changes
    			 * for any fields.
    			 */
    			if(auditField){
    				continue;
    			}
    			
    			if(pCreation){
    				// getFieldValue never returns null, so createProps being null, when debug
    				// logging is off, is what skips collection.
    				if((createProps == null) || (newVal == null)){
    					continue;
    				}
    				
    				createProps.setProperty(field.getName(), newVal);
    				continue;
    			}
				
    			// For example, a value stored as "a" and now "b" sets modified; an unchanged field
    			// leaves it as it was.
    			if(!org.apache.commons.lang.StringUtils.equals(oldVal, newVal)){
    				modified = true;
    			}
    		}
    	} while(clzz != Peer.class);
    	
    	final String keyPrefix = createKeyPrefix(pPeer.getUuid());
    	for(StorageDao dao : mStorageDaos){
    		final Storage s = pPeer.getStorageMap().get(dao.getType());
    		if(s != null){
    			// Any storage DAO reporting a saved change marks the whole peer modified.
    			modified |= dao.save(keyPrefix, s, pPeer.isShared());
    		}
    	}
    	
    	if(Environment.getSyslogger().isDebugEnabled() && (createProps != null)){
    		Environment.getSyslogger().debug("Peer added - uuid: " + pPeer.getUuid() + ", properties: " + createProps);
    	}
    	
    	//Update last modified data.
    	if(modified){
    		pPeer.updateLastModifiedFields();
    		setProperty(pPeer.getUuid(), StringUtils.underscoreCamelized("lastModifiedBy", true), 
    				pPeer.getLastModifiedBy(), true);
    		setProperty(pPeer.getUuid(), StringUtils.underscoreCamelized("lastModifiedTime", true), 
    				pPeer.getLastModifiedTime(), true);
    	}
    	
    	return modified;
    }
}
