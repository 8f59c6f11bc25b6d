/*
 * Drives the create-watch-folder dialog end to end. Each test opens it from the toolbar's add
 * button and fills it through labelled fields, the service picker and the connection importer,
 * then checks the outcome on the node through a separate client. Both tests share one program
 * start and one node, so the first test deletes every service before it begins. Windows are found
 * by type with Screens.window, and clicks that open them are queued with later so the test thread
 * can go on while they show.
 */
package valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valdelin.Screens.all;
import static valdelin.Screens.await;
import static valdelin.Screens.button;
import static valdelin.Screens.buttonText;
import static valdelin.Screens.field;
import static valdelin.Screens.later;
import static valdelin.Screens.onEdt;
import static valdelin.Screens.sRoot;
import static valdelin.Screens.window;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valrinex.sdk.nodecommand.NodeClient;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import calsalor.Context;
import connection.Peer;
import node.rund.view.SelectServiceDialog;
import valdelin.view.EditWatchFolderDialog;
import valdelin.view.ImportConnectionDialog;
import valdelin.view.editor.FilterEditor;

/** Creating watch folders through the dialog's tabs, from the program's start, over the node stand-in. */
public class CreateWatchFolderTest {

    /**
     * A separate client of the node, from Screens.node(), used to arrange and check state outside
     * the program's windows.
     */
    private static NodeClient sNode;

    /**
     * Runs once for the class, so the program stays up for every test here.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        Screens.start();
        sNode = Screens.node();
    }

    /**
     * Queues the add button's click, then waits for a showing EditWatchFolderDialog and returns
     * it.
     */
    private static EditWatchFolderDialog openCreate() throws Exception {
        later(() -> button("wf.toolbar", "wf.addButton").doClick());
        return (EditWatchFolderDialog) window(w -> w instanceof EditWatchFolderDialog);
    }

    @Test
    public void firstWatchFolderCreatesItsServiceThroughTheDialogTabs() throws Exception {
        // Empties the node of services, so the picker has none to list and the dialog must create
        // one with the folder.
        for (Service s : sNode.getRund().getAll()) {
            sNode.getRund().delete(s.getId());
        }
        // The source folder must exist under the files area before the service can watch it.
        Files.createDirectories(sRoot.resolve("create-in"));
        EditWatchFolderDialog dialog = openCreate();
        // Run synchronously, so when onEdt returns the OK click has finished, and a still-showing
        // dialog means the empty form was refused.
        onEdt(() -> {
            buttonText(dialog, "OK").doClick();
            return null;
        });
        assertTrue(dialog.isShowing());

        // No service yet: the picker lists none, and the service is created with the folder.
        later(() -> buttonText(dialog, "Create").doClick());
        SelectServiceDialog picker = (SelectServiceDialog) window(w -> w instanceof SelectServiceDialog);
        assertEquals(0, (int) onEdt(() -> all(picker, JTable.class).get(0).getRowCount()));
        later(() -> buttonText(picker, "Cancel").doClick());
        await(() -> !picker.isShowing());

        later(() -> {
            field(dialog, "Name:").setText("created");
            field(dialog, "Source folder:").setText("/create-in");
            field(dialog, "Host:").setText("localhost");
            field(dialog, "User:").setText(Screens.USER);
            // The dialog can hold more than one password field, and all() also returns hidden
            // ones, so the first showing one is taken.
            all(dialog, JPasswordField.class).stream().filter(JPasswordField::isShowing).findFirst().get()
                    .setText(Screens.PASSWORD);
            field(dialog, "Target folder:").setText("/create-out");
            JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
            // The filter editor is on the Settings tab; its add button is found by component name.
            tabs.setSelectedIndex(tabs.indexOfTab("Settings"));
            ((AbstractButton) Screens.named(dialog, "filterEditor.addFilter")).doClick();
        });
        // The new FilterEditor appears after the click's event, so its pattern is typed in a later
        // event.
        await(() -> !all(dialog, FilterEditor.class).isEmpty());
        later(() -> {
            // The first text field inside the first FilterEditor takes the pattern.
            all(all(dialog, FilterEditor.class).get(0), JTextField.class).get(0).setText("*.tmp");
            buttonText(dialog, "OK").doClick();
        });
        await(() -> !dialog.isShowing());

        // Exactly one watch folder must exist, and its service must be a WATCHFOLDERD the dialog
        // created.
        String[] ids = sNode.getValdeLin().getAll();
        assertEquals(1, ids.length);
        WatchFolder wf = sNode.getValdeLin().get(ids[0]);
        assertEquals("created", wf.getMeta().getName());
        assertEquals(ServiceType.WATCHFOLDERD, sNode.getRund().get(wf.getWfdId()).getConfiguration().getType());
        assertEquals("*.tmp", wf.getFilters().get(0).getPattern());
        // The rule was never set in the dialog, so a new filter is expected to exclude its
        // pattern.
        assertEquals(Filter.Rule.EXCLUDE, wf.getFilters().get(0).getRule());

        // Files dropped into the new folder: kept.dat must arrive in the target, and left.tmp,
        // matched by the *.tmp filter, must not.
        Files.createDirectories(sRoot.resolve("create-in/batch"));
        Files.write(sRoot.resolve("create-in/batch/kept.dat"), "kept".getBytes());
        Files.write(sRoot.resolve("create-in/batch/left.tmp"), "left".getBytes());
        await(() -> Files.exists(sRoot.resolve("create-out/batch/kept.dat")));
        // Checked at the moment kept.dat has arrived, since both files were written together.
        assertFalse(Files.exists(sRoot.resolve("create-out/batch/left.tmp")));
    }

    @Test
    public void pickedServiceAndImportedConnectionFillTheForm() throws Exception {
        // A running watchfolderd for the picker to offer, beside any services the other test left.
        String service = Screens.service(sNode);
        Peer peer = new Peer();
        peer.setDisplayName("import-peer");
        peer.setHost("127.0.0.1");
        peer.setUser("peeruser");
        peer.setPass("peerpass");
        peer.setSshPort(22022);
        // The peer is added on the event thread so the importer dialog lists it.
        onEdt(() -> {
            Context.getPeerManager().addPeer(peer);
            return null;
        });
        EditWatchFolderDialog dialog = openCreate();

        // "Change..." opens the service picker over the filled table.
        later(() -> buttonText(dialog, "Change...").doClick());
        SelectServiceDialog picker = (SelectServiceDialog) window(w -> w instanceof SelectServiceDialog);
        JTable services = all(picker, JTable.class).get(0);
        // The table fills in after the picker shows, so the test waits for more than one row.
        await(() -> services.getRowCount() > 1);
        later(() -> {
            for (int r = 0; r < services.getRowCount(); r++) {
                for (int c = 0; c < services.getColumnCount(); c++) {
                    // Any row with a cell whose text contains the id is selected; each match
                    // replaces the selection, so the last one wins.
                    if (String.valueOf(services.getValueAt(r, c)).contains(service)) {
                        services.setRowSelectionInterval(r, r);
                    }
                }
            }
            buttonText(picker, "OK").doClick();
        });
        await(() -> !picker.isShowing());
        // The chosen service id must now show in one of the dialog's labels.
        assertTrue(onEdt(() -> all(dialog, JLabel.class).stream().anyMatch(l -> service.equals(l.getText()))));

        later(() -> buttonText(dialog, "Import...").doClick());
        ImportConnectionDialog importer = (ImportConnectionDialog) window(w -> w instanceof ImportConnectionDialog);
        later(() -> {
            @SuppressWarnings("unchecked")
            JList<Peer> list = all(importer, JList.class).get(0);
            // The peer is matched by equality with the list's elements; false means the list isn't
            // scrolled to it.
            list.setSelectedValue(peer, false);
            buttonText(importer, "OK").doClick();
        });
        await(() -> !importer.isShowing());
        // Host, user and SSH port are copied from the peer into the form, the port shown as the
        // text "22022".
        assertEquals("127.0.0.1", onEdt(() -> field(dialog, "Host:").getText()));
        assertEquals("peeruser", onEdt(() -> field(dialog, "User:").getText()));
        assertEquals("22022", onEdt(() -> field(dialog, "TCP port:").getText()));
        // Cancel closes without creating anything on the node.
        later(() -> buttonText(dialog, "Cancel").doClick());
        await(() -> !dialog.isShowing());
    }
}
