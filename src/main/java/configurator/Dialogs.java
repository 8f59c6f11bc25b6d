/*
 * Asks the user, over the active window, whether the selected users should be deleted, and returns
 * true only when Yes is chosen.
 */
package configurator;

import solrafen.frameworks.ui.view.ViewUtils;

import javax.swing.JOptionPane;

public final class Dialogs
{
    public static boolean confirmDeletionOfSelectedUsers(final int pNumOfSelectedUsers)
    {
        final String confMessage;

        // Counts above one get a message with the count filled in; one, zero or a negative count
        // gets the single-user text.
        if (pNumOfSelectedUsers > 1)
        {
            confMessage = Messages.getMessage("UserSectionPanel.confirm.delete.multiple", pNumOfSelectedUsers); //$NON-NLS-1$
        }
        else
        {
            confMessage = Messages.getString("UserSectionPanel.confirm.delete.single"); //$NON-NLS-1$
        }

        final int response =
                JOptionPane.showConfirmDialog(ViewUtils.getActiveWindow(), confMessage,
                        Messages.getMessage("delete-action.confirmation-dialog.title"), JOptionPane.YES_NO_OPTION, //$NON-NLS-1$
                        JOptionPane.QUESTION_MESSAGE);

        return response == JOptionPane.YES_OPTION;
    }
}
