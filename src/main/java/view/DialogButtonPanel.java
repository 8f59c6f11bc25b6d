/*
 * Lays out dialog buttons in one horizontal row, pushed to the right by a leading glue, with each
 * button followed by a 12-pixel strut. Buttons are also kept in a list, which drives both the size
 * equalizing and the name lookup that getButton and addListener perform.
 */
package view;

import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel that contains buttons to use in dialogs
 */

public class DialogButtonPanel extends JPanel {
    private static final long   serialVersionUID = 1960441194451346401L;

    protected List<JButton>     buttons          = new LinkedList<JButton>();

    public DialogButtonPanel() {
        super();
        // No right inset, because the strut after the last button already supplies that margin.
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 0));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        Component glue = Box.createHorizontalGlue();
        add(glue);
    }

    public void addButton(String name, String text, ActionListener listener) {
        JButton btn = new JButton();
        btn.setText(text);
        btn.setName(name);
        if (listener != null) {
            btn.addActionListener(listener);
        }

        add(btn);
        Component strut = Box.createHorizontalStrut(12);
        add(strut);

        // Adjust buttons so that they all have same width
        buttons.add(btn);
        // Runs over every button added so far, so sizes are equalized again on each add.
        ViewUtils.equalizePreferredSize(buttons.toArray(new Component[buttons.size()]));

    }

    protected void addListener(String name, ActionListener listener) {
        JButton button = getButton(name);
        if (button != null) {
            button.addActionListener(listener);
        }
    }

    public JButton getButton(String name) {
        for (JButton button : buttons) {
            if (button.getName().equals(name)) {
                // The first match wins when names repeat.
                return button;
            }
        }
        // A null result makes addListener a no-op.
        return null;
    }

}
