/*
 * Builds Swing components bound to JGoodies value models, and supplies the formatters and
 * renderers those components use. Text, label and check-box factories delegate to JGoodies
 * binding. The duration, bandwidth, byte-size and command-line fields each pair a
 * JFormattedTextField with a DefaultFormatter subclass that turns typed text into a spec object or
 * string array and back. The three spec formatters commit on every valid edit; when built with the
 * linked-to-validator flag they return an Invalid*Spec holding the raw text instead of throwing,
 * and valueToString shows that text again. The enum renderer shows constants as text looked up
 * under a key built from the enum's simple name.
 */
package view;

import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.castify.common.datatype.BandwidthSpec;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DurationSpec;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatter;

import utils.CommandLine;

/**
 * Utility factory for reuse UI components
 */
public class ViewComponentsFactory {

	public static String getDurationFieldTooltip() {
		return Messages.getString("duration-field.tooltip");
	}

	public static String getByteSizeFieldTooltip() {
		return Messages.getString("byte-size-field.tooltip");
	}

	public static String getBandwidthFieldTooltip() {
		return Messages.getString("bandwidth-field.tooltip");
	}

	/**
	 * Delegates to the framework factory with a null third argument, then right-aligns the text so
	 * the label sits flush against the field it names.
	 */
	public static JLabel createComponentLabel(final String pMessage, final JComponent pField) {
		final AsComponentFactory factory = AsComponentFactory.getInstance();
		final JLabel result = factory.createComponentLabel(pMessage, pField, null);
		result.setHorizontalAlignment(SwingConstants.TRAILING);
		return result;
	}

	/**
	 * With a model, the combo's items and selection come from a ComboBoxAdapter, so picking an
	 * entry writes to the model; with a null model the combo lists every constant and is unbound.
	 * Either way EnumRenderer shows the text, looked up against pUiClass when that is non-null.
	 */
	public static <E extends Enum<E>> JComboBox<E> createEnumCombo(final Class<?> pUiClass, final Class<E> pEnumClzz,
			final ComponentValueModel pModel) {
		final List<E> list = Arrays.asList(pEnumClzz.getEnumConstants());
		ComboBoxAdapter<E> adapter = null;
		if (pModel != null) {
			adapter = new ComboBoxAdapter<>(list, pModel);
		}
		final JComboBox<E> result = adapter != null ? new JComboBox<>(adapter)
				: new JComboBox<>(pEnumClzz.getEnumConstants());
		result.setRenderer(new EnumRenderer<>(pUiClass));
		return result;
	}

	/**
	 * Same as the overload above, but offers only the given constants in array order, for example
	 * a subset of an enum.
	 */
	public static <E extends Enum<E>> JComboBox<E> createEnumCombo(final Class<?> pUiClass, final E[] pEnums,
			final ComponentValueModel pModel) {
		final List<E> list = Arrays.asList(pEnums);
		ComboBoxAdapter<E> adapter = null;
		if (pModel != null) {
			adapter = new ComboBoxAdapter<>(list, pModel);
		}
		final JComboBox<E> result = adapter != null ? new JComboBox<>(adapter)
				: new JComboBox<>(pEnums);
		result.setRenderer(new EnumRenderer<>(pUiClass));
		return result;
	}

	public static JTextField createTextField(final ComponentValueModel pModel, final String pValidationKey) {
		// The false argument makes the field commit to the model on each keystroke rather than
		// only when focus leaves.
		final JTextField result = BasicComponentFactory.createTextField(pModel, false);
		// Pinning the minimum to the preferred size stops layouts from shrinking the field below
		// its natural width; the other factories repeat this step.
		result.setMinimumSize(result.getPreferredSize());
		// The key ties this field to validation results reported under it; a null key skips the
		// link.
		if (pValidationKey != null) {
			ValidationComponentUtils.setMessageKey(result, pValidationKey);
		}
		return result;
	}

	public static JTextArea createTextArea(final ComponentValueModel pModel) {
		final JTextArea result = BasicComponentFactory.createTextArea(pModel);
		// The area only displays the model's text and cannot be edited by the user.
		result.setEditable(false);
		result.setMinimumSize(result.getPreferredSize());
		return result;
	}

	public static OverlayTextField createOverlayTextField(final String pEmptyOverlay,
			final ComponentValueModel pModel, final String pValidationKey) {
		final OverlayTextField result = new OverlayTextField();
		result.setEmptyOverlay(pEmptyOverlay);
		// As in createTextField, false commits each keystroke to the model.
		Bindings.bind(result, pModel, false);
		result.setMinimumSize(result.getPreferredSize());
		if (pValidationKey != null) {
			ValidationComponentUtils.setMessageKey(result, pValidationKey);
		}
		return result;
	}

	public static JLabel createLabel(final ComponentValueModel pModel) {
		final JLabel result = BasicComponentFactory.createLabel(pModel);
		result.setMinimumSize(result.getPreferredSize());
		return result;
	}

	public static JCheckBox createCheckField(final ComponentValueModel pModel, final String pText) {
		return BasicComponentFactory.createCheckBox(pModel, pText);
	}

	public static JTextField createDurationField(final ComponentValueModel pModel) {
		// The formatter is built unlinked, so text it cannot parse raises an exception and the
		// field does not commit it; each valid edit commits at once.
		final JFormattedTextField result = new JFormattedTextField(new DurationSpecFormatter(false));
		Bindings.bind(result, pModel);
		result.setMinimumSize(result.getPreferredSize());
		result.setToolTipText(getDurationFieldTooltip());
		return result;
	}

	public static JTextField createBandwidthField(final ComponentValueModel pModel) {
		final JFormattedTextField result = new JFormattedTextField(new BandwidthSpecFormatter(false));
		Bindings.bind(result, pModel);
		result.setMinimumSize(result.getPreferredSize());
		result.setToolTipText(getBandwidthFieldTooltip());
		return result;
	}

	public static JTextField createByteSizeField(final ComponentValueModel pModel) {
		// Defaults to the minimal textual form of the size.
		return createByteSizeField(pModel, true);
	}

	public static JTextField createByteSizeField(final ComponentValueModel pModel, final boolean pMinimalFormat) {
		final JFormattedTextField result = new JFormattedTextField(new ByteSizeSpecFormatter(false, pMinimalFormat));
		Bindings.bind(result, pModel);
		result.setMinimumSize(result.getPreferredSize());
		result.setToolTipText(getByteSizeFieldTooltip());
		return result;
	}

	public static JTextField createCommandLineField(final ComponentValueModel pModel) {
		// The model holds a String[]; the formatter splits text into it and joins it back through
		// CommandLine.
		final JFormattedTextField result = new JFormattedTextField(new CommandLineFormatter());
		Bindings.bind(result, pModel);
		result.setMinimumSize(result.getPreferredSize());
		return result;
	}

	/**
	 * Shows a DurationSpec as formatted text, with "-" for null or non-positive durations.
	 */
	public static class DurationRenderer implements ListCellRenderer<DurationSpec> {
		private ListCellRenderer<Object> mDefault;

		public DurationRenderer() {
			// Borrows the look-and-feel's combo renderer so cells match other combos; the later
			// cast to JLabel is why a non-label renderer is replaced.
			final JComboBox<Object> jcb = new JComboBox<>();
			mDefault = (ListCellRenderer<Object>) jcb.getRenderer();
			if (!(mDefault instanceof JLabel)) {
				mDefault = new DefaultListCellRenderer();
			}
		}

		@Override
		public Component getListCellRendererComponent(final JList<? extends DurationSpec> pList,
				final DurationSpec pValue, final int pIndex, final boolean pIsSelected, final boolean pCellHasFocus) {
			final Component c = this.mDefault.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected,
					pCellHasFocus);

			// A null value counts as 0 millis, so it shows "-" just like a zero duration.
			final long millis = (pValue == null) ? 0 : pValue.getMillis();
			String text = "-";
			if (millis > 0) {
				text = DurationSpec.formatAlternate(millis);
			}
			((JLabel) c).setText(text);
			return c;
		}
	}

	/**
	 * Shows enum constants as looked-up text, falling back to String.valueOf when the lookup gives
	 * null or throws.
	 */
	public static class EnumRenderer<E extends Enum<E>> implements ListCellRenderer<E> {
		private final Class<?> mUiClass;
		private ListCellRenderer<Object> mDefault;

		public EnumRenderer(final Class<?> pUiClass) {
			this.mUiClass = pUiClass;
			final JComboBox<Object> jcb = new JComboBox<>();
			this.mDefault = (ListCellRenderer<Object>) jcb.getRenderer();
			if (!(this.mDefault instanceof JLabel)) {
				this.mDefault = new DefaultListCellRenderer();
			}
		}

		/**
		 * Builds the key from the constant's class simple name and name, e.g. Mode.FAST gives
		 * "Mode.FAST.text". It is looked up against the UI class when one was given, otherwise in
		 * the general messages; null maps to an empty string.
		 */
		protected String getMessage(final Enum<?> pEnum) {
			if (pEnum == null) {
				return "";
			}
			final Class<?> clzz = pEnum.getClass();
			final String key = clzz.getSimpleName() + "." + pEnum.name() + ".text";
			return (this.mUiClass == null) ? Messages.getString(key) : Messages.getString(this.mUiClass, key);
		}

		@Override
		public Component getListCellRendererComponent(final JList<? extends E> pList, final E pValue, final int pIndex,
				final boolean pIsSelected, final boolean pCellHasFocus) {
			final Component c = this.mDefault.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected,
					pCellHasFocus);
			final Enum<?> enumz = pValue;

			// Lookup failures are printed and then treated like a missing message, so the cell
			// still gets text.
			String text = null;
			try {
				text = getMessage(enumz);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			if (text == null) {
				text = String.valueOf(pValue);
			}
			((JLabel) c).setText(text);
			return c;
		}
	}

	/**
	 * Marks text that failed to parse: built with 0, it keeps the raw input so the field can show
	 * exactly what was typed and a validator can detect it by type.
	 */
	public static class InvalidDurationSpec extends DurationSpec {
		private final String mSpec;

		InvalidDurationSpec(final String pSpec) {
			super(0);
			this.mSpec = pSpec;
		}

		public String getInvalidSpec() {
			return this.mSpec;
		}
	}

	/**
	 * Converts between field text and DurationSpec; committing on valid edit pushes each
	 * successful parse to the value, and insert mode is kept.
	 */
	public static class DurationSpecFormatter extends DefaultFormatter {
		private final boolean mLinked2Validator;

		public DurationSpecFormatter(final boolean pLinked2Validator) {
			this.mLinked2Validator = pLinked2Validator;
			setCommitsOnValidEdit(true);
			setOverwriteMode(false);
		}

		protected boolean isLinked2Validator() {
			return this.mLinked2Validator;
		}

		/**
		 * Hook run after each successful parse or format; empty here, for subclasses to fill.
		 */
		protected void doValidEdit() {
		}

		@Override
		public DurationSpec stringToValue(final String pText) throws ParseException {
			// Empty text maps to null, so clearing the field clears the value.
			if ((pText == null) || pText.isEmpty()) {
				return null;
			}
			DurationSpec ds;
			try {
				// A bare non-negative integer is multiplied by 1000, so "90" yields new
				// DurationSpec(90000). Non-numeric text leaves v at -1, and negatives such as "-5"
				// also stay below 0; both go to the string constructor.
				long v = -1;
				try {
					v = Long.parseLong(pText);
				} catch (final Exception ex) {
					// noop
				}
				ds = (v >= 0) ? new DurationSpec(v * 1000) : new DurationSpec(pText);
				// Formatting the result at once makes a spec that cannot be shown fail inside this
				// try, where it is handled as invalid input.
				ds.toString(); // probe this a little
				doValidEdit();
			} catch (final Exception ex) {
				// invalidEdit signals the rejection to the field. A linked formatter then returns
				// the text wrapped as invalid; an unlinked one rethrows, so the edit is not
				// committed.
				invalidEdit();
				if (this.mLinked2Validator) {
					return new InvalidDurationSpec(pText);
				}
				throw (ex);
			}
			return ds;
		}

		@Override
		public String valueToString(final Object pValue) {
			DurationSpec ds;

			// Numbers are passed straight to the DurationSpec long constructor; null and other
			// types give null text.
			if ((pValue instanceof DurationSpec) || (pValue instanceof Number)) {
				ds = (pValue instanceof Number) ? new DurationSpec(((Number) pValue).longValue())
						: (DurationSpec) pValue;
			} else {
				return null;
			}
			doValidEdit();
			// The type check is needed because an invalid marker also has 0 millis but must show
			// its raw text, not "0s".
			if (!(ds instanceof InvalidDurationSpec) && (ds.getMillis() == 0)) {
				return "0s";
			}
			return (ds instanceof InvalidDurationSpec) ? ((InvalidDurationSpec) ds).getInvalidSpec()
					: DurationSpec.formatAlternate(ds.getMillis());
		}
	}

	/**
	 * Bandwidth counterpart of InvalidDurationSpec: built with 0, it keeps the text that failed to
	 * parse.
	 */
	public static class InvalidBandwidthSpec extends BandwidthSpec {
		private final String mSpec;

		InvalidBandwidthSpec(final String pSpec) {
			super(0);
			this.mSpec = pSpec;
		}

		public String getInvalidSpec() {
			return this.mSpec;
		}
	}

	/**
	 * Parses text with BandwidthSpec's string constructor and shows valid values with
	 * toMinimalString.
	 */
	public static class BandwidthSpecFormatter extends DefaultFormatter {
		private final boolean mLinked2Validator;

		public BandwidthSpecFormatter(final boolean pLinked2Validator) {
			this.mLinked2Validator = pLinked2Validator;
			setCommitsOnValidEdit(true);
			setOverwriteMode(false);
		}

		protected void doValidEdit() {
		}

		@Override
		public BandwidthSpec stringToValue(final String pText) throws ParseException {
			if ((pText == null) || pText.isEmpty()) {
				return null;
			}
			BandwidthSpec ds;
			try {
				ds = new BandwidthSpec(pText);
				doValidEdit();
			} catch (final ParseException ex) {
				invalidEdit();
				if (this.mLinked2Validator) {
					return new InvalidBandwidthSpec(pText);
				}
				throw (ex);
			}
			return ds;
		}

		@Override
		public String valueToString(final Object pValue) {
			BandwidthSpec ds;

			// Numbers become a BandwidthSpec through its long constructor; other types, null
			// included, give null text.
			if ((pValue instanceof BandwidthSpec) || (pValue instanceof Number)) {
				ds = (pValue instanceof Number) ? new BandwidthSpec(((Number) pValue).longValue())
						: (BandwidthSpec) pValue;
			} else {
				return null;
			}
			doValidEdit();
			return (ds instanceof InvalidBandwidthSpec) ? ((InvalidBandwidthSpec) ds).getInvalidSpec()
					: ds.toMinimalString();
		}
	}

	/**
	 * Byte-size counterpart of the invalid markers above, keeping the rejected text.
	 */
	public static class InvalidByteSizeSpec extends ByteSizeSpec {
		private final String mSpec;

		InvalidByteSizeSpec(final String pSpec) {
			super(0);
			this.mSpec = pSpec;
		}

		public String getInvalidSpec() {
			return this.mSpec;
		}
	}

	/**
	 * mFormatMinimal chooses toMinimalString over toString for valid sizes; the one-argument
	 * constructor sets it to true.
	 */
	public static class ByteSizeSpecFormatter extends DefaultFormatter {
		private final boolean mLinked2Validator;
		private final boolean mFormatMinimal;

		public ByteSizeSpecFormatter(final boolean pLinked2Validator) {
			this(pLinked2Validator, true);
		}

		public ByteSizeSpecFormatter(final boolean pLinked2Validator,
				final boolean pFormatMinimal) {
			this.mLinked2Validator = pLinked2Validator;
			this.mFormatMinimal = pFormatMinimal;
			setCommitsOnValidEdit(true);
			setOverwriteMode(false);
		}

		protected void doValidEdit() {
		}

		@Override
		public ByteSizeSpec stringToValue(final String pText) throws ParseException {
			if ((pText == null) || pText.isEmpty()) {
				return null;
			}
			ByteSizeSpec ds;
			// Any exception from parsing counts as invalid input, not only ParseException.
			try {
				ds = new ByteSizeSpec(pText);
				doValidEdit();
			} catch (final Exception ex) {
				invalidEdit();
				if (this.mLinked2Validator) {
					return new InvalidByteSizeSpec(pText);
				}
				throw (ex);
			}
			return ds;
		}

		@Override
		public String valueToString(final Object pValue) {
			ByteSizeSpec ds;

			if ((pValue instanceof ByteSizeSpec) || (pValue instanceof Number)) {
				ds = (pValue instanceof Number) ? new ByteSizeSpec(((Number) pValue).longValue())
						: (ByteSizeSpec) pValue;
			} else {
				return null;
			}
			doValidEdit();
			// With mFormatMinimal false, a valid size is shown through ds.toString() instead of
			// toMinimalString.
			return (ds instanceof InvalidByteSizeSpec) ? ((InvalidByteSizeSpec) ds).getInvalidSpec()
					: (this.mFormatMinimal ? ds.toMinimalString() : ds.toString());
		}
	}

	/**
	 * Edits a command line held as a String[]; this formatter has no validator-linked mode, so bad
	 * text always raises ParseException.
	 */
	public static class CommandLineFormatter extends DefaultFormatter {

		public CommandLineFormatter() {
			setCommitsOnValidEdit(true);
			setOverwriteMode(false);
		}

		protected void doValidEdit() {
		}

		@Override
		public String[] stringToValue(final String pText) throws ParseException {
			if ((pText == null) || pText.isEmpty()) {
				return null;
			}
			String[] cmd;
			try {
				cmd = CommandLine.parseCommandline(pText);
				doValidEdit();
			} catch (final Exception ex) {
				invalidEdit();
				// Any parser failure is rewrapped as ParseException, the type JFormattedTextField
				// handles, with the error offset at the end of the text.
				throw new ParseException(ex.getMessage(), pText.length());
			}
			return cmd;
		}

		@Override
		public String valueToString(final Object pValue) {
			String[] cmd;

			// Only String[] values are formatted; anything else, null included, gives null text.
			if ((pValue instanceof String[])) {
				cmd = (String[]) pValue;
			} else {
				return null;
			}
			doValidEdit();
			return CommandLine.toCommandLine(cmd);
		}
	}

}
