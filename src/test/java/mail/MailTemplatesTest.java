package mail;

import static mail.Ui.all;
import static mail.Ui.answer;
import static mail.Ui.button;
import static mail.Ui.closed;
import static mail.Ui.onEdt;
import static mail.Ui.press;
import static mail.Ui.waitFor;
import static mail.Ui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Environment;
import view.ExtendedTextArea;

/**
 * The mail template jobs from the program's start: the list, new templates as copies, editing
 * with an image and previews, deleting.
 */
public class MailTemplatesTest {

    private static JFrame sFrame;
    /** Where the viewer the program starts puts the files it is asked to open. */
    private static File sOpened;

    @BeforeClass
    public static void startProgram() throws Exception {
        sOpened = Files.createTempDirectory("opened").toFile();
        // The script sits next to the folder and carries its name with .sh added. The folder path
        // is put in single quotes so that spaces in it survive.
        File viewer = new File(sOpened.getParentFile(), sOpened.getName() + ".sh");
        Files.write(viewer.toPath(), ("#!/bin/sh\ncp \"$1\" '" + sOpened + "'\n").getBytes(StandardCharsets.UTF_8));
        viewer.setExecutable(true);
        sFrame = Ui.start();
        // The property names the script as the command used to open files.
        System.setProperty("solrafen.openfile.command", viewer.getPath());
    }

    @After
    public void closeTheList() throws Exception {
        // window returns null when no list is showing, for instance when a test failed before
        // opening it.
        TemplateListDialog list = window(TemplateListDialog.class);
        if (list != null) {
            press(list, "close");
            closed(list);
        }
    }

    @Test
    public void theBuiltInTemplateIsListedAndKept() throws Exception {
        TemplateListDialog list = open();
        // Only the built-in template is listed, and it is marked as shared.
        assertEquals("[Default Yes]", rows(list).toString());
        select(list, 0);
        assertTrue(button(list, "Edit the selected template").isEnabled());
        // Delete stays off for a shared template.
        assertFalse(button(list, "Delete the selected template").isEnabled());
        assertTrue(new File(Environment.getMailTemplateDirPath(), "Default/.solrafen").isFile());
    }

    @Test
    public void aNewTemplateIsACopyInTheUsersFolder() throws Exception {
        TemplateListDialog list = open();
        // An empty name is refused and the dialog stays open. The next create call fills in the
        // same dialog.
        assertEquals("Enter a name.", create(list, 0, ""));
        assertEquals("", create(list, 0, "Release"));
        // "RELEASE" clashes with "Release", so the name check ignores case.
        assertEquals("A template with this name already exists.", create(list, 0, "RELEASE"));
        // The last refusal left the dialog open, so it is cancelled here.
        NewTemplateDialog dialog = window(NewTemplateDialog.class);
        press(dialog, "cancel");
        closed(dialog);

        assertEquals("[Default Yes, Release No]", rows(list).toString());
        File dir = new File(Environment.getUserMailTemplateDirPath(), "Release");
        // The new template's html.vsl is a byte-for-byte copy of the built-in one, but the
        // .solrafen marker file is not copied.
        assertEquals(read(new File(Environment.getMailTemplateDirPath(), "Default/html.vsl")), read(new File(dir, "html.vsl")));
        assertTrue(new File(dir, "text.vsl").isFile());
        assertFalse(new File(dir, ".solrafen").exists());
        // Row 1 is Release, because the rows are sorted by name.
        remove(list, 1);
    }

    @Test
    public void anEditedTemplateKeepsItsImageAndPreviewsTheSampleTransfer() throws Exception {
        TemplateListDialog list = open();
        // The rows come out sorted by name, so after these two calls the table reads Default,
        // Nightly, Weekly, and row 1 is Nightly.
        create(list, 0, "Weekly");
        create(list, 0, "Nightly");
        select(list, 1);
        press(list, "Edit the selected template");
        EditTemplateDialog edit = waitFor(() -> window(EditTemplateDialog.class));
        // Text areas come top to bottom: index 0 is the HTML template and index 1 is the text
        // template, as the checks on the saved files below show.
        List<ExtendedTextArea> areas = onEdt(() -> all(edit, ExtendedTextArea.class));
        File image = File.createTempFile("logo", ".png");
        onEdt(() -> {
            // The first text field holds the name. Weekly belongs to another template, so saving
            // is refused further down.
            type(all(edit, JTextField.class).get(0), "Weekly");
            type(areas.get(1), "Weekly report $messages.mailTitle");
            // The caret at 0 puts the inserted image tag at the very start of the HTML.
            areas.get(0).setCaretPosition(0);
            return null;
        });
        press(edit, "Insert Image...");
        // chooser looks only at windows owned by the edit dialog.
        JFileChooser chooser = waitFor(() -> chooser(edit));
        onEdt(() -> {
            chooser.setSelectedFile(image);
            chooser.approveSelection();
            return null;
        });

        waitFor(() -> areas.get(0).getText().contains("cid:"));
        // Typing the same text again and leaving the field makes the focus-lost commit pick up the
        // tag that the image insert added.
        onEdt(() -> type(areas.get(0), areas.get(0).getText()));

        press(edit, "Preview HTML");
        // The preview shows the image under its bare file name, without cid:, and fills the table
        // with a sample transfer.
        String html = opened("preview.html");
        assertTrue(html, html.startsWith("<img src=\"" + image.getName() + "\"/><html>")
                && html.contains("<tr><td>Transfer</td><td>Sample transfer</td></tr>"));
        press(edit, "Preview Text");
        // The text preview replaces $messages.mailTitle with "Transfer Notification".
        assertEquals("Weekly report Transfer Notification", opened("preview.txt"));

        // the name of another template is refused
        press(edit, "ok");
        // The refusal comes as a message box, and the edit dialog stays open.
        assertEquals("A template or folder named Weekly already exists.", answer("OK"));
        onEdt(() -> type(all(edit, JTextField.class).get(0), "Nightly build"));
        press(edit, "ok");
        closed(edit);

        File dir = new File(Environment.getUserMailTemplateDirPath(), "Nightly build");
        // Renaming moves the template, so no folder is left under the old name.
        assertFalse(new File(Environment.getUserMailTemplateDirPath(), "Nightly").exists());
        assertTrue(read(new File(dir, "html.vsl")).startsWith("<img src=\"cid:" + image.getName() + "\"/><html>"));
        assertEquals("Weekly report $messages.mailTitle", read(new File(dir, "text.vsl")));
        // The chosen image is copied into the template's own folder.
        assertTrue(new File(dir, image.getName()).isFile());
        assertEquals("[Default Yes, Nightly build No, Weekly No]", rows(list).toString());
        // Rows 1 and 2 are the two templates made here. Default stays at row 0.
        remove(list, 1, 2);
    }

    @Test
    public void selectedTemplatesAreDeletedOnceConfirmed() throws Exception {
        TemplateListDialog list = open();
        create(list, 0, "One");
        create(list, 0, "Two");
        select(list, 1, 2);
        press(list, "Delete the selected template");
        // The question counts the selected rows. Cancel leaves all three templates in place.
        assertEquals("Delete the 2 selected templates?", answer("Cancel"));
        assertEquals(3, rows(list).size());

        remove(list, 1, 2);
        assertEquals("[Default Yes]", rows(list).toString());
        assertFalse(new File(Environment.getUserMailTemplateDirPath(), "One").exists());
        assertFalse(new File(Environment.getUserMailTemplateDirPath(), "Two").exists());
    }

    @Test
    public void aFolderWithoutBothTemplateFilesIsNoTemplate() throws Exception {
        File shared = Files.createTempDirectory("shared").toFile();
        File user = Files.createTempDirectory("user").toFile();
        new File(shared, "Default").mkdir();
        Files.write(new File(shared, "Default/html.vsl").toPath(), "<p/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(shared, "Default/text.vsl").toPath(), "text".getBytes(StandardCharsets.UTF_8));
        new File(user, "Half").mkdir();
        Files.write(new File(user, "Half/html.vsl").toPath(), "<p/>".getBytes(StandardCharsets.UTF_8));

        // Half has html.vsl but no text.vsl, so only Default counts as a template, and it is
        // marked as shared.
        TemplateList templates = new TemplateList(shared.getPath(), user.getPath());
        assertEquals(1, templates.getSize());
        assertEquals("Default (shared)", templates.getDefaultTemplate().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** The file chooser the dialog shows, or null. */
    private static JFileChooser chooser(java.awt.Window pOwner) {
        // Only windows owned by pOwner are searched, so a chooser from another window never
        // matches.
        for (java.awt.Window w : pOwner.getOwnedWindows()) {
            if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
                return all(w, JFileChooser.class).get(0);
            }
        }
        return null;
    }

    /** Types pText into the field and leaves it, as a user does. */
    private static Void type(JTextComponent pField, String pText) {
        pField.setText(pText);
        for (java.awt.event.FocusListener l : pField.getFocusListeners()) {
            l.focusLost(new FocusEvent(pField, FocusEvent.FOCUS_LOST));
        }
        return null;
    }

    /** Opens the list from the Tools menu. */
    private static TemplateListDialog open() throws Exception {
        // The menu click is only queued, so the list is waited for.
        Ui.menu(sFrame, "Mail Templates...");
        return waitFor(() -> window(TemplateListDialog.class));
    }

    /** Asks for a new template named pName based on the row pBase; returns the message shown, or "". */
    private static String create(TemplateListDialog pList, int pBase, String pName) throws Exception {
        // After a refusal the new template dialog stays open, so it is pressed open only when none
        // is showing.
        select(pList, pBase);
        if (window(NewTemplateDialog.class) == null) {
            press(pList, "Create a template");
        }
        NewTemplateDialog dialog = waitFor(() -> window(NewTemplateDialog.class));
        onEdt(() -> {
            // The name is set without focus events. Pressing ok reads it from there.
            all(dialog, JTextField.class).get(0).setText(pName);
            return null;
        });
        press(dialog, "ok");
        // The dialog either closes, when the name is accepted, or shows a message box, when it is
        // refused. This waits for whichever comes first.
        waitFor(() -> !dialog.isShowing() || Ui.box() != null);
        if (!dialog.isShowing()) {
            closed(dialog);
            return "";
        }
        return answer("OK");
    }

    /** Deletes the rows, confirmed. */
    private static void remove(TemplateListDialog pList, int... pRows) throws Exception {
        // Waits until the table has pRows.length fewer rows, so the deletion has shown before the
        // next step.
        int before = rows(pList).size();
        select(pList, pRows);
        press(pList, "Delete the selected template");
        answer("OK");
        waitFor(() -> rows(pList).size() == before - pRows.length);
    }

    private static void select(TemplateListDialog pList, int... pRows) throws Exception {
        onEdt(() -> {
            JTable table = all(pList, JTable.class).get(0);
            // The selection is cleared first, so the selected rows are exactly pRows. These are
            // view row indexes.
            table.clearSelection();
            for (int row : pRows) {
                table.addRowSelectionInterval(row, row);
            }
            return null;
        });
    }

    /** The rows of the list as shown: name and shared. */
    private static List<String> rows(TemplateListDialog pList) throws Exception {
        return onEdt(() -> {
            JTable table = all(pList, JTable.class).get(0);
            List<String> rows = new ArrayList<String>();
            for (int i = 0; i < table.getRowCount(); i++) {
                // Column 1 shows Yes only when it holds Boolean.TRUE. Any other value, including
                // null, shows No.
                rows.add(table.getValueAt(i, 0) + " " + (Boolean.TRUE.equals(table.getValueAt(i, 1)) ? "Yes" : "No"));
            }
            return rows;
        });
    }

    /** The file the viewer was asked to open, once it is there. */
    private static String opened(String pName) throws Exception {
        File f = new File(sOpened, pName);
        // The viewer writes the file on its own, so this waits until it exists and is not empty.
        // The file is deleted after reading so the next preview with the same name is not read
        // stale.
        waitFor(() -> f.isFile() && f.length() > 0);
        String text = read(f);
        f.delete();
        return text.trim();
    }

    private static String read(File pFile) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }
}
