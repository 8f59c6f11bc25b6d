/*
 * Converts between the program's own storage peers (Peer, StorageE and the Storage subclasses) and
 * the ATS API's StorageSpec model, in both directions, for cloud storage types. A Peer is first
 * checked to have a cloud storage type, then mapped either to a StorageType or to a StorageSpec
 * filled with its credentials, bucket or container, and path. A StorageSpec is turned back into a
 * new Storage object by switching on its type. Paired toSpec/fromSpec helpers translate the S3
 * storage class and server-side encryption so that default values survive the round trip. When the
 * class loads, it reads the list of supported types and a force-show flag once from JVM system
 * properties.
 */
package connection.ats;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.frameworks.config.ConfigProps;

import com.valrinex.ats.api.model.v1.ak.AwsCredentials;
import com.valrinex.ats.api.model.v1.ak.AwsS3StorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureCredentials;
import com.valrinex.ats.api.model.v1.ak.AzureFilesCredentials;
import com.valrinex.ats.api.model.v1.ak.AzureFilesStorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureSASCredentials;
import com.valrinex.ats.api.model.v1.ak.AzureSASStorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureStorageSpec;
import com.valrinex.ats.api.model.v1.ak.GoogleCredentials;
import com.valrinex.ats.api.model.v1.ak.GoogleGcsStorageSpec;
import com.valrinex.ats.api.model.v1.ak.IbmS3StorageSpec;
import com.valrinex.ats.api.model.v1.ak.IbmSwiftStorageSpec;
import com.valrinex.ats.api.model.v1.ak.SoftLayerSwiftCredentials;
import com.valrinex.ats.api.model.v1.ak.SoftLayerSwiftStorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;

import connection.Peer;
import connection.aws.S3Storage;
import connection.azure.AzureStorage;
import connection.azure.AzureStorageSas;
import connection.azurefiles.AzureFilesStorage;
import connection.google.GSStorage;
import connection.openstack.IbmSwiftStorage;
import connection.openstack.SoftlayerStorage;
import connection.storage.Storage;
import connection.storage.StorageE;

import java.net.URI;
import java.util.ArrayList;

/**
 * Common methods for the Ats Model Helpers
 */
public class AtsModelHelper {
    /**
     * Storage types offered by the ATS integration, fixed when the class loads; either the parsed
     * system property or the built-in list of eight types, never null or empty.
     */
    public static final StorageType[] SUPPORTED_STORAGES;
    /**
     * System property holding a comma-separated list of StorageType names; when absent, or when no
     * entry parses, the built-in list is used.
     */
    private static final String SUPPORTED_STORAGES_PROP = "connection.ats.supported-storage-types";

    private static final boolean FORCE_SHOW_ALL_STORAGES_DEF = false;
    /**
     * The property name is derived from SUPPORTED_STORAGES_PROP by appending ".force-show-all", so
     * both settings share one prefix.
     */
    private static final String FORCE_SHOW_ALL_STORAGES_PROP = SUPPORTED_STORAGES_PROP + ".force-show-all";
    /**
     * Read once from system properties at class load and defaulting to false; changing the
     * property later has no effect on this value.
     */
    public static final boolean FORCE_SHOW_ALL_STORAGES;

    static {
        // A value from parseStorageTypes replaces the defaults entirely rather than adding to
        // them, so a property naming one type limits SUPPORTED_STORAGES to that single type.
        StorageType[] types = parseStorageTypes(System.getProperty(SUPPORTED_STORAGES_PROP));
        SUPPORTED_STORAGES = types == null
                ? new StorageType[]{
                        StorageType.AWS_S3,
                        StorageType.GOOGLE_GCS,
                        StorageType.IBM_S3,
                        StorageType.SOFTLAYER_SWIFT,
                        StorageType.IBM_SWIFT, StorageType.AZURE,
                        StorageType.AZURE_SAS,
                        StorageType.AZURE_FILES
                }
                : types;

        // ConfigProps reads the flag from the same System.getProperties() set, falling back to
        // FORCE_SHOW_ALL_STORAGES_DEF when the property is not set.
        FORCE_SHOW_ALL_STORAGES = ConfigProps.getBoolProperty(System.getProperties(), FORCE_SHOW_ALL_STORAGES_PROP, FORCE_SHOW_ALL_STORAGES_DEF);
    }

    // Parsing a StorageType from a String may fail. In that case, we simple want to ignore it.
    @SuppressWarnings("EmptyCatchBlock")
    static StorageType[] parseStorageTypes(String pValue) {
        // A null property value skips parsing and leads straight to the null return.
        String[] values = (pValue == null ? null : pValue.split(","));

        if (values != null && values.length > 0) {
            ArrayList<StorageType> list = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                try {
                    // Each entry is trimmed first, so spaces around commas are tolerated. An entry
                    // that fromString rejects throws, lands in the empty catch, and is dropped.
                    // For example, a three-entry value with one bad entry yields a two-element
                    // array. Duplicates are kept as given.
                    StorageType t = StorageType.fromString(values[i].trim());

                    list.add(t);
                } catch (Exception ex) {
                }
            }

            // Returning null instead of an empty array signals the static initializer to fall back
            // to the default list.
            if (list.size() > 0) {
                return list.toArray(new StorageType[list.size()]);
            }
        }

        return null;
    }

    /**
     * Shared precondition for every Peer-based entry point: the peer and its storage type must be
     * non-null, and the type must report isCloud(); otherwise an IllegalArgumentException is
     * thrown.
     */
    private static void checkStorageType(Peer pPeer) {
        if (pPeer == null || pPeer.getStorageType() == null) {
            throw new IllegalArgumentException("Null peer or storage type not allowed.");
        }

        if (!pPeer.getStorageType().isCloud()) {
            throw new IllegalArgumentException("Expecting a cloud storage type, not [" + pPeer.getStorageType() + "]");
        }
    }

    /**
     * The return type is Object only so that switch default branches can write "return (X)
     * throwUnsupported(...)" and satisfy the compiler. The method never returns normally.
     */
    public static Object throwUnsupported(Object pStorageType) throws IllegalArgumentException {
        throw new IllegalArgumentException("Unsupported cloud storage type [" + pStorageType + "]");
    }

    /**
     * Maps the peer's StorageE value onto the ATS StorageType enum. S3 peers become AWS_S3, so
     * IBM_S3 and IBM_SWIFT are never produced here. Any cloud type without a case, and any type
     * failing checkStorageType, ends in IllegalArgumentException.
     */
    public static StorageType getStorageType(Peer pPeer) {
        checkStorageType(pPeer);

        switch (pPeer.getStorageType()) {
        case AZURE: {
            return StorageType.AZURE;
        }
        case AZURE_SAS: {
            return StorageType.AZURE_SAS;
        }
        case S3: {
            return StorageType.AWS_S3;
        }
        case SOFTLAYER_SWIFT_V1: {
            return StorageType.SOFTLAYER_SWIFT;
        }
        case GOOGLE: {
            return StorageType.GOOGLE_GCS;
        }
        case LIMELIGHT: {
            return StorageType.LIMELIGHT_CLOUD_STORAGE;
        }
        case AZURE_FILES: {
            return StorageType.AZURE_FILES;
        }
        default: {
            return (StorageType) throwUnsupported(pPeer.getStorageType());
        }
        }
    }

    /**
     * Builds an empty spec of the requested type whose credentials object is present but
     * unpopulated, ready for callers to fill in. Types without a case, such as
     * LIMELIGHT_CLOUD_STORAGE, throw.
     */
    public static StorageSpec createStorageSpec(StorageType pStorageType) {
        if (pStorageType == null) {
            throw new IllegalArgumentException("Null storage type not allowed.");
        }

        switch (pStorageType) {
        case AWS_S3:
            return AwsS3StorageSpec.builder().withCredentials(AwsCredentials.builder().build()).build();
        case SOFTLAYER_SWIFT:
            return SoftLayerSwiftStorageSpec.builder().withCredentials(SoftLayerSwiftCredentials.builder().build()).build();
        case AZURE:
            return AzureStorageSpec.builder().withCredentials(AzureCredentials.builder().build()).build();
        case AZURE_SAS:
            return AzureSASStorageSpec.builder().withCredentials(AzureSASCredentials.builder().build()).build();
        case IBM_S3:
            return IbmS3StorageSpec.builder().withCredentials(AwsCredentials.builder().build()).build();
        case GOOGLE_GCS:
            // Google specs are created with the service-account flavour of GoogleCredentials;
            // createGoogleStorage later casts the credentials back to that same type.
            return GoogleGcsStorageSpec.builder().withCredentials(GoogleCredentials.ServiceAccountCredentials.builder().build()).build();
        case IBM_SWIFT:
            // IBM Swift blanks use Keystone V3 credentials, which createIbmSwiftStorage recognises
            // by the "keystone_v3" type string.
            return IbmSwiftStorageSpec.builder().withCredentials(
                    IbmSwiftStorageSpec.KeystoneV3.builder().build()).build();
        case AZURE_FILES:
            return AzureFilesStorageSpec.builder().withCredentials(AzureFilesCredentials.builder().build()).build();
        default:
            return (StorageSpec) throwUnsupported(pStorageType);
        }
    }

    /**
     * Only four peer types can be turned into a filled spec: AZURE, AZURE_SAS, S3 and
     * SOFTLAYER_SWIFT_V1. Google, Limelight and Azure Files peers pass checkStorageType but then
     * throw here. Each helper re-checks its own type and requires a non-empty bucket.
     */
    public static StorageSpec createStorageSpec(Peer pPeer, String pBucket, String pPath) {
        checkStorageType(pPeer);

        switch (pPeer.getStorageType()) {
        case AZURE: {
            return createAzureStorageSpec(pPeer, pBucket, pPath);
        }
        case AZURE_SAS: {
            return createAzureSasStorageSpec(pPeer, pBucket, pPath);
        }
        case S3: {
            // Same class supports IBM Softlayer and AWS S3.
            return createAwsS3StorageSpec(pPeer, pBucket, pPath);
        }
        case SOFTLAYER_SWIFT_V1: {
            return createSoftlayerSwiftStorageSpec(pPeer, pBucket, pPath);
        }
        default: {
            return (StorageSpec) throwUnsupported(pPeer.getStorageType());
        }
        }
    }

    /**
     * Inverse of createStorageSpec: each call creates a fresh Storage subclass from the spec's
     * credentials and options, dispatching on getType() and casting to the matching spec class.
     */
    public static Storage createStorage(StorageSpec pStorageSpec) {
        switch (pStorageSpec.getType()) {
        case AWS_S3:
            return createS3Storage((AwsS3StorageSpec) pStorageSpec);
        case SOFTLAYER_SWIFT:
            return createSoftlayerStorage((SoftLayerSwiftStorageSpec) pStorageSpec);
        case AZURE:
            return createAzureStorage((AzureStorageSpec) pStorageSpec);
        case AZURE_SAS:
            return createAzureSasStorage((AzureSASStorageSpec) pStorageSpec);
        case IBM_S3:
            // IBM S3 specs are read through the AwsS3StorageSpec type, so they share the AWS
            // credential, storage-class and encryption fields; only the Storage construction
            // differs.
            return createIbmS3Storage((AwsS3StorageSpec) pStorageSpec);
        case GOOGLE_GCS:
            return createGoogleStorage((GoogleGcsStorageSpec) pStorageSpec);
        case IBM_SWIFT:
            return createIbmSwiftStorage((IbmSwiftStorageSpec) pStorageSpec);
        case AZURE_FILES:
            return createAzureFilesStorage((AzureFilesStorageSpec) pStorageSpec);
        default:
            return (Storage) throwUnsupported(pStorageSpec.getType());
        }
    }

    /**
     * Null, STANDARD and any other unlisted class all map to STANDARD; only REDUCED_REDUNDANCY is
     * carried across explicitly.
     */
    static AwsS3StorageSpec.StorageClass toSpec(S3Options.StorageClass pClass) {
        if (pClass == null || pClass == S3Options.StorageClass.STANDARD) {
            return AwsS3StorageSpec.StorageClass.STANDARD;
        } else if (pClass == S3Options.StorageClass.REDUCED_REDUNDANCY) {
            return AwsS3StorageSpec.StorageClass.REDUCED_REDUNDANCY;
        }

        return AwsS3StorageSpec.StorageClass.STANDARD;
    }

    /**
     * Mirror of toSpec: a spec with no storage class set reads back as STANDARD, which keeps the
     * omission in createAwsS3StorageSpec lossless.
     */
    static S3Options.StorageClass fromSpec(AwsS3StorageSpec.StorageClass pClass) {
        if (pClass == null || pClass == AwsS3StorageSpec.StorageClass.STANDARD) {
            return S3Options.StorageClass.STANDARD;
        } else if (pClass == AwsS3StorageSpec.StorageClass.REDUCED_REDUNDANCY) {
            return S3Options.StorageClass.REDUCED_REDUNDANCY;
        }

        return S3Options.StorageClass.STANDARD;
    }

    /**
     * NONE and null both become null, meaning "no encryption field in the spec"; only AES256 is
     * represented.
     */
    static AwsS3StorageSpec.ServerSideEncryption toSpec(S3Options.ServerSideEncryption pSse) {
        if (pSse == null || pSse == S3Options.ServerSideEncryption.NONE) {
            return null;
        } else if (pSse == S3Options.ServerSideEncryption.AES256) {
            return AwsS3StorageSpec.ServerSideEncryption.AES256;
        }

        return null;
    }

    /**
     * Null in the spec reads back as NONE, so a peer without encryption round-trips as NONE → null
     * → NONE.
     */
    static S3Options.ServerSideEncryption fromSpec(AwsS3StorageSpec.ServerSideEncryption pSse) {
        if (pSse == null) {
            return S3Options.ServerSideEncryption.NONE;
        } else if (pSse == AwsS3StorageSpec.ServerSideEncryption.AES256) {
            return S3Options.ServerSideEncryption.AES256;
        }

        return S3Options.ServerSideEncryption.NONE;
    }

    /**
     * Copies login id, login key and host from the peer's S3Storage into AWS credentials and
     * endpoint. The cast assumes an S3 peer's getStorage() is an S3Storage, which the type check
     * above is meant to guarantee.
     */
    static AwsS3StorageSpec createAwsS3StorageSpec(Peer pPeer, String pBucket, String pPath) {
        if (StorageE.S3 != pPeer.getStorageType()) {
            throw new IllegalArgumentException("Expecting S3 storageType, not [" + pPeer.getStorageType() + "]");
        }
        if (pBucket == null || pBucket.isEmpty()) {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }

        S3Storage s3 = (S3Storage) pPeer.getStorage();
        AwsS3StorageSpec.Builder b = AwsS3StorageSpec.builder()
                .withCredentials(AwsCredentials.builder()
                        .withAccessKeyId(s3.getLoginId())
                        .withSecretAccessKey(s3.getLoginKey())
                        .build())
                .withEndpoint(s3.getHost())
                .withBucket(pBucket)
                .withPath(pPath);

        // The storage class is set only when it is not STANDARD. For example, a REDUCED_REDUNDANCY
        // peer yields a spec carrying REDUCED_REDUNDANCY, while a STANDARD peer leaves the field
        // unset; fromSpec turns that unset value back into STANDARD.
        AwsS3StorageSpec.StorageClass sc = toSpec(s3.getStorageClass());
        if (sc != AwsS3StorageSpec.StorageClass.STANDARD) {
            b.withStorageClass(sc);
        }

        // toSpec returns null for NONE, so encryption appears in the spec only for AES256.
        AwsS3StorageSpec.ServerSideEncryption sse = toSpec(s3.getServerSideEncryption());
        if (sse != null) {
            b.withServerSideEncryption(sse);
        }

        return b.build();
    }

    /**
     * Returns null for a null spec. HTTPS browsing is always enabled on the result.
     */
    static S3Storage createS3Storage(AwsS3StorageSpec pSpec) {
        if (pSpec == null) {
            return null;
        }

        S3Storage result = new S3Storage();
        result.setHttpsBrowse(true);

        result.setLoginId(pSpec.getCredentials().getAccessKeyId());
        result.setLoginKey(pSpec.getCredentials().getSecretAccessKey());
        result.setStorageClass(fromSpec(pSpec.getStorageClass()));
        result.setServerSideEncryption(fromSpec(pSpec.getServerSideEncryption()));
        // The host is overwritten only when the spec has an endpoint, so without one the S3Storage
        // keeps whatever host its constructor set.
        if (pSpec.getEndpoint() != null) {
            result.setHost(pSpec.getEndpoint());
        }

        return result;
    }

    static S3Storage createIbmS3Storage(AwsS3StorageSpec pSpec) {
        if (pSpec == null) {
            return null;
        }

        // Same field copying as createS3Storage, but uses the S3Storage(true) constructor. Unlike
        // the AWS path, the endpoint is required here, because the host is always set from it.
        S3Storage result = new S3Storage(true);
        result.setHttpsBrowse(true);

        result.setLoginId(pSpec.getCredentials().getAccessKeyId());
        result.setLoginKey(pSpec.getCredentials().getSecretAccessKey());
        result.setStorageClass(fromSpec(pSpec.getStorageClass()));
        result.setServerSideEncryption(fromSpec(pSpec.getServerSideEncryption()));
        // Every occurrence of the "service.networklayer.com" pattern in the endpoint is replaced
        // with "softlayer.net". For example, an endpoint ending in ".service.networklayer.com"
        // ends in ".softlayer.net" afterwards.
        result.setHost(pSpec.getEndpoint().replaceAll("service.networklayer.com", "softlayer.net")); // voodoo to clean all endpoints

        return result;
    }

    /**
     * The peer's transfer auth endpoint becomes the spec's authentication endpoint, and the bucket
     * becomes the Swift container.
     */
    static SoftLayerSwiftStorageSpec createSoftlayerSwiftStorageSpec(Peer pPeer, String pBucket, String pPath) {
        if (StorageE.SOFTLAYER_SWIFT_V1 != pPeer.getStorageType()) {
            throw new IllegalArgumentException("Expecting Softlayer storageType, not [" + pPeer.getStorageType() + "]");
        }
        if (pBucket == null || pBucket.isEmpty()) {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }

        SoftlayerStorage swft = (SoftlayerStorage) pPeer.getStorage();
        SoftLayerSwiftStorageSpec.Builder b = SoftLayerSwiftStorageSpec.builder()
                .withCredentials(SoftLayerSwiftCredentials.builder()
                        .withUsername(swft.getLoginId())
                        .withApiKey(swft.getLoginKey())
                        .withAuthenticationEndpoint(swft.getTransferAuthEndpointUri())
                        .build())
                .withContainer(pBucket)
                .withPath(pPath);

        return b.build();
    }

    static SoftlayerStorage createSoftlayerStorage(SoftLayerSwiftStorageSpec pSpec) {
        if (pSpec == null) {
            return null;
        }

        SoftlayerStorage result = new SoftlayerStorage();

        result.setLoginId(pSpec.getCredentials().getUsername());
        result.setLoginKey(pSpec.getCredentials().getApiKey());
        result.setHttpsBrowse(true);
        // One auth endpoint string drives three settings: the auth endpoint itself, whether the
        // internal endpoint is used (isPrivateEndpoint on the parsed URI), and the browse host,
        // taken from the URI's host component. URI.create throws IllegalArgumentException on a
        // malformed string.
        result.setAuthEndpoint(pSpec.getCredentials().getAuthenticationEndpoint());
        URI uri = URI.create(pSpec.getCredentials().getAuthenticationEndpoint());
        result.setUseInternalAuthEndpoint(SoftlayerStorage.isPrivateEndpoint(uri));
        result.setHost(uri.getHost()); // changes browse endpoint
        return result;
    }

    static GSStorage createGoogleStorage(GoogleGcsStorageSpec pSpec) {
        if (pSpec == null) {
            return null;
        }

        GSStorage result = new GSStorage();
        result.setHttpsBrowse(true);
        // The credentials must be ServiceAccountCredentials, as created by
        // createStorageSpec(StorageType); any other credentials subtype fails this cast.
        result.setServiceAccountKey((GoogleCredentials.ServiceAccountCredentials) pSpec.getCredentials());

        return result;
    }

    static Storage createIbmSwiftStorage(IbmSwiftStorageSpec pStorageSpec) {
        // Sad API. No way to get the type without asking for it.
        IbmSwiftStorageSpec.IbmCloudCredentials creds = pStorageSpec.getCredentials();
        // The credentials subtype is chosen by a type string. "v1" is handled like a SoftLayer
        // Swift spec, "keystone_v3" yields an IbmSwiftStorage, and any other string leaves the
        // switch and throws below. A null type string makes the string switch itself throw
        // NullPointerException.
        switch (creds.getType()) {
        case "v1": {
            // Same derivation as createSoftlayerStorage: the auth endpoint URI also sets the
            // private-endpoint flag and the browse host.
            IbmSwiftStorageSpec.SimpleAuth auth = (IbmSwiftStorageSpec.SimpleAuth) pStorageSpec.getCredentials();
            SoftlayerStorage result = new SoftlayerStorage();

            result.setLoginId(auth.getUsername());
            result.setLoginKey(auth.getApiKey());
            result.setHttpsBrowse(true);
            result.setAuthEndpoint(auth.getAuthenticationEndpoint());
            URI uri = URI.create(auth.getAuthenticationEndpoint());
            result.setUseInternalAuthEndpoint(SoftlayerStorage.isPrivateEndpoint(uri));
            result.setHost(uri.getHost()); // changes browse endpoint
            return result;
        }
        case "keystone_v3": {
            IbmSwiftStorage ibm = new IbmSwiftStorage();

            // The Keystone V3 credentials object from the spec is passed to IbmSwiftStorage as is,
            // rather than being split into login id and key.
            ibm.setCredentials((IbmSwiftStorageSpec.KeystoneV3)pStorageSpec.getCredentials());

            return ibm;
        }
        }

        throw new IllegalArgumentException("Unknown credentials type for [" + pStorageSpec + "]");
    }

    /**
     * Maps the Azure Files service endpoint and password onto the storage; no login id or
     * HTTPS-browse setting is applied here.
     */
    static Storage createAzureFilesStorage(AzureFilesStorageSpec pStorageSpec) {
        AzureFilesStorage result = new AzureFilesStorage();
        result.setFilesServiceEndpoint(pStorageSpec.getCredentials().getFileServiceEndpoint());
        result.setLoginKey(pStorageSpec.getCredentials().getPassword());

        return result;
    }

    /**
     * The Azure account and key come from the peer's login id and login key, and the bucket
     * becomes the blob container.
     */
    static AzureStorageSpec createAzureStorageSpec(Peer pPeer, String pBucket, String pPath) {
        if (StorageE.AZURE != pPeer.getStorageType()) {
            throw new IllegalArgumentException("Expecting AZURE storageType, not [" + pPeer.getStorageType() + "]");
        }
        if (pBucket == null || pBucket.isEmpty()) {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }

        AzureStorage azu = (AzureStorage) pPeer.getStorage();
        AzureStorageSpec.Builder b = AzureStorageSpec.builder()
                .withCredentials(AzureCredentials.builder()
                        .withAccount(azu.getLoginId())
                        .withKey(azu.getLoginKey())
                        .build())
                .withContainer(pBucket)
                .withPath(pPath);

        return b.build();
    }

    /**
     * Reverse of createAzureStorageSpec: account back to login id, key back to login key. Returns
     * null for a null spec.
     */
    static AzureStorage createAzureStorage(AzureStorageSpec pSpec) {
        if (pSpec == null) {
            return null;
        }

        AzureStorage result = new AzureStorage();
        result.setHttpsBrowse(true);

        result.setLoginId(pSpec.getCredentials().getAccount());
        result.setLoginKey(pSpec.getCredentials().getKey());

        return result;
    }

    static AzureSASStorageSpec createAzureSasStorageSpec(Peer pPeer, String pBucket, String pPath) {
        if (StorageE.AZURE_SAS != pPeer.getStorageType()) {
            throw new IllegalArgumentException("Expecting AZURE_SAS storageType, not [" + pPeer.getStorageType() + "]");
        }
        if (pBucket == null || pBucket.isEmpty()) {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }

        // The peer's shared URL is stored as the spec's shared access signature, and the path is
        // copied as given.
        AzureStorageSas azu = (AzureStorageSas) pPeer.getStorage();
        AzureSASStorageSpec.Builder b = AzureSASStorageSpec.builder()
                .withCredentials(AzureSASCredentials.builder()
                        .withSharedAccessSignature(azu.getAzureSharedUrl())
                        .build())
                .withPath(pPath);

        return b.build();
    }

    /**
     * Only the shared access signature is copied back, into the storage's shared URL. HTTPS
     * browsing is enabled as for the other cloud types.
     */
    static AzureStorageSas createAzureSasStorage(AzureSASStorageSpec pSpec) {
        if (pSpec == null) {
            return null;
        }

        AzureStorageSas result = new AzureStorageSas();
        result.setHttpsBrowse(true);

        result.setAzureSharedUrl(pSpec.getCredentials().getSharedAccessSignature());

        return result;
    }
}
