/*
 * Exercises the server configuration dialog mDialog from the ServerConfDialogCase base class. Each
 * test writes the configuration file with writeConf, shows the dialog through run, changes cells
 * through the settings table models or their editors, and then reads the file back with readConf.
 * Tables are reached by tab title through settings() and rows by their setting label in column 0
 * through row(). Message boxes are answered with answer() after the action that raises them was
 * started with invokeLater or clickLater, which keeps the test thread free. canLock probes the
 * lock file beside the configuration to show whether the open dialog holds it.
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
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Test;

import resources.Environment;

/** Opening and closing the server configuration editor, and its server-wide settings. */
public class ServerConfDialogTest extends ServerConfDialogCase {

    /**
     * Model column indices of the override flag and the effective value; moving a view column does
     * not change them.
     */
    private static final int OVERRIDE = 3;
    private static final int EFFECTIVE = 4;

    @Test
    public void openingLocksAndReadsTheConfigurationClosingUnlocks() throws Exception {
        writeConf("<node><setting id=\"transfer_bandwidth_flow_policy_default\">low</setting></node>");
        run(() -> mDialog.setVisible(true));

        // While the dialog is open the configuration lock is held, so this process cannot take it.
        assertFalse(canLock());
        TableModel bandwidth = settings("Bandwidth");
        int row = row(bandwidth, "Policy default");
        // A setting present in the file shows as overridden, with the file's value as the
        // effective one.
        assertEquals(Boolean.TRUE, bandwidth.getValueAt(row, OVERRIDE));
        assertEquals("low", bandwidth.getValueAt(row, EFFECTIVE));

        run(() -> button(mDialog, "ok").doClick());
        assertFalse(onEdt(() -> mDialog.isShowing()));
        assertTrue(canLock());
    }

    @Test
    public void afterAFailedFirstLoadTheEditorClosesAndUnlocks() throws Exception {
        // Unparsable XML makes the first load fail; the dialog is shown later because its error
        // box would block this thread.
        writeConf("<node>");
        SwingUtilities.invokeLater(() -> mDialog.setVisible(true));
        assertTrue(answer(JOptionPane.OK_OPTION).contains(Environment.getConfiguratorFileConf()));
        assertFalse(onEdt(() -> mDialog.isShowing()));
        // Polled, because the lock may be released just after the dialog hides.
        waitUntil("the lock released", ServerConfDialogTest::canLock);
    }

    @Test
    public void serverSettingsAreSavedAndReadBack() throws Exception {
        writeConf("<node><setting id=\"overwrite\">deny</setting></node>");
        run(() -> mDialog.setVisible(true));
        run(() -> {
            TableModel bandwidth = settings("Bandwidth");
            int row = row(bandwidth, "Incoming target rate default (kbps)");
            bandwidth.setValueAt(true, row, OVERRIDE);
            bandwidth.setValueAt("30000", row, EFFECTIVE);
            TableModel files = settings("File handling");
            // Turning the override off drops the setting from the saved file; its effective value
            // then falls back to the value read back below.
            files.setValueAt(false, row(files, "Overwrite"), OVERRIDE);
        });
        assertTrue(onEdt(() -> button(mDialog, "apply").isEnabled()));
        run(() -> button(mDialog, "ok").doClick());
        String conf = readConf();
        assertTrue(conf, conf.contains("<setting id=\"transfer_in_bandwidth_flow_target_rate_default\">30000</setting>"));
        // The setting id must be gone from the file entirely, not just emptied.
        assertFalse(conf, conf.contains("overwrite"));

        run(() -> mDialog.setVisible(true));
        TableModel bandwidth = settings("Bandwidth");
        assertEquals("30000", bandwidth.getValueAt(row(bandwidth, "Incoming target rate default (kbps)"), EFFECTIVE));
        TableModel files = settings("File handling");
        assertEquals(Boolean.FALSE, files.getValueAt(row(files, "Overwrite"), OVERRIDE));
        assertEquals("allow", files.getValueAt(row(files, "Overwrite"), EFFECTIVE));
    }

    @Test
    public void aWrongValueIsRefusedAndNothingIsSaved() throws Exception {
        writeConf("");
        run(() -> mDialog.setVisible(true));
        run(() -> {
            TableModel bandwidth = settings("Bandwidth");
            int row = row(bandwidth, "Outgoing target rate default (kbps)");
            bandwidth.setValueAt(true, row, OVERRIDE);
            // A non-numeric rate is typed into a numeric setting.
            bandwidth.setValueAt("fast", row, EFFECTIVE);
        });
        // Clicked later so that answer() can read and dismiss the validation error; the dialog
        // stays open and the file keeps no part of the change.
        clickLater(onEdt(() -> button(mDialog, "ok")));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("'fast' must be a whole number"));
        assertTrue(onEdt(() -> mDialog.isShowing()));
        assertFalse(readConf().contains("transfer_out_bandwidth_flow_target_rate_default"));
    }

    @Test
    public void changingTheSectionAsksToSaveAndNoDropsTheChanges() throws Exception {
        writeConf("");
        run(() -> mDialog.setVisible(true));
        run(() -> {
            TableModel bandwidth = settings("Bandwidth");
            bandwidth.setValueAt(true, row(bandwidth, "Policy default"), OVERRIDE);
        });
        JTabbedPane realms = onEdt(() -> find(mDialog, JTabbedPane.class, t -> "mRealmTabs".equals(t.getName())));

        // Leaving the server section with unsaved changes asks to save. Cancel stays on tab 0 and
        // keeps the change; No moves to tab 2 and drops it, so back on tab 0 the override reads
        // false and nothing was written.
        SwingUtilities.invokeLater(() -> realms.setSelectedIndex(2));
        assertEquals(Messages.getString("ServerConfDialog.save.global.message"), answer(JOptionPane.CANCEL_OPTION));
        waitUntil("the server section again", () -> realms.getSelectedIndex() == 0);
        assertEquals(Boolean.TRUE, onEdt(() -> policyOverridden()));

        SwingUtilities.invokeLater(() -> realms.setSelectedIndex(2));
        answer(JOptionPane.NO_OPTION);
        waitUntil("the users section", () -> realms.getSelectedIndex() == 2);
        run(() -> realms.setSelectedIndex(0));
        assertEquals(Boolean.FALSE, onEdt(() -> policyOverridden()));
        assertFalse(readConf().contains("transfer_bandwidth_flow_policy_default"));
    }

    @Test
    public void aChoiceInTheMovedEffectiveColumnIsKept() throws Exception {
        writeConf("<node><setting id=\"transfer_bandwidth_flow_policy_default\">low</setting></node>");
        run(() -> mDialog.setVisible(true));
        TableModel bandwidth = settings("Bandwidth");
        int row = row(bandwidth, "Policy default");
        run(() -> {
            JTable table = shownTable();
            // Moves the view column at EFFECTIVE to view position 0; editing view column 0 must
            // still store the chosen item in model column EFFECTIVE.
            table.moveColumn(EFFECTIVE, 0);
            table.editCellAt(row, 0);
            ((JComboBox<?>) table.getEditorComponent()).setSelectedItem("high");
        });
        assertEquals("high", onEdt(() -> bandwidth.getValueAt(row, EFFECTIVE)));
    }

    @Test
    public void keysTypedInATextAndAComboCellReachTheSettingAsShown() throws Exception {
        writeConf("<node><setting id=\"transfer_in_bandwidth_flow_target_rate_default\">300</setting>"
                + "<setting id=\"transfer_in_bandwidth_aggregate_trunk_id\">10</setting></node>");
        run(() -> mDialog.setVisible(true));
        TableModel bandwidth = settings("Bandwidth");
        int rate = row(bandwidth, "Incoming target rate default (kbps)");
        int vlink = row(bandwidth, "Incoming vlink ID");
        // Types at a caret position inside the existing text: "300" with 5 at index 1 gives
        // "3500", and "10" with 0 at index 2 gives "100". Each edit is then cancelled rather than
        // stopped, so the asserted values show the keys reached the setting as they were typed.
        run(() -> type(rate, 1, '5'));
        run(() -> {
            shownTable().getCellEditor().cancelCellEditing();
            type(vlink, 2, '0');
        });
        run(() -> shownTable().getCellEditor().cancelCellEditing());
        assertEquals("3500", onEdt(() -> bandwidth.getValueAt(rate, EFFECTIVE)));
        assertEquals("100", onEdt(() -> bandwidth.getValueAt(vlink, EFFECTIVE)));
    }

    @Test
    public void escapeWhileEditingAListEntryKeepsIt() throws Exception {
        // A list setting stored as comma-separated text with a leading comma.
        writeConf("<node><setting id=\"docroot_restrictions\">,a,b</setting></node>");
        run(() -> mDialog.setVisible(true));
        TableModel docroot = settings("Docroot");
        int row = row(docroot, "Restrictions");
        clickLater(onEdt(() -> {
            JTable table = shownTable();
            table.editCellAt(row, EFFECTIVE);
            return find((Container) table.getEditorComponent(), JButton.class, b -> "...".equals(b.getText()));
        }));
        waitUntil("the list editor", () -> listEditor() != null);
        run(() -> {
            JList<?> list = find(listEditor(), JList.class);
            list.setSelectedIndex(0);
            // A click count of 2 starts editing the first list entry; Escape is then sent straight
            // to the entry's key listeners before the list editor's OK.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
            JTextField entry = find(list, JTextField.class);
            for (KeyListener l : entry.getKeyListeners()) {
                l.keyPressed(new KeyEvent(entry, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
            button(listEditor(), "ok").doClick();
        });
        // Escape leaves the entry, and so the whole list value, unchanged.
        assertEquals(",a,b", onEdt(() -> docroot.getValueAt(row, EFFECTIVE)));
    }

    /** The showing window that edits a list of strings, or null. */
    private static Window listEditor() {
        // The list editor window is matched by its simple class name among the showing windows.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getClass().getSimpleName().equals("EditListDialog")) {
                return w;
            }
        }
        return null;
    }

    /** Edits the effective value of the row in the shown table and types the key at the caret position. */
    private void type(int pRow, int pCaret, char pKey) {
        JTable table = shownTable();
        table.editCellAt(pRow, EFFECTIVE);
        Component editor = table.getEditorComponent();
        // A combo cell's editor is unwrapped to its text field, so text and combo cells are typed
        // into the same way.
        JTextField field = (JTextField) (editor instanceof JComboBox ? ((JComboBox<?>) editor).getEditor().getEditorComponent() : editor);
        field.setCaretPosition(pCaret);
        // A KEY_TYPED event with the character inserts it at the caret.
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, pKey));
    }

    /** The table of the settings tab selected last. */
    private JTable shownTable() {
        JTabbedPane tabs = find(mDialog, JTabbedPane.class, t -> "mSettingsTabs".equals(t.getName()));
        // The table of whichever settings tab is currently selected, so the caller must have
        // selected it through settings() first.
        return ((ConfPanelTab) tabs.getSelectedComponent()).getTable();
    }

    private Object policyOverridden() {
        TableModel bandwidth = settings("Bandwidth");
        return bandwidth.getValueAt(row(bandwidth, "Policy default"), OVERRIDE);
    }

    /** Whether this process can take the configuration lock; releases it at once. */
    private static boolean canLock() throws Exception {
        File lockFile = new File(Screens.confFile().getPath() + ".lock");
        try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return false;
            }
            lock.release();
            return true;
        } catch (OverlappingFileLockException e) {
            return false;
        }
    }

    /** The table of the settings tab with the title, which is selected. */
    private TableModel settings(String pTab) {
        JTabbedPane tabs = find(mDialog, JTabbedPane.class, t -> "mSettingsTabs".equals(t.getName()));
        int index = tabs.indexOfTab(pTab);
        // Selecting the tab is a side effect that shownTable() depends on.
        tabs.setSelectedIndex(index);
        return ((ConfPanelTab) tabs.getComponentAt(index)).getTable().getModel();
    }

    private static int row(TableModel pModel, String pSetting) {
        for (int i = 0; i < pModel.getRowCount(); i++) {
            if (pSetting.equals(pModel.getValueAt(i, 0))) {
                return i;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("No setting " + pSetting);
        return -1;
    }
}
