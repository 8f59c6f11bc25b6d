/*
 * Serves as the shared base of the watch-folder editor tabs. It builds a scrollable MigLayout
 * content pane wrapped in a validation feedback panel, and it creates the typed text fields the
 * tabs bind to their presentation-model properties. Every field it sets up gets one shared
 * document listener, which asks the presentation model to recompute its validation result after
 * each text change. Duration, bandwidth, byte-size and command-line fields are
 * ValidatingTextFields whose formatters report valid edits back to the field. If a field has no
 * validation key, it shows invalid input by tinting its own background, and it restores the saved
 * colour on the next valid edit.
 */
package valdelin.view;

import solrafen.frameworks.ui.validation.IconFeedbackPanel;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.ViewComponentsFactory;

import valdelin.model.WatchFolderPm;

abstract class WfTab extends JPanel
{

    private static final Logger LOGGER = LoggerFactory.getLogger(WfTab.class);
    /**
     * This is the client-property key under which a field stores its normal background before the
     * error colour replaces it.
     */
    private static final String STORED_BACKGROUND_KEY = "validation.storedBackground";

    private static final Color ERROR_BACKGROUND = new Color(0xff, 0xd7, 0xd7);
    private static final Color WARNING_BACKGROUND = new Color(0xff, 0xeb, 0xcd);

    private final WatchFolderPm mWatchFolderPm;

    /**
     * Every insert, remove or attribute change in a bound document triggers validateModel, which
     * subclasses define.
     */
    abstract class TextFieldListener implements DocumentListener
    {

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            validatePm();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            validatePm();

        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            validatePm();

        }

        protected abstract void validateModel();

        private void validatePm()
        {
            // invokeLater defers validation until after the current document event has finished,
            // so a keystroke is validated in a later event-dispatch pass.
            SwingUtilities.invokeLater(new Runnable()
            {

                @Override
                public void run()
                {
                    validateModel();
                }
            });
        }
    }

    private class WfTextFieldListener extends TextFieldListener
    {

        @Override
        protected void validateModel()
        {
            mWatchFolderPm.updateValidationResult();
        }
    }

    /**
     * One listener instance is shared by every field set up through setupTextField.
     */
    private final TextFieldListener mTextListener = new WfTextFieldListener();

    WfTab(WatchFolderPm pWatchFolderPm)
    {
        mWatchFolderPm = pWatchFolderPm;
    }

    WatchFolderPm getWatchFolderPm()
    {
        return mWatchFolderPm;
    }

    DocumentListener getValidationTextFieldListener()
    {
        return mTextListener;
    }

    /**
     * Builds the panel that callers fill and returns it, while the tab itself holds only the
     * scroll pane around the feedback panel.
     */
    JComponent setupContentPane(boolean pWithGroups, String pColConstraint)
    {
        // sets up the content pane inside a scrollable validation
        // feedback panel in the CENTER.
        // note that the JPanel for the contents is returned.

        if (pColConstraint == null)
        {
            // from the LAF we calculate the normal size of a text field
            // and use it for the second column of the migLayout.
            JTextField f = new JTextField(20);
            int fieldWidth = f.getPreferredSize().width;
            // For example, if the 20-column field is 224 px wide, the constraint becomes
            // "0[right][224px][]0": no outer gaps, a right-aligned label column, a fixed 224 px
            // field column and a default third column.
            pColConstraint = "0[" + "right" + "][" + fieldWidth + "px][]0";
        }
        setLayout(new BorderLayout());
        // With groups, four rows share the size group "sg" and so get equal height, with no gap
        // above the first row or below the last; otherwise MigLayout's default rows apply.
        String rows = pWithGroups ? "0[sg][sg][sg][sg]0" : "";
        JPanel result = new JPanel(new MigLayout("", pColConstraint, rows));

        // The feedback panel reads the presentation model's validation result model and wraps the
        // content panel, so fields tagged with matching message keys get validation icons.
        IconFeedbackPanel panel = new IconFeedbackPanel(mWatchFolderPm.getValidationResultModel(), result);

        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        this.add(scroll, BorderLayout.CENTER);
        return result;
    }

    JComponent setupContentPane(boolean pWithGroups)
    {
        return setupContentPane(pWithGroups, null);
    }

    private void setupTextField(JTextField pTextField)
    {
        // limit vertical stretch
        pTextField.setMinimumSize(pTextField.getPreferredSize());
        // validation
        pTextField.getDocument().addDocumentListener(getValidationTextFieldListener());
    }

    JTextField createTextField(ComponentValueModel pModel, String pValidationKey)
    {
        JTextField result = ViewComponentsFactory.createTextField(pModel, pValidationKey);
        setupTextField(result);
        return result;
    }

    JPasswordField createPasswordField(ComponentValueModel pModel, String pValidationKey, boolean pSetup)
    {
        // With commitOnFocusLost set to false, the binding commits on each keystroke rather than
        // when focus leaves the field.
        JPasswordField result = BasicComponentFactory.createPasswordField(pModel, false);
        // When pSetup is false, the field keeps its default minimum size and gets no validation
        // listener.
        if (pSetup)
        {
            setupTextField(result);
        }
        if (pValidationKey != null)
        {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        return result;
    }

    JPasswordField createPasswordField(ComponentValueModel pModel, String pValidationKey)
    {
        return createPasswordField(pModel, pValidationKey, true);
    }

    JTextField createIntegerField(ComponentValueModel pModel, String pValidationKey)
    {
        JTextField result = AsComponentFactory.createIntegerField(pModel);
        setupTextField(result);
        if (pValidationKey != null)
        {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        return result;
    }

    JTextField createDurationField(ComponentValueModel pModel, String pValidationKey)
    {
        // A non-null key switches both the formatter and the field to validator-linked mode, in
        // which invalid input is reported through the validation result and not through a tinted
        // background.
        boolean hasValidation = pValidationKey != null;
        JFormattedTextField result = new ValidatingTextField(new DurationFormatter(hasValidation), hasValidation);
        // The field is bound first and set up afterwards, so the validation listener is attached
        // only once the binding is in place.
        Bindings.bind(result, pModel);
        setupTextField(result);
        if (hasValidation)
        {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        result.setToolTipText(ViewComponentsFactory.getDurationFieldTooltip());
        return result;
    }

    JTextField createBandwidthField(ComponentValueModel pModel, String pValidationKey)
    {
        boolean hasValidation = pValidationKey != null;
        JFormattedTextField result = new ValidatingTextField(new BandwidthFormatter(hasValidation), hasValidation);
        Bindings.bind(result, pModel);
        setupTextField(result);
        if (hasValidation)
        {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        result.setToolTipText(ViewComponentsFactory.getBandwidthFieldTooltip());
        return result;
    }

    JTextField createByteSizeField(ComponentValueModel pModel, String pValidationKey)
    {
        boolean hasValidation = pValidationKey != null;
        JFormattedTextField result = new ValidatingTextField(new ByteSizeFormatter(hasValidation), hasValidation);
        Bindings.bind(result, pModel);
        setupTextField(result);
        if (hasValidation)
        {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        result.setToolTipText(ViewComponentsFactory.getByteSizeFieldTooltip());
        return result;
    }

    JTextField createCommandLineField(ComponentValueModel pModel, String pValidationKey)
    {
        // The one-argument constructor leaves the field unlinked, so invalid command lines always
        // tint its background, even when a message key is given.
        JFormattedTextField result = new ValidatingTextField(new CliFormatter());
        Bindings.bind(result, pModel);
        setupTextField(result);
        if (pValidationKey != null)
        {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        return result;
    }

    /**
     * A JFormattedTextField that marks invalid edits with an error background
     * unless it is linked to the validator.
     */
    class ValidatingTextField extends JFormattedTextField
    {

        /**
         * This flag tells whether invalid input is reported by the validation result (true) or by
         * the field's own background (false).
         */
        private final boolean mLinked2Validator;

        ValidatingTextField(AbstractFormatter pFormat)
        {
            this(pFormat, false);
        }

        ValidatingTextField(AbstractFormatter pFormat, boolean pLiknked2Validator)
        {
            super(pFormat);
            mLinked2Validator = pLiknked2Validator;
        }

        @Override
        public void commitEdit() throws ParseException
        {
            super.commitEdit();
        }

        @Override
        protected void invalidEdit()
        {
            if (mLinked2Validator)
            {
                // feedback comes from the validation result
                return;
            }
            // The normal background is stored only the first time, so repeated invalid edits do
            // not overwrite it with the error colour.
            if (getClientProperty(STORED_BACKGROUND_KEY) == null)
            {
                putClientProperty(STORED_BACKGROUND_KEY, getBackground());
            }
            setBackground(ERROR_BACKGROUND);
        }

        void validEdit()
        {
            // Nothing is restored if no background was ever stored or if the field is
            // validator-linked; the stored value stays set afterwards, so later invalid edits
            // reuse the same saved colour.
            if (getClientProperty(STORED_BACKGROUND_KEY) == null || mLinked2Validator)
            {
                return;
            }
            setBackground((Color)getClientProperty(STORED_BACKGROUND_KEY));
            // After restoring the colour, the presentation model recomputes its validation result.
            mWatchFolderPm.updateValidationResult();
        }
    }

    /**
     * A DurationFormatter.
     */
    public static class DurationFormatter extends ViewComponentsFactory.DurationSpecFormatter
    {

        DurationFormatter(boolean pLinkedToValidator)
        {
            super(pLinkedToValidator);
        }

        /**
         * This overrides the superclass hook to forward to the field's validEdit; the cast
         * requires the formatter to be installed on a ValidatingTextField, as the create methods
         * above do.
         */
        @Override
        protected void doValidEdit()
        {
            ((ValidatingTextField)getFormattedTextField()).validEdit();
        }
    }

    /**
     * A BandwidthFormatter.
     */
    public static class BandwidthFormatter extends ViewComponentsFactory.BandwidthSpecFormatter
    {

        BandwidthFormatter(boolean pLinkedToValidator)
        {
            super(pLinkedToValidator);
        }

        /**
         * The same forwarding applies here, so a bandwidth formatter on any other field type would
         * raise ClassCastException.
         */
        @Override
        protected void doValidEdit()
        {
            ((ValidatingTextField)getFormattedTextField()).validEdit();
        }
    }

    static class ByteSizeFormatter extends ViewComponentsFactory.ByteSizeSpecFormatter
    {

        ByteSizeFormatter(boolean pLinkedToValidator)
        {
            super(pLinkedToValidator);
        }

        /**
         * The same forwarding applies here, and it depends on createByteSizeField installing this
         * formatter on a ValidatingTextField.
         */
        @Override
        protected void doValidEdit()
        {
            ((ValidatingTextField)getFormattedTextField()).validEdit();
        }
    }

    /**
     * This formatter has no linked-to-validator flag and is used only by createCommandLineField.
     */
    static class CliFormatter extends ViewComponentsFactory.CommandLineFormatter
    {

        @Override
        protected void doValidEdit()
        {
            ((ValidatingTextField)getFormattedTextField()).validEdit();
        }
    }

}
