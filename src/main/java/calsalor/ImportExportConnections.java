/*
 * Runs a modal dialog in which the user picks a connections file and a password handling option
 * for import or export, and keeps the result. showDialog builds an ImpExConnDialog; its panel
 * calls the dialog back through ImpExConnListener on every edit, and the dialog enables OK only
 * while validateInput passes. When OK is pressed the chosen file and a KeychainFactory built from
 * the option and password are recorded, and callers read them through getFile and
 * getKeychainFactory once showDialog returns true.
 */
package calsalor;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import resources.Keychains.KeychainFactory;
import resources.Keychains.KeychainType;

import view.ViewComponentsFactory;

public class ImportExportConnections {

  private static final Dimension DEFAULT_DIMENSION = new Dimension(600, 200);

  private final boolean mImport;
  private final Container mParent;
  private final File mLastDirectory;

  private File mFile;
  private KeychainFactory mKeychainFactory;

  public ImportExportConnections(boolean pImport, Container pParent, File pLastDirectory) {
    mImport = pImport;
    mParent = pParent;
    mLastDirectory = pLastDirectory;
  }

  File getFile() {
    return mFile;
  }

  KeychainFactory getKeychainFactory() {
    return mKeychainFactory;
  }

  boolean showDialog() {
    // The parent container is cast to Frame, so it must be a Frame for the dialog to open.
    ImpExConnDialog dlg = new ImpExConnDialog(mImport, (Frame) mParent);
    dlg.setVisible(true);
    return dlg.isOK();
  }

  // ---------------------------------------------------------------------------------------
  // nested classes
  // ---------------------------------------------------------------------------------------

  enum ImportOptions {
    NO_PASSWORD(KeychainType.NULL),
    PASSWORDS_IN_CLEAR(KeychainType.NOOP),
    ENCRYPTED_PASSWORDS(KeychainType.WITH_PASSWORD);

    KeychainType mKeychainType;

    ImportOptions(KeychainType pType) {
      mKeychainType = pType;
    }

    KeychainType toKeychainType() {
      return mKeychainType;
    }
  }

  /**
   * Export counterpart of ImportOptions with the same keychain mapping; only the encrypting
   * constant's name differs.
   */
  enum ExportOptions {
    NO_PASSWORD(KeychainType.NULL),
    PASSWORDS_IN_CLEAR(KeychainType.NOOP),
    ENCRYPT_PASSWORDS(KeychainType.WITH_PASSWORD);

    KeychainType mKeychainType;

    ExportOptions(KeychainType pType) {
      mKeychainType = pType;
    }

    KeychainType toKeychainType() {
      return mKeychainType;
    }
  }

  private class ImpExConnDialog extends OKCancelDialog implements ImpExConnListener {

    ImpExConnPanel mImpExConnPanel;

    ImpExConnDialog(boolean pImport, Frame pOwner) {
      super(pOwner,
          Messages.getString(
              pImport ? "import.connections.dialog.title" : "export.connections.dialog.title"),
          true);
      initGui(pImport);
      pack();
      setMinimumSize(DEFAULT_DIMENSION);
      // OK starts disabled and is re-enabled only through update, once the input validates.
      getOkAction().setEnabled(false);
      QaInstrumentation.ensureNamedFields(this, true);
    }

    private void initGui(boolean pImport) {
      setShowButtonPanelBorder(true);
      getContentPane().setLayout(new BorderLayout());
      mImpExConnPanel = new ImpExConnPanel(pImport, this);
      getContentPane().add(mImpExConnPanel, BorderLayout.CENTER);
    }

    @Override
    public void update() {
      // Called by the panel after every file, option or password change, so the OK state always
      // follows the latest input.
      getOkAction().setEnabled(validateInput());
    }

    private boolean isNull(String p) {
      return p == null || p.isEmpty();
    }

    public boolean validateInput() {
      // The panel calls update while it is still being constructed, before it is assigned here,
      // and that first check must fail rather than dereference null.
      if (mImpExConnPanel == null) {
        return false;
      }
      if (isNull(mImpExConnPanel.getFileField().getText())) {
        return false;
      }
      File f = new File(mImpExConnPanel.getFileField().getText());
      if (mImport) {
        // For import the path must name an existing regular file, so a directory or a missing path
        // keeps OK disabled.
        if (!f.exists() || !f.isFile()) {
          return false;
        }
      } else {
        // For export the target must not be a directory and, if the path has a parent, that parent
        // must be an existing directory; a bare name such as "out.xml" has no parent and passes.
        if (f.isDirectory() || (f.getParentFile() != null && !f.getParentFile().isDirectory())) {
          return false;
        }
      }

      if (mImport) {
        if (mImpExConnPanel.getKcCombo().getSelectedItem() == ImportOptions.ENCRYPTED_PASSWORDS) {
          String p = mImpExConnPanel.getPassField().getText();
          if (isNull(p)) {
            return false;
          }
        }
      } else {
        // Encrypted export needs both fields filled and equal; for example "abc" against "abd"
        // keeps OK disabled.
        if (mImpExConnPanel.getKcCombo().getSelectedItem() == ExportOptions.ENCRYPT_PASSWORDS) {
          String p = mImpExConnPanel.getPassField().getText();
          String cp = mImpExConnPanel.getConfirmPassField().getText();
          if (isNull(p) || isNull(cp)) {
            return false;
          }
          if (!p.equals(cp)) {
            return false;
          }
        }
      }
      return true;
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {

      // The file comes from the text field as typed, so a path edited by hand after browsing wins
      // over the browsed file.
      mFile = new File(mImpExConnPanel.getFileField().getText());
      // The cast must match the dialog mode, because the combo holds ImportOptions on import and
      // ExportOptions on export; the password text is passed even for options that do not encrypt.
      mKeychainFactory = mImport
          ? new KeychainFactory(
              ((ImportOptions) mImpExConnPanel.getKcCombo().getSelectedItem()).toKeychainType(),
              mImpExConnPanel.getPassField().getText())
          : new KeychainFactory(
              ((ExportOptions) mImpExConnPanel.getKcCombo().getSelectedItem()).toKeychainType(),
              mImpExConnPanel.getPassField().getText());
    }

    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {}
  }

  private class ImpExConnPanel extends JPanel {
    private final ImpExConnListener mListener;
    private JTextField mFileField;
    private JComboBox<?> mKcCombo;
    private JTextField mPassField;
    private JLabel mPassLabel;
    private JTextField mConfirmPassField;
    private JLabel mConfirmPassLabel;

    ImpExConnPanel(boolean pImport, ImpExConnListener pListener) {
      mListener = pListener;
      initGui(pImport);
    }

    private void initGui(boolean pImport) {
      // Rows 2 to 6 hold file, spacer, option, password and, for export only, confirmation; row 3
      // holds a blank label that adds vertical space.
      setLayout(new MigLayout("", "[grow]", ""));
      mFileField = new JTextField();
      JLabel fileLabel =
          new JLabel(
              Messages.getString(
                  pImport ? "import.connections.source.label" : "export.connections.destination.label"));
      fileLabel.setLabelFor(mFileField);
      fileLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      JButton browseBtn =
          new JButton(
              Messages.getString(
                  pImport ? "import.connections.browse" : "export.connections.browse"));
      // Import opens an open-file chooser and export a save-file chooser, both starting in the
      // last used directory; a null result leaves the field unchanged.
      browseBtn.addActionListener(pImport
          ? new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pE) {
              File sourceFile =
                  ViewUtils.showFileDialog(
                      mParent,
                      Messages.getString("ConnPanel.import.choose-file-dialog.title"),
                      JFileChooser.OPEN_DIALOG,
                      mLastDirectory);
              if (sourceFile != null) {
                mFile = sourceFile;
                mFileField.setText(sourceFile.getAbsolutePath());
                updateGui();
              }
            }
          }
          : new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pE) {
              File file =
                  ViewUtils.showFileDialog(
                      mParent,
                      Messages.getString("ConnPanel.export.choose-file-dialog.title"),
                      JFileChooser.SAVE_DIALOG,
                      mLastDirectory);
              if (file != null) {
                mFile = file;
                mFileField.setText(file.getAbsolutePath());
                updateGui();
              }
            }
          });

      // One listener serves the file, password and confirmation fields, so any text change re-runs
      // updateGui and revalidates the dialog.
      DocumentListener txtUpdate =
          new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent pE) {
              updateGui();
            }

            @Override
            public void insertUpdate(DocumentEvent pE) {
              updateGui();
            }

            @Override
            public void changedUpdate(DocumentEvent pE) {
              updateGui();
            }
          };
      mFileField.getDocument().addDocumentListener(txtUpdate);
      add(fileLabel, "cell 0 2,alignx trailing");
      add(mFileField, "cell 1 2,growx");
      add(browseBtn, "cell 2 2");
      add(new JLabel(" "), "cell 0 3,alignx trailing");
      mKcCombo =
          pImport
              ? ViewComponentsFactory.createEnumCombo(
                  getClass(), ImportOptions.class, null)
              : ViewComponentsFactory.createEnumCombo(
                  getClass(), ExportOptions.class, null);
      mKcCombo.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent pE) {
          updateGui();
        }
      });
      JLabel kcLabel =
          new JLabel(
              Messages.getString(
                  pImport ? "import.connections.options" : "export.connections.options"));
      kcLabel.setLabelFor(mKcCombo);
      add(kcLabel, "cell 0 4,alignx trailing");
      add(mKcCombo, "cell 1 4,growx");

      int passCols = 40;
      mPassField = new JPasswordField(passCols);
      mPassLabel =
          new JLabel(
              Messages.getString(
                  pImport ? "import.connections.password.label" : "export.connections.password.label"));
      mPassLabel.setLabelFor(mPassField);
      mPassField.getDocument().addDocumentListener(txtUpdate);
      add(mPassLabel, "cell 0 5,alignx trailing");
      add(mPassField, "cell 1 5,growx");

      // The confirmation field exists only for export, so on import it and its getter stay null,
      // and validateInput reads it only in its export branch.
      if (!pImport) {
        mConfirmPassField = new JPasswordField(passCols);
        mConfirmPassLabel =
            new JLabel(Messages.getString("export.connections.confirm-password.label"));
        mConfirmPassLabel.setLabelFor(mConfirmPassField);
        mConfirmPassField.getDocument().addDocumentListener(txtUpdate);
        add(mConfirmPassLabel, "cell 0 6,alignx trailing");
        add(mConfirmPassField, "cell 1 6,growx");
      }
      // Sets the initial password row visibility for the default option and gives the listener its
      // first update.
      updateGui();
    }

    private void updateGui() {
      // The combo holds only one of the two enum types, so comparing with both encrypting
      // constants finds the password option in either mode.
      boolean withPassw =
          mKcCombo.getSelectedItem() == ImportOptions.ENCRYPTED_PASSWORDS
              || mKcCombo.getSelectedItem() == ExportOptions.ENCRYPT_PASSWORDS;
      mPassField.setVisible(withPassw);
      mPassLabel.setVisible(withPassw);
      if (mConfirmPassField != null) {
        mConfirmPassField.setVisible(withPassw);
        mConfirmPassLabel.setVisible(withPassw);
      }

      if (mListener != null) {
        mListener.update();
      }
    }

    JTextField getFileField() {
      return mFileField;
    }

    JComboBox<?> getKcCombo() {
      return mKcCombo;
    }

    JTextField getPassField() {
      return mPassField;
    }

    JTextField getConfirmPassField() {
      return mConfirmPassField;
    }
  }

  /**
   * Lets the panel report input changes to the dialog without depending on the dialog class.
   */
  private static interface ImpExConnListener {
    void update();
  }
}
