package calsalor;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.swingworker.FileWorkers;
import solrafen.frameworks.ui.view.MessageDialog;
import solrafen.frameworks.util.PrintUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.DiskUsage;
import remote.IConnector;
import remote.RemoteFile;

/**
 * Shows directory, file and byte totals for the selection, computed in the background; the OK
 * button acts as Cancel until the count finishes.
 */
public class FilePropertiesDialog extends MessageDialog {

	/** Logging utility */
	private static final Logger LOGGER = LoggerFactory.getLogger(FilePropertiesDialog.class);

	private static final long serialVersionUID = -1452756781016262690L;

	/**
	 * Creates the proper instance of the file properties dialog.
	 * 
	 * @param owner
	 *          window parent
	 * @return new file properties dialog
	 */
	public static FilePropertiesDialog getInstance(Window owner, String title, boolean modal, File[] file, IConnector pConnector) {
		FilePropertiesDialog dialog = null;

		if (owner == null) {
			dialog = new FilePropertiesDialog(file, pConnector);
		} else if (owner instanceof Dialog) {
			dialog = new FilePropertiesDialog((Dialog) owner, title, modal, file, pConnector);
		} else if (owner instanceof Frame) {
			dialog = new FilePropertiesDialog((Frame) owner, title, modal, file, pConnector);
		} else {
			assert false;
		}

		return dialog;
	}

	/**
	 * Worker that calculates total size and number of files.
	 */
	private class DuWorker extends SwingWorker<Object[], Object[]> {

		private final File[] mFiles;

		private FileWorkers.DuResult mResult = new FileWorkers.DuResult();

		private final IConnector mConnector;

		private String mError = null;

		/**
		 * Constructor
		 * 
		 * @param pFiles
		 *          list of files to do a du in
		 */
		DuWorker(final File[] pFiles, final IConnector pConnector) {
			mFiles = pFiles;
			mConnector = pConnector;
		}

		@Override
		protected Object[] doInBackground() throws Exception {
			mError = null;

			// The first file decides remote or local for the whole selection, so files must not be
			// empty.
			if (mFiles[0] instanceof RemoteFile) {
				this.remoteDu();
			} else {
				mResult = FileWorkers.du(mFiles, new FileWorkers.DuListener() {
					@Override
					public boolean progress(final FileWorkers.DuResult pResult) {
						return handleProgress(pResult);
					}
				});
			}

			// Order is dirs, files, bytes; updateView relies on it.
			return new Object[] { mResult.dirs, mResult.files, mResult.bytes };
		}

		/**
		 * Cancels the worker.
		 */
		void cancel() {
			// Interrupts only for remote files, whose execDu call can block; local du stops
			// through the progress callback instead.
			cancel(mFiles[0] instanceof RemoteFile);
		}

		@Override
		protected void done() {
			super.done();

			// convert cancel to close
			buttonPanel.getOkButton().setText(Messages.getString("FilePropertiesDialog.close.button")); //$NON-NLS-1$

			String title = (mFiles.length > 1) ? Messages.getMessage("FilePropertiesDialog.calculating.done.title", //$NON-NLS-1$
					mFiles[0].getName()) : Messages.getMessage("FilePropertiesDialog.calculating.done.title.single", //$NON-NLS-1$
					mFiles[0].getName());
			setTitle(title);

			// The final view uses mResult, not the last published chunk.
			this.updateView(new Object[] { this.mResult.dirs, this.mResult.files, this.mResult.bytes });
		}

		/**
		 * Handles progress callback from the FileWorkers.du method.
		 * 
		 * @param pResult
		 *          result of du
		 * @return false to cancel the lengthy method being called
		 */
		private boolean handleProgress(final FileWorkers.DuResult pResult) {
			mResult = pResult;
			this.publish(new Object[][] { { pResult.dirs, pResult.files, pResult.bytes } });
			// Returning false stops the local du once the worker is cancelled.
			return !isCancelled();
		}

		@Override
		protected void process(List<Object[]> chunks) {
			super.process(chunks);

			// Published chunks may be merged, and only the newest totals matter.
			this.updateView(chunks.get(chunks.size() - 1));
		}

		/**
		 * Performs disk usage for remote files.
		 */
		private void remoteDu() {
			mResult = new FileWorkers.DuResult();
			for (File file : mFiles) {
				DiskUsage reply;
				try {
					// when several files are selected, count each directory itself
					if (mFiles.length > 1 && file.isDirectory()) {
						mResult.dirs++;
					}

					reply = mConnector.getRemoteHost().execDu(file);
				} catch (Exception ex) {
					// An interrupt comes from cancel, so the loop ends without recording an error.
					if (ex.getCause() instanceof InterruptedException) {
						return;
					}
					LOGGER.error("Error getting file properties: " + ex.getLocalizedMessage()); //$NON-NLS-1$
					mError = ex.getLocalizedMessage();
					// On error, stop only if the connection is gone; otherwise skip this file and
					// keep the message for the view.
					if (!mConnector.isConnected()) {
						return;
					}
					continue;
				}

				mResult.bytes += reply.getBytes();
				mResult.dirs += reply.getDirCount();
				mResult.files += reply.getFileCount();
				this.publish(new Object[][] { { mResult.dirs, mResult.files, mResult.bytes } });
			}
		}

		/**
		 * Updates the view with the data being calculated in the background.
		 * 
		 * @param stats
		 *          directory count, file count and total bytes
		 */
		private void updateView(final Object[] stats) {
			NumberFormat formatter = NumberFormat.getNumberInstance();
			// Parameters are files, dirs, readable size, raw bytes and, if present, the error;
			// stats[2] must be a Long.
			Object[] params = (mError == null) ? new Object[] { formatter.format(stats[1]), formatter.format(stats[0]),
					PrintUtils.stringFromSize(((Long) stats[2]).longValue()), formatter.format(stats[2]) }
					: new Object[] { formatter.format(stats[1]), formatter.format(stats[0]), PrintUtils.stringFromSize(((Long) stats[2]).longValue()),
							formatter.format(stats[2]), mError };
			String key = null;

			if (!isDone()) {
				key = (mError == null) ? "FilePropertiesDialog.update.view.message.calculating" : "FilePropertiesDialog.update.view.message.calculating.error"; //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				key = (mError == null) ? "FilePropertiesDialog.update.view.message.done" : "FilePropertiesDialog.update.view.message.done.error"; //$NON-NLS-1$ //$NON-NLS-2$
			}

			setMessage(Messages.getMessage(key, params));
		}
	}

	/**
	 * Dialog constructor.
	 * 
	 * @param owner
	 *          parenting dialog
	 * @param title
	 *          title of the dialog
	 * @param modal
	 *          whether or not the dialog is modal
	 * @throws HeadlessException
	 *           if the environment doesn't allow GUIs
	 */
	private FilePropertiesDialog(Dialog owner, String title, boolean modal, File[] file, IConnector pConnector) throws HeadlessException {
		super(owner, title, modal);
		init(file, pConnector);
	}

	/**
	 * Dialog constructor.
	 * 
	 * @param file
	 *          files
	 * @throws HeadlessException
	 *           if the environment doesn't allow GUIs
	 */
	private FilePropertiesDialog(File[] file, IConnector pConnector) throws HeadlessException {
		init(file, pConnector);
	}

	/**
	 * Dialog constructor.
	 * 
	 * @param owner
	 *          parenting frame
	 * @param title
	 *          title of the dialog
	 * @param modal
	 *          whether or not the dialog is modal
	 * @param file
	 *          files
	 * @throws HeadlessException
	 *           if the environment doesn't allow GUIs
	 */
	private FilePropertiesDialog(Frame owner, String title, boolean modal, File[] file, IConnector pConnector) throws HeadlessException {
		super(owner, title, modal);
		init(file, pConnector);
	}

	/** Worker which does the actual work. */
	private DuWorker worker;

	/**
	 * Kicks off the execution.
	 */
	public void execute() {
		worker.execute();
	}

	/**
	 * Initializes state.
	 * 
	 * @param files
	 *          files to display
	 */
	private void init(final File[] files, final IConnector pConnector) {
		// make the "ok" button a "Cancel" button
		buttonPanel.getOkButton().setText(Messages.getString("FilePropertiesDialog.cancel.button")); //$NON-NLS-1$
		// A null preferred size lets the button fit its new text.
		buttonPanel.getOkButton().setPreferredSize(null);
		buttonPanel.getOkButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only cancels while counting; once done, the click does nothing more here.
				if (!worker.isDone()) {
					worker.cancel();
				}
			}
		});

		// Titles use files[0], so the array must not be empty.
		String title = (files.length > 1) ? Messages.getMessage("FilePropertiesDialog.calculating.title", //$NON-NLS-1$
				files[0].getName()) : Messages.getMessage("FilePropertiesDialog.calculating.title.single", //$NON-NLS-1$
				files[0].getName());
		setTitle(title);
		setMessage(Messages.getString("FilePropertiesDialog.calculating.message")); //$NON-NLS-1$
		// Created but not started; execute() starts it.
		worker = new DuWorker(files, pConnector);

		QaInstrumentation.ensureNamedFields(this, true);
	}
}
