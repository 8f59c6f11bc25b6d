/*
 * Tests the Users tab of the Services and Policies dialog and the Waiting4Requests window shown
 * during slow node calls, against the node started once for the class. The first test attaches
 * users to a policy on the node and detaches one through the Users tab. The second sets the
 * nodestandin.latency property to slow node calls, so the busy window appears, and then cancels a
 * call through it. closeDialog clears that property and closes the dialog after each test.
 */
package node.view;

import static node.NodeUi.answer;
import static node.NodeUi.click;
import static node.NodeUi.edt;
import static node.NodeUi.find;
import static node.NodeUi.named;
import static node.NodeUi.waitFor;
import static node.NodeUi.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;

import node.NodeConnector;
import node.NodeUi;
import node.rund.model.ServiceFace;
import node.rund.view.ServiceTable;
import node.users.view.UserTable;

/** The Users tab of the Services and Policies dialog, and the busy window of slow node calls. */
public class ServicesAndPoliciesDialogTest {

    /**
     * Set once by startProgram and shared by both tests.
     */
    private static NodeConnector sNode;

    @BeforeClass
    public static void startProgram() throws Exception {
        sNode = NodeUi.start();
    }

    @After
    public void closeDialog() throws Exception {
        // Cleared first so that a failed test does not leave later node calls slowed.
        System.clearProperty("nodestandin.latency");
        NodeUi.close(ServicesAndPoliciesDialog.class);
    }

    private static List<String> users(UserTable pTable) throws Exception {
        // Sorted so that comparisons do not depend on the table's row order.
        return edt(() -> Arrays.stream(pTable.getUserTableModel().getAllUsers()).map(u -> u.getUser())
                .sorted().collect(Collectors.toList()));
    }

    @Test
    public void usersTabListsTheNodeUsersAndDetachesOne() throws Exception {
        sNode.getAccessControl().createPolicy(Policy.builder().withId("crew")
                .withStatements(Statement.builder().withActions("watchfolder:*").withResources("").build()).build());
        sNode.getAccessControl().setAttachedUsers("crew", new String[] { "x1", "x2" });
        JTabbedPane tabs = NodeUi.openAdmin(sNode);
        // The Users tab must be at index 2 and titled Users.
        assertEquals("Users", edt(() -> tabs.getTitleAt(2)));
        Container view = edt(() -> {
            tabs.setSelectedIndex(2);
            return (Container) tabs.getComponentAt(2);
        });
        UserTable table = find(view, UserTable.class, t -> true);
        // nodeuser is the user NodeUi.start logged in with; x1 and x2 come from the crew policy.
        waitFor(() -> users(table).equals(Arrays.asList("nodeuser", "x1", "x2")));

        edt(() -> {
            int i = Arrays.asList(table.getUserTableModel().getAllUsers()).stream().map(u -> u.getUser())
                    .collect(Collectors.toList()).indexOf("x1");
            // The model index of x1 is turned into its view row, since the table may sort its
            // rows.
            int row = table.convertRowIndexToView(i);
            table.setRowSelectionInterval(row, row);
            return null;
        });
        click(named(view, AbstractButton.class, "services.delButton"));
        assertEquals("Remove the policies of the selected user?", answer(JOptionPane.YES_OPTION));
        waitFor(() -> users(table).equals(Arrays.asList("nodeuser", "x2")));
        // Removing the policies of x1 drops it from the table and leaves x2 alone on crew.
        assertArrayEquals(new String[] { "x2" }, sNode.getAccessControl().getAttachedUsers("crew"));
    }

    @Test
    public void slowCallShowsTheBusyWindowWhoseCancelAbortsIt() throws Exception {
        JTabbedPane tabs = NodeUi.openAdmin(sNode);
        ServiceTable table = find(tabs, ServiceTable.class, t -> true);
        AbstractButton refresh = named(tabs, AbstractButton.class, "services.refreshButton");
        // slow1 is created on the node before any latency is set, so its creation is not slowed.
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("slow1", ""), true);

        // With 2500 ms latency the refresh shows the busy window, which must close once slow1 is
        // listed.
        System.setProperty("nodestandin.latency", "2500");
        click(refresh);
        Waiting4Requests busy = (Waiting4Requests) window(Waiting4Requests.class);
        waitFor(() -> !busy.isShowing() && table.getServiceTableModel().getAllServices().length == 1);

        // Latency is cleared while slow2 is created, so only the refresh that follows is slowed.
        System.clearProperty("nodestandin.latency");
        sNode.getRund().create(ServiceType.WATCHD, new RunAs("slow2", ""), true);
        System.setProperty("nodestandin.latency", "5000");
        click(refresh);
        // With 5000 ms latency the busy window stays up long enough for its visible button to
        // cancel the refresh.
        click(find(window(Waiting4Requests.class), JButton.class, JButton::isVisible));
        waitFor(() -> !busy.isShowing());
        // The cancelled call shows no error and leaves the list as it was.
        assertFalse(edt(NodeUi::paneShowing));
        // The cancelled refresh must not have listed slow2, so the table still holds slow1 alone.
        ServiceFace[] listed = edt(() -> table.getServiceTableModel().getAllServices());
        assertEquals(1, listed.length);
        assertEquals("slow1", listed[0].getService().getConfiguration().getRunAs().getUser());
    }
}
