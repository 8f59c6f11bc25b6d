/*
 * A Swing panel that lists key pairs in a table and shows the public key of the one selected pair
 * in a read-only text area below it, with copy and export buttons. The table, the toolbar actions
 * and the selection all come from the shared KeyPairListPM, so a row selection in the table
 * reaches handleSelectionChanged through the pm's selection model. handleSelectionChanged may ask
 * for a passphrase to decrypt the pair, fills the text area, and enables copy and export only when
 * that text is non-empty. Both buttons act on the displayed text, not on the key pair itself.
 */
package keys;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPairListView extends JPanel
{

	/**
	 * Puts the trimmed public-key text on the system clipboard; its label and mnemonic come from
	 * the keys resource bundle.
	 */
	private final class CopyToClipboardAction extends AbstractAction
	{
		private CopyToClipboardAction()
		{
			super( Messages.getString("KeyPairListView.copy-to-clipboard.action") );
			putValue(Action.MNEMONIC_KEY, Messages.getMnemonic("KeyPairListView.copy-to-clipboard.action.mnemonic"));
		}


		public void actionPerformed(ActionEvent e)
		{
			handleCopyActionPerformed( e );
		}
	}

	/**
	 * Writes the trimmed public-key text to a file the user picks; its label and mnemonic come
	 * from the resource bundle.
	 */
	private final class ExportToFileAction extends AbstractAction
	{
		private ExportToFileAction()
		{
			super( Messages.getString("KeyPairListView.export-to-file.action"));
			putValue(Action.MNEMONIC_KEY, Messages.getMnemonic("KeyPairListView.export-to-file.action.mnemonic"));
		}


		public void actionPerformed(ActionEvent e)
		{
			handleExportActionPerformed( e );
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger( KeyPairListView.class );

	private CopyToClipboardAction mCopyAction;

	private ExportToFileAction mExportAction;

	/**
	 * Handed to the file dialog as its default directory, so the next export opens where the last
	 * one went; null until a file is first chosen.
	 */
	private File mLastExportDirectory;

	/**
	 * Owns the list model, the selection model and the toolbar actions; the key table is given
	 * this same selection model.
	 */
	private final KeyPairListPM pm;

	/**
	 * Holds the public key of the single selected pair, or is empty; the copy and export handlers
	 * read from here.
	 */
	private JTextArea publicKeyTextArea;

	public KeyPairListView()
	{
		this( new KeyPairListPM() );
	}

	/**
	 * initGUI runs first so the text area and both actions exist before any selection event can
	 * arrive.
	 */
	public KeyPairListView(KeyPairListPM _pm)
	{
		pm = _pm;
		initGUI();
		
		// Each selection change refreshes the key text and the enabled state of copy and export.
		_pm.getSelectionModel().addListSelectionListener( new ListSelectionListener()
		{
			
			public void valueChanged(ListSelectionEvent e)
			{
				handleSelectionChanged( e );
			}
		} );
	}

	private void handleCopyActionPerformed(ActionEvent e)
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The owner callback ignores losing clipboard ownership; the action is disabled while the
		// text is empty, so an empty copy is not normally offered.
		clipboard.setContents( new StringSelection( publicKeyTextArea.getText().trim() ), new ClipboardOwner()
			{
				public void lostOwnership(Clipboard clipboard, Transferable contents)
				{
					//nop
				}} );

	}

	private void handleExportActionPerformed(ActionEvent e)
	{
		File destFile = ViewUtils.showFileDialog( getTopLevelAncestor(), Messages
				.getString("KeyPairListView.export-to-file.action.filedialog.title"), // dialog title
				1,
				mLastExportDirectory ); // default directory

		// A null file means the dialog was cancelled; nothing is written and the remembered
		// directory is kept.
		if (destFile == null) {
			return;
		}
		
		// Stored before writing, so the directory is remembered even if the write below fails.
		mLastExportDirectory = destFile.getParentFile();
		
		try {
			// The trimmed key is written as UTF-8; an IOException is logged and shown in a dialog
			// over the top-level window, with no retry.
			FileUtils.writeToFile(destFile, publicKeyTextArea.getText().trim(), "UTF-8"); // $NON-NLS-1$
		} catch (IOException io) {
			ViewUtils.logAndShowError(LOGGER, getTopLevelAncestor(), null, io);
		}
	}

	private void handleSelectionChanged(final ListSelectionEvent e)
	{
		// initGUI passes a null event, which counts as final. Adjusting events come while a
		// selection is still changing, and skipping them avoids a passphrase prompt partway
		// through.
		if ( e != null && e.getValueIsAdjusting() )
		{
			// ignore all adjusting events
			return;
		}

		String text = ""; // $NON-NLS-1$
		
		final KeyPair[] pairs = pm.getSelectedValues();
		KeyPair keyPair = pm.getSelectedValue();
		
		// A key is shown only when exactly one row is selected; e.g. with two rows selected,
		// pairs.length is 2, text stays "" and both actions are disabled.
		if (pairs != null && pairs.length == 1 && keyPair != null) {
			
			// Prompts again while the pair is encrypted and still has no public key. It stops on
			// Cancel (null), on an IOException, or once decrypt yields a key. An empty entry comes
			// back as "", not null, so decrypt is tried with it.
			while ((keyPair.getPublicKey() == null) && keyPair.isEncrypted()) {
				String passphrase = JOptionPane.showInputDialog(this,
						Messages.getString("KeyPairListView.passphrase-dialog.label"), // $NON-NLS-1$
						Messages.getString("KeyPairListView.passphrase-dialog.title"), // $NON-NLS-1$
						JOptionPane.QUESTION_MESSAGE);
	
				if (passphrase == null) {
					// passphrase not given, exit
					break;
				}
				
				try {
					keyPair.decrypt(passphrase);
				} catch (IOException ex) {
					// After one failed decrypt the loop ends, so another attempt needs a fresh
					// selection event.
					String msg = Messages.getMessage("generate-public-key-file.error", ex.getLocalizedMessage()); // $NON-NLS-1$
					LOGGER.error(msg);
					JOptionPane.showMessageDialog(this, msg,
							Messages.getString("error.dialog.title"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
					break;
				}
				
				// continue until we either have a public key, or we've cancelled or failed
			} // while

			// After a cancel or a failure the pair may still have no public key; null becomes ""
			// so the length check below works.
			text = keyPair.getPublicKey();
			
			if (text == null) {
				text = ""; // $NON-NLS-1$
			} 
		} // if
		
		publicKeyTextArea.setText( text );	
		
		final boolean actionsEnabled = text.length() > 0;
		
		mCopyAction.setEnabled(actionsEnabled);
		mExportAction.setEnabled(actionsEnabled);

	}

	private void initGUI()
	{
		// One growing column. The rows are the toolbar, the table (150px, growing), an unrelated
		// gap, the label, the key area (100px with shrink priority 0) and the button row.
		setLayout( new MigLayout( "", "[grow]", "[][150px, grow]unrel[][100px,shrinkprio 0][]" ) ); // $NON-NLS-1$ // $NON-NLS-2$

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable( false );
		toolBar.setBorder( Borders.TOOL_BAR_BORDER );
		add( toolBar, "cell 0 0,growx,aligny top" ); // $NON-NLS-1$

		// Each toolbar button shows only its icon: the text is cleared, and the rollover icon is
		// taken from the pm's action.
		AsAction importAction = pm.getImportAction();
		AsToolbarButton importButton = new AsToolbarButton(importAction);
		importButton.setText(""); // $NON-NLS-1$
		importButton.setRolloverIcon(importAction.getRolloverIcon());
		toolBar.add(importButton);
		QaInstrumentation.ensureNamedButton(this, importButton, importAction);
		
		AsAction addAction = pm.getNewAction();
		AsToolbarButton addButton = new AsToolbarButton( addAction );
		addButton.setText( "" ); // $NON-NLS-1$
		addButton.setRolloverIcon( addAction.getRolloverIcon() );
		toolBar.add( addButton );
		QaInstrumentation.ensureNamedButton( this, addButton, addAction );

		AsAction removeAction = pm.getDeleteAction();
		AsToolbarButton removeButton = new AsToolbarButton( removeAction );
		removeButton.setText( "" ); // $NON-NLS-1$
		removeButton.setRolloverIcon( removeAction.getRolloverIcon() );
		toolBar.add( removeButton );
		QaInstrumentation.ensureNamedButton( this, removeButton, removeAction );

		AsAction editAction = pm.getEditAction();
		AsToolbarButton editButton = new AsToolbarButton( editAction );
		editButton.setText( "" ); // $NON-NLS-1$
		editButton.setRolloverIcon( editAction.getRolloverIcon() );
		toolBar.add( editButton );
		QaInstrumentation.ensureNamedButton( this, editButton, editAction );

		JScrollPane keyTableScroll = new JScrollPane();
		add( keyTableScroll, "cell 0 1,grow" ); // $NON-NLS-1$
		QaInstrumentation.ensureNamedComponent( this, keyTableScroll, "keyTableScroll" ); // $NON-NLS-1$

		// The table model wraps the pm's list model. Giving the table the pm's selection model
		// makes its row selection the one handleSelectionChanged reads. Double-click handling also
		// comes from the pm.
		JTable keyTable = new AsTable(Helpers.createKeyPairTableModel(pm.getListModel()));
		keyTable.setSelectionModel( pm.getSelectionModel() );
		keyTable.addMouseListener( pm.getDoubleClickHandler() );

		TableColumnModel columnModel = keyTable.getColumnModel();
		// These lines require the model to have at least three columns. Columns 1 and 2 are capped
		// at 100px, and column 2 uses the boolean renderer from utils.Helpers.
		columnModel.getColumn( 1 ).setMaxWidth( 100 );
		columnModel.getColumn( 2 ).setMaxWidth( 100 );
		columnModel.getColumn( 2 ).setCellRenderer( utils.Helpers.createBooleanTableCellRenderer() );

		keyTableScroll.setViewportView( keyTable );
		QaInstrumentation.ensureNamedComponent( this, keyTable, "keyTable" ); // $NON-NLS-1$

		JLabel publicKeyLabel = new JLabel( Messages.getString("KeyPairListView.public-key.label")); // $NON-NLS-1$
		add( publicKeyLabel, "cell 0 2" ); // $NON-NLS-1$


		JScrollPane publicKeyScroll = new JScrollPane();
		add( publicKeyScroll, "cell 0 3,grow" ); // $NON-NLS-1$
		QaInstrumentation.ensureNamedComponent( this, publicKeyScroll, "publicKeyScroll" ); // $NON-NLS-1$

		publicKeyTextArea = new JTextArea();
		publicKeyTextArea.setEditable( false );
		publicKeyTextArea.setLineWrap( true );
		publicKeyScroll.setViewportView( publicKeyTextArea );

		// The action fields are assigned inside these constructor calls; they must be set before
		// handleSelectionChanged(null) below enables or disables them.
		JButton copyButton = new JButton( mCopyAction = new CopyToClipboardAction() );

		// flowx places copy and export side by side in the last row.
		add( copyButton, "flowx,cell 0 4" ); // $NON-NLS-1$
		QaInstrumentation.ensureNamedButton( this, copyButton, mCopyAction );

		JButton exportButton = new JButton( mExportAction = new ExportToFileAction() );
		add( exportButton, "flowx,cell 0 4" ); // $NON-NLS-1$
		QaInstrumentation.ensureNamedButton( this, exportButton, mExportAction );

		JButton sendButton = new JButton(Messages.getString("KeyPairListView.mail.send-to.button"));
		sendButton.setVisible( false );
		add( sendButton, "cell 0 4" ); // $NON-NLS-1$

		// Sets the initial text and button state from whatever the pm already has selected; with
		// no selection, both actions start disabled.
		handleSelectionChanged( null );
		QaInstrumentation.ensureNamedFields( this, true );
	}


}
