/*
 * Checks a storage spec for the settings its backend needs and collects ERROR messages in a
 * JGoodies ValidationResult. getStorageSpecValidator picks one of seven shared validator instances
 * by the spec's type. validate then creates an empty result and hands it to that subclass's
 * updateValidation, which adds one message for each missing or out-of-range field. Every message
 * is built by getValidationMessage from a key; the key labels the message and, with ".error"
 * appended, looks up its text. Blank checks treat null and whitespace-only strings alike.
 */
package connection.ats.model;

import com.valrinex.ats.api.model.v1.ak.AwsS3StorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureFilesCredentials;
import com.valrinex.ats.api.model.v1.ak.AzureFilesStorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureSASStorageSpec;
import com.valrinex.ats.api.model.v1.ak.AzureStorageSpec;
import com.valrinex.ats.api.model.v1.ak.GoogleCredentials;
import com.valrinex.ats.api.model.v1.ak.GoogleGcsStorageSpec;
import com.valrinex.ats.api.model.v1.ak.IbmSwiftStorageSpec;
import com.valrinex.ats.api.model.v1.ak.SoftLayerSwiftStorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.ats.AtsModelHelper;
import connection.azure.AzureStorageSas;
import connection.azure.AzureStorageSasValidator;

/**
 * Generic validation for all storage specs.
 */
public abstract class StorageSpecValidator<E extends StorageSpec> implements Validator<E> {

  /**
   * One instance per backend, reused on every lookup; this works because the validators hold no
   * fields and validate builds a new result on each call.
   */
  static final AwsS3StorageValidator S3_VALIDATOR = new AwsS3StorageValidator();
  static final SoftLayerSwiftStorageValidator SL_SWIFT_VALIDATOR = new SoftLayerSwiftStorageValidator();
  static final AzureStorageValidator AZURE_VALIDATOR = new AzureStorageValidator();
  static final AzureSasStorageValidator AZURE_SAS_VALIDATOR = new AzureSasStorageValidator();
  static final GoogleGcsStorageValidator GOOGLE_GCS_VALIDATOR = new GoogleGcsStorageValidator();
  static final IbmSwiftStorageValidator IBM_SWIFT_VALIDATOR = new IbmSwiftStorageValidator();
  static final AzureFilesStorageValidator AZURE_FILES_VALIDATOR = new AzureFilesStorageValidator();

  /**
   * @param pSpec An object
   * @return corresponding validator for given object
   * @throws RuntimeException if we cannot find a proper implementation
   */

  public static <E extends StorageSpec> StorageSpecValidator<E> getStorageSpecValidator(final E pSpec) {

    // AWS_S3 and IBM_S3 both map to the S3 validator. The unchecked casts rely on the spec's type
    // matching its class: a spec that reports AZURE must be an AzureStorageSpec, or the cast
    // inside updateValidation fails with a ClassCastException.
    switch (pSpec.getType()) {
    case AWS_S3:
    case IBM_S3:
      return (StorageSpecValidator<E>) S3_VALIDATOR;
    case SOFTLAYER_SWIFT:
      return (StorageSpecValidator<E>) SL_SWIFT_VALIDATOR;
    case AZURE:
      return (StorageSpecValidator<E>) AZURE_VALIDATOR;
    case AZURE_SAS:
      return (StorageSpecValidator<E>) AZURE_SAS_VALIDATOR;
    case GOOGLE_GCS:
      return (StorageSpecValidator<E>) GOOGLE_GCS_VALIDATOR;
    case IBM_SWIFT:
      return (StorageSpecValidator<E>) IBM_SWIFT_VALIDATOR;
    case AZURE_FILES:
      return (StorageSpecValidator<E>) AZURE_FILES_VALIDATOR;
    default:
      // Any type not listed above is passed to AtsModelHelper.throwUnsupported; the null below is
      // returned only if that call comes back normally.
      AtsModelHelper.throwUnsupported(pSpec.getType());
      return null;
    }
  }

  private static boolean isEmpty(final String pVal) {

    // trim drops leading and trailing whitespace, so "   " counts as empty, just like null or "".
    return pVal == null || pVal.trim().length() == 0;
  }

  public static SimpleValidationMessage getValidationMessage(final String pKey, final Severity pSeverity) {

    // The text comes from Messages under the key plus ".error", and the bare key is kept on the
    // message. For example AWS_BUCKET is "aws-s3." + "no-bucket", so the lookup is
    // "aws-s3.no-bucket.error".
    return new SimpleValidationMessage(Messages.getString(pKey + ".error"), pSeverity, pKey);
  }

  /**
   * Validate that given string value is not blank.
   *
   * @param pValue the string value to test.
   * @param pKey the (message) key to use for building the error message if
   *          required.
   * @param pResult the validation result to be updated.
   */

  private static void notEmpty(final String pValue, final String pKey, final ValidationResult pResult) {

    // Adds at most one ERROR, and a non-blank value adds nothing, so a chain of these calls
    // records only the fields that fail.
    if (isEmpty(pValue)) {
      pResult.add(getValidationMessage(pKey, Severity.ERROR));
    }
  }

  protected abstract ValidationResult updateValidation(E pStorageSpec, ValidationResult pResult);

  @Override
  public ValidationResult validate(final E pStorageSpec) {

    // A new result for each call keeps messages from earlier validations out of this one.
    final ValidationResult result = new ValidationResult();
    return updateValidation(pStorageSpec, result);
  }

  public static class AwsS3StorageValidator extends StorageSpecValidator<AwsS3StorageSpec> {

    public static final String AWS_ACCESS_KEY_ID = "aws-s3-access-key-id";
    public static final String AWS_ACCESS_KEY_SECRET = "aws-s3-access-key-secret";
    public static final String AWS_FULL_PATH = "aws-full-path";
    public static final String AWS_BUCKET = "aws-s3." + "no-bucket";
    public static final String AWS_KMS_KEY_ID = "aws-s3-kms-key-id";

    @Override
    protected ValidationResult updateValidation(final AwsS3StorageSpec pSpec, final ValidationResult pResult) {

      // Null credentials report both key fields at once. Otherwise each field is checked on its
      // own, so a spec where only the secret is blank gets just the secret message.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(AWS_ACCESS_KEY_ID, Severity.ERROR));
        pResult.add(getValidationMessage(AWS_ACCESS_KEY_SECRET, Severity.ERROR));
      } else {
        notEmpty(pSpec.getCredentials().getAccessKeyId(), AWS_ACCESS_KEY_ID, pResult);
        notEmpty(pSpec.getCredentials().getSecretAccessKey(), AWS_ACCESS_KEY_SECRET, pResult);
      }

      // The bucket is checked whether or not credentials are present.
      notEmpty(pSpec.getBucket(), AWS_BUCKET, pResult);

      // The KMS key id is required only with AWS_KMS encryption; every other mode skips this
      // check.
      if (pSpec.getServerSideEncryption() == AwsS3StorageSpec.ServerSideEncryption.AWS_KMS) {
        notEmpty(pSpec.getServerSideEncryptionKeyId(), AWS_KMS_KEY_ID, pResult);
      }
      return pResult;
    }
  }

  public static class SoftLayerSwiftStorageValidator extends StorageSpecValidator<SoftLayerSwiftStorageSpec> {

    public static final String SL_SWIFT_USER_NAME = "sl-swift-user-name";
    public static final String SL_SWIFT_API_KEY = "sl-swift-api-key";
    public static final String SL_SWIFT_FULL_PATH = "sl-swift-full-path";
    public static final String SL_SWIFT_CONTAINER = "sl-swift." + "no-container";
    public static final String SL_SWIFT_AUTH_ENDPOINT = "sl-swift-auth-endpoint";
    public static final String SL_SWIFT_NO_REGION = "sl-swift-no-region";

    @Override
    protected ValidationResult updateValidation(final SoftLayerSwiftStorageSpec pSpec,
        final ValidationResult pResult) {

      // Same pattern as the S3 check: null credentials flag both the user name and the API key.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(SL_SWIFT_USER_NAME, Severity.ERROR));
        pResult.add(getValidationMessage(SL_SWIFT_API_KEY, Severity.ERROR));
      } else {
        notEmpty(pSpec.getCredentials().getUsername(), SL_SWIFT_USER_NAME, pResult);
        notEmpty(pSpec.getCredentials().getApiKey(), SL_SWIFT_API_KEY, pResult);
      }
      // The container is required in every case, including when credentials are null.
      notEmpty(pSpec.getContainer(), SL_SWIFT_CONTAINER, pResult);

      return pResult;
    }

  }

  public static class AzureStorageValidator extends StorageSpecValidator<AzureStorageSpec> {

    public static final String AZU_ACCOUNT = "azu-account-name";
    public static final String AZU_ACCESS_KEY = "azu-access-key";
    public static final String AZU_CONTAINER = "azu." + "no-container";
    public static final String AZU_FULL_PATH = "azu-full-path";
    public static final String AZU_NO_REGION = "azu-no-region";

    @Override
    protected ValidationResult updateValidation(final AzureStorageSpec pSpec, final ValidationResult pResult) {

      // Null credentials flag both the account and the access key; otherwise each is checked on
      // its own.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(AZU_ACCOUNT, Severity.ERROR));
        pResult.add(getValidationMessage(AZU_ACCESS_KEY, Severity.ERROR));
      } else {
        notEmpty(pSpec.getCredentials().getAccount(), AZU_ACCOUNT, pResult);
        notEmpty(pSpec.getCredentials().getKey(), AZU_ACCESS_KEY, pResult);
      }
      // The container is required whether or not credentials are present.
      notEmpty(pSpec.getContainer(), AZU_CONTAINER, pResult);

      return pResult;
    }

  }

  public static class AzureSasStorageValidator extends StorageSpecValidator<AzureSASStorageSpec> {

    public static final String AZU_SHARED_URL = "azu-shared-url";

    @Override
    protected ValidationResult updateValidation(final AzureSASStorageSpec pSpec, final ValidationResult pResult) {

      // A null credentials object and a blank signature both produce the same AZU_SHARED_URL
      // error.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(AZU_SHARED_URL, Severity.ERROR));
      } else {
        final String sharedUrl = pSpec.getCredentials().getSharedAccessSignature();
        if (isEmpty(sharedUrl)) {
          pResult.add(getValidationMessage(AZU_SHARED_URL, Severity.ERROR));
        } else {
          // Only a non-blank signature is parsed. Any further checks on it are left to
          // AzureStorageSasValidator, which is given AZU_SHARED_URL as the key to report under.
          final AzureStorageSas.SharedAccess shared = new AzureStorageSas.SharedAccess(sharedUrl);
          AzureStorageSasValidator.updateSharedAccessValidationResult(pResult, shared, AZU_SHARED_URL);
        }
      }

      return pResult;
    }

  }

  public static class GoogleGcsStorageValidator extends StorageSpecValidator<GoogleGcsStorageSpec> {

    public static final String GCS_PROJECT_ID = "gcs.project-id";
    public static final String GCS_PRIVATE_KEY = "gcs.private-key";
    public static final String GCS_CLIENT_EMAIL = "gcs.client-email";
    public static final String GCS_FULL_PATH = "gcs.full-path";
    public static final String GCS_NO_REGION = "gcs.no-region";
    public static final String GCS_MAX_SEGMENTS = "gcs.max-segments";

    @Override
    protected ValidationResult updateValidation(final GoogleGcsStorageSpec pSpec, final ValidationResult pResult) {

      // Null credentials flag the private key and the client email but not the project id.
      // Credentials of any class other than ServiceAccountCredentials match neither branch and get
      // no credential checks.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(GCS_PRIVATE_KEY, Severity.ERROR));
        pResult.add(getValidationMessage(GCS_CLIENT_EMAIL, Severity.ERROR));
      } else if (pSpec.getCredentials() instanceof GoogleCredentials.ServiceAccountCredentials) {
        final GoogleCredentials.ServiceAccountCredentials creds =
            (GoogleCredentials.ServiceAccountCredentials) pSpec.getCredentials();
        notEmpty(creds.getProjectId(), GCS_PROJECT_ID, pResult);
        notEmpty(creds.getPrivateKey(), GCS_PRIVATE_KEY, pResult);
        notEmpty(creds.getClientEmail(), GCS_CLIENT_EMAIL, pResult);
      }

      // The path is required for every kind of credentials.
      notEmpty(pSpec.getPath(), GCS_FULL_PATH, pResult);

      // The allowed range is 1 to 10000 inclusive. For example, 0 and 10001 each add
      // GCS_MAX_SEGMENTS, while 1 and 10000 pass.
      if (pSpec.getMaxSegmentsPerCompose() <= 0 || pSpec.getMaxSegmentsPerCompose() > 10000) {
        pResult.add(getValidationMessage(GCS_MAX_SEGMENTS, Severity.ERROR));
      }

      return pResult;
    }

  }

  public static class IbmSwiftStorageValidator extends StorageSpecValidator<IbmSwiftStorageSpec> {

    public static final String IBM_CREDENTIALS = "ibm.credentials";
    public static final String IBM_USER_NAME = "ibm.simple-auth.user-name";
    public static final String IBM_API_KEY = "ibm.simple-auth.api-key";
    public static final String IBM_KEYSTONE_AUTH_URL = "ibm.keystone.auth-url";
    public static final String IBM_KEYSTONE_PROJECT_ID = "ibm.keystone.project-id";
    public static final String IBM_KEYSTONE_REGION = "ibm.keystone.region";
    public static final String IBM_KEYSTONE_USER_ID = "ibm.keystone.user-id";
    public static final String IBM_KEYSTONE_PASSWORD = "ibm.keystone.password";
    public static final String IBM_FULL_PATH = "ibm.full-path";
    public static final String IBM_NO_REGION = "ibm.no-region";

    @Override
    protected ValidationResult updateValidation(final IbmSwiftStorageSpec pSpec, final ValidationResult pResult) {

      // Null credentials give a single IBM_CREDENTIALS error. SimpleAuth checks two fields,
      // KeystoneV3 checks five, and any other credentials class is not checked.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(IBM_CREDENTIALS, Severity.ERROR));
      } else if (pSpec.getCredentials() instanceof IbmSwiftStorageSpec.SimpleAuth) {
        final IbmSwiftStorageSpec.SimpleAuth creds = (IbmSwiftStorageSpec.SimpleAuth) pSpec.getCredentials();
        notEmpty(creds.getUsername(), IBM_USER_NAME, pResult);
        notEmpty(creds.getApiKey(), IBM_API_KEY, pResult);
      } else if (pSpec.getCredentials() instanceof IbmSwiftStorageSpec.KeystoneV3) {
        final IbmSwiftStorageSpec.KeystoneV3 creds = (IbmSwiftStorageSpec.KeystoneV3) pSpec.getCredentials();
        notEmpty(creds.getAuthenticationEndpoint(), IBM_KEYSTONE_AUTH_URL, pResult);
        notEmpty(creds.getProjectId(), IBM_KEYSTONE_PROJECT_ID, pResult);
        notEmpty(creds.getRegion(), IBM_KEYSTONE_REGION, pResult);
        notEmpty(creds.getUserId(), IBM_KEYSTONE_USER_ID, pResult);
        notEmpty(creds.getPassword(), IBM_KEYSTONE_PASSWORD, pResult);
      }

      // Same blank test as notEmpty, written inline; the path is required in every case.
      if (isEmpty(pSpec.getPath())) {
        pResult.add(getValidationMessage(IBM_FULL_PATH, Severity.ERROR));
      }

      return pResult;
    }

  }

  public static class AzureFilesStorageValidator extends StorageSpecValidator<AzureFilesStorageSpec> {

    public static final String AZURE_FILES_NO_REGION = "azure-files.no-region";
    public static final String AZURE_FILES_NO_PASSWORD = "azure-files.no-password";
    public static final String AZURE_FILES_NO_ENDPOINT = "azure-files.no-endpoint";
    public static final String AZURE_FILES_INVALID_PATH = "azure-files.invalid-path";

    @Override
    protected ValidationResult updateValidation(final AzureFilesStorageSpec pSpec, final ValidationResult pResult) {

      // Null credentials flag both the password and the file service endpoint; otherwise each is
      // checked on its own.
      if (pSpec.getCredentials() == null) {
        pResult.add(getValidationMessage(AZURE_FILES_NO_PASSWORD, Severity.ERROR));
        pResult.add(getValidationMessage(AZURE_FILES_NO_ENDPOINT, Severity.ERROR));
      } else {
        final AzureFilesCredentials creds = pSpec.getCredentials();
        notEmpty(creds.getPassword(), AZURE_FILES_NO_PASSWORD, pResult);
        notEmpty(creds.getFileServiceEndpoint(), AZURE_FILES_NO_ENDPOINT, pResult);
      }

      // The path is required whether or not credentials are present.
      notEmpty(pSpec.getPath(), AZURE_FILES_INVALID_PATH, pResult);

      return pResult;
    }

  }
}
