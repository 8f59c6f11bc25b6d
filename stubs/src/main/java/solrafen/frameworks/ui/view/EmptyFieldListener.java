/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Keeps buttons enabled only while every one of a set of text fields holds some text; made by
 * {@link ViewUtils#setEmptyFieldListener(JTextComponent[], JButton[])}.
 */
public class EmptyFieldListener implements DocumentListener {

    private final JTextComponent[] mFields;
    private final JButton[] mButtons;

    EmptyFieldListener(JTextComponent[] pFields, JButton[] pButtons) {
        mFields = pFields.clone();
        mButtons = pButtons.clone();
    }

    /** Enables the buttons when no field is empty and disables them otherwise. */
    public void updateButtons() {
        boolean filled = true;
        for (final JTextComponent f : mFields) {
            if (f.getDocument().getLength() == 0) {
                filled = false;
                break;
            }
        }
        for (final JButton b : mButtons) {
            b.setEnabled(filled);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent pE) {
        updateButtons();
    }

    @Override
    public void removeUpdate(DocumentEvent pE) {
        updateButtons();
    }

    @Override
    public void changedUpdate(DocumentEvent pE) {
        updateButtons();
    }
}
