/*
 * Validates a WatchFolder configuration and reports each problem as an error in a jgoodies
 * ValidationResult. Each message is keyed by one of the field-path constants declared here.
 * validate runs a fixed series of checks for required fields, ports, passwords, archive dir, tags
 * and retransmit size. It then walks three static verifier lists that flag duration, byte-size and
 * bandwidth values which are ViewComponentsFactory invalid-spec instances. validateRemoteBrowsing
 * runs a smaller subset: user, authentication and TCP port. The edit mode given at construction
 * only changes whether a password or key path is required.
 */
package valdelin.model;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Authentication;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.LocationDir;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.SourcePostProcessing;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Tags;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
import com.castify.common.datatype.BandwidthSpec;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DurationSpec;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.util.ArrayList;
import java.util.List;

import view.ViewComponentsFactory;

/**
 * Holds no state beyond the final edit mode, so one instance can serve repeated calls; messages
 * are appended in the order the checks run.
 */
public class WatchFolderValidator implements Validator<WatchFolder> {

	/**
	 * Shared validator for create mode, where having neither a password nor a key path is an
	 * error.
	 */
	static final WatchFolderValidator CREATE_INSTANCE = new WatchFolderValidator(EditMode.CREATE);

	/**
	 * Shared validator for edit mode, where the password/key-path check is skipped.
	 */
	static final WatchFolderValidator EDIT_INSTANCE = new WatchFolderValidator(EditMode.EDIT);

	/**
	 * Field-path keys attached to each SimpleValidationMessage as its key, so a message can be
	 * matched to the field it concerns; most also key the verifiers in the static block.
	 */
	public static final String META_NAME = "meta.name";
	public static final String SOURCE_DIR = "sourceDir";
	public static final String TRANSPORT_HOST = "transport.host";
	public static final String TARGET_DIR = "targetDir";
	public static final String TRANSPORT_USER = "transport.user";
	public static final String TRANSPORT_PASS = "transport.pass";
	public static final String TRANSPORT_REGULAR_TCP = "transport.regular.tcp";
	public static final String TRANSPORT_REGULAR_UDP = "transport.regular.udp";

	public static final String WATCHD_SCAN_PERIOD = "watchd.scanPeriod";
	public static final String SNAPSHOT_CREATION_PERIOD = "snapshotCreationPeriod";
	public static final String DROP_DETECTION_COOLOF = "drop.detection.coolOff";
	public static final String SAMPLE_PERIOD = "transport.regular.samplePeriod";
	public static final String QUEUE_THRESHOLD = "transport.regular.queueThreshold";
	public static final String WF_COOLOF = "coolOff";

	public static final String TRANSPORT_CONNECT_TIMEOUT = "transport.regular.connectTimeout";
	public static final String TRANSPORT_PROXY = "transport.proxy";

	public static final String TRANSPORT_REGULAR_MAX_PARALLEL = "transport.regular.max-parallel";
	public static final String TRANSPORT_REGULAR_POLICY = "transport.regular.policy";
	public static final String TRANSPORT_REGULAR_TARGET_RATE = "transport.regular.target-rate";
	public static final String TRANSPORT_REGULAR_MIN_RATE = "transport.regular.min-rate";

	public static final String TRANSPORT_REGULAR_READBLK_SIZE = "transport.regular.readBlk-size";
	public static final String TRANSPORT_REGULAR_WRITEBLK_SIZE = "transport.regular.writeBlk-size";
	public static final String TRANSPORT_REGULAR_DATAGRAM_SIZE = "transport.regular.datagram-size";
	public static final String TRANSPORT_REGULAR_REXMSG_SIZE = "transport.regular.rexmsg-size";

	public static final String TRANSPORT_REGULAR_RAW_OPTIONS = "transport.regular.raw-options";

	public static final String TRANSPORT_REGULAR_CIPHER = "transport.regular.cipher";

	public static final String TRANSPORT_REGULAR_ERROR_MAX_RETRIES = "transport.regular.error.max-retries";
	public static final String TRANSPORT_REGULAR_ERROR_RETRY_TIMEOUT = "transport.regular.error.retry-timeout";
	public static final String TRANSPORT_REGULAR_ERROR_RETRY_PERIOD = "transport.regular.error.retry-period";

	public static final String TRANSPORT_FINGERPRINT = "transport.fingerprint";
	public static final String TRANSPORT_TOKEN = "transport.token";
	public static final String TRANSPORT_TAGS = "transport.tags";

	public static final String TRANSPORT_CONTENT_PROTECT = "transport.content-protect";

	public static final String TRANSPORT_COOKIE = "transport.cookie";

	public static final String TRANSPORT_GROWING_MAX_PARALLEL = "transport.growing-file.max-parallel";
	public static final String TRANSPORT_GROWING_POLICY = "transport.growing-file.policy";

	public static final String TRANSPORT_GROWING_TARGET_RATE = "transport.growing-file.target-rate";
	public static final String TRANSPORT_GROWING_MIN_RATE = "transport.growing-file.min-rate";
	public static final String TRANSPORT_GROWING_DATAGRAM_SIZE = "transport.growing-file.datagram-size";
	public static final String TRANSPORT_GROWING_CIPHER = "transport.growing-file.cipher";
	public static final String TRANSPORT_GROWING_COMPLETION_TIMEOUT = "transport.growing-file.completion-timeout";
	public static final String TRANSPORT_GROWING_FORCE_SEND_TIMEOUT = "transport.growing-file.force-send-after";
	public static final String TRANSPORT_GROWING_MEMORY = "transport.growing-file.memory";
	public static final String TRANSPORT_GROWING_CHUNK_SIZE = "transport.growing-file.chunkSize";
	public static final String TRANSPORT_GROWING_TCP = "transport.growing-file.tcp";
	public static final String TRANSPORT_GROWING_UDP = "transport.growing-file.udp";

	public static final String POST_PROCESS_ARCHIVE_DIR = "post-process.archive-dir";

	public static final String PACKAGES_TIMEOUT = "packages.timeout";

	/**
	 * True for null or whitespace-only text, e.g. "  " trims to length 0 and counts as empty.
	 */
	static boolean isEmpty(String pVal) {
		return (pVal == null) || (pVal.trim().length() == 0);
	}

	/**
	 * Accepts 1 through 65535 inclusive: 0 and 65536 fail, 65535 passes.
	 */
	static boolean validPort(int pPort) {
		return (pPort > 0) && (pPort <= 65535);
	}

	/**
	 * Valid when null or when Tags.createTags parses the text without throwing; any exception,
	 * checked or unchecked, is discarded and makes the value invalid.
	 */
	static boolean validTags(String pValue) {
		if (pValue != null) {
			try {
				Tags.createTags(pValue);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null size passes; otherwise getSize must lie in 1..1440, so 1440 passes while 0 and 1441
	 * fail.
	 */
	static boolean validRexMsgSize(ByteSizeSpec pSpec) {
		if (pSpec == null) {
			return true;
		}
		return (pSpec.getSize() > 0) && (pSpec.getSize() <= 1440);
	}

	/**
	 * Looks up message text for pKey through Messages.getString; validate uses it for the messages
	 * that ValidationMessages does not supply.
	 */
	public static String getValidationMessage(String pKey) {
		return Messages.getString(pKey);
	}

	/**
	 * Base of the three verifier kinds, holding the field key that every message they add carries.
	 */
	private static abstract class AbstractVerifier {

		protected final String mKey;

		AbstractVerifier(String pKey) {
			mKey = pKey;
		}

	}

	/**
	 * Checks one duration field, which each anonymous subclass in the static block selects through
	 * getDuration.
	 */
	private static abstract class DurationVerifier extends AbstractVerifier {

		DurationVerifier(String pKey) {
			super(pKey);
		}

		abstract DurationSpec getDuration(WatchFolder pWf);

		/**
		 * Only an instance of ViewComponentsFactory.InvalidDurationSpec adds an error; null and
		 * other DurationSpec values pass, so whether a value is required is checked separately in
		 * validate.
		 */
		void updateValidation(WatchFolder pWf, ValidationResult pResult) {
			DurationSpec duration = getDuration(pWf);
			if (duration instanceof ViewComponentsFactory.InvalidDurationSpec) {
				// The rejected spec text from getInvalidSpec is passed as the message argument,
				// unlike the byte-size and bandwidth verifiers, which add fixed text.
				pResult.add(new SimpleValidationMessage(
					Messages.getMessage("duration-spec.error", ((ViewComponentsFactory.InvalidDurationSpec)duration).getInvalidSpec()),
					Severity.ERROR, mKey));
			}
		}

	}

	/**
	 * Same pattern as DurationVerifier for ByteSizeSpec fields: only an InvalidByteSizeSpec
	 * instance adds an error, and a null size adds nothing.
	 */
	private static abstract class ByteSizeVerifier extends AbstractVerifier {

		ByteSizeVerifier(String pKey) {
			super(pKey);
		}

		abstract ByteSizeSpec getByteSize(WatchFolder pWf);

		void updateValidation(WatchFolder pWf, ValidationResult pResult) {
			ByteSizeSpec byteSize = getByteSize(pWf);
			if (byteSize instanceof ViewComponentsFactory.InvalidByteSizeSpec) {
				pResult.add(new SimpleValidationMessage(Messages.getString("byte-size-spec.error"), Severity.ERROR, mKey));
			}
		}

	}

	/**
	 * Same pattern for BandwidthSpec fields: only an InvalidBandwidthSpec instance adds an error.
	 */
	private static abstract class BandwidthVerifier extends AbstractVerifier {

		BandwidthVerifier(String pKey) {
			super(pKey);
		}

		abstract BandwidthSpec getBandwidth(WatchFolder pWf);

		void updateValidation(WatchFolder pWf, ValidationResult pResult) {
			BandwidthSpec bandwidth = getBandwidth(pWf);
			if (bandwidth instanceof ViewComponentsFactory.InvalidBandwidthSpec) {
				pResult.add(new SimpleValidationMessage(Messages.getString("bandwidth-spec.error"), Severity.ERROR, mKey));
			}
		}

	}

	/**
	 * Filled once in the static block below and shared by every validator instance. validate runs
	 * each list in insertion order, so duration messages come before byte-size messages, which
	 * come before bandwidth messages.
	 */
	private static final List<DurationVerifier> DURATIONS_VERIFIERS = new ArrayList<>();
	private static final List<ByteSizeVerifier> BYTE_SIZE_VERIFIERS = new ArrayList<>();
	private static final List<BandwidthVerifier> BANDWIDTH_VERIFIERS = new ArrayList<>();
	static {
		// watchd scan period
		DURATIONS_VERIFIERS.add(new DurationVerifier(WATCHD_SCAN_PERIOD) {
			// Each getter dereferences the nested sections directly, so every intermediate object
			// on the path must be non-null or the call throws NullPointerException instead of
			// adding a message.
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getWatchd().getScanPeriod();
			}
		});
		// coolOff
		DURATIONS_VERIFIERS.add(new DurationVerifier(WF_COOLOF) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getCoolOff();
			}
		});
		// snapshot creation period
		DURATIONS_VERIFIERS.add(new DurationVerifier(SNAPSHOT_CREATION_PERIOD) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getSnapshotCreationPeriod();
			}
		});
		// session connection timeout
		DURATIONS_VERIFIERS.add(new DurationVerifier(TRANSPORT_CONNECT_TIMEOUT) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getConnectTimeout();
			}
		});
		// transfer monitoring
		DURATIONS_VERIFIERS.add(new DurationVerifier(SAMPLE_PERIOD) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getSamplePeriod();
			}
		});
		DURATIONS_VERIFIERS.add(new DurationVerifier(QUEUE_THRESHOLD) {
			// The queue threshold is read as a DurationSpec, so it is format-checked here under
			// QUEUE_THRESHOLD.
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getQueueThreshold();
			}
		});
		// drop detection
		DURATIONS_VERIFIERS.add(new DurationVerifier(DROP_DETECTION_COOLOF) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getDrop().getCoolOff();
			}
		});
		// packages.timeout
		DURATIONS_VERIFIERS.add(new DurationVerifier(PACKAGES_TIMEOUT) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getPackages().getTimeout();
			}
		});
		// growing file timeouts
		DURATIONS_VERIFIERS.add(new DurationVerifier(TRANSPORT_GROWING_COMPLETION_TIMEOUT) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getCompletionTimeout();
			}
		});
		DURATIONS_VERIFIERS.add(new DurationVerifier(TRANSPORT_GROWING_FORCE_SEND_TIMEOUT) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getForceSendAfter();
			}
		});
		// transfer error timeouts
		DURATIONS_VERIFIERS.add(new DurationVerifier(TRANSPORT_REGULAR_ERROR_RETRY_TIMEOUT) {
			DurationSpec getDuration(WatchFolder pWf) {
				// The retry timeout comes from the file error-handling section, while the retry
				// period below comes from the drop section; both report under
				// TRANSPORT_REGULAR_ERROR keys.
				return pWf.getTransport().getErrorHandling().getFile().getRetryTimeout();
			}
		});
		DURATIONS_VERIFIERS.add(new DurationVerifier(TRANSPORT_REGULAR_ERROR_RETRY_PERIOD) {
			DurationSpec getDuration(WatchFolder pWf) {
				return pWf.getTransport().getErrorHandling().getDrop().getRetryPeriod();
			}
		});
		// datagram & mem sizes
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_GROWING_DATAGRAM_SIZE) {
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getDatagramSize();
			}
		});
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_GROWING_MEMORY) {
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getMemory();
			}
		});
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_GROWING_CHUNK_SIZE) {
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getChunkSize();
			}
		});
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_REGULAR_READBLK_SIZE) {
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getReadBlkSize();
			}
		});
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_REGULAR_WRITEBLK_SIZE) {
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getWriteBlkSize();
			}
		});
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_REGULAR_DATAGRAM_SIZE) {
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getDatagramSize();
			}
		});
		BYTE_SIZE_VERIFIERS.add(new ByteSizeVerifier(TRANSPORT_REGULAR_REXMSG_SIZE) {
			// This verifier only flags an InvalidByteSizeSpec; the 1..1440 range is enforced
			// separately by validRexMsgSize in validate under the same key.
			ByteSizeSpec getByteSize(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getRexmsgSize();
			}
		});
		// target & lowest rates
		BANDWIDTH_VERIFIERS.add(new BandwidthVerifier(TRANSPORT_GROWING_TARGET_RATE) {
			// Target and minimum rates are checked separately for growing-file and regular
			// transport; no relation between target and minimum is checked.
			BandwidthSpec getBandwidth(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getTargetRate();
			}
		});
		BANDWIDTH_VERIFIERS.add(new BandwidthVerifier(TRANSPORT_GROWING_MIN_RATE) {
			BandwidthSpec getBandwidth(WatchFolder pWf) {
				return pWf.getTransport().getGrowingFile().getMinRate();
			}
		});
		BANDWIDTH_VERIFIERS.add(new BandwidthVerifier(TRANSPORT_REGULAR_TARGET_RATE) {
			BandwidthSpec getBandwidth(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getTargetRate();
			}
		});
		BANDWIDTH_VERIFIERS.add(new BandwidthVerifier(TRANSPORT_REGULAR_MIN_RATE) {
			BandwidthSpec getBandwidth(WatchFolder pWf) {
				return pWf.getTransport().getRegular().getMinRate();
			}
		});
	}

	/**
	 * Decides whether validateAuthentication enforces credentials; it is never null after
	 * construction.
	 */
	private final EditMode mEditMode;

	/**
	 * Rejecting null here keeps the switch in validateAuthentication from throwing
	 * NullPointerException on a null enum.
	 */
	public WatchFolderValidator(EditMode pEditMode) {
		if (pEditMode == null) {
			throw new IllegalArgumentException("Null edit mode not allowed.");
		}
		mEditMode = pEditMode;
	}

	/**
	 * Reads the authentication of the location in the LocationDir that
	 * WatchFolder.getRemoteLocationDir returns for pWf; both validation entry points use it.
	 */
	private Authentication getAuthentication(WatchFolder pWf) {
		LocationDir remote = WatchFolder.getRemoteLocationDir(pWf);
		return remote.getLocation().getAuthentication();
	}

	/**
	 * In create mode, either a password or a key path is required.
	 */
	private void validateAuthentication(WatchFolder pWf, ValidationResult pResult) {
		// Only CREATE checks; EDIT and any other mode fall to the empty default. Example: in
		// CREATE, pass "" with keypath null adds a required-field error under TRANSPORT_PASS,
		// while a non-blank value in either field adds nothing.
		switch (mEditMode) {
			case CREATE:
				Authentication auth = getAuthentication(pWf);
				if (isEmpty(auth.getPass()) && isEmpty(auth.getKeypath())) {
					pResult.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
							TRANSPORT_PASS));
				}
				break;
			default:
		}
	}

	/**
	 * Constraints to browse a watch folder from the UI.
	 */
	public ValidationResult validateRemoteBrowsing(WatchFolder pWf) {
		// A fresh result per call, so messages never carry over between calls.
		ValidationResult result = new ValidationResult();
		Authentication auth = getAuthentication(pWf);
		// All checks run even after a failure, so an empty user plus missing credentials in create
		// mode yields two errors.
		if (isEmpty(auth.getUser()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
					TRANSPORT_USER));

		validateAuthentication(pWf, result);

		// Only the TCP port is range-checked here; validate also checks the UDP port, host, and
		// the other fields.
		if (!validPort(pWf.getTransport().getRegular().getTcpPort()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR,
					TRANSPORT_REGULAR_TCP));

		return result;
	}

	@Override
	public ValidationResult validate(WatchFolder pWf) {
		// Every check runs regardless of earlier failures, so one call can return several errors;
		// pWf must be non-null or the first getter throws NullPointerException.
		ValidationResult result = new ValidationResult();
		if (isEmpty(pWf.getMeta().getName()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
					META_NAME));
		// Only null is rejected here; a non-null but invalid scan-period spec is reported later by
		// its duration verifier under the same key.
		if (pWf.getWatchd().getScanPeriod() == null)
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
					WATCHD_SCAN_PERIOD));
		if (isEmpty(pWf.getSource().getPath()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
					SOURCE_DIR));
		if (isEmpty(pWf.getTarget().getPath()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, TARGET_DIR));
		// An empty host reports ERR_HOST_NODE_INVALID rather than the required-field text.
		LocationDir remote = WatchFolder.getRemoteLocationDir(pWf);
		if (isEmpty(remote.getLocation().getHost())) {
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_HOST_NODE_INVALID, Severity.ERROR,
					TRANSPORT_HOST));
		}
		Authentication auth = getAuthentication(pWf);
		if (isEmpty(auth.getUser()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
					TRANSPORT_USER));

		// The same credentials rule as in validateRemoteBrowsing, applied only when mEditMode is
		// CREATE.
		validateAuthentication(pWf, result);

		if (!validPort(pWf.getTransport().getRegular().getTcpPort()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR,
					TRANSPORT_REGULAR_TCP));
		// The content-protect password is required only when its flag is set. Example: flag true
		// with password "  " adds an error, while flag false with an empty password adds nothing.
		if (pWf.getTransport().getRegular().isUseContentProtectPassword()
				&& isEmpty(pWf.getTransport().getRegular().getContentProtectPassword()))
			result.add(new SimpleValidationMessage(getValidationMessage("empty-password.error"), Severity.ERROR,
					TRANSPORT_CONTENT_PROTECT));
		if (!validPort(pWf.getTransport().getRegular().getUdpPort()))
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR,
					TRANSPORT_REGULAR_UDP));
		// The drop cool-off must be present and non-zero: 0 ms fails and 1 ms passes.
		if (pWf.getDrop().getCoolOff() == null || pWf.getDrop().getCoolOff().getMillis() == 0)
			result.add(new SimpleValidationMessage(getValidationMessage("positive-duration-expected.error"),
					Severity.ERROR, DROP_DETECTION_COOLOF));
		// An archive dir is required only when source post-processing is TRANSFER_ARCHIVE; other
		// handling types ignore it.
		if (pWf.getPostProcessing().getSource().getType() == SourcePostProcessing.SourceHandlingType.TRANSFER_ARCHIVE
				&& isEmpty(pWf.getPostProcessing().getSource().getArchiveDir()))
			result.add(new SimpleValidationMessage(getValidationMessage("empty-archive-dir.error"), Severity.ERROR,
					POST_PROCESS_ARCHIVE_DIR));

		// The tags are checked in their string form through validTags, so a null string passes.
		if (!validTags(pWf.getTransport().getTagsAsString()))
			result.add(new SimpleValidationMessage(getValidationMessage("transport.tags.error"), Severity.ERROR,
					TRANSPORT_TAGS));
		// A null rexmsg size passes; an out-of-range one such as 1500 bytes adds an error here.
		if (!validRexMsgSize(pWf.getTransport().getRegular().getRexmsgSize()))
			result.add(new SimpleValidationMessage(getValidationMessage("transport.regular.rexmsg-size.error"),
					Severity.ERROR, TRANSPORT_REGULAR_REXMSG_SIZE));

		// The format verifiers run after all fixed checks, so their messages end the result.
		for (DurationVerifier dv : DURATIONS_VERIFIERS) {
			dv.updateValidation(pWf, result);
		}
		for (ByteSizeVerifier dv : BYTE_SIZE_VERIFIERS) {
			dv.updateValidation(pWf, result);
		}
		for (BandwidthVerifier dv : BANDWIDTH_VERIFIERS) {
			dv.updateValidation(pWf, result);
		}
		// When every check passes, the result holds no messages and reports no errors.
		return result;
	}

}
