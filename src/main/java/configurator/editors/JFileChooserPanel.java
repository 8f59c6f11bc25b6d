package configurator.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.SystemUtils;

import calsalor.ScpFileChooser;

/**
 * This file chooser panel consists of a text field and a button labelled "...".
 * Clicking the button brings up a file chooser dialog. The user may also enter
 * a file name into the text field.
 */
public class JFileChooserPanel
    extends JComponent
{
    /**
     * A FileDialog owned by its own new hidden JFrame and positioned relative to another component
     * each time it is shown.
     */
    public static class CenteredFileDialog
        extends FileDialog
    {
        private static final long serialVersionUID = -319820212336789751L;

        private final boolean     m_Centered;

        private final Component   m_RelativeTo;

        /**
         * Constructs a new instance.
         * @param p_RelativeTo The component relative to which this dialog shall
         * be placed.
         * @param p_Title The dialog title.
         * @param p_Mode The dialog mode.
         */
        public CenteredFileDialog(
            Component p_RelativeTo,
            String p_Title,
            int p_Mode)
        {
            this(p_RelativeTo, p_Title, p_Mode, false);
        }

        /**
         * Constructs a new instance.
         * @param p_RelativeTo The component relative to which this dialog shall
         * be placed.
         * @param p_Title The dialog title.
         * @param p_Mode The dialog mode.
         * @param p_centered If <code>true</code> center the dialog.
         */
        public CenteredFileDialog(
            Component p_RelativeTo,
            String p_Title,
            int p_Mode,
            boolean p_centered)
        {
            // Each dialog gets a fresh frame, so show() positions the dialog by moving that frame
            // as well as the dialog.
            super(new JFrame(), p_Title, p_Mode);
            m_RelativeTo = p_RelativeTo;
            m_Centered = p_centered;
        }

        /**
         * Show the file dialog.
         * @see java.awt.Dialog#show()
         */
        @Override
        public void show()
        {
            // Position the dialog unless it is already visible.
            if (!isVisible()) {
                // The parent is always the JFrame created in the constructor, so the cast holds.
                Frame f = (Frame) getParent();
                pack();
                // m_RelativeTo must be showing on screen, or getLocationOnScreen throws
                // IllegalComponentStateException.
                if (!m_Centered) {
                    // Move the *frame* where we want the dialog
                    // Note we move the Frame, not the dialog...
                    f.setLocation(m_RelativeTo.getLocationOnScreen());
                    // Move the dialog over the frame
                    setLocation(m_RelativeTo.getLocationOnScreen());
                } else {
                    // Move the *frame* where we want the dialog
                    // Note we move the Frame, not the dialog...
                    int x =
                        (int) (m_RelativeTo.getLocationOnScreen().getX() + m_RelativeTo
                            .getSize().getWidth() / 2.0 - 200.0);
                    int y =
                        (int) (m_RelativeTo.getLocationOnScreen().getY() + m_RelativeTo
                            .getSize().getHeight() / 2.0 - 150.0);
                    // Example: a component at (100, 100) sized 600 x 400 gives x = 100 + 300 - 200
                    // = 200 and y = 100 + 200 - 150 = 150, i.e. 200 left of and 150 above its
                    // centre.
                    f.setLocation(x, y);
                    // Move the dialog over the frame
                    setLocation(x, y);
                }
            }
            // Always called, so a dialog that is already visible is shown again without being
            // moved.
            super.show();
        }
    }

    /**
     * If <code>true</code>, the native AWT file dialog is always used.
     * @see JFileChooserPanel#browse(Component, int, String, String)
     */
    protected static boolean c_UseNative            = false;

    /**
     * The field name of the selected file changed bound property. If it changes
     * the old and new file name will be one of the values of <code>String</code>
     * type.
     */
    public static final String FILENAME_KEY          = "filename";               //$NON-NLS-1$

    /** The serial version UID. */
    private static final long serialVersionUID      = 6627988313338110638L;

    /**
     * Open a file chooser for file selection.
     * @param p_FileChooserPanel Component for the file chooser to appear
     * relative to.
     * @param p_SelectionType Select files or directories only.
     * @param p_DialogTitle The title of the dialog.
     * @param p_SelectedPath The initial file selected. May be
     * <code>null</code>.
     * @return The file the user selected. May be <code>null</code>.
     */
    protected static String browse(
        Component p_FileChooserPanel,
        int p_SelectionType,
        String p_DialogTitle,
        String p_SelectedPath)
    {
        Window owner =
            SwingUtilities.windowForComponent(p_FileChooserPanel);
        boolean isMac = SystemUtils.IS_OS_MAC;
        // Branch order matters. The native AWT dialog is used when forced, or on macOS for
        // files-only or directories-only. macOS with files and directories uses ScpFileChooser.
        // Everything else uses JFileChooser, and an unknown selection type returns null.
        if (c_UseNative || (isMac && (p_SelectionType != JFileChooser.FILES_AND_DIRECTORIES))) {
            // AWT file dialog.
            CenteredFileDialog chooser =
                new CenteredFileDialog(owner, p_DialogTitle, FileDialog.LOAD);
            // FileDialog takes the directory and the file name separately, so a preset path is
            // split into both.
            if (p_SelectedPath != null) {
                File f = new File(p_SelectedPath);
                chooser.setDirectory(f.getParent());
                chooser.setFile(f.getName());
            }

            // This system property is JVM-wide, so it is set only around this one dialog and reset
            // afterwards for other file dialogs.
            if (isMac && (p_SelectionType == JFileChooser.DIRECTORIES_ONLY)) {
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
            }
            // A FileDialog is modal, so this blocks until the user closes it.
            chooser.setVisible(true);
            // Bring the file dialog to the foreground
            chooser.toFront();

            // Reset the properties after the chooser has had time to come up
            // otherwise the behavior is undetermined.
            if (isMac && (p_SelectionType == JFileChooser.DIRECTORIES_ONLY)) {
                System.setProperty("apple.awt.fileDialogForDirectories",
                    "false");
            }
            // getFile is null on cancel; the method then falls through and returns null.
            if (null != chooser.getFile())
                return new File(chooser.getDirectory(), chooser.getFile())
                    .getAbsolutePath();
        } else if (isMac && (p_SelectionType == JFileChooser.FILES_AND_DIRECTORIES)) {
            // Mac is only doing FILES_AND_DIRECTORIES
            File f = ScpFileChooser.showSelectDialog(owner, p_SelectedPath,
                p_SelectionType);
            if (f != null)
                return f.getAbsolutePath();
        } else if (p_SelectionType == JFileChooser.FILES_ONLY
            || p_SelectionType == JFileChooser.DIRECTORIES_ONLY
            || p_SelectionType == JFileChooser.FILES_AND_DIRECTORIES) {
            // Java file chooser.
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(p_DialogTitle);
            chooser.setSelectedFile(new File(p_SelectedPath));
            chooser.setFileSelectionMode(p_SelectionType);
            // DEFAULT_SELECT_TITLE labels the approve button; any result other than approval
            // returns null.
            if (JFileChooser.APPROVE_OPTION == chooser.showDialog(owner,
                DEFAULT_SELECT_TITLE)) {
                return chooser.getSelectedFile().getAbsolutePath();
            }
        }
        return null;
    }

    /** Button that opens the chooser dialog. */
    private JButton                    m_Button;

    /**
     * The title for the chooser dialog. If <code>null</code> the chooser dialog
     * title is the default one. If specified it is used as the dialog title.
     */
    private final String             m_ChooserTitle;

    /** Default name of selected file */
    private String                     m_DefaultName;

    /** Selection type (file or directory). */
    private final int                  m_SelectionType;

    /** Text field for the file name. */
    private JTextField                 m_Text;

    /**
     * Constructs an instance from default label <code>"..."</code> and default
     * selection type {@link JFileChooser#FILES_ONLY FILES_ONLY}.
     */
    public JFileChooserPanel()
    {
        this("...", JFileChooser.FILES_ONLY); //$NON-NLS-1$
    }

    /**
     * Constructs an instance from default label <code>"..."</code> and user
     * selection type.
     * @param p_SelectionType Selection type (file or directory).
     */
    public JFileChooserPanel(
        int p_SelectionType)
    {
        this("...", p_SelectionType); //$NON-NLS-1$
    }

    /**
     * Constructs an instance from default label <code>"..."</code>, and user
     * selection type and chooser title.
     * @param p_SelectionType Selection type (file or directory).
     * @param m_ChooserTitle The title of the file chooser dialog.
     */
    public JFileChooserPanel(
        int p_SelectionType, String m_ChooserTitle)
    {
        this("...", m_ChooserTitle, p_SelectionType); //$NON-NLS-1$
    }

    /**
     * Constructs an instance from given label and default selection type
     * {@link JFileChooser#FILES_ONLY FILES_ONLY}.
     * @param p_ButtonLabel Label for button.
     */
    public JFileChooserPanel(
        String p_ButtonLabel)
    {
        this(p_ButtonLabel, JFileChooser.FILES_ONLY);
    }

    /**
     * Constructs an instance from given label and selection type.
     * @param p_ButtonLabel Label for button.
     * @param p_SelectionType Selection type (file or directory).
     */
    public JFileChooserPanel(
        String p_ButtonLabel,
        int p_SelectionType)
    {
        this(p_ButtonLabel, null, p_SelectionType);
    }

    /**
     * Constructs an instance from given label, title, and selection type.
     * @param p_ButtonLabel Label for button.
     * @param p_ChooserTitle The title for the file chooser dialog.
     * @param p_SelectionType Selection type (file or directory).
     */
    public JFileChooserPanel(
        String p_ButtonLabel,
        String p_ChooserTitle,
        int p_SelectionType)
    {
        super();

        m_ChooserTitle = p_ChooserTitle;

        // Record selection type.
        m_SelectionType = p_SelectionType;

        // Create the layout.
        setLayout(new BorderLayout(0, 0));
        // BorderLayout lets the text field grow with the panel, while the button keeps its
        // preferred width at the east edge.
        add(BorderLayout.CENTER, m_Text = new JTextField());
        add(BorderLayout.EAST, m_Button = new JButton(p_ButtonLabel));

        // Define a zero margin.
        m_Button.setMargin(new Insets(0, 0, 0, 0));
        // Look-and-feel client property; look and feels that do not read it ignore it.
        m_Button.putClientProperty("JButton.buttonType", //$NON-NLS-1$
            "square"); //$NON-NLS-1$

        // React on button clicks.
        m_Button.addActionListener(new ActionListener()
            {
                /**
                 * Invoked when an action occurs.
                 * @param event The event that caused this event.
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                @Override
                public void actionPerformed(
                    ActionEvent event)
                {
                    _chooseFile();
                }
            });
    }

    /**
     * Invoke a file dialog for file selection.
     */
    private void _chooseFile()
    {
        // Taken before the dialog opens, so this window can be brought back to the front once the
        // dialog closes.
        Window lastActiveWindow =
            SwingUtilities.getWindowAncestor(m_Button);
        // The initial path is the current text if it is non-empty, else the default name if set,
        // else the current text as it is. A cancelled dialog returns null, which
        // setSelectedFileText ignores, so the field keeps its text.
        setSelectedFileText(chooseFileImpl(
            m_SelectionType,
            ((m_ChooserTitle == null) ? DEFAULT_SELECT_TITLE
                : m_ChooserTitle),
            ((getSelectedFileText() == null) ||
            (getSelectedFileText().length() == 0)) ? (
                (getDefaultName() != null) ? getDefaultName() : getSelectedFileText())
                    : getSelectedFileText()));
        if (lastActiveWindow != null)
            lastActiveWindow.toFront();
    }

    /**
     * This method is called to choose the file. Override this method to
     * implement a custom file select action.
     * @param p_SelectionType Select files or directories only.
     * @param p_DialogTitle The title of the dialog.
     * @param p_SelectedPath The initial file selected. May be <code>null</code>.
     * @return The file the user selected. May be <code>null</code>.
     */
    protected String chooseFileImpl(
        int p_SelectionType,
        String p_DialogTitle,
        String p_SelectedPath)
    {
        // Overrides may replace the dialog entirely; a null return leaves the field unchanged.
        return browse(this, p_SelectionType, p_DialogTitle, p_SelectedPath);
    }

    /**
     * Get the default name for any file this is selected in this field if none
     * are selected
     * @return default name for selected file
     */
    public String getDefaultName()
    {
        return m_DefaultName;
    }

    /**
     * Get the text field.
     * @return The text field for the file name.
     */
    public JTextField getField()
    {
        return m_Text;
    }

    /**
     * Get the selected file, built from the text field's content.
     * @return The selected file or directory.
     */
    public File getSelectedFile()
    {
        // Built from the raw text on each call, so relative text yields a relative File.
        return new File(m_Text.getText());
    }

    /**
     * Get the selected file text.
     * @return The file name as text.
     */
    public String getSelectedFileText()
    {
        return m_Text.getText();
    }

    /**
     * Set the default file name This is the name used as the default name while
     * selecting a file
     * @param p_defaultName file name to be set as default
     */
    public void setDefaultName(
        String p_defaultName)
    {
        m_DefaultName = p_defaultName;
    }

    /**
     * If the argument is <code>true</code>, enable the controls. Else disable
     * the controls.
     * @param b <code>true</code> enables; <code>false</code> disables.
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled(
        boolean b)
    {
        // The field is made read-only rather than disabled, so its text stays readable and
        // selectable while the controls are off.
        super.setEnabled(b);

        // Enable or disable controls.
        m_Text.setEditable(b);
        m_Button.setEnabled(b);
    }

    /**
     * Set the selected file. If <code>null</code> is passed, nothing changes.
     * @param p_SelectedFile The new selected file.
     */
    public void setSelectedFile(
        File p_SelectedFile)
    {
        if (null != p_SelectedFile) {
            // Existing files are stored as absolute paths; a path that does not exist is kept as
            // given, whether relative or not.
            if (p_SelectedFile.exists()) {
                setSelectedFileText(p_SelectedFile.getAbsolutePath());
            } else {
                setSelectedFileText(p_SelectedFile.getPath());
            }
        }
    }

    /**
     * Set the file name. If <code>null</code> is passed, nothing changes;
     * otherwise it fires a bound property with key
     * {@link JFileChooserPanel#FILENAME_KEY FILENAME_KEY}.
     * @param p_SelectedFile The new selected file name.
     */
    public void setSelectedFileText(
        String p_SelectedFile)
    {
        if (p_SelectedFile == null) {
            return;
        }
        String oldValue = m_Text.getText();
        m_Text.setText(p_SelectedFile);
        // Fired after the text is set. JComponent skips the event when the old and new text are
        // equal, so listeners see only real changes, while setText has already fired document
        // events.
        firePropertyChange(FILENAME_KEY, oldValue, p_SelectedFile);
    }

    /** Set the tooltip on the panel and on its text field. */
    @Override
    public void setToolTipText(
        String p_Tooltip)
    {
        super.setToolTipText(p_Tooltip);
        m_Text.setToolTipText(p_Tooltip);
    }

    /**
     * Title of the file selection dialog.
     */
    private static final String DEFAULT_SELECT_TITLE =
                                                     Messages.getString("JFileChooserPanel.dialog.title");
}
