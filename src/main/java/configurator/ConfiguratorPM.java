/*
 * Binds a Configurator to the Swing UI as a JGoodies presentation model and exposes two operations
 * on it: a convert action that asks the user to confirm before converting the login format, and a
 * plain save of the require-domain login format setting. Both call the model, and when the model
 * returns false they log and show its last error over the currently active window.
 */
package configurator;

import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.PresentationModel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguratorPM extends PresentationModel<Configurator>
{
    /**
     * Action whose label is a localized string, with the C key as its mnemonic; it only forwards
     * to doConvertLoginFormat of the enclosing model.
     */
    private final class ConvertAction extends AsAction
    {
        private static final long serialVersionUID = 555789726067320516L;

        public ConvertAction()
        {
            super(Messages.getString("ConfiguratorPM.convert-action.text")); //$NON-NLS-1$
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }

        @Override
        public void actionPerformed(final ActionEvent pE)
        {
            doConvertLoginFormat(pE);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfiguratorPM.class);

    private static final long serialVersionUID = -8985822806917027958L;

    private final Configurator mConfigurator;

    private final AsAction mConvertAction;

    /**
     * Builds the model around a fresh Configurator.
     */
    public ConfiguratorPM()
    {
        this(new Configurator());
    }

    /**
     * Creates a new <code>PresentationModel</code> with the required model.
     * 
     * @param pConfigurator
     */
    public ConfiguratorPM(final Configurator pConfigurator)
    {
        super(pConfigurator);

        mConfigurator = pConfigurator;
        mConvertAction = new ConvertAction();
    }

    /**
     * Any answer other than Yes, including closing the dialog, leaves the configuration unchanged.
     * The same active window owns both the question and any error dialog.
     */
    private void doConvertLoginFormat(final ActionEvent pE)
    {
        final Window activeWindow = ViewUtils.getActiveWindow();
        final int confirm =
                JOptionPane.showConfirmDialog(activeWindow, Messages.getString("ConfiguratorPM.convert-login-format.message"), //$NON-NLS-1$
                        Messages.getString("ConfiguratorPM.convert-login-format.title"), JOptionPane.YES_NO_OPTION, //$NON-NLS-1$
                        JOptionPane.QUESTION_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION)
        {
            return;
        }

        final boolean success = mConfigurator.convertLoginFormat();

        if (!success)
        {
            ViewUtils.logAndShowError(LOGGER, activeWindow, Messages.getString("ConfiguratorPM.updating-conf.error.title"), //$NON-NLS-1$
                    mConfigurator.getLastError());
        }
    }

    public AsAction getConvertAction()
    {
        return mConvertAction;
    }

    /**
     * Unlike the convert action, this saves without asking for confirmation; failure is reported
     * the same way.
     */
    public void saveRequireDomainLoginFormat()
    {
        final boolean success = mConfigurator.saveRequireDomainLoginFormat();

        if (!success)
        {
            ViewUtils.logAndShowError(LOGGER, ViewUtils.getActiveWindow(), Messages.getString(
                    "ConfiguratorPM.updating-conf.error.title"), mConfigurator.getLastError()); //$NON-NLS-1$
        }
    }
}
