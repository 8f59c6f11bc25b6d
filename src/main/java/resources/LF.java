/*
 * Sets up the Swing look and feel and the shared UI styling for the application. initialize is the
 * entry point. It sets Mac progress bar defaults, then picks and installs a look and feel: a look
 * and feel named in the application resources wins, then the ui.theme system property, then a
 * per-OS default that uses a reflective GTK probe on Linux. It then fills in a missing text field
 * disabled background, derives the shared fonts from the installed Label.font, and finally writes
 * fonts and colors into UIManager. The public font fields are null until initialize has run, so
 * applyHeaderStyle and any other reader of them must be called after it.
 */
package resources;

import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import net.miginfocom.layout.UnitValue;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is look and feel class.
 */
public class LF {

	public static final Color ACCENT_COLOR = new Color(0xe4, 0x50, 0x00);
	public static final Color DARK_BASE_COLOR = new Color(0x05, 0x25, 0x4C);
	public static Font DEFAULT_FONT;
	public static Font FORM_LABEL_FONT;

	/**
	 * Class name passed to UIManager.setLookAndFeel; chosen on Linux only when the native GTK
	 * probe returns true.
	 */
	public static final String GTK_LF = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";

	/**
	 * Must stay declared after ACCENT_COLOR because static fields are initialized in textual
	 * order; HEADER_COLOR_ROLLOVER is in turn computed once, at class load, from HEADER_COLOR.
	 */
	public static final Color HEADER_COLOR = ACCENT_COLOR;

	public static final Color HEADER_COLOR_ROLLOVER = ViewUtils.lightenColor(HEADER_COLOR, 0.2f);

	public static Font HEADER_FONT;
	public static Font HEADER2_FONT;

	public static final Color LIGHT_BASE_COLOR = new Color(0x39, 0x65, 0xAD);

	private static final Logger LOGGER = LoggerFactory.getLogger(LF.class);

	// unit 1 = logical pixels horizontally, unit 2 = logical pixels vertically
	public static final UnitValue LPX1 = new UnitValue(1, 1, null);
	public static final UnitValue LPX2 = new UnitValue(2, 1, null);
	public static final UnitValue LPX3 = new UnitValue(3, 1, null);
	public static final UnitValue LPX4 = new UnitValue(4, 1, null);
	public static final UnitValue LPX5 = new UnitValue(5, 1, null);
	public static final UnitValue LPX6 = new UnitValue(6, 1, null);
	public static final UnitValue LPX7 = new UnitValue(7, 1, null);
	public static final UnitValue LPX8 = new UnitValue(8, 1, null);
	public static final UnitValue LPX9 = new UnitValue(9, 1, null);
	public static final UnitValue LPX10 = new UnitValue(10, 1, null);
	public static final UnitValue LPX11 = new UnitValue(11, 1, null);
	public static final UnitValue LPX12 = new UnitValue(12, 1, null);
	public static final UnitValue LPX13 = new UnitValue(13, 1, null);
	public static final UnitValue LPX14 = new UnitValue(14, 1, null);
	public static final UnitValue LPX15 = new UnitValue(15, 1, null);
	public static final UnitValue LPX16 = new UnitValue(16, 1, null);
	public static final UnitValue LPX17 = new UnitValue(17, 1, null);
	public static final UnitValue LPX18 = new UnitValue(18, 1, null);
	public static final UnitValue LPX19 = new UnitValue(19, 1, null);
	public static final UnitValue LPX20 = new UnitValue(20, 1, null);
	/**
	 * Same values 1 to 20 as the LPX series but with unit 2, the vertical logical pixel unit.
	 */
	public static final UnitValue LPY1 = new UnitValue(1, 2, null);
	public static final UnitValue LPY2 = new UnitValue(2, 2, null);
	public static final UnitValue LPY3 = new UnitValue(3, 2, null);
	public static final UnitValue LPY4 = new UnitValue(4, 2, null);
	public static final UnitValue LPY5 = new UnitValue(5, 2, null);
	public static final UnitValue LPY6 = new UnitValue(6, 2, null);
	public static final UnitValue LPY7 = new UnitValue(7, 2, null);
	public static final UnitValue LPY8 = new UnitValue(8, 2, null);
	public static final UnitValue LPY9 = new UnitValue(9, 2, null);
	public static final UnitValue LPY10 = new UnitValue(10, 2, null);
	public static final UnitValue LPY11 = new UnitValue(11, 2, null);
	public static final UnitValue LPY12 = new UnitValue(12, 2, null);
	public static final UnitValue LPY13 = new UnitValue(13, 2, null);
	public static final UnitValue LPY14 = new UnitValue(14, 2, null);
	public static final UnitValue LPY15 = new UnitValue(15, 2, null);
	public static final UnitValue LPY16 = new UnitValue(16, 2, null);
	public static final UnitValue LPY17 = new UnitValue(17, 2, null);
	public static final UnitValue LPY18 = new UnitValue(18, 2, null);
	public static final UnitValue LPY19 = new UnitValue(19, 2, null);
	public static final UnitValue LPY20 = new UnitValue(20, 2, null);

	public static final int MARGIN_PX = 12;
	public static final int MARGIN_TEXT_PX = 3;
	public static final int MARGIN_WIDE_PX = 24;
	/**
	 * Class name used when ui.theme is nimbus, and used as the Linux fallback whenever the GTK
	 * probe fails or returns false.
	 */
	public static final String NIMBUS_LF = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
	public static Font SMALL_FONT;

	public static final Color TABLE_GRID_COLOR = new Color(0xf5, 0xf5, 0xf5);

	/**
	 * Accepted values of the ui.theme system property, compared after lowercasing with Locale.US.
	 */
	public static final String USER_LF_OPTION_CLASSIC = "classic";
	public static final String USER_LF_OPTION_NIMBUS = "nimbus";

	/**
	 * Uses HEADER_FONT, which is still null until initialize has run.
	 */
	public static void applyHeaderStyle(final Component c) {
		c.setFont(HEADER_FONT);
		c.setForeground(HEADER_COLOR);
	}

	/**
	 * Uses GTK when the toolkit reports native GTK as available, Nimbus otherwise.
	 */
	private static String getLinuxLookAndFeel() {
		final Toolkit toolkit = Toolkit.getDefaultToolkit();

		Class<?> unixToolKitclzz = null;

		try {
			// The toolkit class is looked up by name, so on a JVM that lacks it the lookup fails
			// and Nimbus is used.
			unixToolKitclzz = Class.forName("sun.awt.UNIXToolkit");
		} catch (final Exception e) {
			LOGGER.error(e.getLocalizedMessage());
			return NIMBUS_LF;
		}

		// Only a toolkit that is an instance of that class can be asked about GTK; any other
		// toolkit gets Nimbus.
		if (!unixToolKitclzz.isAssignableFrom(toolkit.getClass())) {
			return NIMBUS_LF;
		}

		Method checkGtk;

		try {
			// Tries checkGTK first and falls back to isNativeGTKAvailable; both are looked up as
			// no-argument methods, and the result is cast to Boolean below.
			checkGtk = unixToolKitclzz.getMethod("checkGTK", (Class[]) null);
		} catch (final Exception e) {
			try {
				checkGtk = unixToolKitclzz.getMethod("isNativeGTKAvailable", (Class[]) null);
			} catch (final Exception e2) {
				LOGGER.error(e.getLocalizedMessage());
				return NIMBUS_LF;
			}
		}

		try {
			// Invoked on the current toolkit: true selects GTK, while false or any invocation or
			// cast error selects Nimbus.
			return ((Boolean) checkGtk.invoke(toolkit, (Object[]) null)).booleanValue() ? GTK_LF : NIMBUS_LF;
		} catch (final Exception e) {
			LOGGER.error(e.getLocalizedMessage());
			return NIMBUS_LF;
		}
	}

	public static void initialize() {
		// Set before the look and feel is installed and before any fonts are derived from it.
		System.setProperty("swing.aatext", "true");

		if (MiscUtils.isMac()) {
			// Put into UIManager before installLookAndFeel runs; values set with UIManager.put
			// take precedence over the defaults of the look and feel installed afterwards.
			UIManager.put("ProgressBarUI", "javax.swing.plaf.metal.MetalProgressBarUI");
			UIManager.put("ProgressBar.foreground", ACCENT_COLOR);
		}

		installLookAndFeel();

		// fall back to the combo box disabled background for text fields
		Object c = UIManager.get("TextField.disabledBackground");
		// Only fills the key when the installed look and feel leaves it unset and the combo box
		// key has a value; otherwise nothing changes.
		if (c == null) {
			final Object v = UIManager.get("ComboBox.disabledBackground");
			if (v != null) {
				UIManager.put("TextField.disabledBackground", v);
			}
		}

		// initialize resources
		Application.getInstance().getContext().getResourceMap(LF.class).injectFields(new LF());

		// Read after installLookAndFeel so the fonts follow the installed look and feel. The
		// header size uses integer arithmetic: a 13 point label font gives 13 * 3 / 2 = 19.
		DEFAULT_FONT = (Font) UIManager.get("Label.font");
		HEADER_FONT = new Font(null, Font.BOLD, DEFAULT_FONT.getSize() * 3 / 2);
		HEADER2_FONT = new Font(null, Font.BOLD, DEFAULT_FONT.getSize());
		SMALL_FONT = new Font(null /* use default font */
				, Font.PLAIN /* plain style */
				, 10 /* size */);
		FORM_LABEL_FONT = new Font(null /* use default font */
				, Font.PLAIN /* plain style */
				, DEFAULT_FONT.getSize() /* size */);

		// Set dismiss delay for tooltips to one minute.
		ToolTipManager.sharedInstance().setDismissDelay(60000);

		// Must run last, because it stores the fonts derived above into UIManager.
		initUIManager();
	}

	/**
	 * Registers the derived fonts and colors as UIManager defaults, so components created
	 * afterwards pick them up; it reads DEFAULT_FONT and HEADER2_FONT and so depends on initialize
	 * having set them first.
	 */
	private static void initUIManager() {
		UIManager.put("PasswordField.font", DEFAULT_FONT);

		UIManager.put("Spinner.font", DEFAULT_FONT);

		// make the table grid lighter
		UIManager.put("Table.gridColor", TABLE_GRID_COLOR);

		UIManager.put("TextArea.font", DEFAULT_FONT);

		UIManager.put("TitledBorder.titleColor", HEADER_COLOR);
		UIManager.put("TitledBorder.font", HEADER2_FONT);

		UIManager.put("AsControlLabel.foreground", Color.DARK_GRAY);
	}

	private static void installLookAndFeel() {
		/*
		 * If a look and feel was specified in the startup file then don't override it.
		 */
		final String initialLF = Application.getInstance().getContext().getResourceMap()
				.getString("Application.lookAndFeel");
		// No value, or the value system, lets the code below choose. Any other value means the
		// look and feel was set elsewhere and is left alone, so ui.theme is then ignored.
		if (initialLF != null && !"system".equals(initialLF)) {
			LOGGER.debug("Keeping initial look and feel: " + initialLF);
			return;
		}

		final MiscUtils.Os os = MiscUtils.getOs();

		String userDefinedLookAndFeel = System.getProperty("ui.theme");
		String lfClass = null;

		if (userDefinedLookAndFeel != null) {
			// Locale.US keeps the lowercasing independent of the default locale. Example:
			// -Dui.theme=Nimbus becomes nimbus and selects Nimbus on every OS.
			userDefinedLookAndFeel = userDefinedLookAndFeel.toLowerCase(Locale.US);
			if (USER_LF_OPTION_NIMBUS.equals(userDefinedLookAndFeel)) {
				lfClass = NIMBUS_LF;
			} else if (MiscUtils.isWindows() && USER_LF_OPTION_CLASSIC.equals(userDefinedLookAndFeel)) {
				// On Windows, classic only sets swing.noxp and leaves lfClass null, so the system
				// look and feel below is still used.
				System.setProperty("swing.noxp", Boolean.TRUE.toString());
			} else {
				// Unknown values, and classic on systems other than Windows, are only logged, and
				// the OS default is used.
				LOGGER.warn("Unexpected theme option: " + userDefinedLookAndFeel + " for OS: " + os.name());
			}
		}

		if (lfClass == null) {
			// Linux gets GTK or Nimbus from the probe; every other OS gets the platform system
			// look and feel.
			switch (os) {
			case LINUX:
				lfClass = getLinuxLookAndFeel();
				break;

			default:
				lfClass = UIManager.getSystemLookAndFeelClassName();
			}
		}

		// set the LF
		try {
			// A failure is logged and not rethrown, so startup continues with whatever look and
			// feel was active before.
			UIManager.setLookAndFeel(lfClass);
		} catch (final Exception e) {
			LOGGER.error("Error loading look and feel: " + lfClass, e);
		}

		LOGGER.debug("Current look and feel: " + UIManager.getLookAndFeel());
	}

}
