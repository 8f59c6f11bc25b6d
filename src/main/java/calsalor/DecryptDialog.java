/*
 * Shows a dialog that lists encrypted files and decrypts them one at a time with an external
 * program on a background thread. init gives each input a FileRow whose output path is the input
 * path with the ".solrafen-env" suffix removed. showAndStart then asks for a password and starts a
 * Worker. For each file, the Worker launches the program, polls every 100 ms until processFinished
 * sets its flag, and posts Updater tasks to the event thread to refresh the row's status cell and
 * the overall bar. The table model reads the shared rows and files arrays, and the Cancel button
 * sets isCanceled, which the Worker checks while polling.
 */
package calsalor;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.ProcessListener;
import solrafen.frameworks.util.ProcessUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

import view.RequestFocusListener;

public class DecryptDialog extends JDialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(DecryptDialog.class);

	private static final long serialVersionUID = -2396140477813273511L;

	/**
	 * Table columns: index is the model column number and width the preferred pixel width applied
	 * in initComponents.
	 */
	private enum Columns {
		FILE_NAME(Messages.getString("DecryptDialog.table.file.column"), 0, 100), //$NON-NLS-1$
		STATUS(Messages.getString("DecryptDialog.table.status.column"), 1, 50); //$NON-NLS-1$

		public int index;
		public int width;

		// This method is called only if there is a match, so not handling getting exceptions
		public static Columns get(int index) {
			// getColumnName depends on this lookup, so every constant needs a distinct index from
			// 0 to getColumnCount() - 1.
			for (Columns column : Columns.values()) {
				if (column.index == index) {
					return column;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return this.name;
		}

		private String name;

		Columns(String name, int index, int width) {
			this.name = name;
			this.index = index;
			this.width = width;
		}
	}

	/**
	 * Maps the external program's exit code to the localized message shown in an errored row's
	 * status cell.
	 */
	private enum DecryptError {
		COMMAND(1, Messages.getString("DecryptDialog.decrypt.general.error")), //$NON-NLS-1$
		WRITE(2, Messages.getString("DecryptDialog.decrypt.write.error")), //$NON-NLS-1$
		READ(3, Messages.getString("DecryptDialog.decrypt.read.error")), //$NON-NLS-1$
		CORRUPT(4, Messages.getString("DecryptDialog.decrypt.corrupt.error")), //$NON-NLS-1$
		PASSWORD(5, Messages.getString("DecryptDialog.decrypt.bad-password.error")); //$NON-NLS-1$
                /**
                 * Only called for a nonzero code: 2 to 5 map to their own constant, and any other
                 * value, such as 1 or 7, falls back to COMMAND.
                 */
                static DecryptError getError(int code) {
			if (code == WRITE.code) {
				return WRITE;
			}
			if (code == READ.code) {
				return READ;
			}
			if (code == CORRUPT.code) {
				return CORRUPT;
			}
			if (code == PASSWORD.code) {
				return PASSWORD;
			}
			return COMMAND;
		}

		int code;

		String description;

		DecryptError(int code, String description) {
			this.code = code;
			this.description = description;
		}
	}

	/**
	 * Display state for one row; file holds the decrypted output path, while the encrypted input
	 * stays in files at the same index.
	 */
	private class FileRow {
		Status status = Status.WAITING;
		File file = null;
		String errorMessage = ""; //$NON-NLS-1$
	}

	/**
	 * Reads rows and files directly; the row count comes from files.length, which matches rows
	 * because init sizes rows from files.
	 */
	private class MyTableModel extends AbstractTableModel {
                private static final long serialVersionUID = -7711762154153278337L;

		@Override
		public int getColumnCount() {
			return Columns.values().length;
		}

		@Override
		public String getColumnName(int column) {
			return Columns.get(column).toString();
		}

		@Override
		public int getRowCount() {
			return files.length;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Column 0 shows the output file's name, i.e. the input name without its encrypted
			// suffix.
			if (column == 0) {
				return rows[row].file.getName();
			} 
			// While decrypting, the status cell is an Integer percent: output size * 100 / input
			// size, with max(1, ...) avoiding division by zero on an empty input; 300 of 1200
			// bytes gives 25, which the renderer draws as a progress bar.
			if (rows[row].status == Status.DECRYPTING) {
				return new Integer((int)(rows[row].file.length() * 100 / Math.max(1, files[row].length())));
			}
			// Errored rows show the DecryptError message; otherwise the Status itself, whose
			// toString is the localized text.
			if (rows[row].status == Status.ERROR) {
				return rows[row].errorMessage;
			}
			return rows[row].status;
		}
	}

	/**
	 * Row states: WAITING initially, DECRYPTING while its process runs, then DONE or ERROR from
	 * the exit code.
	 */
	private enum Status {
		DECRYPTING(Messages.getString("DecryptDialog.status.decrypting")), DONE(Messages.getString("DecryptDialog.status.done")), //$NON-NLS-1$ //$NON-NLS-2$
		ERROR(Messages.getString("DecryptDialog.status.error")), WAITING(Messages.getString("DecryptDialog.status.waiting")); //$NON-NLS-1$ //$NON-NLS-2$

		private String desc;

		private Status(String desc) {
			this.desc = desc;
		}

		@Override
		public String toString() {
			return this.desc;
		}
	}

	/**
	 * Runs on its own thread and is also the listener given to each launched process, so
	 * processFinished records the exit code and releases the polling loop.
	 */
	private class Worker implements Runnable, ProcessListener {

		/**
		 * Atomic because it is set from the listener callback and read by the polling loop.
		 */
		private AtomicBoolean isFinished = new AtomicBoolean(false);

		int lastExitCode;

		@Override
		public void processFinished(int exitCode, String output, String error) {
			lastExitCode = exitCode;
			isFinished.set(true);
			return;
		}

		/**
		 * aggSizeBytes is the total size of all encrypted inputs; encSizeBytes sums the inputs
		 * already processed; together they give the overall percentage.
		 */
		long aggSizeBytes = 0;

		long encSizeBytes = 0;

		@Override
		public void run() {

			Map<String, String> env = new HashMap<String, String>();

			String asUnprotectPath;
			asUnprotectPath = Environment.getAsUnprotectBinaryPath();

			// The password reaches the child process through this environment variable rather than
			// its arguments.
			env.put("SOLRAFEN_SCP_FILEPASS", pass); //$NON-NLS-1$

			// The total is computed before any file is processed so the overall percentage keeps a
			// fixed denominator.
			for (File f : files) {
				aggSizeBytes += f.length();
			}

			for (int i = 0; i < files.length; i++) {
				rows[i].status = Status.DECRYPTING;
				// Reset for each file, since the previous file left the flag true.
				isFinished.set(false);

                // Preset so that a launch failure, which never calls back, is reported as the
                // COMMAND error.
                lastExitCode = 1;
                
				Process process = null;
				try {
					// Arguments are the binary, "-o", the output path and the encrypted input; the
					// call returns at once and reports completion to this listener.
					process = ProcessUtils.execProcessNonBlocking(new String[] { asUnprotectPath, "-o", rows[i].file.getPath(), files[i].getPath() //$NON-NLS-1$ 
					}, env, this);
				}
				catch (ProcessException ex) {
					LOGGER.error(ex.getLocalizedMessage(), ex);
					// Marking finished skips the wait loop, so the row ends as an error with the
					// preset code.
					isFinished.set(true);
				}

				// Wait untill the command finishes to process the next file
				while (!isFinished.get()) {

					try {
						Thread.sleep(100);
						// Overall percent counts finished inputs plus the current output's size so
						// far: total 1000, done 400, current output 100 gives 50.
						SwingUtilities.invokeLater(new Updater(i, (int)((encSizeBytes + rows[i].file.length()) * 100 / Math.max(1, aggSizeBytes)))); 
					}
					catch (InterruptedException ex) {
						LOGGER.warn(ex.getLocalizedMessage());
					}

					// Checked after each poll; on cancel the process is destroyed and the worker
					// returns without updating further rows or the button.
					if (isCanceled.get()) {
						process.destroy();
						return;
					}
				}

				if (lastExitCode != 0) {
					rows[i].status = Status.ERROR;
					rows[i].errorMessage = DecryptError.getError(lastExitCode).description;
				} else {
					rows[i].status = Status.DONE;
				}

				// Adds the input size, not the output size, so after the last file encSizeBytes
				// equals aggSizeBytes and the bar reaches 100.
				encSizeBytes += files[i].length();

				SwingUtilities.invokeLater(new Updater(i, (int)(encSizeBytes * 100 / Math.max(1, aggSizeBytes))));
			}

			// After all files, relabels the button to Close and changes the title on the event
			// thread; the button still just hides the dialog.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					btnCancel.setText(Messages.getString("DecryptDialog.close.button")); //$NON-NLS-1$
					setTitle(Messages.getString("DecryptDialog.decrypting-done.title")); //$NON-NLS-1$
				}
			});
		}

		/**
		 * Event-thread task that repaints one row's status cell and sets the overall bar, keeping
		 * Swing updates off the worker thread.
		 */
		class Updater implements Runnable {

			int row, progress;
			Updater(int row, int progress) {
				this.row = row;
				this.progress = progress;
			}
			@Override
			public void run() {
				model.fireTableCellUpdated(row, 1);				
				totalProgress.setValue(progress);
			}
		}
	}

	/**
	 * Picks the JDialog constructor matching the owner's type; a null owner uses the Frame
	 * constructor, and any other Window type throws Error.
	 */
	public static DecryptDialog getInstance(Window owner, File[] files) {
		DecryptDialog dialog = null;
		if (owner == null) {
			dialog = new DecryptDialog((Frame) null, files);
		} else if (owner instanceof Dialog) {
			dialog = new DecryptDialog((Dialog) owner, files);
		} else if (owner instanceof Frame) {
			dialog = new DecryptDialog((Frame) owner, files);
		} else {
			throw new Error("Unhandled owner"); //$NON-NLS-1$
		}
		return dialog;
	}

	/**
	 * Assumes the path ends with ".solrafen-env" and drops that many trailing characters whatever
	 * they are, e.g. "a.txt.solrafen-env" becomes "a.txt"; a shorter path throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String removeEncryptedFileExtention(String path) {
		return path.substring(0, path.length() - ".solrafen-env".length()); //$NON-NLS-1$
	}

	/**
	 * Set by the button on the event thread and read by the worker thread.
	 */
	private AtomicBoolean isCanceled = new AtomicBoolean(false);

	/**
	 * Filled from the password prompt before the worker starts.
	 */
	private String pass;

	private File[] files;

	private FileRow[] rows;

	private MyTableModel model;

	private JButton btnCancel;

	private JProgressBar totalProgress;

	private AsTable table;

	public DecryptDialog() {
		init();
	}

	public DecryptDialog(Dialog owner, File[] files) {
		super(owner);
		this.files = files;
		init();
	}

	public DecryptDialog(Frame owner, File[] files) {
		super(owner);
		this.files = files;
		init();
	}

	/**
	 * Hides the dialog and raises the cancel flag; a running worker sees it at its next poll.
	 */
	protected void handleBtnCancelActionPerformed(ActionEvent ev) {
		this.setVisible(false);
		isCanceled.set(true);
	}

	/**
	 * Output paths must be derived before initComponents, because the model reads rows as soon as
	 * the table gets it.
	 */
	private void init() {
		rows = new FileRow[files.length];
		for (int i = 0; i < files.length; i++) {
			rows[i] = new FileRow();
			rows[i].file = new File(removeEncryptedFileExtention(files[i].getPath()));
		}
		initComponents();
	}

	private void initComponents() {
		setSize(450, 250);
		setTitle(Messages.getString("DecryptDialog.decrypting-files.title")); //$NON-NLS-1$
		getContentPane().setLayout(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new MatteBorder(0, 0, 1, 0, SystemColor.controlDkShadow));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		model = new MyTableModel();

		table = new AsTable();
		table.setModel(model);

		// Each column is looked up by its header text to set its preferred width.
		for (Columns column : Columns.values()) {
			table.getColumn(table.getColumnName(column.index)).setPreferredWidth(column.width);
		}

		// Integer values, which come from decrypting rows, are drawn as 0–100 progress bars; all
		// other values are drawn as labels with one pixel of side padding.
		table.getColumn(model.getColumnName(Columns.STATUS.index)).setCellRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (value.getClass() == Integer.class) {
					Object prev = table.getValueAt(row, column);
					JProgressBar progressBar;
					if (prev.getClass() == JProgressBar.class) {
						progressBar = (JProgressBar) prev;
						progressBar.setValue((Integer) value);
					} else {
						progressBar = new JProgressBar(0, 100);
						progressBar.setValue((Integer) value);
					}

					return progressBar;
				} else {
					JLabel label = new JLabel(value.toString());
					label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
					return label;
				}
			}
		});

		scrollPane.setViewportView(table);

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);

		btnCancel = new JButton();
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				handleBtnCancelActionPerformed(event);
			}
		});

		btnCancel.setText(Messages.getString("DecryptDialog.cancel.button")); //$NON-NLS-1$

		totalProgress = new JProgressBar();
		GroupLayout groupLayout = new GroupLayout(panel);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addComponent(totalProgress, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCancel).addContainerGap()));
		groupLayout
				.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addGroup(
								groupLayout.createSequentialGroup()
										.addContainerGap()
										.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(totalProgress, GroupLayout.Alignment.LEADING, -1, 23, Short.MAX_VALUE)
												.addComponent(btnCancel, GroupLayout.Alignment.LEADING, -1, -1, Short.MAX_VALUE)).addContainerGap()));
		panel.setLayout(groupLayout);

		QaInstrumentation.ensureNamedFields(this, true);
	}

	public void showAndStart() {

		this.setLocationRelativeTo(getOwner());
		this.setVisible(true);

		JPasswordField passField = new JPasswordField();
		passField.addAncestorListener(new RequestFocusListener());

		// With null options this shows standard OK and Cancel; closing the prompt returns neither
		// OK_OPTION nor the worker start.
		int option = JOptionPane.showOptionDialog(this, passField, Messages.getString("DecryptDialog.enter-password.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null); //$NON-NLS-1$

		if (option == JOptionPane.OK_OPTION) {
			pass = new String(passField.getPassword());

			// The worker starts only after a password is entered, so pass is set before run reads
			// it.
			Thread t = new Thread(new Worker(), "shared.ContentProtDialog.Worker"); //$NON-NLS-1$
			t.start();
		} else {
			// Declining the password hides the dialog without decrypting anything.
			this.setVisible(false);
		}
	}

}
