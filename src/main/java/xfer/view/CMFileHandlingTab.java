package xfer.view;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Resume;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.Peer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.SystemUtils;

import calsalor.Helpers;

import view.ValidatingPanel;

public class CMFileHandlingTab extends ValidatingPanel implements CMTab {

  /**
   * Empty label
   */
  protected static final String DEFAULT_EMPTY_LABEL = " "; //$NON-NLS-1$

  /**
   * Extension of generic EnumRenderer for Overwrite options with getMessage(
   * Overwrite ).
   */
  class OverwriteRenderer extends Helpers.EnumRenderer {

    @Override
    public Component getListCellRendererComponent(final JList pList,
        final Object p_Value, final int p_Index, final boolean p_IsSelected,
        final boolean p_CellHasFocus) {
      // When timestamp preservation is excluded, DIFFERENT gets its own label text. For example,
      // the key is "Overwrite.DIFFERENT.noTimeStamp.text".
      if ((p_Value == Overwrite.DIFFERENT)
          && (!isOptionSupported(Peer.TransferOption.FILE_ATTR_PRESERVE_TS))) {
        final Component c = super
            .getListCellRendererComponent(pList, p_Value, p_Index, p_IsSelected,
                p_CellHasFocus);
        String text = null;
        if (p_Value instanceof Enum) {
          final Enum< ? > enumz = (Enum< ? >) p_Value;
          final Class< ? > clzz = p_Value.getClass();
          text =
              getMessage(clzz.getSimpleName() + "." + enumz.name() + ".noTimeStamp.text"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // If no message was found, the label falls back to the value's string form.
        if (text == null) {
          text = String.valueOf(p_Value);
        }
        ((JLabel) c).setText(text);
        return c;
      } else {
        return super.getListCellRendererComponent(pList, p_Value, p_Index,
            p_IsSelected, p_CellHasFocus);
      }
    }

  }

  /**
   * Extension of generic EnumRenderer for Resume options with getMessage( Resume
   * ).
   */
  class ResumeRenderer extends Helpers.EnumRenderer {

    @Override
    public Component getListCellRendererComponent(final JList p_List,
        final Object p_Value, final int p_Index, final boolean p_IsSelected,
        final boolean p_CellHasFocus) {
      // Same as OverwriteRenderer, but for FILE_ATTRIBUTES. For example, the key is
      // "Resume.FILE_ATTRIBUTES.noTimeStamp.text".
      if ((p_Value == Resume.FILE_ATTRIBUTES)
          && (!isOptionSupported(Peer.TransferOption.FILE_ATTR_PRESERVE_TS))) {
        final Component c = super
            .getListCellRendererComponent(p_List, p_Value, p_Index, p_IsSelected,
                p_CellHasFocus);
        String text = null;
        if (p_Value instanceof Enum) {
          final Enum< ? > enumz = (Enum< ? >) p_Value;
          final Class< ? > clzz = p_Value.getClass();
          text =
              getMessage(clzz.getSimpleName() + "." + enumz.name() + ".noTimeStamp.text"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        if (text == null) {
          text = String.valueOf(p_Value);
        }
        ((JLabel) c).setText(text);
        return c;
      } else {
        return super.getListCellRendererComponent(p_List, p_Value, p_Index,
            p_IsSelected, p_CellHasFocus);
      }
    }

  }

  /**
   * Overwrite strategies list including an option to overwrite always (no matter
   * what file attributes)
   */
  private final static ComboBoxModel<Overwrite> OVERWRITE_DEFAULT =
      Helpers.createOverwriteComboBoxModel();

  /** Overwrite options: all but "Always" */
  static final ComboBoxModel<Overwrite> OVERWRITE_NO_ALWAYS =
      Helpers.createOverwriteComboBoxModelNoAlways();

  /**
   * Overwrite strategies list excluding the option to overwrite always and the
   * option to overwrite only when files differ
   */
  static final ComboBoxModel<Overwrite> OVERWRITE_NO_DIFF_NO_ALWAYS =
      Helpers.createOverwriteComboBoxModelNoDiffNoAlways();

  /**
   * Overwrite strategies list excluding the option to overwrite always and the
   * option to use time stamp to determine whether to overwrite
   */
  static final ComboBoxModel<Overwrite> OVERWRITE_NO_TIME_STAMP_NO_ALWAYS =
      Helpers.createOverwriteComboBoxModelNoTimeStampNoAlways();

  /**
   * Overwrite strategies list including an option to overwrite always (no matter
   * what file attributes), and excluding the option to overwrite only when files
   * differ
   */
  private final static ComboBoxModel<Overwrite> OVERWRITE_NO_DIFF =
      Helpers.createOverwriteComboBoxModelNoDiff();

  /**
   * Overwrite strategies list including an option to overwrite always (no matter
   * what file attributes), and excluding the option to use time stamp to
   * determine whether to overwrite
   */
  private final static ComboBoxModel<Overwrite> OVERWRITE_NO_TIME_STAMP =
      Helpers.createOverwriteComboBoxModelNoTimeStamp();

  /** The title of the tab. */
  public final static String TITLE =
      Messages.getString("CMFileHandlingTab.title"); //$NON-NLS-1$

  public CMFileHandlingTab() {
    super();
    initGUI();
    // Provisional visibility; setPeer narrows it further by the peer's OS.
    mPreserveOwnerCheck.setVisible( SystemUtils.IS_OS_UNIX );
    checksumCombo.setModel( Helpers.createResumeComboBoxModel() );
    checksumCombo.setRenderer( new ResumeRenderer() );
    overwriteCombo.setModel( OVERWRITE_DEFAULT );
    // Preferred width is measured from this entry instead of from the current model, so the combo
    // keeps the same width when updateResumeView swaps models.
    overwriteCombo.setPrototypeDisplayValue( Overwrite.DIFFERENT_AND_OLDER );
    overwriteCombo.setRenderer( new OverwriteRenderer() );
  }

  /**
   * Verify if the provided path is writable. If not: display message to user.
   * 
   * @param pPath   the path to verify
   * @param pErrorLabel   label where to display errors
   * @return true if path is valid and writable.
   */
  protected boolean checkPathWritable( final String pPath, final JLabel pErrorLabel ) {
    String errorMessage = null;
    // check if user typed a valid value
    if (( pPath == null ) || (pPath.trim().isEmpty())) {
      errorMessage = Messages.getString("CMFileHandlingTab.move-after-transfer.invalid.error"); //$NON-NLS-1$
    } else {
      final File dir = new File( pPath );
      // check that it is not a file
      if ( dir.isFile()) {
        errorMessage = Messages.getString("CMFileHandlingTab.move-after-transfer.not-a-folder.error"); //$NON-NLS-1$
        // check if path exists
      } else if ( !dir.exists()) {
        errorMessage = Messages.getString("CMFileHandlingTab.move-after-transfer.invalid.error"); //$NON-NLS-1$
        // check write permissions
      } else if ( !FileUtils.canWrite( dir.getAbsolutePath()) ) {
        errorMessage = Messages.getString("CMFileHandlingTab.move-after-transfer.permission.error"); //$NON-NLS-1$
      }
    }
    final boolean isWritable = (errorMessage == null);
    // With no label, this is a pure check with no UI side effects.
    if (pErrorLabel == null) {
      return isWritable;
    }
    // Show the error, or clear it if all is fine.
    if ( !isWritable ) {
      pErrorLabel.setText( errorMessage );
    } else {
      // keep an empty default label size
      pErrorLabel.setText( DEFAULT_EMPTY_LABEL );
    }
    pErrorLabel.setVisible( !isWritable );
    return isWritable;
  }

  /**
   * Return the excluded transfer options of the current peer.
   * 
   * @return the excluded options, or null if there is no peer
   */
  protected Peer.TransferOption[] getExcludedTransferOptions() {
    return mPeer == null ? null : mPeer.getExcludedTransferOptions();
  }

  /**
   * Get value to user possible defined path for optional move after transfer
   * configuration.
   * 
   * @return path to move files from source to destination, null otherwise
   */
  protected String getMoveAfterTransferPath() {
    if ( (mMoveAfterTransferCheck.isVisible())
        && (mMoveAfterTransferCheck.isSelected()) ) {
      final String path = mMoveAfterTransferPathField.getText();
      // Whitespace-only text is returned unchanged, and checkPathWritable rejects it.
      if (( path != null ) && ( !path.isEmpty() ) )
        return path;
    }
    return null;
  }

  /**
   * Process checksum resume strategy action.
   */
  protected void handleChecksumComboActionPerformed() {
    if ( mPeer != null )
      mPeer.setResumeCheck( resumeCheck.isSelected() ? (Resume) checksumCombo.getSelectedItem() : Resume.OFF );
  }

  /**
   * Handle showing of component.
   */
  protected void handleComponentShown() {
    // Each time the tab is shown, the widgets are reloaded from the peer and the editable state is
    // reapplied, picking up changes made elsewhere.
    setPeer( mPeer );
    setEditable( mEditable );
  }

  /**
   * handle change of one of the delete checkbox 
   */
  protected void handleDeleteCheckActionPerformed() {
    if ( mPeer != null ){
      // The two checkboxes map onto one DeleteSource value: both selected, files only, directories
      // only, or neither.
      if ((mDeleteFilesCheck.isSelected() && ( mDeleteDirCheck.isSelected() ))){
        mPeer.setDeleteSource( DeleteSource.FILES_AND_DIRECTORIES );
      } else if ( mDeleteFilesCheck.isSelected() ) {
        mPeer.setDeleteSource( DeleteSource.FILES );
      } else if ( mDeleteDirCheck.isSelected() ) {
        mPeer.setDeleteSource( DeleteSource.EMPTY_DIRECTORIES );
      } else {
        mPeer.setDeleteSource( DeleteSource.OFF );
      }
    }
    updateFileHandlingCheckboxes();
  }

  /**
   * Process move after transfer check action.
   */
  protected void handleMoveAfterTransferCheckActionPerformed() {

    // The peer flag is set before the path is checked, so it changes even when the path is
    // invalid.
    if ( mPeer != null ){
      mPeer.setMoveAfterTransfer(mMoveAfterTransferCheck.isSelected());
    }

    if ( (mMoveAfterTransferCheck.isSelected()) ) {
      checkPathWritable( getMoveAfterTransferPath(), mMoveAfterTransferErrorLabel );
    }

    updateFileHandlingCheckboxes();
  }

  /**
   * Process move after transfer path browse action.
   */
  protected void handleMoveAfterTransferPathBrowseButtonActionPerformed() {
    // Opens at the current path, or with no start path when none is set. Cancelling (null) leaves
    // the field and the peer unchanged.
    final File dir =
        ViewUtils.showDirectoryDialog( getTopLevelAncestor(), Messages.getString(
            "CMFileHandlingTab.move-after-transfer.browse.dialog.title" ), FileDialog.LOAD, //$NON-NLS-1$
            getMoveAfterTransferPath() );
    if ( dir != null ) {
      // Setting the text also triggers the document listener, which validates the path. The peer
      // is then set here directly as well, without validation.
      mMoveAfterTransferPathField.setText( dir.getAbsolutePath() );
      if ( mPeer != null )
        mPeer.setMoveAfterTransferPath( dir.getAbsolutePath() );
    }
  }

  /**
   * Verify if the new path for move after transfer is writable. If not: display
   * message to user.
   */
  protected void handleMoveAfterTransferPathFieldChanged() {
    // Null when the move checkbox is hidden or unselected, or when the field is empty.
    // checkPathWritable then reports it as invalid.
    final String selectedDirectory = getMoveAfterTransferPath();
    // The peer receives the path only when it validates, so typing an invalid path leaves the
    // peer's previous path in place.
    if ( ( checkPathWritable( selectedDirectory, mMoveAfterTransferErrorLabel ) )
        && (mPeer != null) ) {
      mPeer.setMoveAfterTransferPath( selectedDirectory );
    }
  }

  /**
   * Process overwrite combobox event.
   */
  protected void handleOverwriteComboActionPerformed() {
    if ( mPeer != null )
      mPeer.setOverwrite( (Overwrite) overwriteCombo.getSelectedItem() );
  }

  /**
   * Process access time preservation checkbox action.
   */
  protected void handlePreserveAccessTimeCheckActionPerformed() {
    if ( mPeer != null )
      mPeer.setPreserveAccessTime( mPreserveAccessTimeCheck.isSelected() );
  }

  /**
   * Process modification time preservation checkbox action.
   */
  protected void handlePreserveModificationTimeCheckActionPerformed() {
    if ( mPeer != null )
      mPeer.setPreserveModificationTime( mPreserveModificationTimeCheck
          .isSelected() );
  }

  /**
   * Process owner preservation checkbox action.
   */
  protected void handlePreserveOwnerCheckActionPerformed() {
    if ( mPeer != null )
      mPeer.setPreserveOwnerAttrs( mPreserveOwnerCheck.isSelected() );
  }

  /**
   * Process source access time preservation checkbox action.
   */
  protected void handlePreserveSourceAccessTimeCheckActionPerformed() {
    if ( mPeer != null )
      mPeer.setPreserveSourceAccessTime( mPreserveSourceAccessTimeCheck
          .isSelected() );
  }

  /**
   * Process resume checkbox action.
   */
  protected void handleResumeCheckActionPerformed() {
    if ( mPeer != null )
      mPeer.setResumeCheck( (resumeCheck.isSelected()) ? (Resume) checksumCombo
          .getSelectedItem() : Resume.OFF );
    // The overwrite model depends on the resume checkbox, so the view is refreshed after every
    // toggle.
    updateResumeView();
  }

  /**
   * Sets up the user interface.
   */
  private void initGUI() {
    // Content sits in columns 2 and 5 and on the even rows 2 to 28; the other rows and columns are
    // gaps. For example, "4, 12, 2, 1" means column 4, row 12, spanning two columns and one row,
    // so checkboxes start in the gap column.
    final FormLayout fileHandlingTabLayout =
        new FormLayout( new ColumnSpec[] {
            FormFactory.UNRELATED_GAP_COLSPEC, // column1
            FormFactory.DEFAULT_COLSPEC, // column2
            FormFactory.LABEL_COMPONENT_GAP_COLSPEC, // column3
            FormFactory.UNRELATED_GAP_COLSPEC, // column4
            FormFactory.DEFAULT_COLSPEC, // column5
            FormFactory.UNRELATED_GAP_COLSPEC // column6
    }, new RowSpec[] {
        FormFactory.UNRELATED_GAP_ROWSPEC, // row1
        FormFactory.DEFAULT_ROWSPEC, // row2
        FormFactory.RELATED_GAP_ROWSPEC, // row3
        FormFactory.DEFAULT_ROWSPEC, // row4
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row5
        FormFactory.DEFAULT_ROWSPEC, // row6
        FormFactory.RELATED_GAP_ROWSPEC, // row7
        FormFactory.DEFAULT_ROWSPEC, // row8
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row9
        FormFactory.DEFAULT_ROWSPEC, // row10
        FormFactory.PARAGRAPH_GAP_ROWSPEC, // row11
        FormFactory.DEFAULT_ROWSPEC, // row12
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row13
        FormFactory.DEFAULT_ROWSPEC, // row14
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row15
        FormFactory.DEFAULT_ROWSPEC, // row16
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row17
        FormFactory.DEFAULT_ROWSPEC, // row18
        FormFactory.PARAGRAPH_GAP_ROWSPEC, // row19
        FormFactory.DEFAULT_ROWSPEC, // row20
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row21
        FormFactory.DEFAULT_ROWSPEC, // row22
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row23
        FormFactory.DEFAULT_ROWSPEC, // row24
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row25
        FormFactory.DEFAULT_ROWSPEC, // row26
        FormFactory.NARROW_LINE_GAP_ROWSPEC, // row27
        FormFactory.DEFAULT_ROWSPEC, // row28
        FormFactory.UNRELATED_GAP_ROWSPEC, // row29
    } );
    // Hidden components still reserve their rows and columns, so hiding the move-after-transfer
    // controls or the owner checkbox leaves a gap instead of shifting the rows below.
    fileHandlingTabLayout.setHonorsVisibility( false );

    setLayout( fileHandlingTabLayout );
    {
      resumeLabel = new JLabel();
      add(
          resumeLabel,
          new CellConstraints( "2, 2, 1, 1, right, center" ) ); //$NON-NLS-1$
      resumeLabel.setText( Messages
          .getString( "CMFileHandlingTab.resume.label" ) ); //$NON-NLS-1$
    }
    {
      resumeCheck = new JCheckBox();
      add(
          resumeCheck,
          new CellConstraints( "4, 2, 2, 1, left, fill" ) ); //$NON-NLS-1$
      resumeCheck.addActionListener( new ActionListener() {

        @Override
        public void actionPerformed( final ActionEvent e ) {
          handleResumeCheckActionPerformed();
        }
      } );
      resumeCheck
          .setText( Messages
              .getString( "CMFileHandlingTab.resume.incomplete-files.label" ) ); //$NON-NLS-1$
    }
    {
      overwriteCombo = new JComboBox<Overwrite>();
      add(
          overwriteCombo,
          new CellConstraints( "5, 10, 1, 1, left, fill" ) ); //$NON-NLS-1$
      overwriteCombo.addActionListener( new ActionListener() {

        @Override
        public void actionPerformed( final ActionEvent e ) {
          handleOverwriteComboActionPerformed();
        }
      } );
    }
    {
      overwriteLabel = new JLabel();
      add(
          overwriteLabel,
          new CellConstraints( "4, 8, 2, 1, left, fill" ) ); //$NON-NLS-1$
      overwriteLabel.setText( Messages
          .getString( "CMFileHandlingTab.overwrite.label" ) ); //$NON-NLS-1$
    }
    {
      checksumLabel = new JLabel();
      add(
          checksumLabel,
          new CellConstraints( "4, 4, 2, 1, left, fill" ) ); //$NON-NLS-1$
      checksumLabel.setText( Messages
          .getString( "CMFileHandlingTab.checksum.label" ) ); //$NON-NLS-1$
    }
    {
      checksumCombo = new JComboBox<Resume>();
      add(
          checksumCombo,
          new CellConstraints( "5, 6, 1, 1, left, fill" ) ); //$NON-NLS-1$
      checksumCombo.addActionListener( new ActionListener() {

        @Override
        public void actionPerformed( final ActionEvent e ) {
          handleChecksumComboActionPerformed();
        }
      } );
    }

    final JLabel attrLabel = new JLabel();
    add( attrLabel, new CellConstraints( "2, 12, 1, 1, right, center" ) ); //$NON-NLS-1$
    attrLabel.setText( Messages
        .getString( "CMFileHandlingTab.file-attributes.label" ) ); //$NON-NLS-1$

    mPreserveAccessTimeCheck = new JCheckBox( Messages.getString( "CMFileHandlingTab.preserve-access-time.label" ) ); //$NON-NLS-1$
    mPreserveAccessTimeCheck.setToolTipText( Messages.getString( "CMFileHandlingTab.preserve-access-time.tooltip" ) ); //$NON-NLS-1$
    add( mPreserveAccessTimeCheck, "4, 12, 2, 1, left, fill" ); //$NON-NLS-1$
    mPreserveAccessTimeCheck.addActionListener( new ActionListener() {
      public void actionPerformed( final ActionEvent e ) {
        handlePreserveAccessTimeCheckActionPerformed();
      }
    } );

    mPreserveModificationTimeCheck = new JCheckBox( Messages.getString( "CMFileHandlingTab.preserve-modification-time.label" ) ); //$NON-NLS-1$
    mPreserveModificationTimeCheck.setToolTipText( Messages.getString( "CMFileHandlingTab.preserve-modification-time.tooltip" ) ); //$NON-NLS-1$
    add( mPreserveModificationTimeCheck, "4, 14, 2, 1, left, fill" ); //$NON-NLS-1$
    mPreserveModificationTimeCheck.addActionListener( new ActionListener() {
      public void actionPerformed( final ActionEvent e ) {
        handlePreserveModificationTimeCheckActionPerformed();
      }
    } );

    mPreserveSourceAccessTimeCheck = new JCheckBox( Messages.getString( "CMFileHandlingTab.preserve-source-access-time.label" ) ); //$NON-NLS-1$
    mPreserveSourceAccessTimeCheck.setToolTipText( Messages.getString( "CMFileHandlingTab.preserve-source-access-time.tooltip" ) ); //$NON-NLS-1$
    add( mPreserveSourceAccessTimeCheck, "4, 16, 2, 1, left, fill" ); //$NON-NLS-1$
    mPreserveSourceAccessTimeCheck.addActionListener( new ActionListener() {
      public void actionPerformed( final ActionEvent e ) {
        handlePreserveSourceAccessTimeCheckActionPerformed();
      }
    } );

    mPreserveOwnerCheck = new JCheckBox();
    add( mPreserveOwnerCheck, "4, 18, 2, 1, left, fill" ); //$NON-NLS-1$
    mPreserveOwnerCheck.addActionListener( new ActionListener() {
      public void actionPerformed( final ActionEvent e ) {
        handlePreserveOwnerCheckActionPerformed();
      }
    } );
    mPreserveOwnerCheck.setText( Messages.getString( "CMFileHandlingTab.preserve-owner.label" ) ); //$NON-NLS-1$

    final JLabel deleteLabel = new JLabel();
    add(deleteLabel, "2, 20, right, center"); //$NON-NLS-1$
    deleteLabel.setText( Messages.getString( "CMFileHandlingTab.delete.label" ) ); //$NON-NLS-1$

    mDeleteFilesCheck = new JCheckBox();
    add(mDeleteFilesCheck, "4, 20, 2, 1, left, fill"); //$NON-NLS-1$
    mDeleteFilesCheck.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        handleDeleteCheckActionPerformed();
      }
    });
    mDeleteFilesCheck.setText( Messages.getString( "CMFileHandlingTab.auto-delete-sources.check" ) ); //$NON-NLS-1$

    mMoveAfterTransferCheck = new JCheckBox();
    add(mMoveAfterTransferCheck, "4, 22, 2, 1, left, fill"); //$NON-NLS-1$
    mMoveAfterTransferCheck.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        handleMoveAfterTransferCheckActionPerformed();
      }
    });
    mMoveAfterTransferCheck.setText( Messages.getString( "CMFileHandlingTab.move-after-transfer.check" ) ); //$NON-NLS-1$

    mMovePanel = new JPanel();
    add(mMovePanel, "5, 24, left, fill"); //$NON-NLS-1$
    mMovePanel.setLayout(new BoxLayout(mMovePanel, BoxLayout.X_AXIS));

    mMoveAfterTransferPathField = new JTextField();
    mMoveAfterTransferPathField.setColumns( 30 );
    mMovePanel.add(mMoveAfterTransferPathField);

    mhorizontalStrut = Box.createHorizontalStrut(5);
    mMovePanel.add(mhorizontalStrut);

    mMoveAfterTransferPathBrowseButton = new JButton(
        Messages.getString( "CMFileHandlingTab.move-after-transfer.browse.button" ) ); //$NON-NLS-1$
    mMovePanel.add(mMoveAfterTransferPathBrowseButton);
    // Clicking Browse does not trigger the input verifier of the component that currently has
    // focus.
    mMoveAfterTransferPathBrowseButton.setVerifyInputWhenFocusTarget( false );

    mhorizontalGlue = Box.createHorizontalGlue();
    mMovePanel.add(mhorizontalGlue);
    mMoveAfterTransferPathBrowseButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        handleMoveAfterTransferPathBrowseButtonActionPerformed();
      }
    });
    // Fires on every keystroke and on programmatic setText. setText on a non-empty field fires
    // both a remove and an insert, so the handler runs twice.
    mMoveAfterTransferPathField.getDocument()
        .addDocumentListener( new DocumentListener() {

          public void changedUpdate( final DocumentEvent pE ) {
            handleMoveAfterTransferPathFieldChanged();
          }

          public void insertUpdate( final DocumentEvent pE ) {
            handleMoveAfterTransferPathFieldChanged();
          }

          public void removeUpdate( final DocumentEvent pE ) {
            handleMoveAfterTransferPathFieldChanged();
          }
        } );


    // Starts as a single space so the label keeps one line of height even before any error is
    // shown.
    mMoveAfterTransferErrorLabel = new JLabel( CMFileHandlingTab.DEFAULT_EMPTY_LABEL );
    // Opaque so the label paints its own background.
    mMoveAfterTransferErrorLabel.setOpaque( true );
    mMoveAfterTransferErrorLabel.setForeground(Color.RED);
    add(mMoveAfterTransferErrorLabel, "5, 26, left, fill"); //$NON-NLS-1$

    mDeleteDirCheck = new JCheckBox();
    add(mDeleteDirCheck, "4, 28, 2, 1, left, fill"); //$NON-NLS-1$
    mDeleteDirCheck.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        handleDeleteCheckActionPerformed();
      }
    });
    mDeleteDirCheck.setText( Messages.getString( "CMFileHandlingTab.auto-delete-source-directories.check" ) ); //$NON-NLS-1$

    addComponentListener( new ComponentAdapter() {

      /*
       * (non-Javadoc)
       * @see java.awt.event.ComponentAdapter#componentShown(java.awt.event.ComponentEvent)
       */
      @Override
      public void componentShown( final ComponentEvent pE ) {
        handleComponentShown();
      }
    } );
  }

  /**
   * Utility method for checking if an option is supported depending on the
   * excluded options of the current peer.
   * 
   * @param pOption
   *          the option to check.
   * @return true if option is supported, that is, if it is not excluded.
   */
  private boolean isOptionSupported(
      final Peer.TransferOption pOption ) {
    return Peer.TransferOption.isSupported( getExcludedTransferOptions(), pOption );
  }

  @Override
  public void setEditable( final boolean pEditable ) {
    mEditable = pEditable;
    // The resume and attribute updates run after the general editable pass, so options the peer
    // excludes get their enabled state last.
    ViewUtils.setContentsEditable( this, pEditable );
    updateResumeView();
    updatePreserveAttsView();
  }

  /**
   * Set move after transfer path. If pPath is null or blank, then a blank string
   * should be rendered instead.
   * 
   * @param pPath
   */
  protected void setMoveAfterTransferPath( final String pPath ) {
    // blank string if null, or blank string if path is blank
    final boolean isSelectedMoveAfterTransferPath = pPath != null && !pPath.trim().isEmpty();

    // A null or blank path is shown as an empty field. Any other text is kept as given, untrimmed.
    final String validPath = isSelectedMoveAfterTransferPath ? pPath : "";

    mMoveAfterTransferPathField.setText( validPath );
  }

  /**
   * Set visibility of move after transfer configuration elements. Child classes
   * overriding this method should be sure to keep this overridden logic.
   * 
   * @param pVisible
   *          whether to make visible or not.
   */
  protected void setMoveAfterTransferVisible( final boolean pVisible ) {

    // Subclasses overriding this must keep these calls. updateFileHandlingCheckboxes then resyncs
    // the path field and Browse button with the checkbox's selection.
    mMoveAfterTransferErrorLabel.setVisible( pVisible );

    mMoveAfterTransferCheck.setVisible( pVisible );

    mMoveAfterTransferPathField.setVisible( pVisible );

    mMoveAfterTransferPathBrowseButton.setVisible( pVisible );

    updateFileHandlingCheckboxes();
  }

  @Override
  public void setPeer( final Peer pPeer ) {
    // The peer is stored before any widget is set, because setting the combos and checkboxes fires
    // handlers that write back to mPeer. A null peer is stored but leaves the widgets showing
    // their previous values.
    mPeer = pPeer;
    if ( pPeer == null )
      return;
    // The resume checkbox must be set before updateResumeView, which reads it to pick the
    // overwrite model.
    resumeCheck.setSelected( pPeer.getResumeCheck() != Resume.OFF );
    // The peer's overwrite strategy is read before updateResumeView writes the combo's old
    // selection into the peer, and shown once the model matching the resume setting is installed.
    final Overwrite overwrite = pPeer.getOverwrite();
    // display resume check strategy
    checksumCombo.setSelectedItem( pPeer.getResumeCheck() );
    updateResumeView();
    overwriteCombo.setSelectedItem( overwrite );
    mPreserveAccessTimeCheck.setSelected( pPeer.isPreserveAccessTime() );
    mPreserveModificationTimeCheck.setSelected( pPeer
        .isPreserveModificationTime() );
    mPreserveOwnerCheck.setSelected( pPeer.isPreserveOwnerAttrs() );
    mPreserveSourceAccessTimeCheck.setSelected( pPeer
        .isPreserveSourceAccessTime() );
    updatePreserveAttsView();
    mDeleteFilesCheck.setSelected( pPeer.getDeleteSource() == DeleteSource.FILES
        || pPeer.getDeleteSource() == DeleteSource.FILES_AND_DIRECTORIES  );
    mDeleteDirCheck.setSelected( pPeer.getDeleteSource() == DeleteSource.EMPTY_DIRECTORIES
        || pPeer.getDeleteSource() == DeleteSource.FILES_AND_DIRECTORIES  );
    mMoveAfterTransferCheck.setSelected( pPeer.isMoveAfterTransfer() );

    // Setting the field text fires the path document listener. That listener validates the path
    // and may show an error, which updateFileHandlingCheckboxes below then corrects.
    setMoveAfterTransferPath(pPeer.getMoveAfterTransferPath());

    updateFileHandlingCheckboxes();
    // Runs last so that it overrides the visibility set in the constructor. The owner checkbox
    // needs this machine to be Unix and the peer's OS to be LINUX or MAC.
    mPreserveOwnerCheck.setVisible(
        SystemUtils.IS_OS_UNIX && ( pPeer.getOs() == MiscUtils.Os.LINUX || pPeer.getOs() == MiscUtils.Os.MAC ) );
  }

  /**
   * Adjust check boxes enabled/selected state according with users selection.
   */
  protected void updateFileHandlingCheckboxesImpl() {
    // Delete-files and move-after-transfer are mutually exclusive: selecting one disables the
    // other. If both arrive selected, for example from a peer, move wins: delete-files is cleared
    // and disabled, on the peer too, and move stays enabled.
    mDeleteFilesCheck.setEnabled( mMoveAfterTransferCheck.isSelected() ? false : true );
    mMoveAfterTransferCheck.setEnabled( mDeleteFilesCheck.isSelected() ? false : true );
    if( mMoveAfterTransferCheck.isSelected() && mDeleteFilesCheck.isSelected() ){
      mDeleteFilesCheck.setEnabled( false );
      mDeleteFilesCheck.setSelected( false );
      if ( mPeer != null )
        mPeer.setDeleteSource( mDeleteDirCheck.isSelected() ? DeleteSource.EMPTY_DIRECTORIES : DeleteSource.OFF );
      mMoveAfterTransferCheck.setEnabled( true );
    }

    mMoveAfterTransferPathField.setVisible( mMoveAfterTransferCheck
        .isVisible() && mMoveAfterTransferCheck.isSelected() );
    mMoveAfterTransferPathBrowseButton.setVisible( mMoveAfterTransferCheck.isVisible() &&
        mMoveAfterTransferCheck.isSelected());

    if( (mMoveAfterTransferCheck.isVisible()) && (mMoveAfterTransferCheck.isSelected()) ){
      checkPathWritable( getMoveAfterTransferPath(), mMoveAfterTransferErrorLabel );
    } else {
      mMoveAfterTransferErrorLabel.setVisible( false );
    }
  }

  /**
   * This lets any task following checkbox activation to be handled by the UI
   * later, so changes to the enabled checkboxes are used properly.
   */
  protected void updateFileHandlingCheckboxes() {
    // The update runs after the current event has finished, so it sees the final selected state of
    // both checkboxes. It also runs after any path-field events that setText causes in setPeer, so
    // an error raised while the move checkbox is unselected gets hidden again.
    SwingUtilities.invokeLater( new Runnable() {

      public void run() {
        updateFileHandlingCheckboxesImpl();
      }
    } );
  }

  /**
   * Adjust preserve attributes view components based on optional exclude file
   * transfer options.
   */
  protected void updatePreserveAttsView() {
    // This method only disables and clears. It never re-enables, and it also clears the matching
    // values on the peer.
    if ( !isOptionSupported( Peer.TransferOption.FILE_ATTR_PRESERVE_TS ) ) {
      mPreserveAccessTimeCheck.setSelected( false );
      mPreserveAccessTimeCheck.setEnabled( false );
      mPreserveModificationTimeCheck.setSelected( false );
      mPreserveModificationTimeCheck.setEnabled( false );
      mPreserveSourceAccessTimeCheck.setSelected( false );
      mPreserveSourceAccessTimeCheck.setEnabled( false );
      if (mPeer != null) {
        mPeer.setPreserveAccessTime( false );
        mPeer.setPreserveModificationTime( false );
        mPeer.setPreserveSourceAccessTime( false );
      }
    }
    if ( !isOptionSupported( Peer.TransferOption.FILE_ATTR_PRESERVE_OWNER ) ) {
      mPreserveOwnerCheck.setSelected( false );
      mPreserveOwnerCheck.setEnabled(false);
      if (mPeer != null) {
        mPeer.setPreserveOwnerAttrs( false );
      }
    }
  }

  /**
   * Return reference to overwrite default model. This reference is made
   * overridable to enable change in descendent class.
   * 
   * @return the default overwrite model
   */
  ComboBoxModel<Overwrite> getOverwriteDefault() {
    // Package-private accessors that updateResumeView uses instead of the static fields, so a
    // subclass can substitute its own models.
    return OVERWRITE_DEFAULT;
  }

  /**
   * Return reference to overwrite without time stamp model. This reference is
   * made overridable to enable change in descendent class.
   * 
   * @return the overwrite model without the time stamp option
   */
  ComboBoxModel<Overwrite> getOverwriteNoTimeStamp() {
    return OVERWRITE_NO_TIME_STAMP;
  }

  /**
   * Return reference to overwrite without "different" model. This reference is
   * made overridable to enable change in descendent class.
   * 
   * @return the overwrite model without the "different" option
   */
  ComboBoxModel<Overwrite> getOverwriteNoDiff() {
    return OVERWRITE_NO_DIFF;
  }

  /**
   * Adjust resume view components based on optional exclude file transfer
   * options.
   */
  protected void updateResumeView() {
    boolean withChecksum = true;
    // handle resume
    if ( !isOptionSupported( Peer.TransferOption.RESUME_INCOMPLETE_FILE ) ) {
      resumeLabel.setEnabled( false );
      resumeCheck.setSelected( false );
      resumeCheck.setEnabled( false );
      checksumLabel.setEnabled( false );
      checksumCombo.setEnabled( false );
      if ( mPeer != null ) {
        mPeer.setResumeCheck( Resume.OFF );
      }
    } else {
      resumeLabel.setEnabled( true );
      // Without checksum support, resume is fixed to file attributes. withChecksum stays false so
      // the block below cannot re-enable the combo. setSelectedItem fires the combo's action
      // listener, which pushes FILE_ATTRIBUTES to the peer when resume is checked.
      if ( !isOptionSupported( Peer.TransferOption.RESUME_CHECKSUM ) ) {
        withChecksum = false;
        checksumCombo.setSelectedItem( Resume.FILE_ATTRIBUTES );
        checksumCombo.setEnabled( false );
      }
    }
    // The checksum controls are enabled only while resume is both enabled and checked.
    if ( resumeCheck.isEnabled() && withChecksum ) {
      checksumLabel.setEnabled( resumeCheck.isSelected() );
      checksumCombo.setEnabled( resumeCheck.isSelected() );
    }
    // handle overwrite
    final Object selected = overwriteCombo.getSelectedItem();
    // The overwrite choices follow the resume setting. With resume on and timestamps supported,
    // the full list is used. With resume on and timestamps excluded, the list without the
    // time-stamp option is used. With resume off, the list without "different" is used.
    if ( resumeCheck.isSelected() ) {
      if ( !isOptionSupported( Peer.TransferOption.FILE_ATTR_PRESERVE_TS ) ) {
        // The model is replaced only when it differs by identity, which avoids needless model
        // events and selection resets.
        if ( overwriteCombo.getModel() != getOverwriteNoTimeStamp() ) {
          overwriteCombo.setModel( getOverwriteNoTimeStamp() );
        }
      } else {
        if ( overwriteCombo.getModel() != getOverwriteDefault() ) {
          overwriteCombo.setModel( getOverwriteDefault() );
        }
      }
    } else {
      if ( overwriteCombo.getModel() != getOverwriteNoDiff() ) {
        overwriteCombo.setModel( getOverwriteNoDiff() );
      }
    }
    overwriteCombo.invalidate();
    overwriteCombo.setSelectedItem( selected );
  }

  protected JCheckBox mDeleteFilesCheck;
  private boolean mEditable;
  protected JButton mMoveAfterTransferPathBrowseButton;

  protected JCheckBox mMoveAfterTransferCheck;

  protected JLabel mMoveAfterTransferErrorLabel;

  protected JPanel mMovePanel;

  protected JTextField mMoveAfterTransferPathField;

  protected Peer mPeer = null;
  protected JCheckBox mPreserveAccessTimeCheck;
  protected JCheckBox mPreserveModificationTimeCheck;
  protected JCheckBox mPreserveOwnerCheck;

  protected JCheckBox mPreserveSourceAccessTimeCheck;

  protected Component mhorizontalStrut;

  protected Component mhorizontalGlue;

  protected JCheckBox mDeleteDirCheck;

  protected JComboBox<Resume> checksumCombo;
  protected JLabel checksumLabel;
  protected JComboBox<Overwrite> overwriteCombo;
  protected JLabel overwriteLabel;
  protected JCheckBox resumeCheck;
  protected JLabel resumeLabel;

  @Override
  public boolean validateInput( final boolean p_ShowToUser ) {

    // Reads the field text directly, so the path is checked even if the checkbox is hidden. Errors
    // always go to the inline label, whatever p_ShowToUser is.
    if ((mMoveAfterTransferCheck.isSelected()) &&
        (!checkPathWritable( mMoveAfterTransferPathField.getText(), mMoveAfterTransferErrorLabel ))){
      //just show, don't display alert popups
      return false;
    }
    return true;
  }
}
