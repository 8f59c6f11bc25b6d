/*
 * Shows a boolean setting as two mutually exclusive radio buttons, side by side, and reports each
 * user click to the model callback as a Boolean. The constructor builds and groups the buttons,
 * then loads the initial value through setValue. The isUserAction flag is shared by both listeners
 * and setValue, so a selection made by code is not sent back to the model.
 */
package configurator.editors;

import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class BooleanCell
    extends JPanel
    implements
    EditorComponent
{
    private static final long serialVersionUID = -5225730823162315518L;

    JRadioButton                     falseRadioButton;

    /**
     * False only while setValue runs; during that time the button listeners skip the callback.
     */
    private boolean                  isUserAction = true;

    private Editors.ModelCallBack    m_CallBack;

    JRadioButton                     trueRadioButton;

    public BooleanCell(
        Editors.ModelCallBack p_CallBack,
        Object p_Value)
    {
        m_CallBack = p_CallBack;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        /*
         * TRUE Radio button
         */
        trueRadioButton = new JRadioButton(Messages.getString("BooleanCell.true.radio")); //$NON-NLS-1$
        trueRadioButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        trueRadioButton.setOpaque(false);
        // Each button reports the state of the whole cell through getValue, not its own label, so
        // both listeners send the same kind of Boolean.
        trueRadioButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (isUserAction)
                        m_CallBack.setValue(BooleanCell.this.getValue());
                }
            });
        add(trueRadioButton);

        // Fixed gap between the two buttons, sized by the look-and-feel margin.
        add(Box.createHorizontalStrut(LookAndFeel.MARGIN));

        /*
         * FALSE Radio button
         */
        falseRadioButton = new JRadioButton(Messages.getString("BooleanCell.false.radio")); //$NON-NLS-1$
        falseRadioButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        falseRadioButton.setOpaque(false);

        falseRadioButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (isUserAction)
                        m_CallBack.setValue(BooleanCell.this.getValue());
                }
            });
        add(falseRadioButton);

        /*
         * Exclusive Button group
         */
        ButtonGroup bg = new ButtonGroup();
        bg.add(trueRadioButton);
        bg.add(falseRadioButton);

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
        // Read from the true button alone: a selected false button, or no selection at all, gives
        // FALSE.
        return new Boolean(trueRadioButton.isSelected());
    }

    /**
     * Enable or disable the Radio button bar
     */
    @Override
    public void setEnabled(
        boolean enabled)
    {
        // Each button is disabled on its own, because disabling the panel alone leaves its child
        // buttons clickable.
        trueRadioButton.setEnabled(enabled);
        falseRadioButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Update the Boolean value
     */
    @Override
    public void setValue(
        Object value)
    {
        // The value must be a String or null. Boolean.valueOf ignores case, so "TRUE" selects the
        // true button, while null, "" or "yes" select the false button.
        isUserAction = false;
        if (Boolean.valueOf(((String) value))) {
            trueRadioButton.setSelected(true);
        } else {
            falseRadioButton.setSelected(true);
        }
        isUserAction = true;
    }

}
