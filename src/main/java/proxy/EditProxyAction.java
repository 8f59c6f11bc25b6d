/*
 * Opens a modal dialog to edit one proxy and undoes the edits unless the dialog ends with OK. A
 * clone taken before opening is the snapshot, and setVisible blocks until the dialog closes
 * because it is created modal.
 */
package proxy;

import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditProxyAction extends AbstractAction
{
    public EditProxyAction( Proxy pProxy )
    {
        super( Messages.getMessage("EditProxyAction.text") );

        mProxy = pProxy;

        putValue( Action.MNEMONIC_KEY,
                  Messages.getMnemonic("EditProxyAction.text.mnemonic") );
    }

    @Override
    public void actionPerformed( ActionEvent pE )
    {
        try
        {
            Proxy backup = mProxy.clone();

            final EditProxyDialog dialog =
                EditProxyDialog.construct(
                        ViewUtils.getActiveWindow(), true, mProxy);

            dialog.setVisible( true );

            // Anything but OK restores the snapshot. revertTo writes only differing properties and
            // ignores a null snapshot from a failed clone.
            if ( !dialog.isOK() )
            {
                // reverting
                mProxy.revertTo(backup);
            }
        }
        catch ( Exception e )
        {
            // This also catches construct rejecting an active window that is neither Dialog nor
            // Frame. Only the message is logged, without a stack trace.
            LOGGER.error( "Failed to construct EditProxyDialog: "
                    + e.getLocalizedMessage() );
        }
    }

    private final Proxy mProxy;

    private static final Logger LOGGER =
        LoggerFactory.getLogger( EditProxyAction.class );
}
