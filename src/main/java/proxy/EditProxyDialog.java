/*
 * Wraps a single proxy in an OK/Cancel dialog, with a ProxyPM over it and a DnatProxyView as
 * content whatever the proxy's type. The proxy is attached to the presentation model when the
 * dialog is shown. Both OK and Cancel detach it, so show and close can be repeated on the same
 * instance.
 */
package proxy;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.OKCancelDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

public class EditProxyDialog extends OKCancelDialog
{
    public EditProxyDialog( Dialog pOwner, boolean pModal, Proxy pProxy )
    {
        super( pOwner, pModal );

        mProxy = pProxy;

        mProxyPM = new ProxyPM( pProxy );

        initGUI();
    }

    public EditProxyDialog( Frame pOwner, boolean pModal, Proxy pProxy )
    {
        super( pOwner, pModal );

        mProxy = pProxy;

        mProxyPM = new ProxyPM( pProxy );

        initGUI();
    }

    /**
     * Picks the constructor matching the owner's runtime class. A null owner or any other Window
     * subtype throws IllegalArgumentException.
     */
    public static EditProxyDialog construct( Window pOwner,
                                             boolean pModal,
                                             Proxy pProxy )
    {
        if ( pOwner instanceof Dialog )
        {
            return new EditProxyDialog( (Dialog)pOwner, pModal, pProxy );
        }
        else if ( pOwner instanceof Frame )
        {
            return new EditProxyDialog( (Frame)pOwner, pModal, pProxy );
        }
        else
        {
            throw new IllegalArgumentException( "Dialog or Frame owner expected" );
        }
    }

    public boolean validateInput()
    {
        // Input counts as valid only while the validation result holds no errors; warnings alone
        // do not block it.
        return !mProxyPM.getValidationResultModel().hasErrors();
    }

    protected void handleCancelActionPerformed( ActionEvent pE )
    {
        mProxyPM.setBean(null);
    }

    protected void handleOkActionPerformed( ActionEvent pE )
    {
        mProxyPM.setBean(null);
    }

    private void initGUI()
    {
        setContentPane( new DnatProxyView( mProxyPM ), mProxyPM.getValidationResultModel(), null );

        setTitle(Messages.getString("EditProxyDialog.title"));
        QaInstrumentation.ensureNamedFields( this, true );
    }

    @Override
    public void onSetVisible()
    {
        // Reattaches the proxy if an earlier OK or Cancel left the bean null, and does so before
        // the superclass shows the dialog.
        if ( mProxyPM.getBean() == null )
        {
            mProxyPM.setBean( mProxy );
        }

        super.onSetVisible();
    }

    private final Proxy mProxy;

    private final ProxyPM mProxyPM;
}
