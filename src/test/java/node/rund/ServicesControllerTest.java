/*
 * Drives the Services tab of the admin dialog and the service picker through Swing, and checks the
 * results against the node's rund service list and the ServiceTable rows. A service is found by
 * its run-as user together with its ServiceType, so each test uses its own user names on the node
 * shared by the class. Helpers seed services straight through rund, find rows, select them and map
 * them to view indexes. Clicks return at once; waitFor then polls until the node or the table
 * shows the change, and table state is read on the event thread through edt.
 */
package node.rund;

import static node.NodeUi.answer;
import static node.NodeUi.click;
import static node.NodeUi.edt;
import static node.NodeUi.find;
import static node.NodeUi.named;
import static node.NodeUi.waitFor;
import static node.NodeUi.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;

import node.NodeConnector;
import node.NodeUi;
import node.rund.model.ServiceFace;
import node.rund.model.ServiceTableModel.ServiceColumn;
import node.rund.view.EditServiceDialog;
import node.rund.view.SelectServiceDialog;
import node.rund.view.ServiceTable;
import node.view.ServicesAndPoliciesDialog;

/** The Services tab of the Services and Policies dialog, and the picker of a watch folder's service. */
public class ServicesControllerTest {

    private static NodeConnector sNode;

    @BeforeClass
    public static void startProgram() throws Exception {
        sNode = NodeUi.start();
    }

    @After
    public void closeDialogs() throws Exception {
        // Both the admin dialog and a picker left open by a test are closed before the next test.
        NodeUi.close(ServicesAndPoliciesDialog.class);
        NodeUi.close(SelectServiceDialog.class);
    }

    private static Service onNode(String pUser, ServiceType pType) throws Exception {
        // Gives the first service of the given type whose run-as user matches, or null, so callers
        // can wait for a creation or check a deletion.
        return Arrays.stream(sNode.getRund().getAll())
                .filter(s -> s.getConfiguration().getType() == pType && pUser.equals(s.getConfiguration().getRunAs().getUser()))
                .findFirst().orElse(null);
    }

    private static ServiceFace row(ServiceTable pTable, String pUser, ServiceType pType) throws Exception {
        return edt(() -> Arrays.stream(pTable.getServiceTableModel().getAllServices())
                .filter(f -> f.getService() != null && f.getService().getConfiguration().getType() == pType
                        && pUser.equals(f.getService().getConfiguration().getRunAs().getUser()))
                .findFirst().orElse(null));
    }

    private static ServiceTable servicesTab() throws Exception {
        // No tab is selected here; the table is looked up within the tab pane as it opens.
        JTabbedPane tabs = NodeUi.openAdmin(sNode);
        return find(tabs, ServiceTable.class, t -> true);
    }

    /** Enters the run-as user in the open service dialog and presses OK. */
    private static EditServiceDialog createService(String pUser) throws Exception {
        EditServiceDialog dlg = (EditServiceDialog) window(EditServiceDialog.class);
        // JPasswordField extends JTextField, so it must be excluded to reach the enabled run-as
        // user field.
        JTextField user = find(dlg, JTextField.class, f -> f.isEnabled() && !(f instanceof JPasswordField));
        edt(() -> {
            user.setText(pUser);
            return null;
        });
        // OK is pressed without waiting; callers then check either an error answer or the dialog
        // closing.
        click(named(dlg, AbstractButton.class, "ok"));
        return dlg;
    }

    private static void select(ServiceTable pTable, ServiceFace pFace) throws Exception {
        edt(() -> {
            pTable.setSelectedService(pFace);
            return null;
        });
    }

    private static int viewRow(ServiceTable pTable, ServiceFace pFace) throws Exception {
        // Maps the face's model index to its view index, for comparing sorted positions and for
        // popup coordinates.
        return edt(() -> pTable.convertRowIndexToView(pTable.getServiceTableModel().getModelIndex(pFace)));
    }

    @Test
    public void createsAWatchFolderServiceWithItsWatchdAndBothRun() throws Exception {
        ServiceTable table = servicesTab();
        click(named(table.getRootPane(), AbstractButton.class, "services.addButton"));
        // An empty user is refused with a message, and the dialog stays open for another try.
        EditServiceDialog dlg = createService("");
        assertEquals("A service needs a user to run as", answer(JOptionPane.OK_OPTION));
        assertTrue(edt(dlg::isShowing));

        // The same dialog is still open, so createService finds it again and this time it closes.
        createService("svc1");
        waitFor(() -> !dlg.isShowing());
        // One creation is expected to give a running service of every ServiceType for svc1.
        for (ServiceType type : ServiceType.values()) {
            waitFor(() -> onNode("svc1", type) != null && onNode("svc1", type).getState() == ServiceState.RUNNING);
            ServiceFace face = row(table, "svc1", type);
            // The face is fetched once and then polled, so the table is expected to update that
            // face in place.
            waitFor(() -> face.getService().getState() == ServiceState.RUNNING);
        }
    }

    @Test
    public void editStopsAServiceAndStartAndRestartRunItAgain() throws Exception {
        // Created enabled; cancel must leave it enabled.
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("svc2", ""), true);
        ServiceTable table = servicesTab();
        AbstractButton edit = named(table.getRootPane(), AbstractButton.class, "services.editButton");
        waitFor(() -> row(table, "svc2", ServiceType.WATCHD) != null);
        ServiceFace face = row(table, "svc2", ServiceType.WATCHD);
        select(table, face);

        // Cancel leaves the row as the node has it.
        click(edit);
        EditServiceDialog dlg = (EditServiceDialog) window(EditServiceDialog.class);
        // The checkbox is toggled and then cancelled, so the enabled flag must not change.
        click(find(dlg, JCheckBox.class, c -> true));
        click(named(dlg, AbstractButton.class, "cancel"));
        waitFor(() -> !dlg.isShowing());
        assertTrue(edt(() -> face.getService().getConfiguration().isEnabled()));

        click(edit);
        EditServiceDialog dlg2 = (EditServiceDialog) window(EditServiceDialog.class);
        // Toggling and pressing OK disables the service, which the node then stops.
        click(find(dlg2, JCheckBox.class, c -> true));
        click(named(dlg2, AbstractButton.class, "ok"));
        waitFor(() -> face.getService().getState() == ServiceState.STOPPED);
        assertFalse(onNode("svc2", ServiceType.WATCHD).getConfiguration().isEnabled());

        // The first cell of the service's view row; the popup is opened 5 pixels inside it.
        Rectangle r = edt(() -> table.getCellRect(viewRow(table, face), 0, true));
        NodeUi.popup(table, r.x + 5, r.y + 5, "Start");
        waitFor(() -> face.getService().getState() == ServiceState.RUNNING);

        // The state change time before restart, against which the two one-second steps are
        // measured.
        long before = onNode("svc2", ServiceType.WATCHD).getStateChangedAt().getTime();
        NodeUi.popup(table, r.x + 5, r.y + 5, "Restart");
        waitFor(() -> {
            Service s = onNode("svc2", ServiceType.WATCHD);
            // Stopping and starting again each take a second.
            return s.getState() == ServiceState.RUNNING && s.getStateChangedAt().getTime() >= before + 2000;
        });
        // Restart keeps the service enabled.
        assertTrue(onNode("svc2", ServiceType.WATCHD).getConfiguration().isEnabled());
    }

    @Test
    public void refreshedServicesTakeTheirPlaceInTheSortedTable() throws Exception {
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("sort1", ""), true);
        // sort1 is enabled and sort2 disabled.
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("sort2", ""), false);
        ServiceTable table = servicesTab();
        waitFor(() -> row(table, "sort1", ServiceType.WATCHD) != null && row(table, "sort2", ServiceType.WATCHD) != null);
        // Disabled services first: sort2, then sort1.
        edt(() -> {
            table.getTableSorter().toggleSortOrder(table.getServiceTableModel().getColumnIndex(ServiceColumn.ENABLED));
            return null;
        });
        // The flags are flipped on the node only: sort1 becomes disabled and sort2 enabled, so
        // after refresh sort1 must come first.
        for (String user : new String[] { "sort1", "sort2" }) {
            Service s = onNode(user, ServiceType.WATCHD);
            s.getConfiguration().setEnabled(!s.getConfiguration().isEnabled());
            sNode.getRund().update(s.getId(), s.getConfiguration());
        }
        click(named(table.getRootPane(), AbstractButton.class, "services.refreshButton"));
        // Waits for the refreshed data before comparing positions.
        waitFor(() -> row(table, "sort2", ServiceType.WATCHD).getService().getConfiguration().isEnabled());
        assertTrue("refreshed services sorted anew", viewRow(table, row(table, "sort1", ServiceType.WATCHD))
                < viewRow(table, row(table, "sort2", ServiceType.WATCHD)));
    }

    @Test
    public void deletesTheSelectedServicesOnlyOnceConfirmed() throws Exception {
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("svc3", ""), false);
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("svc4", ""), false);
        ServiceTable table = servicesTab();
        waitFor(() -> row(table, "svc3", ServiceType.WATCHD) != null && row(table, "svc4", ServiceType.WATCHD) != null);
        int a = viewRow(table, row(table, "svc3", ServiceType.WATCHD));
        int b = viewRow(table, row(table, "svc4", ServiceType.WATCHD));
        AbstractButton delete = named(table.getRootPane(), AbstractButton.class, "services.delButton");
        edt(() -> {
            // Two separate view rows are selected together, so the delete prompt counts 2.
            table.getSelectionModel().setSelectionInterval(a, a);
            table.getSelectionModel().addSelectionInterval(b, b);
            return null;
        });

        click(delete);
        // Answering NO keeps both services on the node.
        assertEquals("Delete the 2 selected services?", answer(JOptionPane.NO_OPTION));
        assertNotNull(onNode("svc3", ServiceType.WATCHD));

        click(delete);
        // Answering YES removes both from the table and from the node.
        answer(JOptionPane.YES_OPTION);
        waitFor(() -> row(table, "svc3", ServiceType.WATCHD) == null && row(table, "svc4", ServiceType.WATCHD) == null);
        assertNull(onNode("svc3", ServiceType.WATCHD));
        assertNull(onNode("svc4", ServiceType.WATCHD));
    }

    @Test
    public void picksOrCreatesTheWatchFolderServiceOfANewWatchFolder() throws Exception {
        // An enabled watch folder service that the picker must offer.
        sNode.getRund().create(ServiceType.WATCHFOLDERD, new RunAs("pick1", ""), true);
        // As the watch folder dialog offers them: the watch folder services.
        ServiceFace[] offered = ServiceFace.toServiceFaces(Arrays.stream(sNode.getRund().getAll())
                .filter(s -> s.getConfiguration().getType() == ServiceType.WATCHFOLDERD).toArray(Service[]::new));
        // Only watch folder services are passed in, as the watch folder dialog would offer them.
        SelectServiceDialog dlg = edt(() -> new SelectServiceDialog(NodeUi.mainFrame(), sNode, true, offered));
        // Shown later on the event thread so this thread can go on driving the dialog, since a
        // modal setVisible would not return until it closed.
        SwingUtilities.invokeLater(() -> dlg.setVisible(true));
        ServiceTable table = find(window(SelectServiceDialog.class), ServiceTable.class, t -> true);
        assertNotNull(row(table, "pick1", ServiceType.WATCHFOLDERD));

        click(named(dlg, AbstractButton.class, "services.addButton"));
        // Adding from the picker creates pick2, which then appears in the picker's own table.
        createService("pick2");
        waitFor(() -> row(table, "pick2", ServiceType.WATCHFOLDERD) != null);
        select(table, row(table, "pick2", ServiceType.WATCHFOLDERD));
        click(named(dlg, AbstractButton.class, "ok"));
        waitFor(() -> !dlg.isShowing());

        // The picker closes with OK and returns the new watch folder service, and its watchd was
        // created along with it.
        assertTrue(edt(dlg::isOK));
        assertEquals(onNode("pick2", ServiceType.WATCHFOLDERD).getId(), edt(() -> dlg.getService().getService().getId()));
        assertNotNull(onNode("pick2", ServiceType.WATCHD));
    }
}
