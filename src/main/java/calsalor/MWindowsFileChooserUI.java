/*
 * Builds and drives a Swing file chooser interface that shows one directory, local or remote, as a
 * wrapping list or as a name/size/date table, with a path combo above and approve/cancel buttons
 * below. Both views read the same directory model, so a row index means the same file in each;
 * their selections are copied into the chooser, and back from it whenever the model reports new
 * contents. Listing runs in the model, which reports busy changes here; they are turned into
 * "Rescanning" events that are queued on the event dispatch thread. Renaming in place puts a text
 * field over a cell, and the mEditFile field is what marks an edit as open. createModel must run
 * before installComponents, because the views are built on mModel.
 */
package calsalor;

import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.AsToolbarToggleButton;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.util.PrintUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.RemoteFile;
import remote.RemoteFileSystemView;
import remote.RemoteScpDirectoryModel;

import calsalor.dnd.ScpFileTransferHandler;

/**
 * File chooser UI of the local and the remote panes and of the select dialogs: a "look in"
 * combo with the roots and the path of the current directory, where a path can be typed, tool
 * buttons (up, home, new folder, list and details views), the files as a list or a table, renaming in place, and approve/cancel
 * buttons while the chooser shows its control buttons. A remote pane also gets a disconnect
 * button.
 * <p>
 * The directory listing is done by {@link ScpDirectoryModel} in the background. While it runs the
 * UI is "rescanning"; the change is fired as the "Rescanning" property, on the event dispatch
 * thread, for the rescans that ask to notify the UI.
 */
public class MWindowsFileChooserUI extends BasicFileChooserUI {

    private static final Logger LOGGER = LoggerFactory.getLogger(MWindowsFileChooserUI.class);
    private static final String RESCANNING_PROPERTY = "Rescanning";
    private static final String LIST_VIEW = "list";
    private static final String DETAILS_VIEW = "details";
    /**
     * One short date-and-time formatter in the default locale, shared by every instance, for the
     * date column of the details view.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);
    /**
     * Border width in pixels. Both the highlighted and the empty border use it, so the file view
     * stays in place when the pane's active state changes.
     */
    private static final int EDGE = 2;

    private final ScpFileChooser mChooser;
    /**
     * Delivers only the "Rescanning" events of this UI, apart from the chooser's own property
     * listeners.
     */
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);
    /** Read by the auto rescanner thread, hence volatile. */
    private volatile boolean mRescanning = false;
    /**
     * Set by enableDispatchRescanning and read through isDispatchRescanningEnabled; nothing in
     * this class clears it again.
     */
    private volatile boolean mDispatchRescanning = false;
    /** The rescanning state last fired, so a silent rescan fires neither its start nor its end. */
    private boolean mFired = false;
    /**
     * Remembered so that setSelected can be called before the view panel exists; installComponents
     * applies it once the panel is built.
     */
    private boolean mSelected = false;
    private ScpDirectoryModel mModel;

    // Kept over a re-install, since callers hold the button models and actions.
    private final JToggleButton mListViewButton = new AsToolbarToggleButton();
    private final JToggleButton mDetailsViewButton = new AsToolbarToggleButton();
    private final Action mNewFolderAction = new NewFolderAction();
    private final Action mRenameAction = new RenameAction();

    private JList<Object> mList;
    private JTable mTable;
    private DetailsTableModel mTableModel;
    private JPanel mViewPanel;
    private JComboBox<Object> mDirectoryCombo;
    /**
     * Depth of each combo entry below its root, read by DirectoryRenderer. Keys are compared by
     * identity, so a lookup only finds the exact File objects that updateDirectoryCombo placed in
     * the combo model.
     */
    private final Map<File, Integer> mDirectoryDepths = new IdentityHashMap<File, Integer>();
    /**
     * True while updateDirectoryCombo replaces the combo model. Replacing the model can fire
     * action events, and those must not be taken as a directory the user picked.
     */
    private boolean mUpdatingCombo = false;
    private JButton mDisconnectButton;
    private JButton mApproveButton;
    private JPanel mButtonPanel;
    private ScpFileTransferHandler mTransferHandler;
    /** Set while the views' selections are set from the chooser's, so they are not copied back. */
    private boolean mIgnoreSelection = false;
    private final JTextField mEditField = new JTextField();
    /** The file being renamed in place, null when not editing. */
    private File mEditFile;
    /** A new folder to select once the listing shows it; edited in place if mEditNewFolder. */
    private File mNewFolder;
    private boolean mEditNewFolder;

    public static ComponentUI createUI(JComponent pComponent) {
        return new MWindowsFileChooserUI((ScpFileChooser) pComponent);
    }

    public MWindowsFileChooserUI(ScpFileChooser pChooser) {
        super(pChooser);
        mChooser = pChooser;
        // The group makes the two view toggles exclusive. One item listener on both models reacts
        // only to SELECTED, so each switch calls showView once and not also for the button being
        // deselected.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(mListViewButton);
        viewGroup.add(mDetailsViewButton);
        mListViewButton.setSelected(true);
        ItemListener viewListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    showView();
                }
            }
        };
        mListViewButton.getModel().addItemListener(viewListener);
        mDetailsViewButton.getModel().addItemListener(viewListener);
        // Enter in the rename field applies the name. A permanent focus loss also applies it,
        // while a temporary one, such as switching windows, keeps the edit open. Escape only
        // closes the field, so the typed name is dropped.
        mEditField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyEdit();
            }
        });
        mEditField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    applyEdit();
                }
            }
        });
        mEditField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-edit");
        mEditField.getActionMap().put("cancel-edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopEdit();
            }
        });
    }

    /**
     * A remote chooser (one with a {@link RemoteFileSystemView}) lists through a
     * {@link RemoteScpDirectoryModel}, a local one through a {@link ScpDirectoryModel}.
     */
    @Override
    protected void createModel() {
        // The cache of the model being replaced is invalidated first. This runs again on every UI
        // re-install, and each run creates a new model.
        if (mModel != null) {
            mModel.invalidateFileCache();
        }
        mModel = mChooser.isRemote() ? new RemoteScpDirectoryModel(mChooser)
                : new ScpDirectoryModel(mChooser);
    }

    @Override
    public ScpDirectoryModel getModel() {
        return mModel;
    }

    @Override
    public void installComponents(JFileChooser pChooser) {
        // installComponents relies on createModel having already set mModel and on the inherited
        // icons and strings being installed; BasicFileChooserUI.installUI calls them in that
        // order.
        pChooser.setLayout(new BorderLayout(0, LookAndFeel.RELATED_MARGIN));

        // top: disconnect, look in, tool buttons
        JPanel topPanel = new JPanel(new BorderLayout(LookAndFeel.RELATED_MARGIN, 0));
        // Hidden by updateControlButtons unless the chooser is remote and shows no control
        // buttons. Pressing it only asks the chooser to cancel its connection.
        mDisconnectButton = new JButton(Messages.getString("ConnPanel.disconnect.button"));
        mDisconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mChooser.cancelConnection();
            }
        });
        topPanel.add(mDisconnectButton, BorderLayout.WEST);
        mDirectoryCombo = new JComboBox<Object>();
        mDirectoryCombo.setRenderer(new DirectoryRenderer());
        mDirectoryCombo.setMaximumRowCount(12);
        // editable: a path typed there and entered is opened, without pressing a dialog's default
        // button as well (Enter still closes the open list)
        mDirectoryCombo.setEditable(true);
        // The combo's own Enter action is captured before it is replaced. The replacement passes
        // Enter on only while the popup is open, which lets Enter still close the list; otherwise
        // it does nothing itself.
        final Action enter = mDirectoryCombo.getActionMap().get("enterPressed");
        mDirectoryCombo.getActionMap().put("enterPressed", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (enter != null && mDirectoryCombo.isPopupVisible()) {
                    enter.actionPerformed(e);
                }
            }
        });
        mDirectoryCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A String item is text typed into the editable combo, and a File item is an entry
                // picked from the list. Re-picking the current directory is ignored, so it is not
                // set again.
                Object item = mDirectoryCombo.getSelectedItem();
                if (mUpdatingCombo || item == null) {
                    return;
                }
                if (item instanceof String) {
                    openTypedPath(((String) item).trim());
                } else if (!item.equals(mChooser.getCurrentDirectory())) {
                    mChooser.setCurrentDirectory((File) item);
                }
            }
        });
        topPanel.add(mDirectoryCombo, BorderLayout.CENTER);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(null);
        toolBar.add(decorate(new AsToolbarButton(getChangeToParentDirectoryAction()), upFolderIcon,
                MetalIconFactory.getFileChooserUpFolderIcon(),
                UIManager.getString("FileChooser.upFolderToolTipText")));
        toolBar.add(decorate(new AsToolbarButton(getGoHomeAction()), homeFolderIcon,
                MetalIconFactory.getFileChooserHomeFolderIcon(),
                UIManager.getString("FileChooser.homeFolderToolTipText")));
        toolBar.add(decorate(new AsToolbarButton(mNewFolderAction), newFolderIcon,
                MetalIconFactory.getFileChooserNewFolderIcon(),
                UIManager.getString("FileChooser.newFolderToolTipText")));
        toolBar.add(decorate(mListViewButton, listViewIcon,
                MetalIconFactory.getFileChooserListViewIcon(),
                UIManager.getString("FileChooser.listViewButtonToolTipText")));
        toolBar.add(decorate(mDetailsViewButton, detailsViewIcon,
                MetalIconFactory.getFileChooserDetailViewIcon(),
                UIManager.getString("FileChooser.detailsViewButtonToolTipText")));
        topPanel.add(toolBar, BorderLayout.EAST);
        pChooser.add(topPanel, BorderLayout.NORTH);

        // center: the list and the details views over the same model
        mList = new JList<Object>(mModel);
        // VERTICAL_WRAP with a visible row count of -1 fills as many rows as the viewport height
        // allows and then wraps into further columns, as in a Windows list view.
        mList.setLayoutOrientation(JList.VERTICAL_WRAP);
        mList.setVisibleRowCount(-1);
        mList.setCellRenderer(new FileListRenderer());
        mTableModel = new DetailsTableModel();
        mTable = new JTable(mTableModel);
        mTable.setShowGrid(false);
        mTable.setFillsViewportHeight(true);
        mTable.getTableHeader().setReorderingAllowed(false);
        mTable.getColumnModel().getColumn(0).setCellRenderer(new FileTableRenderer());
        mTable.getColumnModel().getColumn(0).setPreferredWidth(250);
        ListSelectionListener selectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Events marked as adjusting are skipped, so a mouse drag across rows updates the
                // chooser only once, when the drag ends.
                if (!e.getValueIsAdjusting()) {
                    viewSelectionChanged();
                }
            }
        };
        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMousePressed(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                handleMouseClicked(e);
            }
        };
        // One mouse listener serves both views. indexAt and handleMousePressed tell them apart by
        // the event source.
        for (JComponent view : new JComponent[] { mList, mTable }) {
            view.addMouseListener(mouseListener);
        }
        mList.getSelectionModel().addListSelectionListener(selectionListener);
        mTable.getSelectionModel().addListSelectionListener(selectionListener);
        mList.setDropMode(DropMode.ON);
        mTable.setDropMode(DropMode.ON);
        // This must come after both views exist, because updateMultiSelection does nothing while
        // mList is null.
        updateMultiSelection();
        // The table model forwards the list model's change events to the table and also drives
        // reselection and showing a new folder. uninstallComponents removes it again, so a
        // re-install does not leave the dropped table model listening.
        mModel.addListDataListener(mTableModel);
        mViewPanel = new JPanel(new CardLayout());
        mViewPanel.add(new JScrollPane(mList), LIST_VIEW);
        mViewPanel.add(new JScrollPane(mTable), DETAILS_VIEW);
        pChooser.add(mViewPanel, BorderLayout.CENTER);
        showView();
        // Applies the active-pane border remembered in mSelected, now that mViewPanel exists.
        setSelected(mSelected);

        // bottom: approve and cancel, while the control buttons are shown
        mButtonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, LookAndFeel.RELATED_MARGIN, 0));
        mApproveButton = new JButton(getApproveButtonText(pChooser));
        mApproveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                approve();
            }
        });
        mButtonPanel.add(mApproveButton);
        JButton cancelButton = new JButton(cancelButtonText);
        cancelButton.addActionListener(getCancelSelectionAction());
        mButtonPanel.add(cancelButton);
        pChooser.add(mButtonPanel, BorderLayout.SOUTH);
        // Must follow the creation of mButtonPanel, mApproveButton and mDisconnectButton, because
        // updateControlButtons uses all three without null checks.
        updateControlButtons();
        // Fills the path combo and sets the enabled state of the up action for the directory the
        // chooser already has.
        directoryChanged();
        // A transfer handler given before the views existed was only stored by
        // initTransferHandler; it is attached to the new views here.
        if (mTransferHandler != null) {
            initTransferHandler(mTransferHandler);
        }
    }

    @Override
    public void uninstallComponents(JFileChooser pChooser) {
        // Closes any open rename first, so the edit field is taken out of its view and focus moves
        // away before the components are dropped.
        stopEdit();
        mModel.removeListDataListener(mTableModel);
        pChooser.removeAll();
    }

    @Override
    public PropertyChangeListener createPropertyChangeListener(JFileChooser pChooser) {
        // This listener stands in for the basic UI's own property listener, so directory changes
        // reach this UI only through directoryChanged.
        return new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                String name = e.getPropertyName();
                if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(name)) {
                    directoryChanged();
                } else if (JFileChooser.CONTROL_BUTTONS_ARE_SHOWN_CHANGED_PROPERTY.equals(name)) {
                    updateControlButtons();
                } else if (JFileChooser.MULTI_SELECTION_ENABLED_CHANGED_PROPERTY.equals(name)) {
                    updateMultiSelection();
                }
            }
        };
    }

    /**
     * Also binds the look and feel's rename key (F2 where it has one) to the rename action.
     */
    @Override
    protected void installListeners(JFileChooser pChooser) {
        super.installListeners(pChooser);
        // The look and feel's key binding for "editFileName" is resolved through the chooser's
        // action map, so it now triggers mRenameAction.
        pChooser.getActionMap().put("editFileName", mRenameAction);
    }

    @Override
    protected JButton getApproveButton(JFileChooser pChooser) {
        // Returns null until installComponents has created the button.
        return mApproveButton;
    }

    /**
     * Listens to the "Rescanning" property, the only one this UI fires.
     */
    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pListener);
    }

    public boolean isRescanning() {
        return mRescanning;
    }

    /**
     * Sets the rescanning state and fires "Rescanning" when it differs from the state last fired.
     * The event is delivered on the event dispatch thread, since its listeners drop events from
     * other threads.
     */
    public void setRescanning(final boolean pRescanning) {
        // The lock makes the compare-and-set of mFired atomic when the model thread and the event
        // thread call this at the same time. mRescanning is always updated, even when nothing is
        // fired. Example: calls true, true, false fire false→true once and then true→false.
        synchronized (this) {
            mRescanning = pRescanning;
            if (mFired == pRescanning) {
                return;
            }
            mFired = pRescanning;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Rescanning: " + pRescanning + ", chooser: " + mChooser.getName());
        }
        // queued even on the event dispatch thread, so the events keep the order of the calls
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mChangeSupport.firePropertyChange(RESCANNING_PROPERTY, !pRescanning, pRescanning);
            }
        });
    }

    /**
     * Follows the busy state of the directory model. A rescan that does not notify the UI (such
     * as the auto rescanner's) only sets the state, so it shows no busy overlay.
     */
    public void setRescanning(ScpDirectoryModel.BusyEvent pEvent) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("setRescanning: " + pEvent);
        }
        // A silent busy event sets mRescanning without touching mFired. Example: a silent start
        // leaves mFired false, so the later call setRescanning(false) finds mFired already false
        // and fires nothing.
        if (pEvent.isBusy() && !pEvent.isNotifyUI()) {
            mRescanning = true;
        } else {
            setRescanning(pEvent.isBusy());
        }
    }

    /**
     * From now on, rescans may notify the UI (the chooser calls this once it is set up).
     */
    public void enableDispatchRescanning() {
        mDispatchRescanning = true;
    }

    public boolean isDispatchRescanningEnabled() {
        return mDispatchRescanning;
    }

    /**
     * Lists the current directory again in the background.
     *
     * @param pChooser the chooser of this UI
     * @param pNotifyUI whether the rescan fires "Rescanning"
     */
    public void rescanCurrentDirectory(JFileChooser pChooser, boolean pNotifyUI) {
        // pNotifyUI is passed on to the model, which decides whether its busy events ask for the
        // UI to be notified.
        mModel.validateFileCache(pNotifyUI);
    }

    public int getFileCount() {
        return mModel.getSize();
    }

    public boolean isEditing() {
        return mEditFile != null;
    }

    public ButtonModel getListViewButtonModel() {
        return mListViewButton.getModel();
    }

    public ButtonModel getDetailsViewButtonModel() {
        return mDetailsViewButton.getModel();
    }

    @Override
    public Action getNewFolderAction() {
        return mNewFolderAction;
    }

    public Action getRenameAction() {
        return mRenameAction;
    }

    /**
     * Shows whether this chooser is the active pane, with a highlighted edge around its files.
     */
    public void setSelected(boolean pSelected) {
        mSelected = pSelected;
        if (mViewPanel == null) {
            return;
        }
        // A line border in the system text highlight colour marks the active pane. The inactive
        // pane gets an empty border of the same width.
        mViewPanel.setBorder(pSelected ? BorderFactory.createLineBorder(SystemColor.textHighlight, EDGE)
                : BorderFactory.createEmptyBorder(EDGE, EDGE, EDGE, EDGE));
    }

    /**
     * The roots of the file system view changed (e.g. the shares of a node): the "look in" combo
     * is built again.
     */
    public void drivesChanged() {
        // Callers on other threads are moved to the event dispatch thread, because the combo and
        // its depth map may only be changed there.
        if (SwingUtilities.isEventDispatchThread()) {
            updateDirectoryCombo();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateDirectoryCombo();
                }
            });
        }
    }

    /**
     * Lets the views drag and drop through the chooser's transfer handler, and tracks the drop
     * action with its drop target listener. A null handler turns both off.
     */
    public void initTransferHandler(ScpFileTransferHandler pHandler) {
        // A view is null while the UI is not yet installed; then only the handler is stored, and
        // installComponents applies it later.
        for (JComponent view : new JComponent[] { mList, mTable }) {
            if (view == null) {
                continue;
            }
            // The drop target listener of the previous handler is removed before its replacement
            // is added, so two handlers never track the same drop.
            if (mTransferHandler != null && view.getDropTarget() != null) {
                view.getDropTarget().removeDropTargetListener(mTransferHandler.getDropTargetListener());
            }
            view.setTransferHandler(pHandler);
            if (pHandler != null && view.getDropTarget() != null) {
                try {
                    view.getDropTarget().addDropTargetListener(pHandler.getDropTargetListener());
                } catch (TooManyListenersException e) {
                    // The failure is only logged. The handler set above still carries the drag and
                    // drop; only the tracking of the drop action is missing.
                    LOGGER.warn("Cannot track the drop action: " + e);
                }
            }
        }
        if (mList != null) {
            mList.setDragEnabled(pHandler != null);
            mTable.setDragEnabled(pHandler != null);
        }
        mTransferHandler = pHandler;
    }

    // --------------------------------------------------------------------------

    /**
     * Shows the look and feel's icon on a tool button, or the given one where the look and feel
     * has none.
     */
    private static AbstractButton decorate(AbstractButton pButton, Icon pIcon, Icon pFallback, String pTip) {
        // The text is cleared so that only the icon shows. Not focusable, so clicking a tool
        // button leaves keyboard focus in the file view.
        pButton.setIcon(pIcon != null ? pIcon : pFallback);
        pButton.setText(null);
        pButton.setToolTipText(pTip);
        pButton.setFocusable(false);
        return pButton;
    }

    private boolean isDetailsView() {
        return mDetailsViewButton.isSelected();
    }

    private void showView() {
        if (mViewPanel == null) {
            return;
        }
        // The edit field sits inside the view that is about to be hidden, so it is closed first.
        stopEdit();
        // the view shown takes over the selection of the one hidden
        mIgnoreSelection = true;
        // Both views index the same model, so the hidden view's indices can be copied directly.
        // mIgnoreSelection stops the copy from being pushed back into the chooser.
        try {
            if (isDetailsView()) {
                mTable.clearSelection();
                for (int i : mList.getSelectedIndices()) {
                    mTable.addRowSelectionInterval(i, i);
                }
            } else {
                mList.setSelectedIndices(mTable.getSelectedRows());
            }
        } finally {
            mIgnoreSelection = false;
        }
        ((CardLayout) mViewPanel.getLayout()).show(mViewPanel, isDetailsView() ? DETAILS_VIEW : LIST_VIEW);
    }

    private int[] getSelectedIndices() {
        return isDetailsView() ? mTable.getSelectedRows() : mList.getSelectedIndices();
    }

    private void select(int pIndex) {
        // Both views are set and scrolled, so the choice survives a later switch between list and
        // details.
        mList.setSelectedIndex(pIndex);
        mTable.setRowSelectionInterval(pIndex, pIndex);
        mList.ensureIndexIsVisible(pIndex);
        mTable.scrollRectToVisible(mTable.getCellRect(pIndex, 0, true));
    }

    private void clearSelection() {
        mList.clearSelection();
        mTable.clearSelection();
    }

    private int indexAt(MouseEvent e) {
        Point p = e.getPoint();
        if (e.getSource() == mTable) {
            return mTable.rowAtPoint(p);
        }
        // locationToIndex returns the nearest cell even for a point in the empty area past the
        // last cell. The bounds check turns such a point into -1, while the table's rowAtPoint
        // already returns -1 outside its rows.
        int index = mList.locationToIndex(p);
        return index >= 0 && mList.getCellBounds(index, index).contains(p) ? index : -1;
    }

    private void updateMultiSelection() {
        if (mList != null) {
            // Both views always get the same mode, so the selection copied in showView never holds
            // more than the mode allows.
            int mode = mChooser.isMultiSelectionEnabled()
                    ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                    : ListSelectionModel.SINGLE_SELECTION;
            mList.setSelectionMode(mode);
            mTable.setSelectionMode(mode);
        }
    }

    private void updateControlButtons() {
        boolean shown = mChooser.getControlButtonsAreShown();
        mButtonPanel.setVisible(shown);
        mApproveButton.setText(getApproveButtonText(mChooser));
        // Inside a dialog with control buttons, approve and cancel are shown. A remote pane
        // without them shows the disconnect button instead.
        mDisconnectButton.setVisible(!shown && mChooser.isRemote());
    }

    /**
     * Copies the selection of the view shown to the chooser: files and folders as the selection
     * mode allows.
     */
    private void viewSelectionChanged() {
        if (mIgnoreSelection) {
            return;
        }
        // Example: in a files-only chooser, a selected folder and file give only the file. When
        // nothing is left, null is set, which clears the chooser's selection.
        List<File> files = new ArrayList<File>();
        FileSystemView fsv = mChooser.getFileSystemView();
        for (int i : getSelectedIndices()) {
            // An index can be past the end when the model shrank after the view selected it.
            if (i < mModel.getSize()) {
                File f = (File) mModel.getElementAt(i);
                // files still listed from the previous directory are left out: the chooser would
                // go back there to select them
                if (!fsv.isParent(mChooser.getCurrentDirectory(), f)) {
                    continue;
                }
                if (f.isDirectory() ? mChooser.isDirectorySelectionEnabled()
                        : mChooser.isFileSelectionEnabled()) {
                    files.add(f);
                }
            }
        }
        mChooser.setSelectedFiles(files.isEmpty() ? null : files.toArray(new File[files.size()]));
        // the chooser's actions exist once it is set up
        if (mChooser.getDeleteAction() != null) {
            mChooser.updateActions();
        }
    }

    private void handleMousePressed(MouseEvent e) {
        if (!SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        // a right click selects the file under it, or nothing, before the popup shows
        int index = indexAt(e);
        if (index < 0) {
            // A right click on empty space clears the selection. A click on a selected entry keeps
            // a multiple selection intact, so the popup can act on all of it.
            clearSelection();
        } else if (e.getSource() == mTable ? !mTable.isRowSelected(index) : !mList.isSelectedIndex(index)) {
            select(index);
        }
    }

    private void handleMouseClicked(MouseEvent e) {
        // Only a left double click counts, and not while a rename is open, so double-clicking
        // inside the edit field does not open or approve the file.
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2 || isEditing()) {
            return;
        }
        int index = indexAt(e);
        if (index < 0) {
            return;
        }
        File f = (File) mModel.getElementAt(index);
        if (mChooser.isTraversable(f)) {
            // The selection is cleared before leaving, so files of the old directory are not
            // carried into the new one.
            clearSelection();
            mChooser.setCurrentDirectory(f);
        } else {
            mChooser.approveSelection();
        }
    }

    /**
     * The approve button: opens a single selected folder where only files can be chosen, takes
     * the current directory when nothing is selected and folders can be chosen.
     */
    private void approve() {
        int[] selected = getSelectedIndices();
        // Example: in a files-only chooser, with one folder selected, the button opens that folder
        // instead of approving. With nothing selected and folders allowed, the current directory
        // is chosen.
        if (selected.length == 1) {
            File f = (File) mModel.getElementAt(selected[0]);
            if (!mChooser.isDirectorySelectionEnabled() && mChooser.isTraversable(f)) {
                mChooser.setCurrentDirectory(f);
                return;
            }
        }
        if (mChooser.getSelectedFile() == null) {
            if (!mChooser.isDirectorySelectionEnabled()) {
                return;
            }
            mChooser.setSelectedFile(mChooser.getCurrentDirectory());
        }
        mChooser.approveSelection();
    }

    private void directoryChanged() {
        stopEdit();
        if (mList != null) {
            clearSelection();
        }
        File dir = mChooser.getCurrentDirectory();
        // The up action is enabled only when the file system view reports a parent, so it is
        // disabled at a root and when there is no directory.
        getChangeToParentDirectoryAction().setEnabled(dir != null
                && mChooser.getFileSystemView().getParentDirectory(dir) != null);
        updateDirectoryCombo();
    }

    /**
     * Fills the "look in" combo with the roots and, under its root, the path down to the current
     * directory, which is selected.
     */
    private void updateDirectoryCombo() {
        if (mDirectoryCombo == null) {
            return;
        }
        FileSystemView fsv = mChooser.getFileSystemView();
        File dir = mChooser.getCurrentDirectory();
        File[] roots = fsv.getRoots();
        // the path ends at a listed root, such as a node's share below its container "/"
        List<File> path = new ArrayList<File>();
        // The path is built from the top down by walking parents and stops at the first listed
        // root. Example: roots A and B with directory B/x/y give the path [B, B/x, B/x/y].
        for (File f = dir; f != null; f = fsv.getParentDirectory(f)) {
            path.add(0, f);
            if (roots != null && Arrays.asList(roots).contains(f)) {
                break;
            }
        }
        List<File> items = new ArrayList<File>();
        mDirectoryDepths.clear();
        // Continuing the example, the items become A, B, B/x, B/x/y with depths 0, 0, 1, 2, and
        // the path is cleared once it has been placed under its root.
        for (File root : roots == null ? new File[0] : roots) {
            items.add(root);
            mDirectoryDepths.put(root, 0);
            if (!path.isEmpty() && path.get(0).equals(root)) {
                for (int i = 1; i < path.size(); i++) {
                    items.add(path.get(i));
                    mDirectoryDepths.put(path.get(i), i);
                }
                path.clear();
            }
        }
        // a path under no listed root is shown after the roots
        for (int i = 0; i < path.size(); i++) {
            items.add(path.get(i));
            mDirectoryDepths.put(path.get(i), i);
        }
        // The entry equal to dir is used as the selection. DefaultComboBoxModel then selects the
        // same object that is in the list, and the renderer finds its depth by identity. With a
        // null dir, nothing is selected.
        File selected = dir;
        for (File item : items) {
            if (item.equals(dir)) {
                selected = item;
            }
        }
        mUpdatingCombo = true;
        try {
            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>(items.toArray());
            model.setSelectedItem(selected);
            mDirectoryCombo.setModel(model);
        } finally {
            mUpdatingCombo = false;
        }
    }

    /**
     * The files were listed again: the details view reloads and both views select again the
     * files the chooser had selected.
     */
    private void modelContentsChanged() {
        // The selection is read before anything changes, because clearing the views would
        // otherwise overwrite it with nothing. Files no longer listed drop out, because indexOf
        // returns -1 for them.
        File[] keep = mChooser.getSelectedFiles();
        mIgnoreSelection = true;
        try {
            mTableModel.fireTableDataChanged();
            clearSelection();
            for (File f : keep) {
                int i = mModel.indexOf(f);
                if (i >= 0) {
                    mList.addSelectionInterval(i, i);
                    mTable.addRowSelectionInterval(i, i);
                }
            }
        } finally {
            mIgnoreSelection = false;
        }
        // Only now is the selection restored into the chooser, so files that dropped out are also
        // removed from the chooser's selection.
        viewSelectionChanged();
    }

    /**
     * Opens the folder at a path typed in the "look in" combo (a relative one under the current
     * directory). A local path that is no folder is refused with a message, and the combo shows
     * the current directory again.
     */
    private void openTypedPath(String pPath) {
        FileSystemView fsv = mChooser.getFileSystemView();
        // Entering an empty text only puts the current directory back into the combo.
        if (pPath.isEmpty()) {
            updateDirectoryCombo();
            return;
        }
        if (fsv instanceof RemoteFileSystemView) {
            // A remote path is handed to the chooser as it stands, without a check that it is a
            // directory.
            mChooser.setCurrentDirectory(((RemoteFileSystemView) fsv).createFileObject(pPath, true), false);
            return;
        }
        File dir = fsv.createFileObject(pPath);
        // Example: "docs" typed while in /home/u becomes /home/u/docs, while an absolute path is
        // used as given.
        if (!dir.isAbsolute()) {
            dir = fsv.createFileObject(mChooser.getCurrentDirectory(), pPath);
        }
        if (!dir.isDirectory()) {
            // The combo is reset before the message appears, so it shows the current directory
            // again instead of the rejected text.
            updateDirectoryCombo();
            JOptionPane.showMessageDialog(mChooser,
                    Messages.getMessage("MWindowsFileChooserUI.no-such-folder.error", pPath),
                    Messages.getString("ScpFileChooser.error.dialog.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        mChooser.setCurrentDirectory(dir);
    }

    private void showNewFolderWhenListed() {
        if (mNewFolder == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The lookup is deferred so that the views have handled the list event first.
                // mNewFolder is cleared only once the folder is found, so a listing that does not
                // yet contain it leaves the request for the next list event.
                int index = mNewFolder == null ? -1 : mModel.indexOf(mNewFolder);
                if (index < 0) {
                    return;
                }
                mNewFolder = null;
                select(index);
                if (mEditNewFolder) {
                    editFile(index);
                }
            }
        });
    }

    // == Renaming in place ======================================================

    /**
     * Puts a text field with the name of the file at pIndex over its cell in the view shown.
     */
    private void editFile(int pIndex) {
        stopEdit();
        mEditFile = (File) mModel.getElementAt(pIndex);
        JComponent view = isDetailsView() ? mTable : mList;
        // The field starts after the icon, with 4 pixels of gap, and is never narrower than its
        // preferred width plus 20, even where the cell is narrower.
        Rectangle r = isDetailsView() ? mTable.getCellRect(pIndex, 0, false) : mList.getCellBounds(pIndex, pIndex);
        Icon icon = mChooser.getIcon(mEditFile);
        int offset = icon == null ? 0 : icon.getIconWidth() + 4;
        mEditField.setText(mEditFile.getName());
        // The field becomes a child of the JList or JTable itself, so it scrolls with the cell.
        view.add(mEditField);
        mEditField.setBounds(r.x + offset, r.y,
                Math.max(r.width - offset, mEditField.getPreferredSize().width + 20), r.height);
        mEditField.selectAll();
        mEditField.requestFocusInWindow();
        // The chooser's actions are updated, because they depend on isEditing.
        mChooser.updateActions();
    }

    private void stopEdit() {
        if (mEditFile == null) {
            return;
        }
        // mEditFile is cleared before the field is removed. Removing a focused field causes a
        // focus loss and therefore applyEdit, which then finds no open edit and returns. This
        // keeps Escape from applying the name and applyEdit from running twice.
        mEditFile = null;
        boolean focused = mEditField.hasFocus();
        Container view = mEditField.getParent();
        if (view != null) {
            view.remove(mEditField);
            view.repaint();
            if (focused) {
                // Focus returns to the file view only if the field had it, so closing an edit that
                // has no focus does not take focus from another component.
                view.requestFocusInWindow();
            }
        }
        mChooser.updateActions();
    }

    /**
     * Renames the edited file to the name typed. A remote file is renamed through the chooser's
     * rename dialog; a local one at once, keeping its place in the list until the next listing.
     */
    private void applyEdit() {
        File old = mEditFile;
        if (old == null) {
            return;
        }
        // The text is read before stopEdit closes the field. An empty name or an unchanged one
        // ends the edit without renaming.
        String name = mEditField.getText().trim();
        stopEdit();
        if (name.isEmpty() || name.equals(old.getName())) {
            return;
        }
        File renamed = mChooser.getFileSystemView().createFileObject(mChooser.getCurrentDirectory(), name);
        if (renamed == null) {
            return;
        }
        // a name in use is refused, on both sides (a remote move onto a folder would move into it)
        if (mChooser.isRemote() && !renamed.exists()) {
            mChooser.doRenameRemote((RemoteFile) old, (RemoteFile) renamed);
            mModel.fileRenamed(old);
            return;
        }
        if (renamed.exists() || !old.renameTo(renamed)) {
            String message = renamed.exists() ? "FileChooser.renameErrorFileExistsText" : "FileChooser.renameErrorText";
            JOptionPane.showMessageDialog(mChooser,
                    MessageFormat.format(UIManager.getString(message), old.getName()),
                    UIManager.getString("FileChooser.renameErrorTitleText"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The renamed file replaces the old one in the cache at the same index, under the cache's
        // own lock, so its row stays in place until the rescan lists the directory again.
        synchronized (mModel.getFileCache()) {
            int index = mModel.getFileCache().indexOf(old);
            if (index >= 0) {
                mModel.getFileCache().set(index, renamed);
            }
        }
        mChooser.setSelectedFiles(new File[] { renamed });
        mModel.fileRenamed(renamed);
        mChooser.rescanCurrentDirectory();
    }

    // == Actions =================================================================

    private class RenameAction extends AbstractAction {
        RenameAction() {
            super(Messages.getString("AppMenu.rename.menu"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int[] selected = getSelectedIndices();
            // Only the first selected entry is renamed. It becomes the sole selection, and a
            // rename already open is left alone.
            if (selected.length > 0 && !isEditing()) {
                select(selected[0]);
                editFile(selected[0]);
            }
        }
    }

    /**
     * Creates a folder in the current directory. A remote host asks for the name first (unless it
     * prefers to prepare new folders itself); otherwise the folder gets a default name, which is
     * then edited in place.
     */
    private class NewFolderAction extends AbstractAction {
        NewFolderAction() {
            super(Messages.getString("newFolder.Action.text"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            File dir = mChooser.getCurrentDirectory();
            if (dir == null || isEditing()) {
                return;
            }
            FileSystemView fsv = mChooser.getFileSystemView();
            File folder;
            // Only the remote branch that asks for the name first turns editing off; a folder
            // created with a default name is then edited in place.
            boolean edit = true;
            try {
                if (fsv instanceof RemoteFileSystemView
                        && !((RemoteFileSystemView) fsv).isPrepareNewFolderPreferred()) {
                    edit = false;
                    folder = ((RemoteFileSystemView) fsv).createNewRemoteFolder(mChooser, (RemoteFile) dir);
                    if (folder == null) {
                        return; // cancelled
                    }
                } else {
                    folder = fsv.createNewFolder(dir);
                }
                // An error reported on the returned RemoteFile is turned into an IOException, so
                // both kinds of failure share the error dialog below.
                if (folder instanceof RemoteFile && ((RemoteFile) folder).getError() != null) {
                    throw new IOException(((RemoteFile) folder).getError());
                }
            } catch (IOException ex) {
                LOGGER.warn("Cannot create a folder in " + dir + ": " + ex);
                JOptionPane.showMessageDialog(mChooser, UIManager.getString("FileChooser.newFolderErrorText")
                        + UIManager.getString("FileChooser.newFolderErrorSeparator") + ex.getLocalizedMessage(),
                        UIManager.getString("FileChooser.newFolderErrorText"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The folder is only recorded here. The rescan's list events lead to
            // showNewFolderWhenListed, which selects it and, if edit is set, starts the rename.
            mNewFolder = folder;
            mEditNewFolder = edit;
            mChooser.rescanCurrentDirectory();
        }
    }

    // == Views ===================================================================

    /**
     * Columns name, size and date over the directory model. Column 0 holds the file itself, which
     * the transfer handler reads. It also passes the model's changes on to the views.
     */
    private class DetailsTableModel extends AbstractTableModel implements ListDataListener {
        private final String[] mColumns = { UIManager.getString("FileChooser.fileNameHeaderText"),
                UIManager.getString("FileChooser.fileSizeHeaderText"),
                UIManager.getString("FileChooser.fileDateHeaderText") };

        @Override
        public int getRowCount() {
            return mModel.getSize();
        }

        @Override
        public int getColumnCount() {
            return mColumns.length;
        }

        @Override
        public String getColumnName(int pColumn) {
            return mColumns[pColumn];
        }

        @Override
        public Object getValueAt(int pRow, int pColumn) {
            File f = (File) mModel.getElementAt(pRow);
            if (pColumn == 0) {
                // Column 0 returns the File itself. FileTableRenderer draws it as name and icon,
                // and the transfer handler can read it from the cell.
                return f;
            } else if (pColumn == 1) {
                // Directories show no size, and files show their length as formatted by
                // PrintUtils.stringFromSize.
                return f.isDirectory() ? "" : PrintUtils.stringFromSize(f.length());
            }
            // File.lastModified returns 0 when the time is unknown, and such a file shows an empty
            // date.
            return f.lastModified() > 0 ? DATE_FORMAT.format(new Date(f.lastModified())) : "";
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            fireTableRowsInserted(e.getIndex0(), e.getIndex1());
            // Rows added by the listing may include a pending new folder, so it is looked for
            // again.
            showNewFolderWhenListed();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            // A full change reselects the chooser's files in both views and then looks for a
            // pending new folder.
            modelContentsChanged();
            showNewFolderWhenListed();
        }
    }

    private class FileListRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> pList, Object pValue, int pIndex,
                boolean pSelected, boolean pFocus) {
            File f = (File) pValue;
            // The chooser's display name is rendered instead of the File itself, and the icon
            // comes from the chooser as well.
            super.getListCellRendererComponent(pList, mChooser.getName(f), pIndex, pSelected, pFocus);
            setIcon(mChooser.getIcon(f));
            return this;
        }
    }

    private class FileTableRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected,
                boolean pFocus, int pRow, int pColumn) {
            File f = (File) pValue;
            super.getTableCellRendererComponent(pTable, mChooser.getName(f), pSelected, pFocus, pRow, pColumn);
            setIcon(mChooser.getIcon(f));
            return this;
        }
    }

    /**
     * Directories of the "look in" combo, indented by their depth under the root.
     */
    private class DirectoryRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> pList, Object pValue, int pIndex,
                boolean pSelected, boolean pFocus) {
            File f = (File) pValue;
            // The value is null for the combo's closed display when nothing is selected. When the
            // chooser gives an empty name, such as for some roots, the path is shown instead.
            String name = f == null ? "" : mChooser.getName(f);
            if (f != null && (name == null || name.isEmpty())) {
                name = f.getPath();
            }
            super.getListCellRendererComponent(pList, name, pIndex, pSelected, pFocus);
            setIcon(f == null ? null : mChooser.getIcon(f));
            // Index -1 is the combo's closed display, which is not indented. Example: depth 2
            // gives a left inset of 1 + 2 × 10 = 21 pixels; an entry not in the depth map gets 1.
            Integer depth = f == null || pIndex < 0 ? null : mDirectoryDepths.get(f);
            setBorder(BorderFactory.createEmptyBorder(1, depth == null ? 1 : 1 + depth * 10, 1, 1));
            return this;
        }
    }
}
