/*
 * Provides a Swing file chooser that browses either the local file system or a remote host through
 * an IConnector and its RemoteFileSystemView. It adds copy, cut, paste, delete, rename, properties
 * and refresh actions, whose enabled state follows the selection and, for remote files, the host's
 * per-file rules. Remote selection starts from the Peer-based showSelectDialog: a Connector is
 * started, and SelectDialogHandler builds the chooser in a SwingWorker once connected, shows its
 * modal dialog and reports the chosen RemoteFile to a SelectDialogListener. Copy, move and delete
 * run as nonblocking dialog workers whose "state" DONE events rescan the current directory, while
 * an AutoRescanner thread polls once a second. Callers end a chooser's life with destroy, which
 * stops the rescanner and detaches the listeners.
 */
package calsalor;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.ui.swingworker.FileWorkers;
import solrafen.frameworks.ui.view.GlassPane;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ValidationUtils;

import connection.CxnUtils;
import connection.Peer;
import connection.PeerConnectorListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;

import org.jdesktop.application.Application;
import org.jdesktop.application.Resource;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.AsNodeHost;
import remote.Connector;
import remote.IConnector;
import remote.IRemoteHost;
import remote.RemoteFile;
import remote.RemoteFileSystemView;
import remote.RemoteHost;
import remote.Util;

import calsalor.dnd.ScpFileTransferHandler;

/**
 * The UI comes from UIManager under the id ScpFileChooserUI, which the static block maps to
 * MWindowsFileChooserUI. JFileChooser's constructors call updateUI, which stores that instance in
 * myUI, so initialize and most methods below can rely on myUI being set once any constructor body
 * runs.
 */
public class ScpFileChooser extends JFileChooser {

  /**
   * Configurable minimum interval (milliseconds) for checking if the viewed directory should be
   * rescanned for updates. Default is 20 seconds. The actual interval may be higher, depending
   * on the number of listed files.
   */
  private static final int MIN_RESCAN_INTERVAL = ConfigProps.getIntProperty(System.getProperties(),
      "calsalor.ScpFileChooser.min-rescan-interval", 20000);
  /**
   * Feeds only the auto-rescanner thread names. It is static, so the numbers are shared by every
   * chooser in the process.
   */
  private static int c_AutoRescanID = 0;

  /**
   * Synchronized on the class, so choosers started from different threads still get distinct
   * numbers. It returns the value before incrementing, so the first scanner thread is named
   * "Scp-FileScanner-0".
   */
  private static synchronized int nextAutoRescan() {
    return c_AutoRescanID++;
  }

  /**
   * Dialog box for selecting a local file or folder.
   */
  public static File showSelectDialog(Window owner, String path, int mode) {
    // The path constructor also starts the auto rescanner, which is why destroy must run after the
    // dialog closes.
    ScpFileChooser fc = new ScpFileChooser(path, mode, true);
    // A mode other than these three JFileChooser constants leaves the chooser's default title.
    if (mode == JFileChooser.DIRECTORIES_ONLY) {
      fc.setDialogTitle(Messages.getString("ScpFileChooser.file-chooser.select-folder.dialog.title"));
    } else if (mode == JFileChooser.FILES_AND_DIRECTORIES) {
      fc.setDialogTitle(Messages.getString("ScpFileChooser.file-chooser.select-file-or-folder.dialog.title"));
    } else if (mode == JFileChooser.FILES_ONLY) {
      fc.setDialogTitle(Messages.getString("ScpFileChooser.file-chooser.select-file.dialog.title"));
    }
    fc.setControlButtonsAreShown(true);
    fc.setPreferredSize(new Dimension(470, 260));
    // Disables the up-one-level action at a root. For "/", getParentFile returns null, so
    // hasParent is false.
    boolean hasParent = fc.getCurrentDirectory() != null && fc.getCurrentDirectory().getParentFile() != null;
    fc.getUI().getChangeToParentDirectoryAction().setEnabled(hasParent);
    
    // showOpenDialog is modal and returns only after the user approves, cancels or closes the
    // dialog.
    int chooserState = fc.showOpenDialog(owner);
    // the closed dialog's chooser stops its rescanner
    fc.destroy();
    if (chooserState == JFileChooser.APPROVE_OPTION) {
      return fc.getSelectedFile();
    }
    // Cancel, close and error states all map to null.
    return null;
  }

  /**
   * Dispatch an async exec request for selecting entry with give peer details
   *
   * @param pOwner
   * @param pPath
   * @param pMode
   * @param pPeer
   * @param pListener
   * @param pAdminProxy
   */
  public static void showSelectDialog(Window pOwner, String pPath, int pMode, Peer pPeer,
      SelectDialogListener pListener, boolean pAdminProxy) {
    // A null remote host ends the call silently, and pListener is never called.
    RemoteHost remoteHost = CxnUtils.createRemoteHost(pPeer, pAdminProxy);
    if (remoteHost == null) {
      return;
    }
    // The path is checked before any connection is opened. On failure, only an error box is shown
    // and pListener is not called.
    try {
      remoteHost.validateBrowsePath(pPath);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), e.getLocalizedMessage(),
          Messages.getString("ScpFileChooser.error.dialog.title"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    Connector connector = new Connector(remoteHost);
    // The chooser itself appears later, from SelectDialogHandler.connectionEstablished on the EDT.
    // This method only wires the listeners and starts the connector.
    connector.addConnectorListener(new SelectDialogHandler(pOwner, pPath, pMode, pListener));
    connector.addConnectorListener(new PeerConnectorListener(connector, pPeer, Context.getPeerManager()));

    LOGGER.debug("Connecting to browse peer " + pPeer.getUuid());
    connector.start();
  }
  /**
   * Non-null only while a scanner thread has been started and not yet stopped by destroy.
   */
  private AutoRescanner autoRescanner = null;
  private Action mCopyAction;
  private Action mCutAction;
  private Action mDeleteAction;
  @Resource
  private ImageIcon fileIcon, specialFileIcon, folderIcon;
  /**
   * Volatile because requestCancel may set it while setupInitialPath reads it on the SwingWorker
   * thread that builds a remote chooser in SelectDialogHandler.showChooser.
   */
  private volatile boolean mCancelRequested;
  /**
   * Null for local choosers. isConnected, rescanCurrentDirectory and updateActions check for that
   * before using it.
   */
  private final IConnector mConnector;
  private final IRemoteHost.RemoteHostListener mRemoteHostListener;
  /**
   * Set only by the remote dialog constructor; SelectDialogHandler fetches it through getDialog to
   * show and dispose it.
   */
  private JDialog mDialog;
  private GlassPane mGlassPane;
  /**
   * Set true only by the remote constructors, but isRemote also treats any RemoteFileSystemView as
   * remote.
   */
  private boolean mIsDialog = false;
  private boolean mIsRemote = false;
  /**
   * Has no initializer, so the value updateUI assigns during the JFileChooser constructor is not
   * reset when this class's field initializers run afterwards.
   */
  private MWindowsFileChooserUI myUI;
  private Action mPasteAction;
  private Action propertiesAction;
  private Action rescanAction;
  private boolean selected = false;
  /**
   * At most one listener is registered on the system clipboard at a time. setTransferHandler
   * removes the old one before adding a new one, and destroy removes it.
   */
  private FlavorListener mFlavorListener;

  @Resource
  private ImageIcon symlinkFileIcon;
  @Resource
  private ImageIcon symlinkFolderIcon;

  static {
    // Runs once at class load, before any instance's updateUI asks UIManager to resolve the UI
    // class id returned by getUIClassID.
    UIManager.put("ScpFileChooserUI", "calsalor.MWindowsFileChooserUI");
    // overriding default file chooser 'new folder' names with localized strings
    UIManager.put("FileChooser.win32.newFolder", Messages.getString("FileChooser.win32.newFolder"));
    UIManager.put("FileChooser.win32.newFolder.subsequent", Messages.getString("FileChooser.win32.newFolder.subsequent"));
    UIManager.put("FileChooser.other.newFolder", Messages.getString("FileChooser.other.newFolder"));
    UIManager.put("FileChooser.other.newFolder.subsequent", Messages.getString("FileChooser.other.newFolder.subsequent"));
  }

  /**
   * Create a new FileChooser for local files.
   *
   * @param pAutoRescan whether to start the auto rescanner
   */
  public ScpFileChooser(boolean pAutoRescan) {
    super();
    // Drag is enabled before initialize, and initialize does not change it. setTransferHandler
    // later ties it to whether a handler is set.
    setDragEnabled(true);
    mConnector = null;
    mRemoteHostListener = null;
    // Local choosers made this way show both files and folders.
    initialize(JFileChooser.FILES_AND_DIRECTORIES);
    if (pAutoRescan) {
      startAutoRescanner();
    }
  }

  private ScpFileChooser(IConnector pConnector, boolean pIsDialog, PropertyChangeListener pBusyListener) {
    // Passing a null path makes JFileChooser start in the remote view's default directory.
    // pConnector must be non-null, because getRemoteHost is called here before the null check
    // below.
    super((String) null, new RemoteFileSystemView(pConnector.getRemoteHost()));
    mIsRemote = true;
    mConnector = pConnector;
    mIsDialog = pIsDialog;
    if (mConnector != null && mConnector.getRemoteHost() != null) {
      // Only drive changes are acted on; command-client and connection errors are ignored by this
      // listener.
      mRemoteHostListener = new IRemoteHost.RemoteHostListener() {
        @Override
        public void remoteHostCmdClientError(IRemoteHost.RemoteHostEvent e) {
        }

        @Override
        public void remoteHostConnectionError(IRemoteHost.RemoteHostEvent e) {
        }

        @Override
        public void remoteHostDrivesChanged(IRemoteHost.RemoteHostEvent e) {
          hostDrivesChanged(e);
        }
      };
      // destroy removes this same listener instance, which is why it is kept in a field.
      mConnector.getRemoteHost().addRemoteHostListener(mRemoteHostListener);
    } else {
      mRemoteHostListener = null;
    }
    if (pBusyListener != null) {
      // "Rescanning" events reach this listener because initialize re-fires every UI property
      // change as the chooser's own.
      this.addPropertyChangeListener("Rescanning", pBusyListener);
    }
  }

  public ScpFileChooser(int pMode, IConnector pConnector, boolean pIsDialog, PropertyChangeListener pBusyListener) {
    this(pConnector, pIsDialog, pBusyListener);
    // initialize runs after the delegated constructor has set mIsRemote and mConnector, since its
    // updateActions call reads both.
    initialize(pMode);
    setDragEnabled(true);
  }

  /**
   * Create a FileChooser for local files
   *
   * @param path
   * @param mode
   * @param isDialog
   */
  public ScpFileChooser(String path, int mode, boolean isDialog) {
    super();
    this.mConnector = null;
    this.mRemoteHostListener = null;
    this.mIsRemote = false;
    mIsDialog = isDialog;
    initialize(mode);
    startAutoRescanner();
    if (path != null) {
      // Relative paths resolve against the working directory. A path to an existing file opens its
      // parent folder, for example "/tmp/a.txt" opens "/tmp", and a nonexistent path keeps the
      // default directory.
      File f = new File(path).getAbsoluteFile();
      if (f.isDirectory()) {
        // Calls JFileChooser's version directly, bypassing this class's overridden
        // setCurrentDirectory and its remote cache checks.
        super.setCurrentDirectory(f);
      } else if (f.exists()) {
        super.setCurrentDirectory(f.getParentFile());
      }
    }
  }

  /**
   * Create a new File Chooser for remote files
   * @param pOwner
   * @param pPath
   * @param pMode
   * @param pConnector
   */
  ScpFileChooser(Window pOwner, String pPath, int pMode, IConnector pConnector) {
    this(pConnector, true, null);
    // The dialog is built in the constructor rather than by showDialog, so SelectDialogHandler can
    // show it later from the EDT.
    mDialog = createShowDialog(pOwner);
    try {
      // Stores the dialog in JFileChooser's private "dialog" field, so that approveSelection and
      // cancelSelection hide it, as they would for a dialog created by showDialog. A reflection
      // failure is only printed.
      java.lang.reflect.Field f = JFileChooser.class
          .getDeclaredField("dialog");
      f.setAccessible(true);
      f.set(this, mDialog);
    } catch (Exception e) {
      e.printStackTrace();
    }
    mGlassPane = new GlassPane(mDialog, ChoosersViewPanel.BUSY_MESSAGE, 0.1f, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // The glass pane's cancel button stops the model's load thread and cancels the selection,
        // which closes the dialog.
        myUI.getModel().cancelLoadThread();
        cancelSelection();
      }
    });
    // Shows the glass pane while "Rescanning" is true; the new value must be a Boolean.
    PropertyChangeListener busyListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        Runnable r = new Runnable() {
          @Override
          public void run() {
            mGlassPane.setVisible((Boolean) evt.getNewValue());
            validate();
            repaint();
          }
        };
        // The runnable runs only when the event arrives on the EDT; events fired on other threads
        // leave the glass pane unchanged.
        if (SwingUtilities.isEventDispatchThread()) {
          r.run();
        }
      }
    };
    this.addPropertyChangeListener("Rescanning", busyListener);
    initialize(pMode);
    // Resolves the requested path, which may fall back to another directory or cancel the
    // connection, and then starts the rescanner.
    setupRemotePath(pPath);

    if (pMode == JFileChooser.DIRECTORIES_ONLY) {
      setDialogTitle(Messages.getString("ScpFileChooser.file-chooser.select-folder.dialog.title"));
    } else if (pMode == JFileChooser.FILES_AND_DIRECTORIES) {
      setDialogTitle(Messages.getString("ScpFileChooser.file-chooser.select-file-or-folder.dialog.title"));
    } else if (pMode == JFileChooser.FILES_ONLY) {
      setDialogTitle(Messages.getString("ScpFileChooser.file-chooser.select-file.dialog.title"));
    }
    setControlButtonsAreShown(true);
    setPreferredSize(new Dimension(470, 260));

    // pack runs after the preferred size is set so the dialog takes the 470x260 size before being
    // centered on the owner.
    mDialog.pack();
    mDialog.setLocationRelativeTo(pOwner);
  }

  boolean allowContextActions() {
    // Context actions are refused while the UI reports an edit in progress.
    return !myUI.isEditing();
  }

  public void setTransferHandler(ScpFileTransferHandler pTransferHandler) {
    // A null handler turns drag off and drops the clipboard listener, while a non-null one
    // installs a fresh listener so paste tracks clipboard content changes.
    setDragEnabled(pTransferHandler != null);
    super.setTransferHandler(pTransferHandler);
    getUI().initTransferHandler(pTransferHandler);

    Clipboard clip = getToolkit().getSystemClipboard();

    // Without a system clipboard nothing is registered, and only local choosers log a warning.
    if (clip != null) {
      if (mFlavorListener != null) {
        clip.removeFlavorListener(mFlavorListener);
      }
      if (pTransferHandler != null) {
        clip.addFlavorListener(mFlavorListener = new FlavorListener() {
            @Override
          public void flavorsChanged(FlavorEvent pE) {
            updatePasteActionFromClipboard();
          }
        });
      }
    } else if (!isRemote()) {
      LOGGER.warn("No system clipboard available.");
    }
  }

  private void updatePasteActionFromClipboard() {
    // Does nothing before initialize has created the paste action.
    if (mPasteAction == null) {
      return;
    }
    mPasteAction.setEnabled(ScpFileTransferHandler.isFilesAvailableFromClipboard(this));
  }

  /**
   * Cancels ongoing working connection
   */
  public void cancelConnection() {
    // Local choosers have no connector, so this is a no-op for them. Otherwise it cancels the
    // connector and then tears down the chooser through destroy.
    if (mConnector == null) {
      return;
    }
    mConnector.cancel();
    destroy();
  }

  private JDialog createShowDialog(Component parent) {
    // The dialog type is set before createDialog so the dialog is built as an open dialog.
    setDialogType(JFileChooser.OPEN_DIALOG);
    return createDialog(parent);
  }

  public void decryptSelectedFiles() {
    File[] files = getSelectedFiles();
    java.util.ArrayList<File> encFiles = new java.util.ArrayList<File>(files.length);
    // A name counts only if it ends with the suffix and is longer than it. "a.solrafen-env" is 12
    // characters, and its suffix starts at 1 = 12 - 11. A file named just ".solrafen-env" is left
    // out.
    final int exLen = ".solrafen-env".length();
    for (File f : files) {
      if (f.getName().length() > exLen && f.getName().lastIndexOf(".solrafen-env") == f.getName().length() - exLen) {
        encFiles.add(f);
      }
    }
    // The dialog receives only the matching files, which may be none.
    DecryptDialog cpDialog = DecryptDialog.getInstance((Window) getTopLevelAncestor(), encFiles.toArray(new File[encFiles.size()]));
    cpDialog.showAndStart();
  }

  public void destroy() {
    // Each step is guarded by a null check, so destroy also works on a chooser whose connector,
    // scanner, UI model or clipboard listener was never set up.
    if (mConnector != null && mConnector.getRemoteHost() != null && mRemoteHostListener != null) {
      mConnector.getRemoteHost().removeRemoteHostListener(mRemoteHostListener);
    }
    if (autoRescanner != null) {
      // stop only sets a flag, so the scanner thread exits within about one second, after its
      // current sleep.
      autoRescanner.stop();
      autoRescanner = null;
    }
    if (myUI != null) {
      if (myUI.getModel() != null) {
        myUI.getModel().cancelLoadThread();
      }
    }
    if (mFlavorListener != null) {
      Clipboard clip = getToolkit().getSystemClipboard();
      if (clip != null) {
        clip.removeFlavorListener(mFlavorListener);
      }
    }
    mFlavorListener = null;
    // A null literal resolves to this class's ScpFileTransferHandler overload, which also disables
    // drag and passes null to the UI.
    setTransferHandler(null);
  }

  /**
   * Initiate a rename dialog renaming {@code pOld} to {@code pNew}.
   * @param pOld
   * @param pNew
   */
  void doRenameRemote(RemoteFile pOld, RemoteFile pNew) {
    // Reuses the copy handler, so a finished rename rescans at once, and a cancelled one rescans
    // after a two-second delay.
    Util.renameRemoteDialog((Window) getTopLevelAncestor(), true, new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent e) {
        handleCopyPropertyChange(e);
      }
    }, pOld, pNew);
  }

  public IConnector getConnector() {
    return mConnector;
  }

  Action getCopyAction() {
    return mCopyAction;
  }

  Action getCutAction() {
    return mCutAction;
  }

  Action getDeleteAction() {
    return mDeleteAction;
  }

  ButtonModel getDetailsViewButtonModel() {
    return getUI().getDetailsViewButtonModel();
  }

  private JDialog getDialog() {
    return mDialog;
  }

  @Override
  public Icon getIcon(File f) {
    Icon icon;
    // Remote files use the injected icons: a directory gets the folder or symlink-folder icon, and
    // a file gets the symlink-file, special-file or plain file icon, in that order of checks.
    if (f instanceof RemoteFile) {
      RemoteFile rf = (RemoteFile) f;
      if (rf.isDirectory()) {
        if (rf.isSymbolicLink()) {
          icon = symlinkFolderIcon;
        } else {
          icon = folderIcon;
        }
      } else if (rf.isSymbolicLink()) {
        icon = symlinkFileIcon;
      } else {
        if (rf.isSpecial()) {
          icon = specialFileIcon;
        } else {
          icon = fileIcon;
        }
      }
    } else if (f.isDirectory()) {
      icon = folderIcon;
    } else {
      // local files use the system icon, falling back to the default file icon
      icon = super.getIcon(f);
      if (icon == null) {
        icon = fileIcon;
      }
    }
    // If an injected resource is missing and the chosen icon is null, JFileChooser's own icon is
    // used.
    return icon == null ? super.getIcon(f) : icon;
  }

  ButtonModel getListViewButtonModel() {
    return getUI().getListViewButtonModel();
  }

  Action getNewFolderAction() {
    return getUI().getNewFolderAction();
  }

  Action getPasteAction() {
    return mPasteAction;
  }

  Action getPropertiesAction() {
    return propertiesAction;
  }

  public Action getRenameAction() {
    return getUI().getRenameAction();
  }

  Action getRescanAction() {
    return rescanAction;
  }

  /**
   * Determines how often to perform directory rescans. This method gets called every second
   * by the auto rescanner.
   *
   * @return the rescan interval in milliseconds
   */
  private int getRescanIntervalMs() {

    // Allows 50 ms per listed file, with MIN_RESCAN_INTERVAL as the floor. With the default 20000,
    // 100 files give 5000 and so 20000, while 1000 files give 50000.
    int interval = myUI.getFileCount() * 50;
    if (interval < MIN_RESCAN_INTERVAL) {
      interval = MIN_RESCAN_INTERVAL;
    }

    return interval;
  }

  @Override
  public MWindowsFileChooserUI getUI() {
    // The cast throws ClassCastException if a UI of another type was installed.
    return (MWindowsFileChooserUI) super.getUI();
  }

  @Override
  public String getUIClassID() {
    // Returns "ScpFileChooserUI", which the static block maps to MWindowsFileChooserUI in
    // UIManager.
    return uiClassID;
  }

  private void handleCopyPropertyChange(PropertyChangeEvent e) {
    // Only the final DONE state of a SwingWorker acts; progress and other property changes are
    // ignored.
    if ("state".equals(e.getPropertyName())
        && e.getNewValue() == SwingWorker.StateValue.DONE) {
      boolean cancelled = false;
      if (e.getSource() instanceof SwingWorker) {
        SwingWorker<?, ?> swg = (SwingWorker<?, ?>) e.getSource();
        if (swg.isCancelled()) {
          cancelled = true;
        }
      }
      if (!cancelled) {
        // A copy that was not cancelled is rescanned immediately on the thread that delivered the
        // event.
        rescanCurrentDirectory();
      } else {
        // rescan after a delay on a background thread
        Runnable r = new Runnable() {
          @Override
          public void run() {
            try {
              // wait for things to settle
              Thread.sleep(2000);
            } catch (Exception e) {
            }
            rescanCurrentDirectory();
          }
        };
        // After a cancelled copy, the rescan runs on a new thread two seconds later, and an
        // interrupt during the wait only shortens the wait.
        new Thread(r, "after-copy-worker").start();
      }
    }
  }

  private void handleCopyOrCutAction(RemoteHost.RemoteAction pAction) {
    final File[] files = getFilesforClipboard(pAction);
    // Nothing is exported unless files were found and the installed handler is a
    // ScpFileTransferHandler.
    if (files != null && getTransferHandler() instanceof ScpFileTransferHandler) {
      ((ScpFileTransferHandler) getTransferHandler()).exportToClipboard(files, pAction);
    }
  }

  /**
   * Retrieve files to export to clipboard for a copy or cut action
   *
   * @param pAction
   * @return the selected files, or null if none or the action is not supported
   */
  public File[] getFilesforClipboard(RemoteHost.RemoteAction pAction) {
    // Actions other than COPY and CUT return null.
    if (pAction != RemoteHost.RemoteAction.COPY && pAction != RemoteHost.RemoteAction.CUT) {
      return null;
    }

    File[] selected = getSelectedFiles();
    if (selected.length == 0) {
      String saction = pAction == RemoteHost.RemoteAction.COPY ? "copy" : "cut";
      LOGGER.warn("No files selected for " + saction);
      return null;
    }

    File[] files = this.getSelectedFiles();
    // For a remote view every file must allow the action; one refusal drops the whole selection
    // and returns null.
    if (!isSupportedAction(pAction, files)) {
      return null;
    }

    return files;
  }

  private void handleDeleteActionPerformed(ActionEvent e) {
    // The selection is read before the prompt; an empty one returns without asking.
    File[] selected = getSelectedFiles();
    if (LOGGER.isTraceEnabled()) {
      String chooser = isRemote() ? "remote-chooser" : "local-chooser";
      LOGGER.trace("Prompt for deleting " + selected.length + " files on " + chooser);
    }
    if (selected.length == 0) {
      return;
    }
    // Any answer other than Yes, including closing the box, cancels the delete.
    if (JOptionPane.showConfirmDialog(getTopLevelAncestor(), Messages.getString(
        "ScpFileChooser.delete-files.confirm.message"),
        Messages.getString("confirm.deletion.dialog.title"), JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    PropertyChangeListener listener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        handleDeletePropertyChange(evt);
      }
    };
    if (isRemote()) {
      RemoteFile[] temp = new RemoteFile[selected.length];
      // arraycopy into a RemoteFile array throws ArrayStoreException if any selected file is not a
      // RemoteFile.
      System.arraycopy(selected, 0, temp, 0, selected.length);
      Util.deleteRemoteNonBlockingDialog((Window) getTopLevelAncestor(), true, listener, temp);
    }
    else {
      // Local deletes read the selection again at this point instead of using the array read
      // before the prompt.
      FileWorkers.deleteNonBlockingDialog((Window) getTopLevelAncestor(), true, listener, getSelectedFiles());
    }
  }

  private void handleDeletePropertyChange(PropertyChangeEvent e) {
    if ("state".equals(e.getPropertyName())
        && e.getNewValue() == SwingWorker.StateValue.DONE) {
      // Unlike copy, a delete rescans on DONE whether or not the worker was cancelled.
      rescanCurrentDirectory();
    }
  }

  private void handleMovePropertyChange(PropertyChangeEvent e) {
    if ("state".equals(e.getPropertyName())
        && e.getNewValue() == SwingWorker.StateValue.DONE) {
      // A move also rescans on DONE, without the delayed rescan used for cancelled copies.
      rescanCurrentDirectory();
    }
  }

  /**
   * Initiate a copy/move dialog of {@code pSources} to {@code pDest}.
   * @param pSources
   * @param pDest
   * @param pIsMove
   */
  public void executeCopyOrMove(File[] pSources, File pDest, boolean pIsMove) {
    // Null or empty sources, or a null destination, do nothing.
    if (pSources == null || pSources.length == 0 || pDest == null) {
      return;
    }

    // Only directory sources are checked. The first conflict shows an error and stops before
    // anything is transferred.
    for (File source : pSources) {
      if (source.isDirectory()) {
        if (pDest.isFile()) {
          JOptionPane.showMessageDialog(getTopLevelAncestor(), Messages.getMessage(
              "ScpFileChooser.move.err.is_a_file", source.getPath(), pDest.getPath()),
              Messages.getString("ScpFileChooser.error.dialog.title"), JOptionPane.ERROR_MESSAGE);
          return;
        } else if (pDest.isDirectory() && FileUtils.isParent(source, pDest)) {
          JOptionPane.showMessageDialog(getTopLevelAncestor(), Messages.getMessage(
              "ScpFileChooser.movecopy.err.destination_inside_source", source.getPath(), pDest.getPath()),
              Messages.getString("ScpFileChooser.error.dialog.title"),
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
    }

    if (isRemote()) {
      RemoteFile[] tmpRemotes = new RemoteFile[pSources.length];
      try {
        // Mixed arrays are refused as a whole. If any source is not a RemoteFile, the copy fails,
        // a warning naming the first source is logged, and nothing is transferred.
        System.arraycopy(pSources, 0, tmpRemotes, 0, pSources.length);
      } catch (ArrayStoreException e) {
        LOGGER.warn("Ignoring copy/move of non remote files. First file [" + pSources[0] + "] out of [" + pSources.length + "]");
        return;
      }
      // A remote destination that cannot be written is refused, and the refusal is only logged at
      // info level.
      if (pDest != null && !((RemoteFile)pDest).canWrite()) {
    	  LOGGER.info("copy/move is disabled for this Remote File: " + pDest.getName());
        return;
      }
      if (pIsMove) {
        Util.moveRemoteNonBlockingDialog((Window) getTopLevelAncestor(), true, new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent e) {
            handleMovePropertyChange(e);
          }
        },
            (RemoteFile) pDest, tmpRemotes);
      } else {
        Util.copyRemoteNonBlockingDialog((Window) getTopLevelAncestor(), true, new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent e) {
            handleCopyPropertyChange(e);
          }
        },
            (RemoteFile) pDest, tmpRemotes);
      }
    } else {
      if (pIsMove) {
        FileWorkers.moveNonBlockingDialog((Window) getTopLevelAncestor(), true, new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent e) {
            handleMovePropertyChange(e);
          }

        }, pDest, pSources);
      } else {
        FileWorkers.copyNonBlockingDialog((Window) getTopLevelAncestor(), true, new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent e) {
            handleCopyPropertyChange(e);
          }

        }, pDest, pSources);
      }
    }
  }

  private void handlePasteActionPerformed(ActionEvent e) {
    // Paste works only with a ScpFileTransferHandler installed and a system clipboard present.
    if (!(getTransferHandler() instanceof ScpFileTransferHandler)) {
      return;
    }
    Clipboard clip = getToolkit().getSystemClipboard();
    if (clip == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No clipboard available, not doing paste.");
      }
      return;
    }
    ScpFileTransferHandler th = (ScpFileTransferHandler) getTransferHandler();
    Transferable t = clip.getContents(this);
    if (t == null) {
      LOGGER.warn("No files in clipboard");
      return;
    }
    // The clipboard contents are imported with this chooser as the target component.
    th.importData(this, t);
  }

  private void handlePropertiesActionPerformed(ActionEvent e) {
    // Local choosers pass a null connector. execute is called before setVisible, so the dialog's
    // work is started before it is shown.
    FilePropertiesDialog fpd = FilePropertiesDialog.getInstance((Window) getTopLevelAncestor(), "", false, getSelectedFiles(),
        getConnector());
    fpd.execute();
    fpd.setVisible(true);
  }

  private void initialize(int mode) {
    // Injects the @Resource icon fields from this class's resource map before any icon lookup.
    Application.getInstance().getContext().getResourceMap(
        ScpFileChooser.class).injectFields(this);
    mCopyAction = new CalsalorAction(ScpFileChooser.class, "copy") {
      @Override
      public void actionPerformed(ActionEvent e) {
        handleCopyOrCutAction(RemoteHost.RemoteAction.COPY);
      }
    };
    mCutAction = new CalsalorAction(ScpFileChooser.class, "cut") {
      @Override
      public void actionPerformed(ActionEvent e) {
        handleCopyOrCutAction(RemoteHost.RemoteAction.CUT);
      }
    };
    mDeleteAction = new CalsalorAction(ScpFileChooser.class, "delete") {
      @Override
      public void actionPerformed(ActionEvent e) {
        handleDeleteActionPerformed(e);
      }
    };
    mPasteAction = new CalsalorAction(ScpFileChooser.class, "paste") {
      @Override
      public void actionPerformed(ActionEvent e) {
        handlePasteActionPerformed(e);
      }
    };
    propertiesAction = new CalsalorAction(ScpFileChooser.class, "properties") {
      @Override
      public void actionPerformed(ActionEvent e) {
        handlePropertiesActionPerformed(e);
      }
    };
    rescanAction = new CalsalorAction(ScpFileChooser.class, "refresh") {
      @Override
      public void actionPerformed(ActionEvent e) {
        rescanCurrentDirectory();
      }
    };
    // Every UI property change is re-fired as the chooser's own, which is how "Rescanning" reaches
    // the busy listeners added in the constructors.
    myUI.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange(evt.getPropertyName(),evt.getOldValue(), evt.getNewValue());
      }
    });
    setFileView(myUI.getFileView(this));
    setFileSelectionMode(mode);
    // Control buttons are hidden by default; the dialog paths turn them back on after initialize.
    setControlButtonsAreShown(false);
    setMultiSelectionEnabled(true);

    // Bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Delete, F5 and Ctrl+R work while focus
    // is in any child, such as the file list.
    InputMap inputs = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputs.put(KeyStroke.getKeyStroke("DELETE"), "delete-file");
    inputs.put(KeyStroke.getKeyStroke("F5"), "rescan-dir");
    inputs.put(KeyStroke.getKeyStroke("control R"), "rescan-dir");
    getActionMap().put("delete-file", getDeleteAction());
    getActionMap().put("rescan-dir", getRescanAction());
    // Must follow the action creation above, because updateActions enables and disables those
    // action objects.
    updateActions();
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("ScpFileChooser enabling UI dispatch rescanning");
    }
    myUI.enableDispatchRescanning();
  }

  public boolean isConnected() {
    // Local choosers and remote ones without a connector report false.
    if (isRemote()) {
      if (getConnector() != null) {
        return getConnector().isConnected();
      }
    }
    return false;
  }

  public boolean isDialog() {
    return mIsDialog;
  }

  public boolean isRemote() {
    // A chooser counts as remote if it was built remote or if its current view is a
    // RemoteFileSystemView.
    return mIsRemote || getFileSystemView() instanceof RemoteFileSystemView;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Checks whether the action is available for all of the given files.
   *
   * @param pAction
   * @param pFiles
   * @return false if no files are given or the action is unavailable for any of them
   */
  private boolean isSupportedAction(RemoteHost.RemoteAction pAction, File[] pFiles) {
    // Empty or null input is never supported. With a local view, any non-empty array is supported,
    // and with a remote view each file is cast to RemoteFile and checked.
    if (pFiles == null || pFiles.length == 0) {
      return false;
    }

    FileSystemView fsv = getFileSystemView();
    if (fsv instanceof RemoteFileSystemView) {
      for (File f : pFiles) {
        if (!((RemoteFileSystemView) fsv).isActionAvailable(pAction, (RemoteFile) f)) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public boolean isTraversable(File f) {
    // Falls back to the file system view when JFileChooser's own check says a file cannot be
    // entered.
    if (super.isTraversable(f)) {
      return true;
    }
    return getFileSystemView().isTraversable(f);
  }

  void requestCancel() {
    // The flag is set before cancelling, so setupInitialPath skips its error dialog for a cancel
    // the user requested.
    mCancelRequested = true;
    cancelConnection();
  }

  @Override
  public void rescanCurrentDirectory() {
    rescanCurrentDirectory(true);
  }

  void rescanCurrentDirectory(boolean pNotifyUI) {
    // A rescan already under way makes this call a no-op rather than queueing a second one.
    if (myUI.isRescanning()) {
      return;
    }
    // Only for a connected, idle remote host, the current directory's cached listing is dropped
    // before the UI rescans.
    if (isRemote() && isConnected()
        && !getConnector().getRemoteHost().isBusy()
        && getCurrentDirectory() != null) {
      getConnector().getRemoteHost().deleteCachedChildrenEntry(
          getCurrentDirectory().getPath());
    }
    myUI.rescanCurrentDirectory(this, pNotifyUI);
  }

  private void hostDrivesChanged(IRemoteHost.RemoteHostEvent e) {
    // Only share events are handled; other drive events are ignored.
    if (!(e instanceof AsNodeHost.ShareEvent)) {
      return;
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("hostDrivesChanged : " + e);
    }
    AsNodeHost.ShareEvent ev = (AsNodeHost.ShareEvent) e;
    AsNodeHost host = (AsNodeHost) ev.getSource();

    RemoteFile currentDir = (RemoteFile) super.getCurrentDirectory();
    boolean mustRefresh = false;
    if (ev.isPermissionsChanged()) {
      // If the current directory sits in a share whose permissions changed, a share that can no
      // longer be viewed makes its root the new directory and clears that root's cached children.
      // Any matching share forces a rescan.
      RemoteFile share = host.getShare(currentDir);
      if (share != null) {
        if (!share.isCanView()) {
          currentDir = share;
          host.deleteCachedChildrenEntry(currentDir.getPath());
        }
        mustRefresh = true;
      }
    }
    // Always called, even when the directory is unchanged, so the override's cache and container
    // checks run again.
    setCurrentDirectory(currentDir);

    if (ev.isSharesChanged()) {
      // A change in the share list makes the UI rebuild its drive list.
      getUI().drivesChanged();
    }
    if (mustRefresh) {
      rescanCurrentDirectory();
    }

  }

  /**
   *
   * @see javax.swing.JFileChooser#setCurrentDirectory
   */
  @Override
  public void setCurrentDirectory(File dir) {
    setCurrentDirectory(dir, true);
  }

  public void setCurrentDirectory(File dir, boolean pSetOnlyIfInCache) {
    if (LOGGER.isTraceEnabled()) {
      String parent = getCurrentDirectory() != null ? ", parent: " + getCurrentDirectory().getParent() : "";
      LOGGER.trace("Setting current dir to: <" + dir + ">, current: " + getCurrentDirectory() + parent);
    }
    final File curr = getCurrentDirectory();
    // reset rescanning whenever the current directory ends up unchanged
    try {
      // A remote chooser without a connector keeps its directory.
      if (isRemote() && getConnector() == null) {
        return;
      }
      // With pSetOnlyIfInCache, a remote directory the host has not cached is swapped for the
      // current one, so the chooser stays where it is.
      if (pSetOnlyIfInCache && isRemote() && dir != null
          && !getConnector().getRemoteHost().isFileCached((RemoteFile) dir)) {
        dir = getCurrentDirectory();
      }
      if (isRemote() && dir != null) {
        RemoteFile p = (RemoteFile) dir.getParentFile();
        // A container is not entered; dir becomes null, which JFileChooser turns into the view's
        // default directory.
        if (((RemoteFile) dir).isContainer()) {
          p = null;
          dir = null;
        }
        // Climbs to the highest ancestor that is not a container but whose parent is. For
        // "/A/B/C/D" with only "/A" a container, p goes from "/A/B/C" to "/A/B".
        while (p != null && !p.isContainer()
            && p.getParentFile() != null
            && !p.getParentFile().isContainer()) {
          p = p.getParentFile();
        }
        // If that ancestor no longer exists, the cached entries from dir up to, but not including,
        // p are dropped, the view falls back to the default directory, and a warning is shown when
        // on the EDT.
        if (p != null && p.getParentFile() != null
            && p.getParentFile().isContainer()
            && !p.exists()) {
          RemoteHost rHost = mConnector.getRemoteHost();
          RemoteFile rdir = (RemoteFile) dir;
          while (rdir != p) {
            rHost.removeCachedFile(rdir);
            rdir = rdir.getParentFile();
          }
          dir = null;
          if (SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), Messages.getMessage(
                "ScpFileChooser.file-chooser.share-not-available.error",
                p.getAbsolutePath()),
                Messages.getString("ScpFileChooser.warning.dialog.title"), JOptionPane.WARNING_MESSAGE);
          }
        }
      }
      if (myUI != null) {
        // JFileChooser fires no directory change for an equal directory, so the rescanning flag is
        // cleared here instead of waiting for one.
        if (curr != null && curr.equals(dir)) {
          myUI.setRescanning(false);
        }
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Setting current dir actually to: <" + dir + ">"
            + (dir != null ? ", exists: " + dir.exists() : ""));
      }
      super.setCurrentDirectory(dir);
    } finally {
      if (myUI != null) {
        // Clears rescanning when the directory did not move although another was asked for,
        // including the early return above and a directory JFileChooser refused.
        if (curr != null && !curr.equals(dir) && curr.equals(getCurrentDirectory())) {
          myUI.setRescanning(false);
        }
      }
    }
  }

  /**
   * Sets the selected state and passes it on to the UI.
   *
   * @param selected
   */
  public void setSelected(boolean selected) {
    // Repeated calls with the same value do not reach the UI.
    if (this.selected == selected) {
      return;
    }
    this.selected = selected;
    getUI().setSelected(selected);
  }

  protected void setupInitialPath(String pPath) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Setting up initial path: <" + pPath + ">");
    }
    // A null path leaves the chooser's current directory as it is.
    if (pPath == null) {
      return;
    }
    File fdir = null;
    // On a Windows remote host, "/" or an empty path means the view's default directory; if there
    // is none, nothing is set.
    if (isRemote() && ((pPath.equals("/") || pPath.isEmpty())) && mConnector.getRemoteHost().isWindows()) {
      fdir = this.getFileSystemView().getDefaultDirectory();
      if (fdir == null) {
        return;
      }
      pPath = fdir.getPath();
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Changed initial path to : <" + pPath + ">");
      }
    } else if (isRemote()) {
      fdir = ((RemoteFileSystemView) this.getFileSystemView()).createFileObject(pPath, true);
    } else {
      fdir = this.getFileSystemView().createFileObject(pPath);
    }
    if (isRemote()) {
      RemoteFile dir = (RemoteFile) fdir;
      RemoteHost remoteHost = mConnector.getRemoteHost();
      Exception ex = remoteHost.getLastException();
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Initial path: <" + pPath + ">, exception: " + ex + ", error: " + dir.getError() + ", exists: " + dir.exists() + ", is-directory: " + dir.isDirectory());
      }
      // A container cannot be shown as the starting directory, so the view's default directory
      // replaces it.
      if (dir.isContainer()) {
        dir = (RemoteFile) this.getFileSystemView().getDefaultDirectory();
        fdir = dir;
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("Initial path setup to container. Using instead: " + dir);
        }
      }
      boolean connectIssue = remoteHost.hadConnectIssue();
      if (!connectIssue) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace((dir.getParentFile() != null ? "  parent access-denied: " + dir.getParentFile().isAccessDeniedWithChildren() : ""));
        }
        // The directory is listed only when no host exception is pending, when it has no error or
        // its parent denies access with children, and when it does not exist or is a root.
        if (ex == null && (dir.getError() == null || dir.getParentFile().isAccessDeniedWithChildren())
            && (!dir.exists() || this.getFileSystemView().isRoot(dir))) {
          // load the directory listing
          dir.listFiles();
        }
      }
      // The exception is read again because the listing above can record a new one.
      ex = remoteHost.getLastException();
      String errmsg = null;
      boolean wasConnected = mConnector != null && mConnector.isConnected();
      if (ex != null || (dir != null && dir.getError() != null)) {
        // A non-empty exception message wins over the directory's own error. For example, an
        // exception with message "" and a directory error "x" gives "x", and an empty result
        // counts as no error.
        errmsg = ex != null && ex.getLocalizedMessage() != null && ex.getLocalizedMessage().length() > 0
            ? ex.getLocalizedMessage()
            : dir.getError();
        LOGGER.error("Error while entering initial path: <" + pPath + ">: " + errmsg);
        if (errmsg != null && errmsg.length() == 0) {
          errmsg = null;
        }
      }
      if (errmsg != null) {
        dir = null;
        if (!connectIssue) {
          // try getting parent path and verify it's availability/visibility
          String parent = mConnector.getRemoteHost().getParentPath(pPath);
          if ( parent != null ) {
            while (parent != null && dir == null) {
              dir = remoteHost.getCachedFile(parent, true);
              if (dir.getError() != null || !dir.exists()) {
                dir = null;
                parent = mConnector.getRemoteHost().getParentPath(parent);
              }
            }
          }
          // resorting to find any accessible directory
          if (dir == null) {
            RemoteFile root = null, root0 = null;
            // Asks the view for its default directory again, and stops when it returns null or
            // repeats the previous answer. The requested directory, access-denied roots, and roots
            // whose listing fails are skipped.
            do {
              root = (RemoteFile)this.getFileSystemView().getDefaultDirectory();
              if (root == null || root.equals(root0)) {
                break;
              }
              root0 = root;
              if (!root.equals(fdir) && !root.isAccessDenied()) {
                dir = root;
                dir.listFiles();
                if (remoteHost.getLastException() != null || dir.getError() != null
                    || dir.isAccessDenied()) {
                  dir = null;
                }
              }
            } while (dir == null);
          }
        }
        // no usable directory found, clean up the connection
        if (dir == null) {
          cancelConnection();
        }
        // The rescanning flag is cleared before the error dialog so the busy overlay does not stay
        // over it.
        myUI.setRescanning(false);
        final String theErrmsg = errmsg;
        // Cancellation is sampled before the dialog, since the dialog blocks and the connection
        // state may change meanwhile.
        final boolean connCanceled = mConnector != null && mConnector.isCanceled();
        // show the error on the EDT
        if (!mCancelRequested && wasConnected) {
          Runnable r = new Runnable() {
            @Override
            public void run() {
              JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(),
                  theErrmsg, Messages.getString(
                  "ScpFileChooser.warning.dialog.title"), JOptionPane.WARNING_MESSAGE);
            }
          };
          if (SwingUtilities.isEventDispatchThread()) {
            r.run();
          } else {
            try {
              // Off the EDT, invokeAndWait blocks this thread until the user closes the warning.
              SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
              LOGGER.warn("Error showing the following message to user: [" + theErrmsg + "], error: [" + e + "]");
            }
          }
        }
        // Without a usable directory, or with a cancelled connection, the connection is closed and
        // no directory is set.
        if (dir == null || connCanceled) {
          cancelConnection();
          return;
        }
        // showing a list positioned at parent folder of the requested one
        fdir = dir;
      }
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Initial path - setting current dir to: <" + fdir + ">");
    }
    // Goes through the cache-checking override, so an uncached remote directory leaves the current
    // one in place.
    setCurrentDirectory(fdir);

    // A chooser that still has no current directory cancels its connection.
    if (getCurrentDirectory() == null) {
      cancelConnection();
    }
  }

  void setupRemotePath(String pPath) {
    // The path is resolved first, so a connection it cancelled is already seen as disconnected and
    // gets no rescanner.
    setupInitialPath(pPath);
    startAutoRescanner();
  }

  private void startAutoRescanner() {
    // No scanner is started for local choosers on Windows, for disconnected remote ones, or for
    // AsNodeHost connections; all other choosers get one.
    if (MiscUtils.isWindows() && !isRemote()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Auto Rescanner: NOT Starting - model: " + myUI.getModel());
      }
    } else if ((isRemote() && !isConnected())
        || (getConnector() != null && getConnector().getRemoteHost() instanceof AsNodeHost)) {
      // not started for disconnected or node host connections
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Auto Rescanner: disconnected - not starting - model: " + myUI.getModel());
      }
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Auto Rescanner: starting - model: " + myUI.getModel());
      }
      autoRescanner = new AutoRescanner();
      // Each scanner runs on its own thread, named with the next number from nextAutoRescan.
      new Thread(autoRescanner, "Scp-FileScanner-" + nextAutoRescan()).start();
    }
  }

  public void updateActions() {
    // Paste is first set from the clipboard. For remote files it can later be turned off but is
    // never turned back on here.
    updatePasteActionFromClipboard();
    // The per-file actions need a selected file and no edit in progress.
    boolean toShow = getSelectedFile() != null && !myUI.isEditing();
    if (isRemote()) {
      // A remote chooser without a connector keeps its other actions as they are.
      if (getConnector() == null) {
        return;
      }
      RemoteFile f = (RemoteFile) getSelectedFile();
      RemoteHost rh = getConnector().getRemoteHost();
      if (f != null && rh != null) {
        // The host's cached entry for the selected path, when one exists, is what the availability
        // checks use.
        RemoteFile cached = rh.getCachedFile(f.getPath());
        if (cached != null) {
          f = cached;
        }
      }
      if (getPasteAction().isEnabled()) {
        getPasteAction().setEnabled(rh.isActionAvailable(RemoteHost.RemoteAction.PASTE, f));
      }
      getCopyAction().setEnabled(toShow && rh.isActionAvailable(RemoteHost.RemoteAction.COPY, f));
      getCutAction().setEnabled(toShow && rh.isActionAvailable(RemoteHost.RemoteAction.CUT, f));
      getDeleteAction().setEnabled(toShow && rh.isActionAvailable(RemoteHost.RemoteAction.DELETE, f));
      getRenameAction().setEnabled(toShow && rh.isActionAvailable(RemoteHost.RemoteAction.RENAME, f));
      getPropertiesAction().setEnabled(toShow && rh.isActionAvailable(RemoteHost.RemoteAction.PROPERTIES, f));
      // New folder ignores the selection and depends only on editing state and the host's MK_DIR
      // rule.
      getNewFolderAction().setEnabled(!myUI.isEditing()
          && rh.isActionAvailable(RemoteHost.RemoteAction.MK_DIR, f));
    } else {
      // Local choosers enable every selection action together; paste and new folder are left as
      // set.
      getCopyAction().setEnabled(toShow);
      getCutAction().setEnabled(toShow);
      getDeleteAction().setEnabled(toShow);
      getRenameAction().setEnabled(toShow);
      getPropertiesAction().setEnabled(toShow);
    }

  }

  @Override
  public void updateUI() {
    // The first UI instance is kept and reinstalled, so a later look-and-feel change reuses the
    // same MWindowsFileChooserUI.
    FileChooserUI ui = myUI;
    if (ui == null) {
      ui = (FileChooserUI) UIManager.getUI(this);
      myUI = (MWindowsFileChooserUI) ui;
    }
    // The accept-all filter is removed before setUI and added back after, so the filter in the
    // list comes from the installed UI.
    if (isAcceptAllFileFilterUsed()) {
      removeChoosableFileFilter(getAcceptAllFileFilter());
    }
    // Fills in the platform view only when none is set yet.
    if (getFileSystemView() == null) {
      setFileSystemView(FileSystemView.getFileSystemView());
    }
    setUI(ui);
    if (isAcceptAllFileFilterUsed()) {
      addChoosableFileFilter(getAcceptAllFileFilter());
    }
  }

  public interface SelectDialogListener {

    /**
     * Receives the chosen file, or null after a cancel, a failed or dropped connection, or an
     * error building the chooser.
     */
    void selectDone(RemoteFile pSelected);
  }
  private static final Logger LOGGER = LoggerFactory.getLogger(ScpFileChooser.class);
  private static final String uiClassID = "ScpFileChooserUI";

  private class AutoRescanner implements Runnable {

    /**
     * Starts at creation time, so the first automatic rescan comes no sooner than one interval
     * after the scanner starts.
     */
    private AtomicLong mLastRescanTime = new AtomicLong(System.currentTimeMillis());
    private final AtomicBoolean mStop = new AtomicBoolean(false);

    private void rescanIfTimesUp() {
      // While a rescan is running, the clock is pushed forward, so the interval counts from the
      // last poll that saw the rescan.
      if (myUI.isRescanning()) {
        mLastRescanTime.set(System.currentTimeMillis());
        return;
      }
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Checked again on the EDT, because a rescan may have begun after the poll queued this
          // runnable.
          if (myUI.isRescanning()) {
            return;
          }
          // The interval is recomputed on every check, so it follows the current file count.
          if (System.currentTimeMillis()
              - mLastRescanTime.get() >= getRescanIntervalMs()) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("AutoRescanner fetching directory: "
                  + getCurrentDirectory());
            }
            mLastRescanTime.set(System.currentTimeMillis());
            // Automatic rescans pass false, so the UI is not told to notify, unlike the refresh
            // action.
            rescanCurrentDirectory(false);
          }
        }
      });
    }

    @Override
    public void run() {
      // Polls once a second and ignores interrupts; only stop ends the loop.
      while (!mStop.get()) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
        }
        this.rescanIfTimesUp();
      }
    }

    public void stop() {
      this.mStop.set(true);
    }
  }

  /**
   * Listens for connect events and shows the remote file chooser dialog once connected.
   *
   */
  private static class SelectDialogHandler implements IConnector.ConnectorListener {

    /**
     * -1 while the dialog is open; approveSelection, cancelSelection and window closing set the
     * final value.
     */
    private int mDlgReturnValue;
    /**
     * Becomes true once the listener has been told the result, so later connector callbacks do not
     * report a second time.
     */
    private boolean mDone = false;
    private ScpFileChooser mFc;
    /**
     * Created by connectionStarting, so the other callbacks assume a connection attempt has
     * already begun.
     */
    private GlassPane mGlassPane;
    private final SelectDialogListener mListener;
    private final int mMode;
    private final Window mOwner;
    private final String mPath;

    public SelectDialogHandler(Window pOwner, String pPath, int pMode, SelectDialogListener pListener) {
      mOwner = pOwner;
      mPath = pPath;
      mMode = pMode;
      mListener = pListener;
    }

    @Override
    public void connectionCanceled(final IConnector.ConnectorEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          mGlassPane.setVisible(false);
          // showChooser's done sets mDone before cancelling the connector, so the cancel it
          // triggers reports nothing more.
          if (!mDone) {
            mListener.selectDone(null);
          }
        }
      });
    }

    @Override
    public void connectionDisconnected(final IConnector.ConnectorEvent e) {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          JOptionPane.showMessageDialog(mOwner, Messages.getMessage(
              "ScpFileChooser.perr.disconnected-from.error", e.getSource().getRemoteHost().getHost(), e.getError()), Messages.getString("ScpFileChooser.perr.disconnected-from.title"),
              JOptionPane.ERROR_MESSAGE);
          // With the chooser showing, cancelSelection closes it and done reports null; otherwise
          // null is reported here.
          if (mFc.isVisible()) {
            mFc.cancelSelection();
          } else {
            mGlassPane.setVisible(false);
            mListener.selectDone(null);
          }
        }
      });
    }

    @Override
    public void connectionEstablished(final IConnector.ConnectorEvent e) {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          showChooser(e.getSource());
        }
      });
    }

    @Override
    public void connectionFailed(final IConnector.ConnectorEvent e) {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          JOptionPane.showMessageDialog(mOwner, Messages.getMessage(
              "ScpFileChooser.perr.failed-to-connect.error", e.getSource().getRemoteHost().getHost(), e.getError()), Messages.getString("ScpFileChooser.perr.failed-to-connect.title"),
              JOptionPane.ERROR_MESSAGE);
          mGlassPane.setVisible(false);
          mListener.selectDone(null);
        }
      });
    }

    @Override
    public void connectionLogin(IRemoteHost.LoginEvent pE) {
    }

    @Override
    public void connectionStarting(final IConnector.ConnectorEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          RemoteHost remoteHost = e.getSource().getRemoteHost();
          // A second start while the overlay is up only updates its text with host and port.
          if (mGlassPane != null && mGlassPane.isVisible()) {
            mGlassPane.setMessage(Messages.getMessage(
                "ScpFileChooser.perr.connecting-to.alternate.label",
                remoteHost.getHost(), "" + remoteHost.getPort()));
            return;
          }
          String host = remoteHost.getHost();
          // The port is appended only when it is valid, giving "host:port"; otherwise only the
          // host is shown.
          if (ValidationUtils.isPortValid(remoteHost.getPort())) {
            host += ":" + remoteHost.getPort();
          }
          mGlassPane = new GlassPane(mOwner, Messages.getMessage(
              "ScpFileChooser.perr.connecting-to.message", host), 0.1f,
              new ActionListener() {
            @Override
                public void actionPerformed(ActionEvent ae) {
                  e.getSource().cancel();
                }
              });
          mGlassPane.setVisible(true);
        }
      });
    }

    public void showChooser(final IConnector connector) {
      mDone = false;
      // The chooser is built in the background because its constructor resolves the remote path,
      // which can list directories on the host.
      SwingWorker<Void, Void> chooserInit = new SwingWorker<Void, Void>() {

        @Override
        protected Void doInBackground() throws Exception {
          // The subclass records the outcome after JFileChooser sets its own, and the dialog
          // stored by reflection is hidden by the super calls.
          mFc = new ScpFileChooser(mOwner, mPath, mMode, connector) {

            @Override
            public void approveSelection() {
              super.approveSelection();
              mDlgReturnValue = JFileChooser.APPROVE_OPTION;
            }

            @Override
            public void cancelSelection() {
              super.cancelSelection();
              mDlgReturnValue = JFileChooser.CANCEL_OPTION;
            }
          };
          return null;
        }

        @Override
        protected void done() {
          super.done();
          // After a cancel, nothing is shown here; connectionCanceled reports the result.
          if (connector.isCanceled()) {
            return;
          }
          try {
            get();
          } catch (Exception ex) {
            LOGGER.error("Error creating remote file chooser: " + ex);
            mGlassPane.setVisible(false);
            mListener.selectDone(null);
            mDone = true;
            connector.cancel();
            return;
          }
          mGlassPane.setVisible(false);
          mDlgReturnValue = -1;
          JDialog dialog = mFc.getDialog();
          dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
              // Closing the window counts as a cancel.
              mDlgReturnValue = JFileChooser.CANCEL_OPTION;
            }
          });
          mFc.rescanCurrentDirectory();
          // The dialog is modal, so this call returns only after it closes, and the code below
          // then reports the result.
          dialog.setVisible(true);
          // Fires the closing property that JFileChooser's own showDialog fires, then tears down
          // the chooser and its dialog.
          mFc.firePropertyChange(
              "JFileChooserDialogIsClosingProperty", dialog, null);
          mFc.destroy();
          dialog.removeAll();
          dialog.dispose();
          try {
            // Clears the reflected dialog field so the disposed dialog is no longer held by the
            // chooser.
            java.lang.reflect.Field f = JFileChooser.class.getDeclaredField("dialog");
            f.setAccessible(true);
            f.set(mFc, null);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (mDlgReturnValue == JFileChooser.APPROVE_OPTION) {
            mListener.selectDone((RemoteFile) mFc.getSelectedFile());
          } else {
            mListener.selectDone(null);
          }
          mDone = true;
          // The connector is cancelled only after mDone is set, so connectionCanceled does not
          // report again.
          connector.cancel();
        }
      };
      chooserInit.execute();
    }
  }
}
