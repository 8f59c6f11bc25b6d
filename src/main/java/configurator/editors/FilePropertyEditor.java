package configurator.editors;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An Editor for use with File and String typed Properties
 */
public class FilePropertyEditor
    implements EditorComponent
{
    /*
     * For error display
     */
    Color                    DEFAULT_COLOR;

    Color                    ERROR_COLOR         = Color.red;

    private Editors.ModelCallBack m_CallBack;

    /**
     * Set by any text or file name change and cleared by setValue; the caret listener reports to
     * the callback only while it is true.
     */
    boolean                  m_HasChanged        = false;

    /**
     * False only while setValue runs, so programmatic updates are not reported.
     */
    private boolean          m_IsUserAction      = true;

    int                      m_SelectionType     = JFileChooser.FILES_ONLY;

    protected Class<?>       m_ValueType;

    protected JFileChooserPanel m_Widget            = null;

    public FilePropertyEditor(
        Editors.ModelCallBack p_CallBack,
        Object p_Value)
    {
        this(p_CallBack, p_Value, JFileChooser.FILES_ONLY);
    }

    /**
     * Editor with an explicit value type, which must be String or File.
     */
    public FilePropertyEditor(
        Editors.ModelCallBack p_CallBack,
        Object p_Value,
        Class<?> p_ValueType,
        int p_SelectionType)
    {
        this(p_CallBack, p_Value, p_ValueType, p_SelectionType, null);
    }

    public FilePropertyEditor(
        Editors.ModelCallBack p_CallBack,
        Object p_Value,
        Class<?> p_ValueType,
        int p_SelectionType,
        String p_ChooserTitle)
    {
        m_CallBack = p_CallBack;
        // Only the three JFileChooser selection modes are accepted; anything else is rejected
        // before a widget is built.
        if ((p_SelectionType != JFileChooser.FILES_AND_DIRECTORIES)
            && (p_SelectionType != JFileChooser.FILES_ONLY)
            && (p_SelectionType != JFileChooser.DIRECTORIES_ONLY))

        {
            throw new IllegalArgumentException(
                "Selection type may only be JFileChooser.FILES_AND_DIRECTORIES or JFileChooser.FILES_ONLY " //$NON-NLS-1$
                    + "orJFileChooser.DIRECTORIES_ONLY"); //$NON-NLS-1$
        }
        m_SelectionType = p_SelectionType;

        // Decides what getValue returns: the path text for String, a File for File.
        if (!String.class.equals(p_ValueType)
            && !File.class.equals(p_ValueType)) {
            throw new IllegalArgumentException("Class type may be String or File"); //$NON-NLS-1$
        }

        m_Widget = createFileChooserPanel(m_SelectionType, p_ChooserTitle);
        m_Widget.addPropertyChangeListener(JFileChooserPanel.FILENAME_KEY,
            new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(
                        PropertyChangeEvent evt)
                    {
                        m_HasChanged = true;
                    }
                });

        m_Widget.getField().getDocument()
            .addDocumentListener(new DocumentListener()
                {
                    @Override
                    public void changedUpdate(
                        DocumentEvent e)
                    {
                        m_HasChanged = true;
                    }

                    @Override
                    public void insertUpdate(
                        DocumentEvent e)
                    {
                        m_HasChanged = true;
                    }

                    @Override
                    public void removeUpdate(
                        DocumentEvent e)
                    {
                        m_HasChanged = true;
                    }
                });
        // Cleared after the listeners are attached, so the flag starts false; setValue below
        // clears it again after loading the initial value.
        m_HasChanged = false;

        m_ValueType = p_ValueType;
        m_SelectionType = p_SelectionType;

        // Captured before any value is loaded, as the colour a real edit restores.
        DEFAULT_COLOR = m_Widget.getField().getForeground();
        m_Widget.getField().addCaretListener(new CaretListener()
            {
                @Override
                public void caretUpdate(
                    CaretEvent e)
                {
                    if (!m_HasChanged)
                        return; // only perform action if value has changed
                    // Any real edit restores the normal colour, even when the change itself is not
                    // reported.
                    m_Widget.getField().setForeground(DEFAULT_COLOR);
                    if (m_IsUserAction)
                        m_CallBack.setValue(getValue());
                }
            });
        setValue(p_Value);
    }

    /**
     * Editor whose value is the path as a String.
     */
    public FilePropertyEditor(
        Editors.ModelCallBack p_CallBack,
        Object p_Value,
        int p_JFileChooserConstant)
    {
        this(p_CallBack, p_Value, String.class, p_JFileChooserConstant);
    }

    /**
     * Create the widget.
     * @param p_SelectionType Type of selection the user can make.
     * @param p_ChooserTitle
     * @return The created widget (never <code>null</code>).
     */
    protected JFileChooserPanel createFileChooserPanel(
        int p_SelectionType, String p_ChooserTitle)
    {
        // Called from the constructor, so an override runs before a subclass's own fields are
        // initialised and must not depend on them.
        return new JFileChooserPanel(p_SelectionType, p_ChooserTitle);
    }

    /**
     * Get the full path to the selected file.
     */
    public String getAsText()
    {
        return m_Widget.getSelectedFileText();
    }

    Component getChild()
    {
        return m_Widget;
    }

    /**
     * Get the panel to edit the value.
     */
    @Override
    public JComponent getCustomEditor()
    {
        return m_Widget;
    }

    public String getJavaInitializationString()
    {
        return "new File(" + getAsText() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getUrl()
    {
        return m_Widget.getSelectedFileText();
    }

    /**
     * Get the selected file or directory, as text or as a file depending on
     * the value type.
     * @return The selected file or directory.
     */
    @Override
    public Object getValue()
    {
        // For File, a new File is built from the field text on each call.
        if (String.class.equals(m_ValueType))
            return m_Widget.getSelectedFileText();
        return m_Widget.getSelectedFile();
    }

    /**
     * Set the file name. A <code>null</code> name is ignored.
     * @param p_Text The new selected file name.
     */
    public void setAsText(
        String p_Text)
        throws IllegalArgumentException
    {
        // A null text is ignored by the panel, so the field keeps its text.
        m_Widget.setSelectedFileText(p_Text);
    }

    /**
     * Enable or disable this property editor.
     */
    @Override
    public void setEnabled(
        boolean p_Enabled)
    {
        m_Widget.setEnabled(p_Enabled);
    }

    /**
     * Set the selected file. If <code>null</code> is passed, this method sets
     * the selected file to the empty file.
     * @param value The new selected file.
     */
    @Override
    public void setValue(
        Object value)
    {
        m_IsUserAction = false;
        // Null becomes an empty-path File and takes the File branch; a value that is neither
        // String nor File throws ClassCastException.
        if (value == null)
            value = new File("");

        if (value instanceof String) {
            setAsText((String) value);
        } else {
            m_Widget.setSelectedFile((File) value);
        }

        boolean isValueValid = true;
        m_Widget.getField().setForeground(
            isValueValid ? DEFAULT_COLOR : ERROR_COLOR);
        // Loading the value sets m_HasChanged through the listeners. Clearing it here, while still
        // guarded, keeps the next caret move from reporting the value just loaded.
        m_HasChanged = false;
        m_IsUserAction = true;
    }
}
