/*
 * Drives the Policies tab of the admin dialog through its Swing components and checks each result
 * twice: against the node's AccessControl service and against the rows the PolicyTable shows. All
 * tests share one node connection, started once per class. Helpers seed policies straight on the
 * node, open the tab and select a policy row by id. Reads and writes of components go through edt
 * so they run on the event thread, and waitFor polls until the asynchronous effect of a click
 * shows up.
 */
package node.accessControl;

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
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import solrafen.frameworks.ui.view.OKCancelDialog;

import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;

import node.NodeConnector;
import node.NodeUi;
import node.accessControl.model.PolicyFace;
import node.accessControl.model.PolicyTableModel.PolicyColumn;
import node.accessControl.view.CreatePolicyDialog;
import node.accessControl.view.PolicyTable;
import node.users.view.UserTable;
import node.view.ServicesAndPoliciesDialog;

/** The Policies tab of the Services and Policies dialog: policies and the users attached to them. */
public class PoliciesControllerTest {

    /**
     * Set once for the whole class, so policies made by one test stay on the node for the next;
     * each test therefore uses its own ids (team-a, team-b, sort-a, team-c and so on).
     */
    private static NodeConnector sNode;

    @BeforeClass
    public static void startProgram() throws Exception {
        sNode = NodeUi.start();
    }

    @After
    public void closeDialogs() throws Exception {
        // The create dialog is closed before the admin dialog it was opened from, so no test
        // starts with a window left over.
        NodeUi.close(CreatePolicyDialog.class);
        NodeUi.close(ServicesAndPoliciesDialog.class);
    }

    private static AccessControl node() throws Exception {
        return sNode.getAccessControl();
    }

    private static boolean onNode(String pId) throws Exception {
        // Compares with pId.equals, so a policy on the node with a null id counts as no match
        // rather than throwing.
        return Arrays.stream(node().getAllPolicies()).anyMatch(p -> pId.equals(p.getId()));
    }

    /**
     * Builds one statement with one action and an empty resource string, which passes both checks
     * the create dialog is seen to make below: at least one statement, and actions in every
     * statement.
     */
    private static Policy policy(String pId, String pAction) {
        return Policy.builder().withId(pId)
                .withStatements(Statement.builder().withActions(pAction).withResources("").build()).build();
    }

    /**
     * With no users given, an empty array is attached; createOnNode("team-c") makes a policy with
     * no users at all.
     */
    private static void createOnNode(String pId, String... pUsers) throws Exception {
        node().createPolicy(policy(pId, "watchfolder:*"));
        node().setAttachedUsers(pId, pUsers);
    }

    private static JTabbedPane policiesTab() throws Exception {
        JTabbedPane tabs = NodeUi.openAdmin(sNode);
        edt(() -> {
            // Index 1 is taken to be the Policies tab, so the test relies on the admin dialog's
            // tab order.
            tabs.setSelectedIndex(1);
            return null;
        });
        return tabs;
    }

    /**
     * Returns null while the table has not yet loaded the policy, which lets waitFor use it as a
     * readiness check.
     */
    private static PolicyFace row(PolicyTable pTable, String pId) throws Exception {
        return edt(() -> Arrays.stream(pTable.getPolicyTableModel().getAllPolicies())
                .filter(f -> pId.equals(f.getPolicy().getId())).findFirst().orElse(null));
    }

    private static PolicyTable select(JTabbedPane pTabs, String pId) throws Exception {
        PolicyTable table = find(pTabs, PolicyTable.class, t -> true);
        // The table fills asynchronously after the tab opens; selecting before the row exists
        // would look up index -1.
        waitFor(() -> row(table, pId) != null);
        edt(() -> {
            // The model index is converted to a view index because the sorter may have reordered
            // the rows.
            int view = viewRow(table, pId);
            table.setRowSelectionInterval(view, view);
            return null;
        });
        return table;
    }

    /**
     * indexOf matches the face that row returned, giving -1 when the policy is absent.
     */
    private static int viewRow(PolicyTable pTable, String pId) throws Exception {
        return pTable.convertRowIndexToView(
                Arrays.asList(pTable.getPolicyTableModel().getAllPolicies()).indexOf(row(pTable, pId)));
    }

    private static void type(JTextComponent pField, String pText) throws Exception {
        edt(() -> {
            pField.setText(pText);
            return null;
        });
    }

    @Test
    public void createsAPolicyFromATemplateAndRefusesBadOnes() throws Exception {
        JTabbedPane tabs = policiesTab();
        PolicyTable table = find(tabs, PolicyTable.class, t -> true);
        click(named(tabs, AbstractButton.class, "policies.addButton"));
        CreatePolicyDialog dlg = (CreatePolicyDialog) window(CreatePolicyDialog.class);
        // Picking the template fills the editable JSON area, and the wait is for its permissions:*
        // action to appear.
        click(find(dlg, JRadioButton.class, b -> "All permissions".equals(b.getText())));
        JTextArea json = find(dlg, JTextArea.class, JTextArea::isEditable);
        waitFor(() -> json.getText().contains("permissions:*"));
        // The template text with its id renamed, kept for the valid create below and for the
        // duplicate attempt at the end.
        String edited = edt(json::getText).replace("all-permissions", "team-a");
        AbstractButton ok = named(dlg, AbstractButton.class, "ok");

        type(json, "{ \"id\": \"team-a\", ");
        click(ok);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("line 1"));
        type(json, "{ \"id\": \"team-a\", \"statements\": [] }");
        click(ok);
        assertEquals("The policy has no statements.", answer(JOptionPane.OK_OPTION));
        type(json, "{ \"id\": \"team-a\", \"statements\": [ { \"resources\": [\"\"] } ] }");
        click(ok);
        assertEquals("Statement 0 has no actions.", answer(JOptionPane.OK_OPTION));
        // After three refusals the dialog is still open and nothing has reached the node.
        assertTrue(edt(dlg::isShowing));
        assertFalse(onNode("team-a"));

        type(json, edited);
        click(ok);
        waitFor(() -> !dlg.isShowing() && row(table, "team-a") != null);
        // The node holds exactly the template's single action.
        assertArrayEquals(new String[] { "permissions:*" }, node().getPolicy("team-a").getStatements()[0].getActions());

        click(named(tabs, AbstractButton.class, "policies.addButton"));
        CreatePolicyDialog again = (CreatePolicyDialog) window(CreatePolicyDialog.class);
        type(find(again, JTextArea.class, JTextArea::isEditable), edited);
        click(named(again, AbstractButton.class, "ok"));
        // The second create with the same id is refused by name and leaves the dialog open.
        assertEquals("A policy [team-a] exists already", answer(JOptionPane.OK_OPTION));
        assertTrue(edt(again::isShowing));
    }

    @Test
    public void editsSavesAndDeletesAPolicy() throws Exception {
        createOnNode("team-b");
        JTabbedPane tabs = policiesTab();
        PolicyTable table = select(tabs, "team-b");
        click(named(tabs, AbstractButton.class, "policy.editButton"));
        JTextArea json = find(tabs, JTextArea.class, JTextArea::isEditable);

        // An unclosed object on save gives a parse error and keeps the area in edit mode.
        type(json, "{ \"id\": \"team-b\" ");
        click(named(tabs, AbstractButton.class, "policy.saveButton"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("line 1"));
        assertTrue(edt(json::isEditable));

        type(json, "{\"id\": \"team-b\", \"statements\": [{\"actions\": [\"watchfolder:*\", "
                + "\"permissions:ListResources\"], \"resources\": [\"\"]}]}");
        click(named(tabs, AbstractButton.class, "policy.saveButton"));
        // A good save leaves edit mode, and both the node and the table row then show the two
        // actions.
        waitFor(() -> !json.isEditable());
        assertEquals(2, node().getPolicy("team-b").getStatements()[0].getActions().length);
        assertEquals(2, (int) edt(() -> row(table, "team-b").getPolicy().getStatements()[0].getActions().length));

        click(named(tabs, AbstractButton.class, "policies.delButton"));
        // Deleting asks first; YES removes the policy from the table and from the node.
        assertEquals("Delete the selected policy?", answer(JOptionPane.YES_OPTION));
        waitFor(() -> row(table, "team-b") == null);
        assertFalse(onNode("team-b"));
    }

    @Test
    public void refreshedPolicyTakesItsPlaceInTheSortedTable() throws Exception {
        createOnNode("sort-a");
        // Before the update: sort-a has [watchfolder:*], sort-b has [permissions:*], so sort-b
        // sorts first.
        node().createPolicy(policy("sort-b", "permissions:*"));
        JTabbedPane tabs = policiesTab();
        PolicyTable table = find(tabs, PolicyTable.class, t -> true);
        waitFor(() -> row(table, "sort-a") != null && row(table, "sort-b") != null);
        edt(() -> {
            // One toggle sorts the Actions column ascending.
            table.getTableSorter().toggleSortOrder(table.getPolicyTableModel().getColumnIndex(PolicyColumn.ACTIONS));
            return null;
        });
        // Changed on the node only, so the table stays stale until refresh; sort-b must then move
        // below sort-a.
        node().updatePolicy(policy("sort-b", "watchfolder:ListResources"));
        click(named(tabs, AbstractButton.class, "policies.refreshButton"));
        waitFor(() -> row(table, "sort-b").getPolicy().getStatements()[0].getActions()[0].startsWith("watchfolder"));
        // [watchfolder:ListResources] now follows [watchfolder:*]
        assertTrue("refreshed policy sorted anew", edt(() -> viewRow(table, "sort-b") > viewRow(table, "sort-a")));
    }

    @Test
    public void addsAndRemovesUsersAndDetachesEachSelectedUserFromAllPolicies() throws Exception {
        createOnNode("team-c");
        // team-c starts with no users, and team-d with u1 and u2.
        createOnNode("team-d", "u1", "u2");
        JTabbedPane tabs = policiesTab();
        PolicyTable table = select(tabs, "team-c");
        UserTable userRows = find(tabs, UserTable.class, t -> true);
        // The users tab lists nodeuser, u1 and u2.
        waitFor(() -> userRows.getRowCount() == 3);
        // Each user is added through the add dialog to the selected team-c, one at a time, waiting
        // for the dialog to close.
        for (String user : new String[] { "u1", "u2" }) {
            click(named(tabs, AbstractButton.class, "users.addButton"));
            Window add = window(OKCancelDialog.class);
            type(find(add, JTextField.class, f -> true), user);
            click(named(add, AbstractButton.class, "ok"));
            waitFor(() -> !add.isShowing());
        }
        assertArrayEquals(new String[] { "u1", "u2" }, node().getAttachedUsers("team-c"));
        waitFor(() -> row(table, "team-c").getUsers().length == 2);

        // The list of the selected policy's users.
        JList<?> users = find(tabs, JList.class, l -> true);
        waitFor(() -> users.getModel().getSize() == 2);
        edt(() -> {
            // Index 1 is u2, so after removal the node keeps only u1.
            users.setSelectedIndex(1);
            return null;
        });
        click(named(tabs, AbstractButton.class, "users.delButton"));
        assertEquals("Remove the selected user from this policy?", answer(JOptionPane.YES_OPTION));
        waitFor(() -> users.getModel().getSize() == 1);
        assertArrayEquals(new String[] { "u1" }, node().getAttachedUsers("team-c"));

        // Selecting team-d swaps the list to its two users.
        select(tabs, "team-d");
        waitFor(() -> users.getModel().getSize() == 2);
        Rectangle first = edt(() -> {
            users.setSelectionInterval(0, 1);
            return users.getCellBounds(0, 0);
        });
        // With both users selected, Remove From All detaches u1 and u2 from every policy, so
        // team-c also loses u1.
        NodeUi.popup(users, first.x + 2, first.y + 2, "Remove From All");
        assertEquals("Remove the 2 selected users from all policies?", answer(JOptionPane.YES_OPTION));
        waitFor(() -> users.getModel().getSize() == 0);
        assertEquals(0, node().getAttachedUsers("team-d").length);
        assertEquals(0, node().getAttachedUsers("team-c").length);
        waitFor(() -> row(table, "team-c").getUsers().length == 0);
        // The users tab falls from three rows to one, leaving only the user the test started with.
        assertEquals(1, (int) edt(userRows::getRowCount));
    }
}
