/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;

/**
 * Texts with a mnemonic marker: an {@code &} before the mnemonic character, as in
 * {@code "&Open"} or {@code "Save &As"}; {@code '&'} stands for a plain ampersand.
 */
public final class MnemonicText {

    /** The marker before the mnemonic character. */
    private static final char MARKER = '&';

    /** How a plain ampersand is written. */
    private static final String QUOTED_MARKER = "'&'";

    private MnemonicText() {
    }

    /**
     * Sets the text without its marker on the target and, when the text has a marker, its
     * mnemonic key and the index of the underlined character.
     * @param pTarget an {@link Action}, a button or a label
     * @param pMarkedText the text with its marker
     */
    public static void configure(final Object pTarget, final String pMarkedText) {
        StringBuilder text = new StringBuilder();
        int index = -1;
        int keyCode = KeyEvent.VK_UNDEFINED;
        int i = 0;
        while (i < pMarkedText.length()) {
            char c = pMarkedText.charAt(i);
            if (pMarkedText.startsWith(QUOTED_MARKER, i)) {
                text.append(MARKER);
                i += QUOTED_MARKER.length();
                continue;
            }
            if (c == MARKER && index < 0 && i + 1 < pMarkedText.length()
                    && !Character.isWhitespace(pMarkedText.charAt(i + 1))) {
                index = text.length();
                keyCode = KeyEvent.getExtendedKeyCodeForChar(pMarkedText.charAt(i + 1));
                i++;
                continue;
            }
            text.append(c);
            i++;
        }
        boolean marked = index >= 0 && keyCode != KeyEvent.VK_UNDEFINED;
        if (pTarget instanceof Action) {
            Action action = (Action) pTarget;
            action.putValue(Action.NAME, text.toString());
            if (marked) {
                action.putValue(Action.MNEMONIC_KEY, keyCode);
                action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index);
            }
        } else if (pTarget instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) pTarget;
            button.setText(text.toString());
            if (marked) {
                button.setMnemonic(keyCode);
                button.setDisplayedMnemonicIndex(index);
            }
        } else if (pTarget instanceof JLabel) {
            JLabel label = (JLabel) pTarget;
            label.setText(text.toString());
            if (marked) {
                label.setDisplayedMnemonic(keyCode);
                label.setDisplayedMnemonicIndex(index);
            }
        } else {
            throw new IllegalArgumentException("Not an action, button or label: " + pTarget);
        }
    }
}
