/*
 * Drives the main window's left file pane through its menus, mouse clicks and typed paths, in a
 * program started once per class with "-t" and a temporary base folder, and checks each result
 * both on disk and in the pane. startProgram must run first: it stores the pane in sPane, which
 * every test and helper shares. makeFolder then gives each test a fresh folder named after its
 * method, so tests never see each other's files. Every step that changes the pane is followed by a
 * wait: open waits for a full listing, clickMenuItem waits until its item is enabled, and answer
 * waits until a message has closed.
 */
package calsalor;

import static calsalor.Panes.onEdt;
import static calsalor.Panes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.swingworker.SwingWorker;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/** The jobs of the main window's local pane, in the program started in its test mode. */
public class LocalPaneTest {

    /**
     * Temporary root for the whole class; its path is passed to the program through a system
     * property before the program starts.
     */
    private static File sBase;
    /**
     * The left pane of the one running program, shared by all tests and used by the helpers that
     * take no pane argument.
     */
    private static ScpFileChooser sPane;

    @Rule
    public final TestName mName = new TestName();
    /**
     * This test's own folder under sBase/files, named after the test method, so it is empty when
     * the test starts.
     */
    private File mDir;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The property is set before Main.main runs, so the started program can read it.
        sBase = Files.createTempDirectory("calsalor-pane").toFile();
        System.setProperty("environment.base.tests.dir", sBase.getPath());
        Main.main(new String[] { "-t" });
        Programs.waitForMainFrame();
        // Waits for the main frame before asking for the pane, so that the choosers panel already
        // exists when it is read.
        sPane = onEdt(() -> Application.getInstance(Main.class).getChoosersViewPanel().getLeftChooser());
    }

    @Before
    public void makeFolder() {
        // mkdirs fails the assertion if the folder already exists, so every test method name must
        // be unique within the class.
        mDir = mkdir(new File(sBase, "files"), mName.getMethodName());
    }

    @Test
    public void browsesInListAndDetailsUpTypedPathRefreshAndHome() throws Exception {
        File sub = mkdir(mDir, "sub");
        File inner = file(sub, "inner.txt", "x");
        open(sPane, mDir);
        assertTrue(listed(sPane, sub));

        // Switching to the details view must show a table with one row, and that row holds the
        // File itself in column 0, because mDir holds only sub.
        clickMenuItem(sPane.getDetailsViewButtonModel());
        assertTrue(onEdt(() -> {
            JTable table = find(sPane, JTable.class);
            return table.isShowing() && table.getRowCount() == 1 && sub.equals(table.getValueAt(0, 0));
        }));
        clickMenuItem(sPane.getListViewButtonModel());

        onEdt(() -> {
            JList<?> list = find(sPane, JList.class);
            Rectangle cell = list.getCellBounds(0, 0);
            // Sends a click with count 2 at two pixels inside row 0, which is sub, the only entry;
            // the double click opens the folder, so inner.txt becomes listed.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor("the sub folder listed", () -> onEdt(() -> listed(sPane, inner)));

        assertTrue(onEdt(() -> sPane.getUI().getChangeToParentDirectoryAction().isEnabled()));
        act(sPane.getUI().getChangeToParentDirectoryAction());
        // Going to the parent must both change the current folder and finish the new listing
        // before sub counts as listed.
        waitFor("the parent listed", () -> onEdt(() -> mDir.equals(sPane.getCurrentDirectory()) && listed(sPane, sub)));

        File added = file(mDir, "added.txt", "y");
        // added.txt is written behind the pane's back, so it shows up only after the rescan.
        clickMenuItem(sPane.getRescanAction());
        waitFor("the refreshed listing", () -> onEdt(() -> listed(sPane, added)));

        act(sPane.getUI().getGoHomeAction());
        waitFor("home", () -> onEdt(
                () -> sPane.getFileSystemView().getHomeDirectory().equals(sPane.getCurrentDirectory())));

        open(sPane, mDir);
        // A path that does not exist brings an error message naming it, and once the message is
        // dismissed the pane stays in mDir.
        type(sPane, new File(mDir, "missing").getPath());
        JOptionPane error = waitForOptionPane();
        assertTrue(String.valueOf(error.getMessage()).contains("missing"));
        answer(error, JOptionPane.OK_OPTION);
        assertEquals(mDir, onEdt(() -> sPane.getCurrentDirectory()));
    }

    @Test
    public void newFolderFromTheFileMenuIsNamedInPlace() throws Exception {
        open(sPane, mDir);
        clickMenuItem(sPane.getNewFolderAction());
        // The first new folder gets a typed name; the next two keep their default names, which
        // must differ, so mDir ends with three entries.
        edit("projects");
        File projects = new File(mDir, "projects");
        waitFor("the named folder", () -> onEdt(() -> listed(sPane, projects)));

        // two more keep their distinct default names
        clickMenuItem(sPane.getNewFolderAction());
        edit(null);
        clickMenuItem(sPane.getNewFolderAction());
        edit(null);
        waitFor("three folders", () -> onEdt(() -> mDir.list().length == 3));
    }

    @Test
    public void renamesAFolderInPlaceAndRefusesATakenName() throws Exception {
        File old = mkdir(mDir, "old");
        file(old, "kept.txt", "k");
        File a = file(mDir, "a.txt", "a");
        file(mDir, "b.txt", "b");
        open(sPane, mDir);

        select(sPane, old);
        clickMenuItem(sPane.getRenameAction());
        // The renamed folder keeps its content: kept.txt is now found under the new name, and the
        // old path is gone.
        edit("new");
        waitFor("the renamed folder", () -> onEdt(() -> listed(sPane, new File(mDir, "new"))));
        assertTrue(new File(mDir, "new/kept.txt").isFile());
        assertFalse(old.exists());

        select(sPane, a);
        clickMenuItem(sPane.getRenameAction());
        // b.txt is already taken, so the rename brings a message; after OK, a.txt is still there
        // and b.txt still holds "b".
        edit("b.txt");
        answer(waitForOptionPane(), JOptionPane.OK_OPTION);
        assertTrue(a.isFile());
        assertEquals("b", new String(Files.readAllBytes(new File(mDir, "b.txt").toPath())));
    }

    @Test
    public void deletesFilesAndFoldersOnlyOnceConfirmed() throws Exception {
        File folder = mkdir(mDir, "folder");
        file(folder, "inside.txt", "i");
        File single = file(mDir, "single.txt", "s");
        open(sPane, mDir);

        // Both entries stay selected after No, so the second Delete works on the same selection
        // without selecting again.
        select(sPane, folder, single);
        clickMenuItem(sPane.getDeleteAction());
        answer(waitForOptionPane(), JOptionPane.NO_OPTION);
        assertTrue(folder.isDirectory() && single.isFile());

        clickMenuItem(sPane.getDeleteAction());
        answer(waitForOptionPane(), JOptionPane.YES_OPTION);
        // Both the disk and the pane's file count must reach zero, so the folder and its content
        // are gone as well as the single file.
        waitFor("nothing left", () -> onEdt(() -> mDir.list().length == 0 && sPane.getUI().getFileCount() == 0));
    }

    @Test
    public void copiesAndMovesBetweenFoldersButNotIntoTheSource() throws Exception {
        File src = mkdir(mDir, "src");
        File dst = mkdir(mDir, "dst");
        File x = file(src, "x.txt", "x");
        File tree = mkdir(src, "tree");
        File inner = mkdir(tree, "inner");
        file(tree, "y.txt", "y");

        open(sPane, src);
        select(sPane, x, tree);
        // Copy remembers the selection; the paste into dst copies the file and the whole tree, and
        // x.txt stays in src.
        clickMenuItem(sPane.getCopyAction());
        open(sPane, dst);
        clickMenuItem(sPane.getPasteAction());
        waitFor("the copies", () -> onEdt(
                () -> listed(sPane, new File(dst, "tree")) && listed(sPane, new File(dst, "x.txt"))));
        assertTrue(new File(dst, "tree/y.txt").isFile() && x.isFile());

        open(sPane, src);
        select(sPane, tree);
        clickMenuItem(sPane.getCopyAction());
        // Pasting tree into its own subfolder inner is refused with a message containing "inside",
        // and inner stays empty.
        open(sPane, inner);
        clickMenuItem(sPane.getPasteAction());
        JOptionPane error = waitForOptionPane();
        assertTrue(String.valueOf(error.getMessage()).contains("inside"));
        answer(error, JOptionPane.OK_OPTION);
        assertEquals(0, inner.list().length);

        open(sPane, src);
        select(sPane, x);
        // Cut followed by paste moves the file: it appears in inner and no longer exists in src.
        clickMenuItem(sPane.getCutAction());
        open(sPane, inner);
        clickMenuItem(sPane.getPasteAction());
        waitFor("the moved file", () -> onEdt(() -> listed(sPane, new File(inner, "x.txt"))));
        assertFalse(x.exists());
    }

    @Test
    public void copiedPathsAreTextInTheCharsetOfTheirFlavor() throws Exception {
        File x = file(mDir, "x.txt", "x");
        open(sPane, mDir);
        select(sPane, x);
        clickMenuItem(sPane.getCopyAction());
        for (String type : new String[] { "text/plain", "text/html" }) {
            // Each flavor asks for an InputStream in the "unicode" charset, and the bytes are
            // decoded with that same parameter, so the copied path must be readable in the charset
            // the flavor names.
            DataFlavor flavor = new DataFlavor(type + ";charset=unicode;class=java.io.InputStream");
            InputStream in = onEdt(() -> (InputStream) sPane.getToolkit().getSystemClipboard().getData(flavor));
            assertTrue(new String(in.readAllBytes(), flavor.getParameter("charset")).contains(x.getPath()));
        }
    }

    @Test
    public void propertiesCountTheSelectionAndCancelAtOnce() throws Exception {
        File p1 = mkdir(mDir, "p1");
        file(p1, "a", "123");
        file(p1, "b", "12345");
        File p2 = mkdir(mDir, "p2");
        file(mkdir(p2, "q"), "c", "1234567");
        open(sPane, mDir);

        select(sPane, p1, p2);
        clickMenuItem(sPane.getPropertiesAction());
        // p1 holds a (3 bytes) and b (5 bytes), and p2 holds folder q with c (7 bytes): that makes
        // 3 files, 3 folders (p1, p2, q) and 3 + 5 + 7 = 15 bytes.
        waitFor("the totals", () -> onEdt(
                () -> properties() != null && text(properties()).startsWith("3 files, 3 folders")));
        assertTrue(onEdt(() -> text(properties())).contains("(15 bytes)"));
        onEdt(() -> {
            button(properties(), Messages.getString("FilePropertiesDialog.close.button")).doClick();
            return null;
        });

        // with every background worker busy, the count is cancelled before it starts
        CountDownLatch release = new CountDownLatch(1);
        // Ten workers block on the latch, so they hold the background threads while the properties
        // are asked for and then cancelled at once.
        for (int i = 0; i < 10; i++) {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    release.await();
                    return null;
                }
            }.execute();
        }
        try {
            onEdt(() -> {
                act(sPane.getPropertiesAction());
                button(properties(), Messages.getString("FilePropertiesDialog.cancel.button")).doClick();
                return null;
            });
        } finally {
            // Released in finally, so the blocked workers end even when the dialog step fails.
            release.countDown();
        }
        waitFor("the dialog closed", () -> onEdt(() -> properties() == null));
    }

    @Test
    public void folderPickerOpensAtTheGivenFolderAndReturnsTheChosenOne() throws Exception {
        File chosen = mkdir(mDir, "chosen");
        // Counts the scanner threads before the picker opens, so the last wait can check that the
        // picker's own scanner ended.
        long scanners = scanners();
        AtomicReference<File> result = new AtomicReference<File>();
        // Posted to the event thread rather than run there directly, because showSelectDialog
        // returns only after the picker is closed and the test must keep driving it meanwhile.
        SwingUtilities.invokeLater(() -> result.set(ScpFileChooser.showSelectDialog(
                (Window) sPane.getTopLevelAncestor(), "src/test/java", JFileChooser.DIRECTORIES_ONLY)));
        ScpFileChooser picker = null;
        // Polls up to 300 times, 100 ms apart (about 30 s), for a showing dialog that holds a
        // chooser.
        for (int i = 0; i < 300 && picker == null; i++) {
            Thread.sleep(100);
            picker = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        ScpFileChooser fc = find((Container) w, ScpFileChooser.class);
                        if (fc != null) {
                            return fc;
                        }
                    }
                }
                return null;
            });
        }
        ScpFileChooser fc = picker;
        // The relative start folder is resolved against the working directory.
        assertEquals(new File("src/test/java").getAbsoluteFile(), onEdt(() -> fc.getCurrentDirectory()));
        assertTrue(onEdt(() -> fc.getUI().getChangeToParentDirectoryAction().isEnabled()));

        open(fc, mDir);
        select(fc, chosen);
        onEdt(() -> {
            // Approving with chosen selected makes showSelectDialog return that folder, which the
            // posted task stores in result.
            fc.getUI().getApproveButton(fc).doClick();
            return null;
        });
        waitFor("the chosen folder", () -> onEdt(() -> chosen.equals(result.get())));
        waitFor("the picker's rescanner stopped", () -> onEdt(() -> scanners() == scanners));
    }

    // ------------------------------------------------------------------------------------------

    private static File mkdir(File pParent, String pName) {
        File dir = new File(pParent, pName);
        // mkdirs returns false if the folder exists or cannot be made, so a clash fails the test
        // here.
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static File file(File pDir, String pName, String pText) throws Exception {
        // The text is written in the platform's default charset; all texts used here are plain
        // ASCII.
        return Files.write(new File(pDir, pName).toPath(), pText.getBytes()).toFile();
    }

    /**
     * Depth-first search in component order; it returns the first match, or null when there is
     * none.
     */
    private static <T extends Component> T find(Container pRoot, Class<T> pType) {
        for (Component c : pRoot.getComponents()) {
            if (pType.isInstance(c)) {
                return pType.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, pType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean listed(ScpFileChooser pChooser, File pFile) {
        // An entry counts as listed only once a rescan has ended, so a model still being filled
        // cannot match early.
        return !pChooser.getUI().isRescanning() && pChooser.getUI().getModel().indexOf(pFile) >= 0;
    }

    /** Types a path into the chooser's "look in" field and enters it. */
    private static void type(ScpFileChooser pChooser, String pPath) throws Exception {
        // Posted rather than run and waited for, because entering a path can bring a message box,
        // as with the missing folder, and the test must go on to find and answer it.
        SwingUtilities.invokeLater(() -> {
            JComboBox<?> combo = find(pChooser, JComboBox.class);
            JTextField field = (JTextField) combo.getEditor().getEditorComponent();
            field.setText(pPath);
            field.postActionEvent();
        });
    }

    private static void open(ScpFileChooser pChooser, File pDir) throws Exception {
        type(pChooser, pDir.getPath());
        // The listing counts as done when the pane shows the folder, is not rescanning, and shows
        // as many entries as the folder has on disk.
        waitFor(pDir + " listed", () -> onEdt(() -> pDir.equals(pChooser.getCurrentDirectory())
                && !pChooser.getUI().isRescanning() && pChooser.getUI().getFileCount() == pDir.list().length));
    }

    private static void select(ScpFileChooser pChooser, File... pFiles) throws Exception {
        onEdt(() -> {
            JList<?> list = find(pChooser, JList.class);
            // Clears the old selection first, so only the given files end up selected.
            list.clearSelection();
            for (File f : pFiles) {
                int i = pChooser.getUI().getModel().indexOf(f);
                list.addSelectionInterval(i, i);
            }
            return null;
        });
    }

    private static void act(Action pAction) {
        // Calls the action directly with no event, on whatever thread the caller is on.
        pAction.actionPerformed(null);
    }

    /** Clicks the main window's menu item of the given action or button model, as a user would. */
    private static void clickMenuItem(Object pActionOrModel) throws Exception {
        // Finds the item by identity with the action or the button model, so actions and view
        // toggles use the same helper.
        JMenuItem item = onEdt(() -> findItem(sPane.getRootPane().getJMenuBar(), pActionOrModel));
        waitFor(item.getText() + " enabled", () -> onEdt(() -> item.isEnabled()));
        // The click is posted, not waited for, because it can open a dialog that the test must
        // answer afterwards.
        SwingUtilities.invokeLater(() -> item.doClick());
    }

    private static JMenuItem findItem(MenuElement pMenu, Object pActionOrModel) {
        // Depth-first through the menu bar's menus and submenus; it returns the first matching
        // item, or null.
        for (MenuElement e : pMenu.getSubElements()) {
            if (e instanceof JMenuItem && (((JMenuItem) e).getAction() == pActionOrModel
                    || ((JMenuItem) e).getModel() == pActionOrModel)) {
                return (JMenuItem) e;
            }
            JMenuItem found = findItem(e, pActionOrModel);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types a name into the in-place editor and enters it; null enters the name shown. */
    private static void edit(String pName) throws Exception {
        // Waits until the pane reports that editing has started, since the text field exists
        // inside the list only while it is being edited.
        waitFor("the name editor", () -> onEdt(() -> sPane.getUI().isEditing()));
        SwingUtilities.invokeLater(() -> {
            JTextField field = find(find(sPane, JList.class), JTextField.class);
            if (pName != null) {
                field.setText(pName);
            }
            field.postActionEvent();
        });
    }

    private static JOptionPane waitForOptionPane() throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
        // Looks at every showing dialog; if several hold a message pane, the last one found is
        // returned.
        waitFor("a message", () -> onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class) != null) {
                    pane.set(find((Container) w, JOptionPane.class));
                }
            }
            return pane.get() != null;
        }));
        return pane.get();
    }

    private static void answer(JOptionPane pPane, int pValue) throws Exception {
        onEdt(() -> {
            // Setting a value answers the pane as a button press would, and its dialog closes; the
            // wait makes sure it is gone before the next step.
            pPane.setValue(pValue);
            return null;
        });
        waitFor("the message closed", () -> onEdt(() -> !pPane.isShowing()));
    }

    private static FilePropertiesDialog properties() {
        for (Window w : Window.getWindows()) {
            // Returns the first showing properties dialog, or null once it has closed.
            if (w instanceof FilePropertiesDialog && w.isShowing()) {
                return (FilePropertiesDialog) w;
            }
        }
        return null;
    }

    private static String text(Container pDialog) {
        // The dialog's first text area holds the totals, such as "3 files, 3 folders".
        return find(pDialog, JTextArea.class).getText();
    }

    private static AbstractButton button(Container pRoot, String pText) {
        for (Component c : pRoot.getComponents()) {
            // Matches the exact button text, searching depth-first.
            if (c instanceof AbstractButton && pText.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            AbstractButton found = c instanceof Container ? button((Container) c, pText) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static long scanners() {
        // Counts all live threads whose name starts with "Scp-FileScanner-".
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Scp-FileScanner-")).count();
    }
}
