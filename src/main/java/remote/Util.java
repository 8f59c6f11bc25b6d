/*
 * Copies, moves, renames and deletes RemoteFile objects through each file's remote host, both
 * blocking and as background SwingWorkers. The static blocking methods loop over their items and
 * call an optional listener before each one. They stop quietly when the listener returns false and
 * turn host failures into FileUtils.FileException. Each worker subclass calls the matching static
 * method from doInBackground and turns every listener call into a published item, a property
 * change and a progress percentage; it returns a thrown FileException rather than rethrowing it.
 * The NonBlocking factories attach a PropertyChangeListener and start the worker, and the Dialog
 * variants also build and show a ProgressDialog.
 */
package remote;

import solrafen.frameworks.ui.swingworker.FileDeleteWorker;
import solrafen.frameworks.ui.swingworker.FilePasteWorker;
import solrafen.frameworks.ui.swingworker.FileWorkers;
import solrafen.frameworks.ui.view.ProgressDialog;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.FileUtils;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
	
	/**
	 * Renames a single remote file in the background, whereas the copy, move and delete workers
	 * take arrays.
	 */
	public static class RemoteRenameWorker extends FilePasteWorker {
		private final RemoteFile mOld;
		private final RemoteFile mNew;
		/**
		 * The previously published pair, used as the old value of the next "pair" change event.
		 */
		private FileWorkers.PastePair prevPair = null;

		public RemoteRenameWorker(RemoteFile pOld, RemoteFile pNew) {
			mOld = pOld;
			mNew = pNew;
		}

		/**
		 * Returns null on success or the caught exception on failure, so callers read the outcome
		 * from the worker's result rather than from a thrown exception.
		 */
		@Override
		protected FileUtils.FileException doInBackground() {
			try {
				Util.renameRemote(new FileWorkers.PasteListener() {
					@Override
					public boolean willPaste(File dest, File source,
							int copied) {
						return handleWillPaste(dest, source, copied);
					}
				}, mOld, mNew);
				return null;
			} catch (FileUtils.FileException ex) {
				LOGGER.error(ex.getLocalizedMessage());
				return ex;
			}
		}

		/**
		 * Called before the rename. It publishes the pair, fires a "pair" change from the previous
		 * pair, and returns false once the worker is cancelled, so renameRemote returns without
		 * moving anything. renameRemote always passes 0, so the progress set here is 0.
		 */
		private boolean handleWillPaste(File dest, File source, int copied) {
			FileWorkers.PastePair pair = new FileWorkers.PastePair(dest, source);
			publish(pair);
			getPropertyChangeSupport().firePropertyChange("pair", prevPair,
					pair);
			prevPair = pair;
			setProgress(copied * 100 / 1);
			return !isCancelled();
		}
	}

	public static class RemoteCopyWorker extends FilePasteWorker {
		private final RemoteFile[] sources;
		private final RemoteFile dest;
		private FileWorkers.PastePair prevPair = null;

		public RemoteCopyWorker(RemoteFile dest, RemoteFile... sources) {
			this.dest = dest;
			this.sources = sources;
		}

		@Override
		protected FileUtils.FileException doInBackground() {
			try {
				Util.copyRemote(new FileWorkers.PasteListener() {
					@Override
					public boolean willPaste(File dest, File source,
							int copied) {
						return handleWillPaste(dest, source, copied);
					}
				}, dest, sources);
				return null;
			} catch (FileUtils.FileException ex) {
				LOGGER.error(ex.getLocalizedMessage());
				return ex;
			}
		}

		/**
		 * Progress is the share of sources handled before this one: with 4 sources the calls
		 * report 0, 25, 50 and 75, and copyRemote itself never reports 100. Returning
		 * !isCancelled() lets a cancel stop the loop before the next copy.
		 */
		private boolean handleWillPaste(File dest, File source, int copied) {
			FileWorkers.PastePair pair = new FileWorkers.PastePair(dest, source);
			publish(pair);
			getPropertyChangeSupport().firePropertyChange("pair", prevPair,
					pair);
			prevPair = pair;
			setProgress(copied * 100 / sources.length);
			return !isCancelled();
		}
	}

	public static class RemoteDeleteWorker extends FileDeleteWorker {

		protected RemoteFile[] files;
		protected RemoteFile prevFile;

		/**
		 * The constructor is package-private, so code outside this package gets this worker
		 * through deleteRemoteNonBlocking or its dialog variant.
		 */
		RemoteDeleteWorker(RemoteFile... files) {
			this.files = files;
		}

		@Override
		protected FileUtils.FileException doInBackground() {
			try {
				Util.deleteRemote(new FileWorkers.DeleteListener() {

					@Override
					public boolean willDelete(File file, int deleted) {
						return handleWillDelete(file, deleted);
					}
				}, files);
				return null;
			} catch (FileUtils.FileException ex) {
				LOGGER.error(ex.getLocalizedMessage());
				return ex;
			}
		}

		/**
		 * The cast holds because deleteRemote passes only elements of files. Progress truncates: 1
		 * of 3 deleted gives 1 * 100 / 3 = 33.
		 */
		private boolean handleWillDelete(File file, int deleted) {
			RemoteFile rf = (RemoteFile) file;
			publish(rf);
			getPropertyChangeSupport().firePropertyChange("file", prevFile, rf);
			prevFile = rf;
			setProgress(deleted * 100 / files.length);
			return !isCancelled();
		}
	}

	public static class RemoteMoveWorker extends FilePasteWorker {
		private final RemoteFile[] sources;
		private final RemoteFile dest;
		private FileWorkers.PastePair prevPair = null;

		public RemoteMoveWorker(RemoteFile dest, RemoteFile... sources) {
			this.dest = dest;
			this.sources = sources;
		}

		@Override
		protected FileUtils.FileException doInBackground() {
			try {
				Util.moveRemote(new FileWorkers.PasteListener() {
					@Override
					public boolean willPaste(File dest, File source,
							int copied) {
						return handleWillPaste(dest, source, copied);
					}
				}, dest, sources);
				return null;
			} catch (FileUtils.FileException ex) {
				LOGGER.error(ex.getLocalizedMessage());
				return ex;
			}
		}

		/**
		 * Uses the same progress rule as the copy worker: the count already moved times 100,
		 * divided by the number of sources and truncated.
		 */
		private boolean handleWillPaste(File dest, File source, int copied) {
			FileWorkers.PastePair pair = new FileWorkers.PastePair(dest, source);
			publish(pair);
			getPropertyChangeSupport().firePropertyChange("pair", prevPair,
					pair);
			prevPair = pair;
			setProgress(copied * 100 / sources.length);
			return !isCancelled();
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

	/**
	 * Returns at once for an empty source array. A false from the listener ends the copy normally
	 * with earlier copies kept, and the count passed to it is the number of copies already
	 * finished.
	 */
	public static void copyRemote(FileWorkers.PasteListener listener, RemoteFile dest,
			RemoteFile... sources) throws FileUtils.FileException {
		LOGGER.debug("Copying " + Arrays.toString(sources) + " to " + dest.getPath());
		if (sources.length == 0)
			return;
		int copied = 0;
		// Only the first source's parent is compared, and the result applies to every source. When
		// it matches, each copy gets a generated name checked against the existing names in the
		// folder, so it does not land on its source; otherwise each copy keeps its source name.
		boolean sameDir = dest.equals(sources[0].getParentFile());
		List<String> siblingNames = null;
		if(sameDir)
			siblingNames = Arrays.asList(ConversionUtils
					.nameStringsFromFiles(dest.listFiles()));
		for (RemoteFile source : sources) {
			// resolve the destination to a file possibly already existing
			RemoteFile destFile = dest.getRemoteHost()
					.getCachedFile(
							FileUtils.unixPathFromParts(dest.getPath(),
									(sameDir ? FileUtils.generateCopyName(
											source.getName(),
											FileWorkers
													.getGenerateCopyNameFormats(),
											siblingNames) : source.getName())),
							source.isDirectory());

			if (listener != null) {
				if (!listener.willPaste(destFile, source, copied))
					return;
			}

			// Any exception from the host becomes a FileException naming the source and
			// destination, which ends the loop; copied grows only after a copy succeeds.
			try {
				dest.getRemoteHost().execCp(destFile, source);
				copied++;
			} catch (Exception ex) {
				throw new FileUtils.FileException(Messages.getMessage(
						"Util.remote.copy.error", ex.getLocalizedMessage()),
						source, dest);
			}
		}
	}

	/**
	 * Does nothing when either file is null. The listener is asked once with a count of 0 and may
	 * veto the rename, and the move runs on the old file's host.
	 */
	public static void renameRemote(FileWorkers.PasteListener listener, RemoteFile pOld,
			RemoteFile pNew) throws FileUtils.FileException {
		if(pOld == null || pNew == null)
			return;
		LOGGER.debug("Renaming " + pOld.getPath() + " to " + pNew.getPath());
		RemoteFile destFile = pNew;
		if (listener != null) {
			if (!listener.willPaste(destFile, pOld, 0))
				return;
		}
		try {
			pOld.getRemoteHost().execMv(destFile, pOld);
		} catch (Exception ex) {
			throw new FileUtils.FileException(Messages.getMessage("Util.remote.move.error",
			        ex.getLocalizedMessage()), pOld, pNew);
		}
	}
	
	/**
	 * Copy {@link RemoteFile}s to a destination without blocking the GUI
	 * 
	 * @param listener A {@link PropertyChangeListener} listening to the worker progress.
	 * @param destination The destination {@link RemoteFile}
	 * @param sources The {@link RemoteFile}s to copy
	 * @return The {@link RemoteCopyWorker} copying the files
	 */
	public static RemoteCopyWorker copyRemoteNonBlocking(PropertyChangeListener listener,
			RemoteFile destination, RemoteFile... sources) {
		RemoteCopyWorker worker = new RemoteCopyWorker(destination, sources);
		worker.addPropertyChangeListener(listener);
		worker.execute();
		return worker;
	}
	
	/**
	 * Copy {@link RemoteFile}s to a destination without blocking the GUI - display a
	 * {@link ProgressDialog} showing the advance.
	 * 
	 * @param owner The parent {@link Window} for the {@link ProgressDialog} - if <code>null</code>
	 * the {@link ProgressDialog} will be top-level
	 * @param modal If <code>true</code> the {@link ProgressDialog} will be modal
	 * @param listener A {@link PropertyChangeListener} listening to the worker progress
	 * @param destination The destination {@link RemoteFile}
	 * @param sources The {@link RemoteFile}s to copy
	 * @return The {@link RemoteCopyWorker} copying the files
	 */
	public static RemoteCopyWorker copyRemoteNonBlockingDialog(Window owner,
			boolean modal, PropertyChangeListener listener,
			RemoteFile destination, RemoteFile... sources) {
		RemoteCopyWorker worker = new RemoteCopyWorker(destination, sources);
		if (listener != null) {
			worker.addPropertyChangeListener(listener);
		}
		// When modal is true, setVisible(true) blocks until the dialog closes, so the worker is
		// started before the dialog is shown.
		ProgressDialog dialog = ProgressDialog.getInstance(owner, modal, worker,
				worker.getUI(), true);
		dialog.setTitle(Messages.getString("Util.remote.copy.dialog.title")); //$NON-NLS-1$
		worker.execute();
		dialog.setVisible(true);
		return worker;
	}
	
	/**
	 * Rename a {@link RemoteFile} without blocking the GUI - display a
	 * {@link ProgressDialog} showing the advance.
	 * 
	 * @param owner The parent {@link Window} for the {@link ProgressDialog} - if <code>null</code>
	 * the {@link ProgressDialog} will be top-level
	 * @param modal If <code>true</code> the {@link ProgressDialog} will be modal
	 * @param listener A {@link PropertyChangeListener} listening to the worker progress
	 * @param pOld The {@link RemoteFile} to rename
	 * @param pNew The new name 
	 * @return The {@link RemoteRenameWorker} renaming the file
	 */
	public static RemoteRenameWorker renameRemoteDialog(Window owner,
			boolean modal, PropertyChangeListener listener, RemoteFile pOld,
			RemoteFile pNew) {
		RemoteRenameWorker worker = new RemoteRenameWorker(pOld, pNew);
		if (listener != null) {
			worker.addPropertyChangeListener(listener);
		}
		ProgressDialog dialog = ProgressDialog.getInstance(owner, modal, worker,
				worker.getUI(), true);
		dialog.setTitle(Messages.getString("Util.remote.rename.dialog.title")); //$NON-NLS-1$
		worker.execute();
		// short pause before showing the dialog
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}
		dialog.setVisible(true);
		return worker;
	}

	/**
	 * Deletes in order and stops at the first file whose delete returns false. It throws a
	 * FileException whose message names that item as a folder or a file, and files deleted before
	 * it stay deleted. An empty array does nothing.
	 */
	public static void deleteRemote(FileWorkers.DeleteListener listener, RemoteFile... files)
			throws FileUtils.FileException {
		LOGGER.debug("Deleting " + Arrays.toString(files));
		int deleted = 0;
		for (RemoteFile file : files) {
			if (listener != null) {
				if (!listener.willDelete(file, deleted))
					return;
			}
			if (!file.delete()) {
				String fileType = file.isDirectory() ? Messages
						.getString("Util.file-type.folder") : Messages
						.getString("Util.file-type.file");
				throw new FileUtils.FileException(Messages.getMessage(
						"Util.remote.delete.error", fileType), file, file);
			}
			deleted++;
		}
	}

	public static RemoteDeleteWorker deleteRemoteNonBlocking(
			PropertyChangeListener listener, RemoteFile... files) {
		RemoteDeleteWorker worker = new RemoteDeleteWorker(files);
		worker.addPropertyChangeListener(listener);
		worker.execute();
		return worker;
	}

	public static RemoteDeleteWorker deleteRemoteNonBlockingDialog(
			Window owner, boolean modal, PropertyChangeListener listener,
			RemoteFile... files) {
		RemoteDeleteWorker worker = new RemoteDeleteWorker(files);
		if (listener != null) {
			worker.addPropertyChangeListener(listener);
		}
		ProgressDialog dialog = ProgressDialog.getInstance(owner, modal,
				worker, worker.getUI());
		dialog.setTitle(Messages.getString("Util.remote.delete.dialog.title")); //$NON-NLS-1$
		worker.execute();
		dialog.setVisible(true);
		return worker;
	}
	
	/**
	 * Rejects four cases, each with its own message: moving onto itself, moving into its current
	 * parent, moving a folder onto a plain file, and moving a folder into itself or one of its
	 * descendants. When the destination is a directory, the target becomes the cached file at the
	 * destination path plus the source name, so the source ends up inside it; otherwise the
	 * destination itself is the new path.
	 */
	private static void moveOne(FileWorkers.PasteListener pListener, RemoteFile pDest,
			RemoteFile pSource) throws FileUtils.FileException {
		if (pDest.equals(pSource) || pDest.equals(pSource.getParentFile())) {
			throw new FileUtils.FileException(Messages.getString("Util.remote.move.err.identical_source_and_dest"),
					pSource, pDest);
		}
		if (pSource.isDirectory()) {
			if (pDest.isFile()) {
				throw new FileUtils.FileException(Messages.getString("Util.remote.move.err.is_a_file"), pSource,
						pDest);
			}
			if (pDest.isDirectory() && FileUtils.isParent(pSource, pDest)) {
				throw new FileUtils.FileException(Messages.getString("Util.remote.move.err.destination_inside_source"),
						pSource, pDest);
			}
		}
		// resolve the destination to a file possibly already existing
		RemoteFile destFile = pDest;
		if (pDest.isDirectory()) {
			destFile = pDest.getRemoteHost().getCachedFile(FileUtils.unixPathFromParts(pDest.getPath(), pSource.getName()),
					pSource.isDirectory());
		}
		try {
			pDest.getRemoteHost().execMv(destFile, pSource);
		} catch (Exception ex) {
			throw new FileUtils.FileException(Messages.getMessage("Util.remote.move.error",
					ex.getLocalizedMessage()), pSource, pDest);
		}
	}
	
	/**
	 * Moves the sources one at a time. The listener sees the destination folder rather than the
	 * resolved target, and a false return stops the loop normally. The first failing move throws,
	 * so later sources stay where they were.
	 */
	public static void moveRemote(FileWorkers.PasteListener pListener, RemoteFile pDest,
			RemoteFile... pSources) throws FileUtils.FileException {
		LOGGER.debug("Moving " + Arrays.toString(pSources) + " to " + pDest.getPath());
		if (pSources.length == 0)
			return;
		int pasted = 0;
		for (RemoteFile source : pSources) {
			if (pListener != null) {
				if (!pListener.willPaste(pDest, source, pasted))
					return;
			}
			moveOne(pListener, pDest, source);
			pasted++;
		}
	}

	public static RemoteMoveWorker moveRemoteNonBlocking(
			PropertyChangeListener listener, RemoteFile destination,
			RemoteFile... sources) {
		// The listener is added unchecked here, while the dialog variant below skips a null
		// listener.
		RemoteMoveWorker worker = new RemoteMoveWorker(destination, sources);
		worker.addPropertyChangeListener(listener);
		worker.execute();
		return worker;
	}

	public static RemoteMoveWorker moveRemoteNonBlockingDialog(Window owner,
			boolean modal, PropertyChangeListener listener,
			RemoteFile destination, RemoteFile... sources) {
		RemoteMoveWorker worker = new RemoteMoveWorker(destination, sources);
		if (listener != null) {
			worker.addPropertyChangeListener(listener);
		}
		ProgressDialog dialog = ProgressDialog.getInstance(owner, modal, worker,
				worker.getUI(), true);
		dialog.setTitle(Messages.getString("Util.remote.move.dialog.title")); //$NON-NLS-1$
		worker.execute();
		dialog.setVisible(true);
		return worker;
	}
}
