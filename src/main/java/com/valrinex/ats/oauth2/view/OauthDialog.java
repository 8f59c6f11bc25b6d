/*
 * Builds and runs a modal dialog for a copy-and-paste OAuth2 sign-in. The constructor lays out a
 * read-only url field and an editable code field, copies the url to the clipboard and ties the OK
 * button to the code field. OK and Cancel need no handling, and validateInput accepts any input,
 * so the caller shows the dialog and then reads getAuthorizationCode.
 */
package com.valrinex.ats.oauth2.view;

import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog for an ATS OAuth2 sign-in without a browser the program can open:
 * <ol>
 * <li>The dialog shows the authorization url, already copied to the clipboard.</li>
 * <li>The user opens it in a browser, signs in and allows access.</li>
 * <li>The user pastes the authorization code the page shows and presses OK.</li>
 * <li>{@link #getAuthorizationCode()} returns it.</li>
 * </ol>
 */
public class OauthDialog extends OKCancelDialog {

  /**
   * Resolved once, when the class loads.
   */
  public static final String DEFAULT_TITLE = getString("OauthDialog.dialog.title"); //$NON-NLS-1$

  /**
   * Width of the URL and code fields in columns.
   */
  public static final int DEFAULT_AUTH_FIELD_COLUMNS = 55;

  /**
   * Creates a dialog without an owner.
   *
   * @param pAuthorizationUrl
   *          the url the user opens to sign in and allow access
   * @return the dialog, not yet shown
   * @throws IllegalArgumentException
   *           if the url is null or empty
   */
  public static OauthDialog createInstance(String pAuthorizationUrl) {
    // The title is the resource text resolved at class load; the url check runs in initGUI, so a
    // bad url throws before the caller gets any dialog.
    return new OauthDialog(DEFAULT_TITLE, pAuthorizationUrl);
  }

  /**
   * Field initializers run after the super constructor and before initGUI, so both fields exist
   * when the layout adds them.
   */
  private final JTextField mAuthorizationUrlField = new JTextField(DEFAULT_AUTH_FIELD_COLUMNS);
  private final JTextField mAuthorizationCodeField = new JTextField(DEFAULT_AUTH_FIELD_COLUMNS);

  OauthDialog(String pTitle, String pAuthorizationUrl) {
    // The cast picks the Frame constructor; a bare null would be ambiguous.
    super((Frame) null, pTitle, true);
    initGUI(pAuthorizationUrl);
  }

  /**
   * @return the pasted authorization code, trimmed
   */
  public String getAuthorizationCode() {
    // Reads the field whether OK or Cancel closed the dialog, so a caller must tell the two apart
    // itself.
    return mAuthorizationCodeField.getText().trim();
  }

  @Override
  protected void handleCancelActionPerformed(ActionEvent pE) {
    // nothing to do
  }

  @Override
  protected void handleOkActionPerformed(ActionEvent pE) {
    // nothing to do
  }

  private void initGUI(String pAuthorizationUrl) {
    if (pAuthorizationUrl == null || pAuthorizationUrl.length() == 0) {
      throw new IllegalArgumentException("No authorization url provided.");
    }

    setShowButtonPanelBorder(true);
    // Two columns, one for labels and one for fields, and four rows, with a paragraph gap below
    // the last.
    JPanel panel = new JPanel(new MigLayout("", "[][]", "[][][][]para")); //$NON-NLS-1$ //$NON-NLS-2$
    setContentPane(panel);

    AsComponentFactory factory = AsComponentFactory.getInstance();
    int row = 0;

    JLabel request = new JLabel(getString("OauthDialog.request.label"));
    // Spans both columns ("2 1"), as does the received label; the url and code rows use column 0
    // for the label and column 1 for the field.
    panel.add(request, "cell 0 " + row + " 2 1,alignx right");
    row++;

    // Not editable, but its text can still be selected and copied, which the last lines rely on.
    mAuthorizationUrlField.setEditable(false);
    mAuthorizationUrlField.setName("OauthDialog.mAuthorizationUrlField"); //$NON-NLS-1$
    JLabel authUrlLabel = factory.createComponentLabel(getString("OauthDialog.authorization-url.label"),
        mAuthorizationUrlField);
    panel.add(authUrlLabel, "cell 0 " + row + ",alignx right");
    panel.add(mAuthorizationUrlField, "cell 1 " + row);
    mAuthorizationUrlField.setText(pAuthorizationUrl);
    row++;

    JLabel recv = new JLabel(getString("OauthDialog.received.label"));
    panel.add(recv, "cell 0 " + row + " 2 1,alignx right");
    row++;

    mAuthorizationCodeField.setName("OauthDialog.mAuthorizationCodeField"); //$NON-NLS-1$
    JLabel authCodeLabel = factory.createComponentLabel(getString("OauthDialog.authorization-code.label"),
        mAuthorizationCodeField);
    panel.add(authCodeLabel, "cell 0 " + row + ",alignx right");
    panel.add(mAuthorizationCodeField, "cell 1 " + row);

    // OK stays disabled while the code field is empty.
    ViewUtils.setEmptyFieldListener(new JTextField[] { mAuthorizationCodeField }, new JButton[] { mOKButton });

    // auto copy url to clipboard for easy paste in a web browser
    mAuthorizationUrlField.selectAll();
    // copy() takes only the selection, so selectAll must come first, and both need the text set
    // above.
    mAuthorizationUrlField.copy();
  }

  @Override
  public boolean validateInput() {
    // Any code passes here; the token request tells whether it is right.
    return true;
  }

  private static String getString(String pKey) {
    return ResourceManager.getDefaultResourceManager(OauthDialog.class).getString(pKey);
  }
}
