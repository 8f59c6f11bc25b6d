/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;

import solrafen.frameworks.ui.res.ResourceManager;

/** Helpers for windows, dialogs and component trees. */
public final class ViewUtils {

    /** The width, in pixels, of the text of the framework's error dialogs. */
    private static final int ERROR_MESSAGE_WIDTH = 450;

    private ViewUtils() {
    }

    /**
     * @return the active window; when none is active, the last showing frame; null when no window
     *         shows
     */
    public static Window getActiveWindow() {
        final Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) {
            return active;
        }
        Window result = null;
        for (final Window w : Window.getWindows()) {
            if (w instanceof Frame && w.isShowing()) {
                result = w;
            }
        }
        return result;
    }

    /** Logs the message as an error and shows it in a modal error dialog. */
    public static void logAndShowError(Logger pLogger, Component pParent, String pMessage) {
        logAndShowError(pLogger, pParent, null, pMessage, null);
    }

    /** Logs the throwable as an error and shows its message in a modal error dialog. */
    public static void logAndShowError(Logger pLogger, Component pParent, Throwable pThrowable) {
        logAndShowError(pLogger, pParent, null, messageOf(pThrowable), pThrowable);
    }

    /**
     * Logs the message and throwable as an error and shows the message, with the throwable's own
     * message when the text lacks it, in a modal error dialog.
     */
    public static void logAndShowError(Logger pLogger, Component pParent, String pMessage, Throwable pThrowable) {
        logAndShowError(pLogger, pParent, null, pMessage, pThrowable);
    }

    /** Logs the message as an error and shows it in a modal error dialog of the given title. */
    public static void logAndShowError(Logger pLogger, Component pParent, String pTitle, String pMessage) {
        logAndShowError(pLogger, pParent, pTitle, pMessage, null);
    }

    /**
     * Logs the message and throwable as an error and shows the message in a modal error dialog of
     * the given title. Off the event thread, it waits until the dialog is closed. Without a
     * display, it only logs.
     *
     * @param pTitle the title of the dialog; null for the framework's error title
     */
    public static void logAndShowError(Logger pLogger, final Component pParent, String pTitle, String pMessage,
            Throwable pThrowable) {
        String message = pMessage == null ? messageOf(pThrowable) : pMessage;
        if (pLogger != null) {
            pLogger.error(pTitle == null ? message : pTitle + ": " + message, pThrowable);
        }
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (pThrowable != null && pThrowable.getLocalizedMessage() != null
                && !message.contains(pThrowable.getLocalizedMessage())) {
            message = message + "\n\n" + pThrowable.getLocalizedMessage();
        }
        final Object shown = createWrappedMessage(message, ERROR_MESSAGE_WIDTH);
        final String title = pTitle != null ? pTitle
                : ResourceManager.getDefaultResourceManager(ResourceManager.class).getString("error.dialog.title");
        final Runnable show = () -> JOptionPane.showMessageDialog(pParent, shown, title, JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(show);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            if (pLogger != null) {
                pLogger.error("Cannot show the error dialog", e.getCause());
            }
        }
    }

    private static String messageOf(Throwable pThrowable) {
        if (pThrowable == null) {
            return "";
        }
        return pThrowable.getLocalizedMessage() != null ? pThrowable.getLocalizedMessage()
                : pThrowable.getClass().getSimpleName();
    }

    /** @return the message as a non-editable text area that wraps its lines at 400 pixels */
    public static Object createWrappedMessage(String pMessage) {
        return createWrappedMessage(pMessage, 400);
    }

    /**
     * @param pMessage the text
     * @param pWidth the width, in pixels, at which lines are wrapped
     * @return the message as a non-editable text area, for a {@link JOptionPane}
     */
    public static Object createWrappedMessage(String pMessage, int pWidth) {
        final JTextArea area = new JTextArea(pMessage);
        area.setEditable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(UIManager.getFont("Label.font"));
        area.setBorder(null);
        // Sizing the area to the width first makes its preferred height that of the wrapped text.
        area.setSize(pWidth, Short.MAX_VALUE);
        final Dimension wrapped = area.getPreferredSize();
        final JTextArea unwrapped = new JTextArea(pMessage);
        unwrapped.setFont(area.getFont());
        final int unwrappedWidth = unwrapped.getPreferredSize().width;
        area.setPreferredSize(new Dimension(Math.min(pWidth, unwrappedWidth + 1), wrapped.height));
        return area;
    }

    /**
     * Lets the user pick a file.
     *
     * @param pMode {@link JFileChooser#SAVE_DIALOG} to pick a file to write; anything else picks
     *            a file to open
     * @param pDirectory the folder shown first, or null
     * @return the file picked, or null when the user cancelled
     */
    public static File showFileDialog(Component pParent, String pTitle, int pMode, File pDirectory) {
        final JFileChooser chooser = new JFileChooser(pDirectory);
        chooser.setDialogTitle(pTitle);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        final int answer = pMode == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(pParent)
                : chooser.showOpenDialog(pParent);
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /** Lets the user pick a folder, starting in the current one; null when cancelled. */
    public static File showDirectoryDialog(Component pParent, String pTitle, int pMode) {
        return showDirectoryDialog(pParent, pTitle, pMode, null);
    }

    /**
     * Lets the user pick a folder.
     *
     * @param pMode {@link JFileChooser#SAVE_DIALOG} for a folder to write to; anything else
     *            picks one to read
     * @param pInitial the path of the folder shown first, or null
     * @return the folder picked, or null when the user cancelled
     */
    public static File showDirectoryDialog(Component pParent, String pTitle, int pMode, String pInitial) {
        final JFileChooser chooser = new JFileChooser(pInitial);
        chooser.setDialogTitle(pTitle);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final int answer = pMode == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(pParent)
                : chooser.showOpenDialog(pParent);
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Watches the fields and enables the buttons only while all of them hold text; the buttons are
     * updated at once.
     *
     * @return the listener, to update the buttons again after other changes
     */
    public static EmptyFieldListener setEmptyFieldListener(JTextComponent[] pFields, JButton[] pButtons) {
        final EmptyFieldListener listener = new EmptyFieldListener(pFields, pButtons);
        for (final JTextComponent f : pFields) {
            f.getDocument().addDocumentListener(listener);
        }
        listener.updateButtons();
        return listener;
    }

    /**
     * Makes the text components in the container editable or read-only and enables or disables
     * its other input components, the excepted components and what they hold left alone.
     */
    public static void setContentsEditable(Container pContainer, boolean pEditable, Component... pExcept) {
        final List<Component> except = Arrays.asList(pExcept);
        for (final Component c : pContainer.getComponents()) {
            if (except.contains(c)) {
                continue;
            }
            if (c instanceof JTextComponent) {
                ((JTextComponent) c).setEditable(pEditable);
            } else if (c instanceof AbstractButton || c instanceof JComboBox || c instanceof JSpinner
                    || c instanceof JList || c instanceof JSlider || c instanceof JTable || c instanceof JTree) {
                c.setEnabled(pEditable);
            } else if (c instanceof Container) {
                setContentsEditable((Container) c, pEditable, pExcept);
            }
        }
    }

    /** Gives all the components the greatest preferred width and height among them. */
    public static void equalizePreferredSize(Component[] pComponents) {
        equalize(Arrays.asList(pComponents), true, true);
    }

    /** Gives all the components the greatest preferred width among them. */
    public static void equalizePreferredWidth(Collection<? extends Component> pComponents) {
        equalize(pComponents, true, false);
    }

    /** Gives all the components the greatest preferred height among them. */
    public static void equalizePreferredHeight(Component[] pComponents) {
        equalize(Arrays.asList(pComponents), false, true);
    }

    private static void equalize(Collection<? extends Component> pComponents, boolean pWidth, boolean pHeight) {
        int width = 0;
        int height = 0;
        for (final Component c : pComponents) {
            width = Math.max(width, c.getPreferredSize().width);
            height = Math.max(height, c.getPreferredSize().height);
        }
        for (final Component c : pComponents) {
            final Dimension d = c.getPreferredSize();
            c.setPreferredSize(new Dimension(pWidth ? width : d.width, pHeight ? height : d.height));
        }
    }

    /**
     * @param pFraction how far to move each channel towards white, from 0 (unchanged) to 1 (white)
     * @return the lighter colour, with the same alpha
     */
    public static Color lightenColor(Color pColor, float pFraction) {
        final float f = Math.max(0f, Math.min(1f, pFraction));
        return new Color(pColor.getRed() + Math.round((255 - pColor.getRed()) * f),
                pColor.getGreen() + Math.round((255 - pColor.getGreen()) * f),
                pColor.getBlue() + Math.round((255 - pColor.getBlue()) * f), pColor.getAlpha());
    }
}
