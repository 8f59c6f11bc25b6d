/*
 * Drives the Users tab of the server configuration editor, and the UserList and UserListPM models
 * behind it, against configurations written with writeConf and read back with readConf. GUI tests
 * open the editor through openUsers(), which answers the licence warning and selects the Users
 * tab. They then press buttons with clickLater and close the option dialogs that follow with
 * answer(), which returns the dialog's message. Model tests build a UserList over a Configurator
 * directly, without the editor and the licence check it makes. Every change is checked in the view
 * and in the configuration file.
 */
package configurator;

import static configurator.Screens.answer;
import static configurator.Screens.button;
import static configurator.Screens.clickLater;
import static configurator.Screens.find;
import static configurator.Screens.onEdt;
import static configurator.Screens.readConf;
import static configurator.Screens.run;
import static configurator.Screens.waitUntil;
import static configurator.Screens.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Test;

import resources.Environment;

/** The users of the server configuration editor and their login format. */
public class UserListTest extends ServerConfDialogCase {

    @Test
    public void usersAreListedWithTheirLoginShellProblems() throws Exception {
        writeConf("<user name=\"nosuchuser-a\"/><user name=\"nosuchuser-b\"/>");
        UserListView view = openUsers();
        JTable table = onEdt(() -> find(view, JTable.class));
        // Both users are listed even though neither account exists; the problem travels on each
        // User as its warning message.
        assertEquals(2, (int) onEdt(() -> table.getRowCount()));
        String warning = onEdt(() -> ((User) table.getValueAt(1, 0)).getWarningMsg());
        assertEquals(Messages.getMessage("User.shell-problem.user_not_found", "nosuchuser-b"), warning);
        assertTrue(warning.contains("nosuchuser-b"));
        // The renderer prepared for row 1, column 0 must carry the same warning as its tooltip.
        assertEquals(warning, onEdt(() -> ((JComponent) table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0)).getToolTipText()));
    }

    @Test
    public void addingIsRefusedOverTheLicensedAccounts() throws Exception {
        writeConf("<user name=\"nosuchuser-a\"/>");
        UserListView view = openUsers();
        // clickLater presses Add without waiting, so the test thread is free to answer the message
        // dialog the press raises.
        clickLater(onEdt(() -> button(view, "mAddButton")));
        assertEquals(Messages.getMessage("UserListPM.adding.accountsLimit.message", 0), answer(JOptionPane.OK_OPTION));
        // No UserEditorDialog may be showing and the file must not gain a user, so the refusal
        // comes before any editor opens.
        for (Window w : onEdt(() -> Window.getWindows())) {
            assertFalse(w instanceof UserEditorDialog && w.isShowing());
        }
        assertFalse(readConf().contains("<user name=\"nosuchuser-b\""));
    }

    @Test
    public void aUserAddedPastTheLicenceCheckIsCreatedOnce() throws Exception {
        writeConf("");
        // Built without the editor, so add goes past the licence check that the view makes; add
        // returns the index of the new user.
        UserList list = new UserList(new Configurator(new AscpConfigurator(Environment.getConfiguratorBinaryPath())));
        int index = list.add(list.createUser("nosuchuser-c", null));
        assertEquals("nosuchuser-c", list.get(index).getNameAndDomain());
        assertTrue(readConf().contains("<user name=\"nosuchuser-c\"/>"));

        // Names compare without regard to case: the upper-case duplicate gets -1, its error is
        // kept for getLastError, and the size stays 1.
        assertEquals(-1, list.add(list.createUser("NOSUCHUSER-C", null)));
        assertEquals(Messages.getMessage("UserList.adding.already-exists.error", "NOSUCHUSER-C"), list.getLastError());
        assertEquals(1, list.getSize());
    }

    @Test
    public void aSelectionPastTheEndOfAReloadedListMovesToItsEnd() throws Exception {
        writeConf("<user name=\"nosuchuser-a\"/><user name=\"nosuchuser-b\"/>");
        UserList list = new UserList(new Configurator(new AscpConfigurator(Environment.getConfiguratorBinaryPath())));
        UserListPM pm = new UserListPM(list);
        // Selects the second of two users. Reloading from a one-user file leaves index 1 past the
        // end, and the PM must move the selection to the last row, index 0.
        pm.getListSelectionModel().setSelectionInterval(1, 1);
        writeConf("<user name=\"nosuchuser-a\"/>");
        list.loadFromConfigurator();
        assertEquals("nosuchuser-a", pm.getSelectedUser().getNameAndDomain());

        writeConf("");
        list.loadFromConfigurator();
        // With no users left there is nothing selected, so the remove action must be disabled.
        assertFalse(pm.getRemoveAction().isEnabled());
    }

    @Test
    public void userSettingsAreSavedAndUsersRemoved() throws Exception {
        writeConf("<user name=\"nosuchuser-a\"/><user name=\"nosuchuser-b\"/>");
        UserListView view = openUsers();
        JTable table = onEdt(() -> find(view, JTable.class));
        // One event-thread task: selecting row 1 puts nosuchuser-b in the settings tables, so the
        // edits and Apply below go to that user.
        run(() -> {
            table.setRowSelectionInterval(1, 1);
            TableModel authorization = settings("Authorization");
            // Row 0 of the Authorization table gets true in column 3 and "deny" in column 4; after
            // Apply the file must hold nosuchuser-b's element and a deny setting.
            authorization.setValueAt(true, 0, 3);
            authorization.setValueAt("deny", 0, 4);
            button(mDialog, "apply").doClick();
        });
        String conf = readConf();
        assertTrue(conf, conf.contains("<user name=\"nosuchuser-b\">") && conf.contains(">deny</setting>"));

        run(() -> table.setRowSelectionInterval(0, 0));
        clickLater(onEdt(() -> button(view, "mRemoveButton")));
        assertEquals(Messages.getString("UserSectionPanel.confirm.delete.single"), answer(JOptionPane.YES_OPTION));
        // The table is polled for one row before the file is read, so the removal has been carried
        // through.
        waitUntil("nosuchuser-a removed", () -> table.getRowCount() == 1);
        assertFalse(readConf().contains("nosuchuser-a"));
    }

    @Test
    public void theLoginFormatIsSavedAndUsersAreConverted() throws Exception {
        writeConf("<user name=\"nosuchuser-a\"/>");
        UserListView view = openUsers();
        UserOptionsDialog options = openOptions(view);
        // Clicking the first checkbox of the options dialog saves domain_name_mode="true" with no
        // Apply step; the poll waits for the file to show it.
        run(() -> find(options, JCheckBox.class).doClick());
        waitUntil("domain login format saved", () -> readConf().contains("domain_name_mode=\"true\""));

        // Conversion asks for confirmation. After YES, the listed user must end in a backslash
        // followed by nosuchuser-a, in the table and in the file.
        clickLater(onEdt(() -> convertButton(options)));
        assertEquals(Messages.getString("ConfiguratorPM.convert-login-format.message"), answer(JOptionPane.YES_OPTION));
        JTable table = onEdt(() -> find(view, JTable.class));
        waitUntil("converted user listed", () -> ((User) table.getValueAt(0, 0)).getNameAndDomain().endsWith("\\nosuchuser-a"));
        assertTrue(readConf().contains("\\nosuchuser-a\"/>"));
    }

    @Test
    public void aConversionToANameThatExistsIsRefused() throws Exception {
        // The plain user and its converted name both exist already, so converting nosuchuser-a
        // would produce a duplicate.
        writeConf("<user name=\"nosuchuser-a\"/><user name=\"DOM\\nosuchuser-a\"/>");
        String before = readConf();
        UserOptionsDialog options = openOptions(openUsers());
        assertFalse(onEdt(() -> find(options, JCheckBox.class).isSelected()));
        clickLater(onEdt(() -> convertButton(options)));
        // The first answer confirms the conversion and the second closes the error naming the
        // clashing user; the file text must equal the text before.
        answer(JOptionPane.YES_OPTION);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("DOM\\nosuchuser-a"));
        assertEquals(before, readConf());
    }

    /** Opens the editor, answering the warning that there are more users than licensed, on the Users tab. */
    private UserListView openUsers() throws Exception {
        // Shown later because the licence warning appears while the editor is being shown;
        // answer() closes it from the test thread.
        SwingUtilities.invokeLater(() -> mDialog.setVisible(true));
        assertEquals(Messages.getMessage("ServerConfDialog.accountsLimitExceeded.message", 0), answer(JOptionPane.OK_OPTION));
        waitUntil("the editor", () -> mDialog.isShowing());
        return onEdt(() -> {
            UserListView view = find(mDialog, UserListView.class);
            // The realm tabs are switched to the Users view so that the table and buttons found
            // afterwards are the ones on screen.
            find(mDialog, JTabbedPane.class, t -> "mRealmTabs".equals(t.getName())).setSelectedComponent(view);
            return view;
        });
    }

    /** Opens the login format options with the Options button of the user list. */
    private static UserOptionsDialog openOptions(UserListView pView) throws Exception {
        String text = Messages.getString("UserListPM.options-action.text");
        // Found by its label, and clicked without waiting so that Screens.window can then return
        // the UserOptionsDialog it opens.
        clickLater(onEdt(() -> find(pView, AbstractButton.class, b -> text.equals(b.getText()))));
        return Screens.window(UserOptionsDialog.class);
    }

    private static AbstractButton convertButton(UserOptionsDialog pOptions) {
        String text = Messages.getString("ConfiguratorPM.convert-action.text");
        return find(pOptions, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Must run on the event thread, as it changes the selected tab. It looks the tab up by title,
     * selects it and returns the model of that tab's table.
     */
    private TableModel settings(String pTab) {
        JTabbedPane tabs = find(mDialog, JTabbedPane.class, t -> "mSettingsTabs".equals(t.getName()));
        int index = tabs.indexOfTab(pTab);
        tabs.setSelectedIndex(index);
        return ((ConfPanelTab) tabs.getComponentAt(index)).getTable().getModel();
    }
}
