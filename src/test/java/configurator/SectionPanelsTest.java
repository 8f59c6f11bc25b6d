/*
 * Exercises the group and vlink section panels of the server configuration editor, then checks the
 * configuration file. Each test writes a starting file, and open shows the editor on the section's
 * tab. add and enter then drive the Add button and its input dialog from the test thread, queuing
 * the clicks that open modal dialogs. Error and confirmation panes are answered through
 * Screens.answer, and the message it returns is compared with the panel's resource strings.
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

import solrafen.frameworks.ui.view.InputDialog;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.Test;

/** The groups and the vlinks (bandwidth links) of the server configuration editor. */
public class SectionPanelsTest extends ServerConfDialogCase {

    @Test
    public void groupsAreAddedConfiguredAndRemoved() throws Exception {
        writeConf("<group name=\"staff\"/>");
        GroupSectionPanel groups = open(GroupSectionPanel.class);
        // The file holds the new group right after adding, without Apply, and the new group
        // becomes the selected one.
        add(groups, "admins");
        assertTrue(readConf().contains("<group name=\"admins\"/>"));
        assertEquals("admins", onEdt(() -> groups.getSelectedGroup()));

        run(() -> {
            TableModel files = settings("File handling");
            // Columns 3 and 4 are the override flag and the effective value; row 0 of File
            // handling is the overwrite setting, as the check below shows, so the group gets its
            // own overwrite deny.
            files.setValueAt(true, 0, 3);
            files.setValueAt("deny", 0, 4);
            button(mDialog, "apply").doClick();
        });
        String conf = readConf();
        assertTrue(conf, conf.contains("<group name=\"admins\">") && conf.contains("<setting id=\"overwrite\">deny</setting>"));

        // Row 0 is staff, the group from the file, with admins added below it.
        run(() -> groups.getTable().setRowSelectionInterval(0, 0));
        // The button is looked up on the event thread but clicked later, as removing first asks
        // for confirmation in a modal pane.
        clickLater(onEdt(() -> button(groups, "removeButton")));
        assertEquals(Messages.getString("GroupSectionPanel.confirm.delete.single"), answer(JOptionPane.YES_OPTION));
        waitUntil("staff removed", () -> groups.getTable().getRowCount() == 1);
        assertFalse(readConf().contains("staff"));
    }

    @Test
    public void aGroupListedAlreadyIsNotAddedAgain() throws Exception {
        writeConf("<group name=\"staff\"/>");
        GroupSectionPanel groups = open(GroupSectionPanel.class);
        clickLater(onEdt(() -> button(groups, "addButton")));
        // Names are compared ignoring case: STAFF is refused as the existing staff, and the
        // message names both.
        enter("STAFF");
        assertEquals(Messages.getMessage("GroupSectionPanel.adding.already-exists-as.error", SectionE.GROUP.getName(), "STAFF", "staff"),
                answer(JOptionPane.OK_OPTION));
        assertEquals(1, (int) onEdt(() -> groups.getTable().getRowCount()));
        assertFalse(readConf().contains("STAFF"));
    }

    @Test
    public void vlinksAreAddedAndRemovingOneDropsItsUse() throws Exception {
        // The node's aggregate trunk setting uses vlink 100, so removing that vlink must also
        // remove the setting.
        writeConf("<node><setting id=\"transfer_in_bandwidth_aggregate_trunk_id\">100</setting></node>"
                + "<trunk id=\"100\"><setting id=\"trunk_on\">true</setting></trunk>");
        VlinkSectionPanel vlinks = open(VlinkSectionPanel.class);
        add(vlinks, "200");
        assertTrue(readConf().contains("<trunk id=\"200\"/>"));

        clickLater(onEdt(() -> button(vlinks, "addButton")));
        // A vlink id must be a number: fast is refused, then 200 is refused as a duplicate of the
        // one just added, leaving two rows.
        enter("fast");
        assertEquals(Messages.getString("VlinkSectionPanel.invalid-vlink.error"), answer(JOptionPane.OK_OPTION));
        clickLater(onEdt(() -> button(vlinks, "addButton")));
        enter("200");
        assertEquals(Messages.getMessage("VlinkSectionPanel.add.err.duplicate", 200), answer(JOptionPane.OK_OPTION));
        assertEquals(2, (int) onEdt(() -> vlinks.getTable().getRowCount()));

        run(() -> vlinks.getTable().setRowSelectionInterval(0, 0));
        clickLater(onEdt(() -> button(vlinks, "removeButton")));
        answer(JOptionPane.YES_OPTION);
        waitUntil("vlink 100 removed", () -> vlinks.getTable().getRowCount() == 1);
        String conf = readConf();
        assertFalse(conf, conf.contains("trunk id=\"100\"") || conf.contains("transfer_in_bandwidth_aggregate_trunk_id"));
        // Selecting the first realm tab, the server section, shows the first Bandwidth row no
        // longer overridden.
        run(() -> realms().setSelectedIndex(0));
        assertEquals(Boolean.FALSE, onEdt(() -> settings("Bandwidth").getValueAt(0, 3)));
    }

    /** Opens the editor on the tab of the section panel. */
    private <T extends java.awt.Component> T open(Class<T> pSection) throws Exception {
        run(() -> mDialog.setVisible(true));
        return onEdt(() -> {
            T section = find(mDialog, pSection);
            realms().setSelectedComponent(section);
            return section;
        });
    }

    private JTabbedPane realms() {
        return find(mDialog, JTabbedPane.class, t -> "mRealmTabs".equals(t.getName()));
    }

    /** Adds an item with the section's Add button and waits for its row. */
    private void add(java.awt.Container pSection, String pName) throws Exception {
        // The row count is taken before the click, so the wait below can tell when exactly one row
        // has been added.
        int rows = onEdt(() -> find(pSection, javax.swing.JTable.class).getRowCount());
        clickLater(onEdt(() -> button(pSection, "addButton")));
        enter(pName);
        waitUntil(pName + " added", () -> find(pSection, javax.swing.JTable.class).getRowCount() == rows + 1);
    }

    /** Types the name into the showing add dialog and presses its OK. */
    private static void enter(String pName) throws Exception {
        // window waits until the add dialog shows; the text and the OK click then happen together
        // on the event thread.
        InputDialog dialog = Screens.window(InputDialog.class);
        run(() -> {
            find(dialog, JTextField.class).setText(pName);
            dialog.getRootPane().getDefaultButton().doClick();
        });
    }

    private TableModel settings(String pTab) {
        JTabbedPane tabs = find(mDialog, JTabbedPane.class, t -> "mSettingsTabs".equals(t.getName()));
        // indexOfTab gives -1 for a title that is not there, and getComponentAt then throws, so
        // the title must match exactly.
        int index = tabs.indexOfTab(pTab);
        tabs.setSelectedIndex(index);
        return ((ConfPanelTab) tabs.getComponentAt(index)).getTable().getModel();
    }
}
