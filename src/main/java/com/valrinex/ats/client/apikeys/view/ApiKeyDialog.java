package com.valrinex.ats.client.apikeys.view;

import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.common.utils.JsonProcessor;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog used like this:
 * <ol>
 * <li>Create an instance, call {@link #setVisible(boolean)} with true<br/>
 * User will receive a popup window with the authorization url (also copied to the clipboard).</li>
 * <li>Ask user to: enter username and password (only if needed) and Allow</li>
 * <li>Receive from user the api key as JSON</li>
 * <li>Use {@link #getApiKey()} to retrieve it.</li>
 * </ol>
 *
 */
public class ApiKeyDialog extends OKCancelDialog {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyDialog.class);

  /**
   * Resolved once, when the class loads, so the title follows the locale in effect at that time.
   */
  public static final String DEFAULT_TITLE = Messages.getString("ApiKeyDialog.dialog.title"); //$NON-NLS-1$
  /**
   * Width of the URL field in columns. The api key area takes its minimum width from this field
   * too.
   */
  public static final int DEFAULT_AUTH_FIELD_COLUMNS = 55;

  /**
   * Create a instance of the dialog.
   *
   * @param pAuthorizationUrl
   *          The url to be presented to the user in order to enter username and password to get the token for this
   *          application
   */
  public static ApiKeyDialog createInstance(String pAuthorizationUrl) {
    return createInstance(null, pAuthorizationUrl);
  }

  /**
   * Create a instance of the dialog.
   *
   * @param pOwner
   *          parent window
   * @param pAuthorizationUrl
   *          The url to be presented to the user in order to enter username and password to get the token for this
   *          application
   */
  public static ApiKeyDialog createInstance(Window pOwner, String pAuthorizationUrl) {
    String title = DEFAULT_TITLE;
    // A null owner gives an ownerless dialog. Any other owner must be a Dialog or a Frame, the
    // only owner types these constructors accept.
    if (pOwner == null) {
      return new ApiKeyDialog(title, pAuthorizationUrl);
    } else if (pOwner instanceof Dialog) {
      return new ApiKeyDialog((Dialog) pOwner, title, pAuthorizationUrl);
    } else if (pOwner instanceof Frame) {
      return new ApiKeyDialog((Frame) pOwner, title, pAuthorizationUrl);
    } else {
      // Any other Window subtype cannot be passed to a constructor, so it is rejected here.
      throw new IllegalArgumentException();
    }
  }

  /**
   * The authorization url.
   */
  private final JTextField mAuthorizationUrlField = new JTextField(DEFAULT_AUTH_FIELD_COLUMNS);
  /**
   * The api key.
   */
  private final JTextArea mApiKeyField = new JTextArea();

  /**
   * Constructor.
   *
   * @param pOwner
   *          parent window
   * @param pTitle
   *          The title.
   * @param pAuthorizationUrl
   *          The url to be presented to the user in order to enter username and password to get the token for this
   *          application
   */
  ApiKeyDialog(Dialog pOwner, String pTitle, String pAuthorizationUrl) {
    super(pOwner, pTitle, true);
    initGUI(pAuthorizationUrl);
  }

  /**
   * Constructor.
   *
   * @param pOwner
   *          parent window
   * @param pTitle
   *          The title.
   * @param pAuthorizationUrl
   *          The url to be presented to the user in order to enter username and password to get the token for this
   *          application
   */
  ApiKeyDialog(Frame pOwner, String pTitle, String pAuthorizationUrl) {
    super(pOwner, pTitle, true);
    initGUI(pAuthorizationUrl);
  }

  /**
   * Constructor.
   *
   * @param pTitle
   *          The title.
   * @param pAuthorizationUrl
   *          The url to be presented to the user in order to enter username and password to get the token for this
   *          application
   */
  ApiKeyDialog(String pTitle, String pAuthorizationUrl) {
    // The cast chooses the Frame constructor of the superclass. A bare null would be ambiguous
    // between the Dialog and Frame overloads.
    super((Frame) null, pTitle, true);
    initGUI(pAuthorizationUrl);
  }

  /**
   * @return the {@link ApiKey} or null if not available
   */
  public ApiKey getApiKey() {
    try {
      // The text is whatever the user pasted. Empty, non-JSON or mismatched content ends in the
      // catch below, so callers get null rather than an exception.
      return JsonProcessor.DEFAULT.fromString(mApiKeyField.getText(), ApiKey.class);
    } catch (Exception e) {
      LOGGER.warn("Unable to parse ApiKey, error: " + e);
    }
    return null;
  }

  /**
   * Handle Cancel button.
   *
   * @param p_e
   *          action event
   */
  @Override
  protected void handleCancelActionPerformed(ActionEvent p_e) {
    // nothing to do
  }

  /**
   * Handle OK button.
   *
   * @param p_e
   *          action event
   */
  @Override
  protected void handleOkActionPerformed(ActionEvent p_e) {
    // nothing to do
  }

  /**
   * Initialize the GUI.
   *
   * @param pAuthorizationUrl
   *          The url to be presented to the user in order to enter username and password to get the token for this
   *          application
   */
  private void initGUI(String pAuthorizationUrl) {
    // Fails before any component is built, so no half-initialized dialog exists.
    if (pAuthorizationUrl == null || pAuthorizationUrl.length() == 0) {
      throw new IllegalArgumentException("No authorization url provided.");
    }

    setShowButtonPanelBorder(true);
    // Four rows, one for each row index used below, with a paragraph gap after the last.
    String rowConstraint = "[][][][]para";
    JPanel panel = new JPanel(new MigLayout("", "[][]", rowConstraint)); //$NON-NLS-1$ //$NON-NLS-2$
    setContentPane(panel);

    AsComponentFactory factory = AsComponentFactory.getInstance();

    int row = 0;

    // description
    JLabel request = new JLabel(Messages.getString("ApiKeyDialog.request.label"));
    // Spans both columns.
    panel.add(request, "cell 0 " + row + " 2 1,alignx right");

    // url

    row++;
    mAuthorizationUrlField.setEditable(false);
    mAuthorizationUrlField.setName("ApiKeyDialog.mAuthorizationUrlField"); //$NON-NLS-1$
    JLabel authUrlLabel = factory.createComponentLabel(Messages.getString("ApiKeyDialog.authorization-url.label"),
        mAuthorizationUrlField);
    panel.add(authUrlLabel, "cell 0 " + row + ",alignx right");
    panel.add(mAuthorizationUrlField, "cell 1 " + row);
    mAuthorizationUrlField.setText(pAuthorizationUrl);

    row++;
    JLabel recv = new JLabel(Messages.getString("ApiKeyDialog.received.label"));
    panel.add(recv, "cell 0 " + row + " 2 1,alignx right");

    // api-key

    row++;
    JLabel authCodeLabel = factory.createComponentLabel(Messages.getString("ApiKeyDialog.api-key.label"), mApiKeyField);
    mApiKeyField.setName("ApiKeyDialog.mApiKeyField");
    panel.add(authCodeLabel, "cell 0 " + row + ",alignx right");
    // Matches the URL field's width, which is fixed by its column count and not by its text. Must
    // run after that field is set up; 140 is the minimum height in pixels.
    mApiKeyField.setMinimumSize(new Dimension(mAuthorizationUrlField.getPreferredSize().width, 140));
    panel.add(mApiKeyField, "cell 1 " + row);

    row++;
    JTextComponent[] fields = { mApiKeyField };
    // Ties the OK button's state to whether the api key area is empty.
    ViewUtils.setEmptyFieldListener(fields, new JButton[] { mOKButton });

    // show in the middle of the parent window
    if (getOwner() != null) {
      // With no owner the default location is kept.
      setLocationRelativeTo(getOwner());
    }

    // auto copy url to clipboard for easy paste in a web browser
    mAuthorizationUrlField.selectAll();
    mAuthorizationUrlField.copy();
  }

  /**
   * Validate the user input.
   *
   * @return true if user input is valid, false otherwise.
   */
  @Override
  public boolean validateInput() {
    // Accepts any text. It is parsed only in getApiKey, which yields null when the text is not a
    // valid key.
    boolean result = true;

    return result;
  }
}
