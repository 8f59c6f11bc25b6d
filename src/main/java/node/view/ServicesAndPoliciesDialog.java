/*
 * A tabbed dialog for managing a node's services, access policies and users. Each of the three
 * controllers gets the same owner frame and NodeConnector. The policies controller is given the
 * users controller's table model, so both work on one set of user rows. The Tabs value decides
 * which tabs appear. showDialog prepares every controller before the dialog becomes visible.
 */
package node.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.CloseDialog;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JTabbedPane;

import node.NodeConnector;
import node.accessControl.PoliciesController;
import node.rund.ServicesController;
import node.users.UsersController;

/** UI for services and policies */
@SuppressWarnings("serial")
public class ServicesAndPoliciesDialog extends CloseDialog {

    private static final Dimension DEFAULT_DIMENSION = new Dimension(700, 450);

    public static enum Tabs {
        ALL, WATCH_FOLDER_ONLY
    }

    public ServicesAndPoliciesDialog(Frame pOwner, NodeConnector pNodeConnector) {
        this(pOwner, Tabs.ALL, pNodeConnector);
    }

    public ServicesAndPoliciesDialog(Frame pOwner, Tabs pTabs, NodeConnector pNodeConnector) {
        super(pOwner, Messages.getString("services-and-policies.dialog.title"), true);
        mNodeConnector = pNodeConnector;
        mTabs = pTabs;

        mPoliciesController = new PoliciesController(pOwner, mNodeConnector);
        mServicesController = new ServicesController(pOwner, mNodeConnector, true);
        mUsersController = new UsersController(pOwner, mNodeConnector);
        // This must run after both controllers are built. It shares one UserTableModel rather than
        // creating a second copy of the user list.
        mPoliciesController.setUserTableModel(mUsersController.getTableModel());
        initGui();
    }

    private void initGui() {
        setShowButtonPanelBorder(true);
        getContentPane().setLayout(new BorderLayout());

        JTabbedPane mTabbedPane = new JTabbedPane();
        add(mTabbedPane, BorderLayout.CENTER);

        mTabbedPane.addTab(Messages.getString("show.services.title"), mServicesController.getView());
        // A null choice behaves like ALL. The services tab always comes first; policies and users
        // are added only for ALL.
        if (mTabs == null || mTabs == Tabs.ALL) {
            mTabbedPane.addTab(Messages.getString("show.policies.title"), mPoliciesController.getView());
            mTabbedPane.addTab(Messages.getString("show.users.title"), mUsersController.getView());
        }

        // For WATCH_FOLDER_ONLY, the single services tab is also narrowed to watch-folder
        // services.
        if (mTabs == Tabs.WATCH_FOLDER_ONLY) {
            mServicesController.setServiceTypes(ServiceType.WATCHFOLDERD);
        }

        setMinimumSize(DEFAULT_DIMENSION);

        QaInstrumentation.ensureNamedFields(this, true);

    }

    public void showDialog() {
        // All three controllers are prepared even when only the services tab was added.
        mServicesController.ensureFirstDisplay();
        mPoliciesController.ensureFirstDisplay();
        mUsersController.ensureFirstDisplay();
        setVisible(true);
    }

    private final NodeConnector mNodeConnector;
    private final Tabs mTabs;
    private ServicesController mServicesController;
    private PoliciesController mPoliciesController;
    private UsersController mUsersController;

}
