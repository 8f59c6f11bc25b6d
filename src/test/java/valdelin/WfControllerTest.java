/*
 * Starts the whole program once through Screens and drives its watch folder view, checking the
 * results against the node through the NodeClient. The tests share one frame, one node and one
 * service, so each creates watch folders with its own name prefix and finds rows by watch folder
 * id. Reads and changes of Swing components go through onEdt. Clicks that open a dialog go through
 * later, and the dialog is then found with window, while conditions that depend on the node or the
 * list poller are waited for with await. Tests that need a still list stop the poller with
 * polling(false) and start it again in a finally block.
 */
package valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valdelin.Screens.await;
import static valdelin.Screens.button;
import static valdelin.Screens.buttonText;
import static valdelin.Screens.field;
import static valdelin.Screens.later;
import static valdelin.Screens.node;
import static valdelin.Screens.onEdt;
import static valdelin.Screens.sFrame;
import static valdelin.Screens.sRoot;
import static valdelin.Screens.table;
import static valdelin.Screens.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.castify.common.datatype.DurationSpec;
import com.valrinex.sdk.nodecommand.NodeClient;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Regular;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import node.view.ServicesAndPoliciesDialog;
import valdelin.model.DropFace;
import valdelin.model.FileTableModel;
import valdelin.model.WatchFolderFace;
import valdelin.model.WfTableModel;
import valdelin.view.DropTable;
import valdelin.view.EditWatchFolderDialog;
import valdelin.view.FileTable;
import valdelin.view.SearchFilesDialog;
import valdelin.view.WfTable;
import view.PassDialog;

/** The jobs of the watch folder view, from the program's start, over the node stand-in. */
public class WfControllerTest {

    /**
     * Client for the node, used to create and read back watch folders behind the view's back.
     */
    private static NodeClient sNode;
    /**
     * Service name from Screens.service, passed to every Screens.watchFolder call.
     */
    private static String sService;

    /**
     * Runs once for the class; every test below expects the program started and connected to the
     * node.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        Screens.start();
        sNode = node();
        sService = Screens.service(sNode);
    }

    /**
     * The one WfTable in the main frame; its rows can be sorted and filtered, so view indexes
     * differ from model indexes.
     */
    private static WfTable wfTable() {
        return table(sFrame, WfTable.class);
    }

    private static WfTableModel wfModel() {
        return (WfTableModel) wfTable().getModel();
    }

    /** @return the row of the watch folder in the table, or null */
    private static WatchFolderFace row(String pId) throws Exception {
        // Searches the model's full row array, not the visible rows, so a row hidden by the search
        // field is still found; null means the folder is not listed, which the delete test waits
        // for.
        return onEdt(() -> Arrays.stream(wfModel().getAllValdeLin())
                .filter(f -> f.getWatchFolder().getId().equals(pId)).findFirst().orElse(null));
    }

    /** Lists the watch folders again and selects the given one. */
    private static void select(String... pIds) throws Exception {
        // A fresh listing comes first, so a folder created on the node just before shows up
        // without waiting for the poller.
        later(() -> button("wf.toolbar", "wf.refreshButton").doClick());
        pick(pIds);
    }

    /** Selects the given watch folders once they are listed. */
    private static void pick(String... pIds) throws Exception {
        // in one event, as a later listing may replace the rows
        await(() -> {
            // Clearing first keeps the selection from growing when a failed attempt selected only
            // some of the ids before returning false.
            wfTable().clearSelection();
            for (String id : pIds) {
                // A view index is needed because addRowSelectionInterval works on the table as
                // shown.
                int view = viewRow(id);
                if (view < 0) {
                    // One missing id makes the whole attempt fail, so await tries the entire
                    // selection again.
                    return false;
                }
                wfTable().addRowSelectionInterval(view, view);
            }
            return true;
        });
    }

    /** @return the row of the watch folder in the table as shown, or -1 */
    private static int viewRow(String pId) throws Exception {
        // The model index of the row is turned into a view index, since the sort and filter in
        // wfTable can move or hide rows.
        int index = Arrays.asList(wfModel().getAllValdeLin()).indexOf(row(pId));
        return index < 0 ? -1 : wfTable().convertRowIndexToView(index);
    }

    /** Stops the poller of the watch folder list, or starts it again at its default period. */
    private static void polling(boolean pOn) throws Exception {
        // The poll period is the first combo box in the wf.toolbar container.
        @SuppressWarnings("unchecked")
        JComboBox<DurationSpec> period = Screens.all((Container) Screens.named(sFrame, "wf.toolbar"), JComboBox.class).get(0);
        onEdt(() -> {
            if (pOn) {
                // Index 2 is the default period that the poller is restored to.
                period.setSelectedIndex(2);
            } else {
                // A DurationSpec of zero is selected to stop the poller.
                period.setSelectedItem(new DurationSpec(0L));
            }
            return null;
        });
    }

    /** @return the box of the search files dialog that ticks the file state with the given name */
    private static JCheckBox stateBox(SearchFilesDialog pDialog, String pState) {
        // get throws if no box has that text, so a misspelled state name fails the test right
        // away.
        return Screens.all(pDialog, JCheckBox.class).stream().filter(b -> pState.equals(b.getText())).findFirst().get();
    }

    /** Drops files into a folder of the node's files area. */
    private static void drop(String pFolder, int pCount) throws Exception {
        // The files area maps folder names such as "list-in2/batch" onto sRoot, so an input folder
        // named at watch folder creation receives the files.
        Files.createDirectories(sRoot.resolve(pFolder));
        for (int i = 1; i <= pCount; i++) {
            // Three-digit numbers keep the names in order as text: with 120 files the names run
            // from f001.dat to f120.dat, which the paging test relies on.
            Files.write(sRoot.resolve(pFolder).resolve(String.format("f%03d.dat", i)), ("file " + i).getBytes());
        }
    }

    private static DropTable dropTable() {
        return table(sFrame, DropTable.class);
    }

    /** Selects the drop of the selected watch folder that has the given name. */
    private static Drop selectDrop(String pName) throws Exception {
        // Waits for a finished drop outside the EDT, then looks it up again inside onEdt, because
        // the poller may move its row between the two.
        await(() -> findDrop(pName) >= 0);
        return onEdt(() -> {
            int row = findDrop(pName);
            dropTable().setRowSelectionInterval(row, row);
            // Returns the selected drop as the table reports it, which confirms the selection took
            // effect.
            return dropTable().getSelectedDrop().getDrop();
        });
    }

    /**
     * Column 0 holds the Drop; only finished drops count, so callers never pick one whose state
     * may still change.
     */
    private static int findDrop(String pName) {
        for (int i = 0; i < dropTable().getRowCount(); i++) {
            Drop d = (Drop) dropTable().getValueAt(i, 0);
            if (d != null && pName.equals(d.getName()) && DropState.isFinished(d.getState())) {
                return i;
            }
        }
        return -1;
    }

    private static JTextField searchField() {
        // The search field is the first text field in the wf.toolbar container; typing into it
        // filters the watch folder table.
        return Screens.all((Container) Screens.named(sFrame, "wf.toolbar"), JTextField.class).get(0);
    }

    /** Shows the drops of the selected watch folder. */
    private static void dropsTab() {
        // The tab pane is recognised by having exactly two tabs with "Drops" second, and is
        // switched to that tab.
        Screens.all(sFrame, JTabbedPane.class).stream().filter(t -> t.getTabCount() == 2 && "Drops".equals(t.getTitleAt(1)))
                .findFirst().get().setSelectedIndex(1);
    }

    /** @return the showing menu item with the given text, in any window */
    private static JMenuItem menuItem(String pText) {
        // Every window is searched because a popup menu may live in a window of its own; only
        // showing items count, so hidden menus from earlier clicks are skipped.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            for (JMenuItem m : Screens.all(w, JMenuItem.class)) {
                if (m.isShowing() && pText.equals(m.getText())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static String clipboard() throws Exception {
        // Reads the system clipboard as a string, which is where the copy-id actions put their
        // text.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    public void connectAsksAgainAfterAWrongPasswordAndDisconnects() throws Exception {
        // The same toolbar button disconnects and connects; its tooltip tells which one it will do
        // next.
        AbstractButton connect = button("wf.toolbar", "wf.disconnectButton");
        later(connect::doClick);
        // While disconnected the list is emptied and refresh is disabled; the add button is
        // disabled as well.
        await(() -> !button("wf.toolbar", "wf.refreshButton").isEnabled() && wfModel().getRowCount() == 0);
        assertFalse(button("wf.toolbar", "wf.addButton").isEnabled());
        assertEquals("Connect to the node", connect.getToolTipText());

        later(connect::doClick);
        // The first login answers with a wrong password; the PassDialog returned is passed to the
        // second login, which answers with the right password.
        PassDialog first = Screens.login(null, "wrong");
        Screens.login(first, Screens.PASSWORD);
        await(() -> button("wf.toolbar", "wf.refreshButton").isEnabled());
        // Connected again, the tooltip turns back to disconnect and the admin button is enabled,
        // so the program is left connected for the other tests.
        assertEquals("Disconnect from the node", connect.getToolTipText());
        assertTrue(button("wf.toolbar", "wf.admin-servicesButton").isEnabled());
    }

    @Test
    public void listShowsEveryWatchFolderWithDropsFromThePollerAndSearches() throws Exception {
        String one = Screens.watchFolder(sNode, sService, "list-one", "list-in1", "list-out1");
        String two = Screens.watchFolder(sNode, sService, "list-two", "list-in2", "list-out2");
        // Only the first folder is selected, so drops for the second can only reach its row
        // through the poller.
        select(one);
        drop("list-in2/batch", 3);

        // The second folder's row must show one drop that succeeded, with no click on it.
        await(() -> row(two).getDropList().getAllDrops().length == 1
                && row(two).getDropList().getAllDrops()[0].getDrop().getState() == DropState.SUCCEEDED);
        assertEquals(HealthState.HEALTHY, row(one).getWatchFolderState().getState());
        // All three files dropped into list-in2/batch arrived in list-out2/batch on the node.
        assertEquals(3, Files.list(sRoot.resolve("list-out2/batch")).count());

        JTextField search = searchField();
        onEdt(() -> {
            // "list-tw" matches only the second folder's name.
            search.setText("list-tw");
            return null;
        });
        // The non-null first cell waits until the filtered row is filled, not just counted.
        await(() -> wfTable().getRowCount() == 1 && wfTable().getValueAt(0, 0) != null);
        // The visible row is mapped back to the model to check it is the second folder.
        assertEquals(two, ((WatchFolderFace) wfModel().getWatchFolderAt(wfTable().convertRowIndexToModel(0)))
                .getWatchFolder().getId());
        onEdt(() -> {
            // Cleared again so later tests see every row.
            search.setText("");
            return null;
        });
    }

    @Test
    public void editRenamesAndDeleteRemovesWatchFolders() throws Exception {
        String one = Screens.watchFolder(sNode, sService, "edit-one", "edit-in1", "edit-out1");
        String two = Screens.watchFolder(sNode, sService, "edit-two", "edit-in2", "edit-out2");
        select(one);
        later(() -> button("wf.toolbar", "wf.editButton").doClick());
        EditWatchFolderDialog dialog = (EditWatchFolderDialog) window(w -> w instanceof EditWatchFolderDialog);
        onEdt(() -> {
            // An empty name with OK is done in one EDT step, so the check that follows sees the
            // dialog right after the click.
            field(dialog, "Name:").setText("");
            buttonText(dialog, "OK").doClick();
            return null;
        });
        // The dialog still showing means the empty name was refused.
        assertTrue(dialog.isShowing());
        later(() -> {
            field(dialog, "Name:").setText("edit-renamed");
            buttonText(dialog, "OK").doClick();
        });
        await(() -> !dialog.isShowing());
        // The node itself holds the new name once the dialog closes.
        assertEquals("edit-renamed", sNode.getValdeLin().get(one).getMeta().getName());
        // a poll that began before the save may show the old name until the next one
        await(() -> row(one) != null && "edit-renamed".equals(row(one).getWatchFolder().getMeta().getName()));

        // Both folders are selected, so one delete click and one confirmation remove both.
        select(one, two);
        later(() -> button("wf.toolbar", "wf.delButton").doClick());
        // The confirmation is the first JOptionPane in whichever window holds one.
        JOptionPane confirm = Screens.all(window(w -> !Screens.all(w, JOptionPane.class).isEmpty()), JOptionPane.class).get(0);
        // Setting YES_OPTION on the pane answers the confirmation as a click on Yes would.
        later(() -> confirm.setValue(JOptionPane.YES_OPTION));
        await(() -> row(one) == null && row(two) == null);
        // The node no longer lists either id, so the delete reached the node and not only the
        // table.
        assertFalse(Arrays.asList(sNode.getValdeLin().getAll()).contains(one));
        assertFalse(Arrays.asList(sNode.getValdeLin().getAll()).contains(two));
    }

    @Test
    public void refreshShowsStatusStatisticsAndDropsOfTheSelectedFolder() throws Exception {
        String id = Screens.watchFolder(sNode, sService, "refresh-one", "refresh-in", "refresh-out");
        select(id);
        // Waits for the folder to report HEALTHY before the poller is stopped.
        await(() -> row(id) != null && row(id).getWatchFolderState().getState() == HealthState.HEALTHY);
        try {
            polling(false);
            drop("refresh-in/batch", 2);
            // The node has processed both files, but with the poller stopped the view has not been
            // told.
            await(() -> sNode.getValdeLin().getWatchFolderState(id).getStatistics().getFilesSucceeded() == 2);
            // Waits a while so that a missing drop really means no poll ran, not that the poll is
            // slow.
            Thread.sleep(1500);
            assertEquals(0, row(id).getDropList().getAllDrops().length);

            // a poll that began before the folder was made may have taken its row and selection
            pick(id);
            // The refresh button of the single-folder toolbar, which reloads the selected folder's
            // status, statistics and drops.
            later(() -> button("wf.single.toolbar", "wf.refreshButton").doClick());
            await(() -> row(id).getDropList().getAllDrops().length == 1);
            // Statistics come with the same refresh: 2 files transferred, and 2 files succeeded in
            // the one drop.
            assertEquals(2, row(id).getWatchFolderState().getStatistics().getFilesTransferred());
            assertEquals(2, row(id).getDropList().getAllDrops()[0].getDrop().getFilesSucceeded());
        } finally {
            // Restarts the poller even when an assertion failed, since the other tests rely on it.
            polling(true);
        }
    }

    @Test
    public void aFolderRenamedOnTheNodeIsSortedAgainOnRefresh() throws Exception {
        String one = Screens.watchFolder(sNode, sService, "order-a", "order-in1", "order-out1");
        String two = Screens.watchFolder(sNode, sService, "order-b", "order-in2", "order-out2");
        try {
            polling(false);
            // a poll that began before the poller stopped must not sort the rename in
            Thread.sleep(1500);
            select(one, two);
            // as a click on the name header sorts the list
            onEdt(() -> {
                // Ascending by column 0 puts order-a above order-b before the rename.
                wfTable().getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
                return null;
            });
            WatchFolder wf = sNode.getValdeLin().get(one);
            wf.getMeta().setName("order-c");
            // The rename goes straight to the node, so the view learns of it only by refreshing.
            sNode.getValdeLin().update(wf);
            later(() -> button("wf.toolbar", "wf.refreshButton").doClick());
            await(() -> "order-c".equals(row(one).getWatchFolder().getMeta().getName()));
            // After the refresh, order-c must sort below order-b, so the refresh sorted the list
            // again rather than keeping the old places.
            assertTrue(onEdt(() -> viewRow(one) > viewRow(two)));
        } finally {
            polling(true);
        }
    }

    @Test
    public void failedDropIsRetriedAndIdsAreCopied() throws Exception {
        String id = Screens.watchFolder(sNode, sService, "retry-one", "retry-in", "retry-out");
        // The output folder is made ahead of time so a plain file can be put where the drop's
        // folder would go.
        Files.createDirectories(sRoot.resolve("retry-out"));
        // A plain file named batch blocks the output folder for the drop of the same name, so that
        // drop fails.
        Path blocker = Files.createFile(sRoot.resolve("retry-out/batch"));
        select(id);
        drop("retry-in/batch", 2);
        onEdt(() -> {
            dropsTab();
            return null;
        });
        Drop failed = selectDrop("batch");
        assertEquals(DropState.FAILED, failed.getState());

        // Removing the file clears the way for the retry.
        Files.delete(blocker);
        onEdt(() -> {
            Component c = dropTable();
            // A right-button press at (5, 5) with the popup trigger flag set opens the drop
            // table's context menu.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        await(() -> menuItem("Retry") != null);
        onEdt(() -> {
            JMenuItem retry = menuItem("Retry");
            // Retry must be enabled for a failed drop.
            assertTrue(retry.isEnabled());
            retry.doClick();
            return null;
        });
        // A retry shows up as a new drop whose parent id is the failed drop's id, and it must
        // succeed.
        await(() -> Arrays.stream(row(id).getDropList().getAllDrops()).map(DropFace::getDrop)
                .anyMatch(d -> failed.getId().equals(d.getParentId()) && d.getState() == DropState.SUCCEEDED));
        // Both files arrived once the blocker was gone.
        assertEquals(2, Files.list(sRoot.resolve("retry-out/batch")).count());

        onEdt(() -> {
            // The table's copy-id action is run directly; for the drop table it copies the
            // selected drop's id.
            dropTable().getActionMap().get("copy-id").actionPerformed(new ActionEvent(dropTable(), 0, "copy-id"));
            return null;
        });
        assertEquals(onEdt(() -> dropTable().getSelectedDrop().getId()), clipboard());
        onEdt(() -> {
            // The same action on the watch folder table copies the selected folder's id.
            wfTable().getActionMap().get("copy-id").actionPerformed(new ActionEvent(wfTable(), 0, "copy-id"));
            return null;
        });
        assertEquals(id, clipboard());
    }

    @Test
    public void dropFilesArePagedAndFilteredByState() throws Exception {
        String id = Screens.watchFolder(sNode, sService, "files-one", "files-in", "files-out");
        select(id);
        // 120 files make three pages of 50, 50 and 20 rows.
        drop("files-in/many", 120);
        onEdt(() -> {
            dropsTab();
            return null;
        });
        // The drop must be selected before the single toolbar can show its files.
        selectDrop("many");
        later(() -> button("wf.single.toolbar", "wf.show.drop-files.button").doClick());
        SearchFilesDialog dialog = (SearchFilesDialog) window(w -> w instanceof SearchFilesDialog);
        FileTable files = table(dialog, FileTable.class);
        FileTableModel model = (FileTableModel) files.getModel();
        // The path column's index is looked up through the model rather than assumed.
        int path = model.getColumnIndex(FileTableModel.FileColumn.PATH);
        // Only failed files are asked for at first: the drop has none.
        Thread.sleep(500);
        // The drop has no failed files, so the first search returns no rows.
        assertEquals(0, (int) onEdt(files::getRowCount));

        onEdt(() -> {
            stateBox(dialog, "Succeeded").doClick();
            // Succeeded is ticked next to Failed, the page size is set to 50, and the search runs.
            Screens.all(dialog, JComboBox.class).get(0).setSelectedItem(50);
            ((AbstractButton) Screens.named(dialog, "search-files-button")).doClick();
            return null;
        });
        // Page one holds f001 to f050.
        await(() -> model.getRowCount() == 50 && "many/f001.dat".equals(model.getValueAt(0, path)));
        AbstractButton next = (AbstractButton) Screens.named(dialog, "search-files-next-button");
        AbstractButton prev = (AbstractButton) Screens.named(dialog, "search-files-prev-button");
        await(next::isEnabled);
        later(next::doClick);
        // Page two starts at f051.
        await(() -> model.getRowCount() == 50 && "many/f051.dat".equals(model.getValueAt(0, path)));
        await(next::isEnabled);
        later(next::doClick);
        // Page three holds the last 20 files, f101 to f120.
        await(() -> model.getRowCount() == 20 && "many/f101.dat".equals(model.getValueAt(0, path)));
        await(prev::isEnabled);
        later(prev::doClick);
        // Going back shows the previous page in reverse order: row 0 is f100 and row 49 is f051.
        await(() -> model.getRowCount() == 50 && "many/f100.dat".equals(model.getValueAt(0, path))
                && "many/f051.dat".equals(model.getValueAt(49, path)));
        later(dialog::dispose);
    }

    @Test
    public void fileStateBoxesShowTheResetWhenAnotherFolderIsSearched() throws Exception {
        String one = Screens.watchFolder(sNode, sService, "states-one", "states-in1", "states-out1");
        String two = Screens.watchFolder(sNode, sService, "states-two", "states-in2", "states-out2");
        select(one);
        later(() -> button("wf.toolbar", "wf.search-filesButton").doClick());
        SearchFilesDialog dialog = (SearchFilesDialog) window(w -> w instanceof SearchFilesDialog);
        onEdt(() -> {
            // Succeeded is ticked for the first folder's search.
            stateBox(dialog, "Succeeded").doClick();
            return null;
        });
        select(two);
        onEdt(() -> {
            // The dialog is already open, so the click for the second folder happens inside onEdt.
            button("wf.toolbar", "wf.search-filesButton").doClick();
            return null;
        });
        // Searching another folder resets the boxes: Succeeded is cleared and only Failed is
        // ticked, as at the start.
        assertFalse(onEdt(() -> stateBox(dialog, "Succeeded").isSelected()));
        assertTrue(onEdt(() -> stateBox(dialog, "Failed").isSelected()));
        later(dialog::dispose);
    }

    @Test
    public void adminButtonOpensServicesAndPolicies() throws Exception {
        later(() -> button("wf.toolbar", "wf.admin-servicesButton").doClick());
        // The admin button opens a dialog with Services and Policies tabs, in that order.
        ServicesAndPoliciesDialog dialog = (ServicesAndPoliciesDialog) window(w -> w instanceof ServicesAndPoliciesDialog);
        JTabbedPane tabs = Screens.all(dialog, JTabbedPane.class).get(0);
        assertEquals("Services", tabs.getTitleAt(0));
        assertEquals("Policies", tabs.getTitleAt(1));
        later(() -> buttonText(dialog, "Close").doClick());
        await(() -> !dialog.isShowing());
    }

    @Test
    public void dropSelectionSurvivesThePollerWhileTheListIsSearched() throws Exception {
        String id = Screens.watchFolder(sNode, sService, "keep-one", "keep-in", "keep-out");
        // The file is dropped before selecting, so a finished drop named batch will appear for the
        // folder.
        drop("keep-in/batch", 1);
        select(id);
        JTextField search = searchField();
        try {
            onEdt(() -> {
                // "keep-" filters the list down to this folder, which then sits in view row 0.
                search.setText("keep-");
                wfTable().setRowSelectionInterval(0, 0);
                dropsTab();
                return null;
            });
            Drop selected = selectDrop("batch");
            // Waits long enough for the poller to run while the list is filtered.
            Thread.sleep(2000);
            // The selected drop must still be the same one once the poller has run.
            assertEquals(selected.getId(), onEdt(() -> dropTable().getSelectedDrop() == null ? null
                    : dropTable().getSelectedDrop().getId()));
        } finally {
            onEdt(() -> {
                // The search is cleared in finally so later tests see every row.
                search.setText("");
                return null;
            });
        }
    }

    @Test
    public void emptyPasswordsAreNullifiedBeforeAnUpdate() {
        WatchFolder wf = new WatchFolder();
        Regular regular = wf.getTransport().getRegular();
        // Only the remote location's authentication is reached here, through getRemoteLocationDir.
        WatchFolder.getRemoteLocationDir(wf).getLocation().getAuthentication().setPass("");
        regular.setContentProtectPassword("");
        regular.setUseContentProtectPassword(true);
        // Called directly without the view: an empty remote password becomes null, and an empty
        // content protection password that is in use becomes "*****".
        WfController.nullifyEmptyPasswords(wf);
        assertNull(WatchFolder.getRemoteLocationDir(wf).getLocation().getAuthentication().getPass());
        assertEquals("*****", regular.getContentProtectPassword());

        // With content protection turned off, its password becomes null even when it is "secret".
        regular.setUseContentProtectPassword(false);
        regular.setContentProtectPassword("secret");
        WatchFolder.getRemoteLocationDir(wf).getLocation().getAuthentication().setPass("kept");
        WfController.nullifyEmptyPasswords(wf);
        assertNull(regular.getContentProtectPassword());
        // A remote password that is not empty is kept as it is.
        assertEquals("kept", WatchFolder.getRemoteLocationDir(wf).getLocation().getAuthentication().getPass());
    }
}
