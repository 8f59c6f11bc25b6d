/*
 * Holds shared application identifiers, default interval and queue-size values for event
 * processing paired with the property names they belong to, and a limit on batch file-list size.
 */
package xfer;

public class Constants
{

  public static final String APP_ID = "solrafen.scp";

  public static final String APP_ID_SCHEDULED = "solrafen.scp.scheduled";

  /**
   * Default wait between event-processing passes, in milliseconds.
   */
  public static final long DEFAULT_FASP_EVENT_PROCESSING_INTERVAL_MS = 1000;

  public static final long DEFAULT_FASP_FILE_EVENT_PROCESSING_INTERVAL_MS = 200;

  public static final int DEFAULT_FASP_EVENT_QUEUE_SIZE = 1000;

  public static final String FASP_EVENT_PROCESSING_INTERVAL_MS_PROPERTY = "solrafen.fasp-events.processing-interval-ms";

  public static final String FASP_FILE_EVENT_PROCESSING_INTERVAL_MS_PROPERTY = "solrafen.fasp-events.files.processing-interval-ms";

  public static final String FASP_EVENT_QUEUE_SIZE_PROPERTY = "solrafen.fasp-events.queue-size";

  public static final int MAX_BATCH_FILE_LIST_SIZE = 1000;

  public static final String EMPTY_STR = "";

}
