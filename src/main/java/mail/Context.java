package mail;

/**
 * Constants shared by the mail template classes.
 */
public class Context {

	/**
	 * The name of the default template for use with mail.
	 */
	public static final String DEFAULT_TEMPLATE_NAME = "Default";

	/**
	 * The maximum number of files.
	 */
	public static final int MAX_FILES = 1000;

}
