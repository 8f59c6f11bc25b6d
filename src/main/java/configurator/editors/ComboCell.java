/*
 * Wraps a combo box, editable or not, as an editor component that sends the chosen item or typed
 * text to the model callback. Selections arrive through the action listener, which isUserAction
 * gates so that setValue is not echoed back. Typed text is sent on each key through the box's
 * editor component. The constructor loads the items, attaches the listeners, sets editability and
 * then selects the initial value.
 */
package configurator.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ComboCell
    extends JComboBox
    implements
    EditorComponent
{
    private static final long serialVersionUID = 975312132877769270L;

    /**
     * False only inside setValue, so the selection made there is not sent to the model.
     */
    private boolean           isUserAction     = true;

    private Editors.ModelCallBack m_CallBack;

    public ComboCell(
        Editors.ModelCallBack p_CallBack,
        Object[] p_Items,
        Object p_Value,
        boolean p_Editable)
    {
        super(p_Items);
        m_CallBack = p_CallBack;
        init();
        setEditable(p_Editable);
        setValue(p_Value);
    }

    @Override
    public JComponent getCustomEditor()
    {
        return this;
    }

    @Override
    public Object getValue()
    {
        // On an editable box this can be typed text rather than one of the items.
        return getSelectedItem();
    }

    /*
     * Constructor Implementation Method
     */
    private void init()
    {
        addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (isUserAction)
                        m_CallBack.setValue(ComboCell.this.getValue());
                }
            });
        // Attached to the editor component whether or not the box is editable.
        getEditor().getEditorComponent().addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    // Runs on every typed key and does not check isUserAction. The editor applies
                    // the key after its listeners, so the text is read once it has.
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Sends the editor's current item, so each keystroke makes one
                                // callback with the text typed so far.
                                m_CallBack.setValue(getEditor().getItem());
                            }
                        });
                }
            });

        setOpaque(false);
    }

    /**
     * Update the pulldown
     */
    @Override
    public void setValue(
        Object value)
    {
        isUserAction = false;
        // On a non-editable box, a value that is not among the items leaves the current selection
        // as it was.
        setSelectedItem(value);
        isUserAction = true;
    }
}
