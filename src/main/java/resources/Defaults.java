package resources;

/**
 * This class is a repository for application wide defaults for all components.  We
 * deliberately keep all the default values here for rapidly
 * browsing and changing without having to search through the whole source base.
 */
public class Defaults {
	
	// General
	public static final boolean PUBLIC_KEY_AUTH = false;
	public static final boolean RETRY = true;
	public static final int RETRY_LIMIT_S = 120;
	/**
	 * All _S values are seconds. Doubling from the 10 s base with the multiplier of 2 gives 10,
	 * 20, 40 ... 2560; the next step, 5120, is above the 3600 s maximum.
	 */
	public static final int RETRY_BASE_INT_S = 10;
	public static final int RETRY_MAX_INT_S = 60*60;  // 1 hour
	public static final float RETRY_MULTIPLIER = 2;
	public static final int HOT_FOLDER_POLLING_INTERVAL_S = 60;
	public static final int MAX_MY_JOBS = 1000;  // Maximum number of "My" jobs displayed in the job panel
	public static final int MAX_OTHERS_JOBS = 1000;  // Maximum number of "Others" jobs displayed in the job panel
	public static final int BROWSE_CONN_TIMEOUT_S = 20;  // Timeout of the connection when creating a new connection for browsing
	public static final int SSH_PORT_OLD = 22; // Standard ssh port
	/**
	 * SSH_PORT and FASP_PORT are separate constants that both hold 33001, so changing one does not
	 * move the other. SSH_PORT_OLD keeps the standard 22.
	 */
	public static final int SSH_PORT = 33001; // Solrafen ssh port
	public static final int FASP_PORT = 33001; // FASP port

	
	// Transfer settings
	public static final long TARGET_RATE_KBPS = 45000;
	public static final long MINIMUM_RATE_KBPS = 0;
	public static final int TARGET_RATE_PCT = 100;
	public static final int MINIMUM_RATE_PCT = 0;
	public static final long BANDWIDTH_KBPS = 100000;
	public static final boolean ENC_AT_REST_UP = false;
	public static final boolean DEC_AT_REST_DOWN = false;

	// Transfer sub settings
	public static final boolean GENERATE_MANIFEST = false; // Generate manifest off
	public static final boolean DELAY_START = false; // Delay start, off
	public static final int CONCURRENT_XFERS = 3; // For scheduler concurrent transfers
	public static final boolean SPECIFY_MTU = false; // Whether a specific MTU is used
	/**
	 * 1492 is the 1500-byte Ethernet MTU minus the 8-byte PPPoE header.
	 */
	public static final int MTU_BYTES = 1492; // MTU in bytes

	// Advanced settings
	public static final boolean PRESERVE_DATE_ATTRS = false;
	public static final boolean PRESERVE_ACCESS_TIME = true;
	public static final boolean PRESERVE_SOURCE_ACCESS_TIME = false;
	public static final boolean PRESERVE_MODIFICATION_TIME = true;
	public static final boolean PRESERVE_OWNER_ATTRS = false;
	public static final boolean PRE_CALC_JOB_SIZE = true;
	public static final boolean AUTO_DETECT_CAPACITY = false;
}
