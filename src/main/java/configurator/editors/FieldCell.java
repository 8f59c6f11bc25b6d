package configurator.editors;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Text field editor that reports its value to the callback on every typed key.
 */
public class FieldCell
    extends JTextField
    implements
    EditorComponent

{
    private Editors.ModelCallBack mCallBack;

    /*
     * Constructor Implementation Helper
     */
    private static String _internalValue(
        Object pValue)
    {
        // A null value is shown as an empty field rather than as the text "null".
        if (null == pValue) {
            return "";
        } else {
            return pValue.toString();
        }
    }

    public FieldCell(
        Editors.ModelCallBack pCallBack,
        Object pText)
    {
        super(_internalValue(pText));
        mCallBack = pCallBack;
        init();
        setValue(pText);
    }

    /*
     * Interface Method
     */
    @Override
    public JComponent getCustomEditor()
    {
        return this;
    }

    /*
     * Interface Method
     */
    @Override
    public Object getValue()
    {
        return getText();
    }

    /*
     * Constructor Implementation Method
     */
    private void init()
    {
        addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(
                    KeyEvent e)
                {
                    // Figure out new value
                    String value = getValue().toString();
                    // Key listeners run before the field inserts the typed character, so the text
                    // read above is still the old text and the key is appended: "ab" plus a typed
                    // 'c' reports "abc".
                    if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
                        value += e.getKeyChar();
                    mCallBack.setValue(value);
                }
            });
    }

    /*
     * Interface Method
     */
    @Override
    public void setValue(
        Object pValue)
    {
        setText(_internalValue(pValue));
    }

}
