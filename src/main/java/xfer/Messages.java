/*
 * Looks up localized strings, formatted messages and mnemonics through the default ResourceManager
 * for this class, fetched on each call, and builds a date format from the resources.
 */
package xfer;

import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.ui.util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class Messages {

	private static final String BUNDLE_NAME = "xfer.xferRB"; //$NON-NLS-1$

	static String getMessage(String pKey, Object... pArgs) {
		return getResources().getMessage(pKey, pArgs);
	}
	
	static Integer getMnemonic(String pKey){
		return getResources().getMnemonic(pKey);
	}
	
	private static ResourceManager getResources(){
		return ResourceManager.getDefaultResourceManager(Messages.class);
	}
	
	public static String getString(String pKey) {
		return getResources().getString(pKey);
	}

	public static String getString(String pKey, boolean pLenient) {
		return getResources().getString(pKey, pLenient);
	}

	public static DateFormat createDateFormat() {
		// Non-lenient lookup of the format pattern; when it yields null, the TimeUtils date-time
		// format is used instead.
		String format = getResources().getString("HotFolderStats.date.format", false); //$NON-NLS-1$
		return format == null ? TimeUtils.getDateTimeFormat() : new SimpleDateFormat(format);
	}

	private Messages() {
	}
}
