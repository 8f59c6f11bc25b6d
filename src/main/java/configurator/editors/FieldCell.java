/*
 * Edits a setting as a single-line text field and sends its text to the model callback after each
 * typed key. The same helper turns null into an empty field for both the constructor and setValue.
 * setValue does not suppress the callback, but setText fires no key events, so text set by code is
 * not reported.
 */
package configurator.editors;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
        // Null becomes the empty string; any other value uses its toString, so a File is shown as
        // its path.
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
        // The text is set here and again by setValue in the constructor; both calls give the same
        // text.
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
                    // Key listeners run before the field applies the typed key, so the text is
                    // read once it has.
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // getValue already returns the text, so toString only converts the
                                // declared Object; an empty field sends "".
                                mCallBack.setValue(getValue().toString());
                            }
                        });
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
