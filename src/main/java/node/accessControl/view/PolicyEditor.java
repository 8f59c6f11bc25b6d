/*
 * Edits one policy as JSON text, with a read-only gutter of line numbers in the scroll pane's row
 * header that a document listener rebuilds after every change. setPolicy serializes a Policy into
 * the text area, and getPolicy parses the text back with the same Gson instance. The parse result
 * is rejected, as null, when the policy has no statements or when any statement has no actions.
 * validatePolicy runs the same check with error dialogs and, on success, rewrites the text in
 * Gson's own formatting.
 */
package node.accessControl.view;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Json;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple json policy editor.
 *
 */
public class PolicyEditor extends JPanel {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolicyEditor.class);

  /**
   * Separates gutter lines with the platform line separator.
   */
  private static final String LINE_SEP = System.getProperty("line.separator");

  /**
   * The editable background is lighter than the read-only one, so setEditable changes the look as
   * well as the behaviour.
   */
  private static final Color BACKGROUND_NO_EDIT = new Color(245, 245, 245);
  private static final Color BACKGROUND_EDIT = new Color(250, 250, 250);
  private static final Color GUTTER_COLOR = new Color(235, 235, 235);

  /**
   * A single Gson instance is used for both serializing and parsing, so a policy makes the round
   * trip under one configuration.
   */
  private final Gson mGson
          = Json.createGson(true);

  private JTextArea mJsonPane;
  private JTextArea mLines;

  public PolicyEditor() {
    super(new BorderLayout());
    initGUI();
  }

  /**
   * Left-pads the number with spaces to at least three characters: 7 becomes "  7" and 42 becomes
   * " 42", while 1234 stays "1234", so the gutter grows wider past 999.
   */
  private static String getLineNumber(int pIndex) {
    StringBuilder sb = new StringBuilder();
    sb.append(String.valueOf(pIndex));
    while (sb.length() < 3) {
      sb.insert(0, " ");
    }
    return sb.toString();
  }

  void initGUI() {
    JScrollPane jsp = new JScrollPane();
    jsp.setBorder(new EmptyBorder(0, 0, 0, 0));

    mJsonPane = new JTextArea();
    mLines = new JTextArea(getLineNumber(1));
    mLines.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.LIGHT_GRAY));
    mJsonPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));
    mLines.setBackground(GUTTER_COLOR);
    Font currFont = mLines.getFont();

    // Keeps the default style and size but uses a monospaced family, so the gutter digits and the
    // JSON columns line up.
    Font monospaced = new Font("Courier New", currFont.getStyle(), currFont.getSize());
    mLines.setFont(monospaced);
    mLines.setEditable(false);
    mJsonPane.setFont(monospaced);

    mJsonPane.getDocument().addDocumentListener(new DocumentListener() {
      // root.getElementIndex(length) gives the zero-based index of the last line, and the loop
      // adds numbers 2 through that index plus one. For three lines of text the index is 2, the
      // loop runs for i = 2 and i = 3, and the gutter shows 1, 2 and 3.
      public String getText() {
        int caretPosition = mJsonPane.getDocument().getLength();
        Element root = mJsonPane.getDocument().getDefaultRootElement();
        String text = getLineNumber(1) + LINE_SEP;
        for (int i = 2; i < root.getElementIndex(caretPosition) + 2; i++) {
          text += getLineNumber(i) + LINE_SEP;
        }
        return text;
      }

      // All three kinds of document event rebuild the whole gutter from the current line count.
      public void changedUpdate(DocumentEvent de) {
        mLines.setText(getText());
      }

      public void insertUpdate(DocumentEvent de) {
        mLines.setText(getText());
      }

      public void removeUpdate(DocumentEvent de) {
        mLines.setText(getText());
      }
    });
    jsp.getViewport().add(mJsonPane);
    // As the row header, the gutter scrolls vertically together with the text.
    jsp.setRowHeaderView(mLines);
    add(jsp, BorderLayout.CENTER);
    setEditable(true);
  }

  /**
   * A null policy clears the text, and any other policy is shown as Gson output.
   */
  public void setPolicy(Policy pPolicy) {
    if (pPolicy == null) {
      mJsonPane.setText("");
    } else {
      mJsonPane.setText(mGson.toJson(pPolicy));
    }
  }

  /**
   * Disabling the gutter greys out the numbers, and hiding the caret together with the background
   * swap makes the read-only state visible.
   */
  public void setEditable(boolean pValue) {
    mLines.setEnabled(pValue);
    mJsonPane.setEditable(pValue);
    mJsonPane.getCaret().setVisible(pValue);
    mJsonPane.setBackground(pValue ? BACKGROUND_EDIT : BACKGROUND_NO_EDIT);
  }

  /**
   * Wraps the message at a width of 600 and shows it in a modal error dialog over the active
   * window.
   */
  private void showError(String pMessage) {
    JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(),
            ViewUtils.createWrappedMessage(pMessage, 600),
            Messages.getString("json.error.title"),
            JOptionPane.ERROR_MESSAGE);
  }

  /**
   * get the policy representation by parsing the json text.
   * @param pShowError set to true to show error message in case of non json text
   * @return the parsed policy, or null if the text is not a valid policy
   */
  Policy getPolicy(boolean pShowError) {
    // Only JsonSyntaxException is caught here; on that exception result stays null and the checks
    // below are skipped.
    Policy result = null;
    try {
      result = mGson.fromJson(mJsonPane.getText(), Policy.class);
    } catch (JsonSyntaxException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Error parsing json: " + e);
      }
      if (pShowError) {
        // Prefers the cause's message, which describes the underlying parse problem.
        showError(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
      }
    }
    // Gson returns null for empty text without throwing, so an empty editor also gives null, and
    // no dialog is shown.
    if (result != null) {
      boolean err = false;
      if (result.getStatements().length != 0) {
        Statement[] sts = result.getStatements();
      // Only the first statement without actions is reported, under its zero-based index. If
      // statements 0 and 2 both lack actions, only 0 is named, because the labelled break ends the
      // scan.
      detectEmptyStatement:
        for (int i = 0; i < sts.length; i++) {
          Statement st = sts[i];
          // statement must have actions to be valid
          if (st.getActions() == null || st.getActions().length == 0) {
            err = true;
            if (pShowError) {
              showError(Messages.getMessage("json.error.no-action", i));
            }
            break detectEmptyStatement;
          }
        }
      } else {
        // A policy with an empty statements array is invalid.
        err = true;
        if (pShowError) {
          showError(Messages.getString("json.error.no-statement"));
        }
      }
      // Any failed check discards the parsed object, so callers get back either null or a policy
      // that passed both checks.
      if (err) {
        result = null;
      }
    }
    return result;
  }

  /**
   * re-write json text format.
   * @return true if the text is a valid policy
   */
  public boolean validatePolicy() {
    // Errors are shown to the user. A valid policy is re-serialized so the text is reformatted,
    // and replacing the text also fires the gutter refresh.
    Policy p = getPolicy(true);
    if (p != null) {
      mJsonPane.setText(mGson.toJson(p));
    }
    return p != null;
  }

  /**
   * A silent variant that returns null on invalid text without showing any dialog.
   */
  public Policy getPolicy() {
    return getPolicy(false);
  }
}
