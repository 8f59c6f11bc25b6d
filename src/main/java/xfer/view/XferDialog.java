package xfer.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.CxnUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.AsNodeHost;

import view.AsTabbedPane;

import xfer.XferJobOrder;

/**
 * The dialog where you transfer and edit transfer orders.
 * 
 */
public class XferDialog extends AsDialog {

    /**
     * The SLF4J logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(XferDialog.class);
    /**
     * Returns null for any owner that is neither a Dialog nor a Frame, including a null owner,
     * once the assertion is disabled; with assertions enabled it fails instead.
     */
    public static XferDialog getInstance(Window owner,boolean modal) {
        if (owner instanceof Dialog) {
            return new XferDialog((Dialog)owner, modal);
        }
        if (owner instanceof Frame) {
            return new XferDialog((Frame)owner, modal);
        }
        assert(false);
        return null;        
    }

    private XferJobOrder order = null;            // the order this dialog is editing
    
    private JTabbedPane   mTabbedPane;
    private XDFileHandlingTab mFileHandlingTab;
    private XDFiltersTab  mFiltersTab;
    private XDSchedulingTab   mSchedulingTab;
    private XDSecurityTab mSecurityTab;
    private XDTrackingTab mTrackingTab;
    private XDXferTab     mXferTab;
    
    /**
     * Constructor without an owner. For a constructor with owner parameters
     * use the getInstance functions.
     */
    public XferDialog() {
        init();
    }
    
    /**
     * Public constructor for an XferDialog that takes as parameter
     * an owner dialog. See this.getInstance.
     */
    public XferDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        init();
    }
    
    /**
     * Public constructor for an XferDialog that takes as parameter
     * an owner frame. See this.getInstance. 
     */
    public XferDialog(Frame owner, boolean modal) {
        super(owner, modal);
        init();
    }
    
    
    /**
     * Return the current order for this dialog.
     * @return the order
     */
    public XferJobOrder getOrder() {
        return order;
    }
    
    /**
     * Writes the state of every tab back to the order.
     * @return always true
     */
    protected boolean handleOk() {
        // Every component in the tabbed pane is cast to XferDialogTab, so anything added to the
        // pane must implement it or this throws ClassCastException. The tabs' own results are
        // ignored.
        for (Component c : mTabbedPane.getComponents()) {
            ((XferDialogTab)c).handleOk();
        }
        return true;
    }
    
    /**
     * Initializes the dialog.
     */
    private void init() {        
        // Set before initGUI so the margin applies when the components are built.
        margin = LookAndFeel.MARGIN;
        initGUI();
    }
    
    
    private void initGUI() {
         
        // Three columns and three rows with unrelated gaps on every side; only the middle cell
        // grows.
        getContentPane().setLayout(new FormLayout(
                new ColumnSpec[] {
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    ColumnSpec.decode("default:grow(1.0)"),
                    FormFactory.UNRELATED_GAP_COLSPEC},
                new RowSpec[] {
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    RowSpec.decode("fill:default:grow(1.0)"),
                    FormFactory.UNRELATED_GAP_ROWSPEC}));
    
        mTabbedPane = new AsTabbedPane();
        getContentPane().add(mTabbedPane, new CellConstraints(2, 2));
        
        mXferTab = new XDXferTab();
        // The order of these addTab calls fixes the tab order and the order in which tabs are
        // validated and written back.
        mTabbedPane.addTab(Messages.getString("XferDialog.transfer.tab"), null, mXferTab, null);
        
        mTrackingTab = new XDTrackingTab();
        mTabbedPane.addTab(Messages.getString("XferDialog.tracking.tab"), null, mTrackingTab, null);
        
        mFiltersTab = new XDFiltersTab();
        mTabbedPane.addTab(Messages.getString("XferDialog.filters.tab"), null, mFiltersTab, null);
        
        mSecurityTab = new XDSecurityTab();
        mTabbedPane.addTab(Messages.getString("XferDialog.security.tab"), null, mSecurityTab, null);

        mFileHandlingTab = new XDFileHandlingTab();
        mTabbedPane.addTab(Messages.getString("XferDialog.file-handling.tab"), null, mFileHandlingTab, null);

        mSchedulingTab = new XDSchedulingTab();
        mTabbedPane.addTab(Messages.getString("XferDialog.scheduling.tab"), null, mSchedulingTab, null);
 
        if (MiscUtils.isMac()) {
            // On macOS every tab gets a north line-shadow border, which needs each tab to be a
            // JComponent.
            for (Component c : mTabbedPane.getComponents()) {
                ((JComponent)c).setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
            }            
        }
        
        // always the last method call in initializing UI components
        QaInstrumentation.ensureNamedFields(this, true);
    }
    
    /**
     * Sets the Order object.
     * @param order
     */
    private void setOrder(XferJobOrder order) {
        this.order = order;
        for (Component c : mTabbedPane.getComponents()) {
            ((XferDialogTab)c).setOrder(order);
        }
    }
    
    /**
     * Contacts the server for the node permissions and associates them with the 
     * order.
     *
     * @param pOrder the order to show/edit
     */
    private void verifyNodePermissions(XferJobOrder pOrder) {

        // A null order, or a server peer without a URL, leaves the order without node permissions
        // and contacts nothing.
        if ((pOrder == null || pOrder.getServerPeer().getUrl() == null)) {
            return;
        }

        AsNodeHost host = CxnUtils.createNodeHost(pOrder.getServerPeer());
        String msg;

        try {
            host.connect(null);
            String destPath = "";

            // Only uploads with at least one destination path send a path: the parent of the first
            // destination. Downloads and empty destinations send an empty string.
            if (pOrder.isUpload() && pOrder.getUserDestination().getPaths().size() > 0) {
                destPath = FileUtils.parentFromUnixPath(pOrder.getUserDestination().getPaths().get(0));
            } 
            // Any failure in connecting or verifying is caught below, and the order's node
            // permissions are then not set.
            pOrder.setNodePermissions(host.verifyShares2Permissions(pOrder.isUpload(), destPath, pOrder.getUserSource().getPaths().toArray(new String[0]), null, false));
        } catch (Exception e) {
            // log and continue without node permissions
            msg = "Unable to fetch node permissions for [" + pOrder + "], error: " + e;
            // The warning carries only the exception text; the stack trace is logged only at debug
            // level.
            LOGGER.warn(msg);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(msg, e);
            }
        }
    }   
    
    /**
     * Fires off the "Edit JobOrder" dialog.  Immediately on function return, the 
     * the caller can check the results (isOk() or isCanceled()) to see if you 
     * should update the data or do nothing.  This function is blocked and will 
     * NOT return until the user exits the dialog.
     * 
     * @param order  The input order to view/edit.
     * @return true if the user pressed Ok; false otherwise
     */    
    public boolean showEditDialog(XferJobOrder order) {
        // Permissions are attached to the order before setOrder hands the order to the tabs, so
        // they are in place when the tabs read it.
        verifyNodePermissions(order);
        setOrder(order);
        
        this.buttonPanel.getOkButton().setText(Messages.getString("XferDialog.ok.button")); //$NON-NLS-1$
        // In edit mode the Ok button takes the Cancel button's preferred size so both match.
        this.buttonPanel.getOkButton().setPreferredSize(
                this.buttonPanel.getCancelButton().getPreferredSize());
        String title = order.isUpload() ? 
                Messages.getMessage("XferDialog.dialog.edit.upload.title", //$NON-NLS-1$
                        order.getServerLocation().getHost())
                        : Messages.getMessage("XferDialog.dialog.edit.download.title", //$NON-NLS-1$
                                order.getServerLocation().getHost());
        this.setTitle(title);
        
        // For a modal dialog this blocks until the user closes it, so isOk() below reflects the
        // user's choice.
        this.setVisible(true);
        
        return isOk();
    }
    
    
    /**
     * Fires off the "New JobOrder" dialog.  Immediately on function return, the 
     * the caller can check the results (isOk() or isCanceled()) to see if you 
     * should update the data or do nothing.  This function is blocked and will 
     * NOT return until the user exits the dialog.
     * 
     * @param order  The input order to view/edit.
     * @return true if the user pressed Ok; false otherwise
     */
    public boolean showNewDialog(XferJobOrder order) {
        setOrder(order);
        
        this.buttonPanel.getOkButton().setText(Messages.getString("XferDialog.transfer.button")); //$NON-NLS-1$
        // Clears any width fixed by an earlier edit dialog, so the longer transfer label sizes
        // itself when the same instance is reused.
        this.buttonPanel.getOkButton().setPreferredSize(null);
        String title = order.isUpload() 
                     ? Messages.getMessage("XferDialog.dialog.new.upload.title",   //$NON-NLS-1$
                                           order.getServerLocation().getHost())
                     : Messages.getMessage("XferDialog.dialog.new.download.title", //$NON-NLS-1$
                                           order.getServerLocation().getHost());
        this.setTitle(title);
        
        // The scheduling time is refreshed only for new orders, just before the dialog is shown.
        mSchedulingTab.updateTime();
        this.setVisible(true);
        
        return isOk();        
    }
    
    /**
     * Validates the input parameters.
     * @return true if everything is okay.
     */
    @Override
    protected boolean validateInput() {
        // Tabs are checked in the order they were added, and checking stops at the first tab that
        // rejects its input.
        for (Component c : mTabbedPane.getComponents()) {
            if (!((XferDialogTab)c).validateInput()) {
                return false;
            }            
        }
        return true;        
    }

    
    /**
     * Interface for tabs in this dialog. 
     */
    interface XferDialogTab {
        /**
         * Handle ok click - write back GUI state to order.
         */
        boolean handleOk();
        
        /**
         * Update GUI state from order.
         * @param order Order to set.
         */
        void setOrder(XferJobOrder order);
        
        /**
         * Validates the contents of this tab.
         * @return true if the inputs are valid.
         */
        boolean validateInput();
    }

    
}
