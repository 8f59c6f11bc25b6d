/*
 * Shows a modal dialog in which the user picks a watch folder service from a services view. The
 * constructor creates its own ServicesController limited to WATCHFOLDERD, puts that controller's
 * view in a tab, and optionally loads the given services and selects the first. A selection
 * observer then keeps the OK action enabled only while a watch folder service is selected.
 * Pressing OK always succeeds, and callers read the chosen service afterwards through getService.
 */
package node.rund.view;

import solrafen.frameworks.ui.view.OKCancelDialog;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import node.NodeConnector;
import node.rund.ServicesController;
import node.rund.model.ServiceFace;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

@SuppressWarnings("serial")
public class SelectServiceDialog extends OKCancelDialog {

    private final NodeConnector mNodeConnector;
    private final ServicesView mView;
    private ServicesController mServicesController;
    private static final Dimension DEFAULT_DIMENSION = new Dimension(700, 350);


    public SelectServiceDialog(Window pOwner, NodeConnector pNodeConnector, final boolean pAdmin, ServiceFace[] pServices) {
        super(pOwner, Messages.getString("service.wfd.select.title"), true);
        mNodeConnector = pNodeConnector;
        mServicesController = new ServicesController(((SingleFrameApplication)Application.getInstance()).getMainFrame(), mNodeConnector, pAdmin);
        mServicesController.setServiceTypes(ServiceType.WATCHFOLDERD);
        mView = mServicesController.getView();
        
        initGui();
        pack();
        setMinimumSize(DEFAULT_DIMENSION);
        // With a null array no services are loaded here and nothing is selected first.
        if(pServices != null) {
            mServicesController.setServices(pServices);
            mView.selectFirst();
        }
        
        // The observer is registered after selectFirst, so it does not see that first selection.
        mView.addSelectionObserver(new ServicesView.SelectionObserver() {
            @Override
            public void serviceSelected(ServiceFace pService) {
                updateOkAction(pService);
            }
        });
        mView.setSelectionAction(getOkAction());
        // Brings the OK state in line with whatever is already selected, since the observer missed
        // the initial selection.
        updateOkAction(mView.getSelectedService());
        
    }

    private void updateOkAction(ServiceFace pService) {
        // OK is enabled only for a non-null service whose configuration type is WATCHFOLDERD.
        getOkAction().setEnabled(pService != null && pService.getService().getConfiguration().getType() == ServiceType.WATCHFOLDERD);
    }

    private void initGui () {
        setShowButtonPanelBorder(true);
        getContentPane().setLayout(new BorderLayout());

        JTabbedPane mTabbedPane = new JTabbedPane();
        // On a Swing dialog, add places the tabbed pane in the content pane, which uses the
        // BorderLayout set just above.
        add(mTabbedPane, BorderLayout.CENTER);
        mTabbedPane.addTab(Messages.getString("show.services.title"), mView);
    }
    
    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {        
    }

    @Override
    public boolean validateInput() {
        return getService() != null;
    }

    @Override
    protected boolean isOkActionPerformed(ActionEvent pE) {
        // OK never does any work of its own, so the dialog closes with the current selection.
        return true;
    }

    public  ServiceFace getService() {
        return mView.getSelectedService();
    }

    public void setServiceSelected(final ServiceFace pService) {
        // The selection is queued on the event dispatch thread, so it happens after this method
        // returns.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mView.setServiceSelected(pService);
            }
        });
    }
}
