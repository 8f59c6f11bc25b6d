/*
 * Reports configurator problems by writing them to the syslog together with the current user name
 * and showing a modal message over the given owner.
 */
package configurator;

import solrafen.frameworks.asconfigurator.ErrorFieldList;

import java.awt.Component;

import javax.swing.JOptionPane;

import resources.Environment;

public class Helpers
{
    /**
     * Uses the error list's text, or a generic message when that text is empty, and clears the
     * list after the dialog so that the next call starts without old entries.
     */
    public static void handleError(final Component pOwner, final String pTitle,
            final ErrorFieldList pConfErrorFields)
    {
        String msg;
        msg = pConfErrorFields.toString();
        if (msg.length() == 0)
        {
            msg = Messages.getString("Helpers.configurator.error"); //$NON-NLS-1$
        }
        handleError(pOwner, pTitle, msg);
        pConfErrorFields.clear();
    }

    public static void handleError(Component pOwner, final String pTitle, final String pMsg)
    {
        Environment.getSyslogger().error(
                "User: " + Environment.getUserName() + " received as_configurator error: " + pMsg); //$NON-NLS-1$//$NON-NLS-2$
        JOptionPane.showMessageDialog(pOwner, pMsg, pTitle, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Unlike handleError, an empty list still produces a dialog, with empty text; the list is
     * cleared afterwards here too.
     */
    public static void handleWarning(final Component pOwner, final String pTitle,
            final ErrorFieldList pConfErrorFields)
    {
        String msg;
        msg = pConfErrorFields.toString();
        Environment
                .getSyslogger()
                .warn("User: " + Environment.getUserName() + " received as_configurator warning: " + msg); //$NON-NLS-1$//$NON-NLS-2$
        JOptionPane.showMessageDialog(pOwner, msg, pTitle, JOptionPane.WARNING_MESSAGE);
        pConfErrorFields.clear();
    }

    public static String getConfiguratorError()
    {
        return Messages.getString("configurator.error"); //$NON-NLS-1$
    }
}
