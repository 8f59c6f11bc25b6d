package valdelin.view;

import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.FileState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import resources.Icons;

import view.AsToolbar;

import valdelin.WfAction;
import valdelin.model.DropFace;
import valdelin.model.FileFace;
import valdelin.model.FileList;
import valdelin.model.FileTableModel;
import valdelin.model.WatchFolderFace;

// plugin internal view showing table of Files
// it implements also a toolbar and a search editor,
// and performs increment search with respect
// to the last search that was performed on the Files
// instance
public class ViewFiles extends JPanel {

    final private static int DEFAULT_PAGE_SIZE = 100;

    // id of ViewFiles instance
    final String mId;

    // manages the underlying search API
    final SearchController mSearchController;

    // the sub GUI components
    private SearchPane mSearchPane;
    private FileTable mFileTable;

    // prepares the internal view to show FileList objects
    ViewFiles(String pId, Map<WfAction, Action> pActionMap) {
        super(new BorderLayout());
        mId= pId;
        // The controller is built before initGui, because the table takes its model from it and
        // the search pane takes its actions and text filter from it.
        mSearchController= new SearchController(this, pActionMap.get(WfAction.SEARCH_FILES));
        initGui(pActionMap);
    }

    // returns the id of the ViewFiles instance
    String getId() {
        return mId;
    }

    // create the sub GUI components
    private void initGui(Map<WfAction, Action> pActionMap) {

        // create the table
        mFileTable= new FileTable(mSearchController.getFileTableModel(), pActionMap);

        // create the widget that handle search and navigation though the Files
        mSearchPane= new SearchPane();
        add(mSearchPane, BorderLayout.NORTH);

        // create a scroll pane with the FileTable
        JScrollPane scroll= new JScrollPane(mFileTable);

        add(scroll, BorderLayout.CENTER);
    }

    void setSearch(WatchFolderFace pWf, DropFace pDrop) {
        mSearchPane.setWatchFolder(pWf);
        mSearchController.setWatchFolder(pWf, pDrop);
        // Runs with the default flag, so a watch folder without drops gives no warning dialog and
        // leaves the table empty.
        mSearchController.performDefaultSearch();

    }

    // receive the result of the search event triggered from within the SearchPane
    // of the ViewFiles instance :
    //
    // - update the drops cursor
    //
    // - update the SearchState: availability of the next and previous actions,
    // iterator on the drops handled to perform a search through all the
    // drops of a Watch Folder
    //
    // - update the FileList model of the FileTable to display the current list
    // of files
    public void setSearchResult(WfEvents.SearchEvent pEv, Files pFiles) {
        mSearchController.setSearchResult(pEv, pFiles);
    }

    void setWatchFolderSelected(WatchFolderFace pWatchFolder) {
       // A null drop makes the search cover every drop of the watch folder.
       setSearch(pWatchFolder, null);
    }

    private static JToolBar createToolBar() {
        JToolBar result= new JToolBar();
        result.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH,
                Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
        result.setFloatable(false);
        return result;
    }

    // a sub component that provides:
    // - a search pad (nagivation through the Files)
    // - some information about current files: the watch folder
    //
    private class SearchPane extends JPanel {
        // label that show watchfolder name
        private JLabel mWatchFolder;

        // search filter component
        private SearchTextField<FileTableModel> mSearchTextField;

        // drop down list of number files to fetch at once: this
        // parameter is used to tune the performance of show the files
        private JComboBox<Integer> mPageSizeCombo;

        SearchPane() {
            super(new BorderLayout());

            // toolbar to integrate all the following search components
            JToolBar upToolBar= createToolBar();

            // tool bar aligned with its state component
            JToolBar statesToolBar= createToolBar();

            // assemble the two toolbars
            JPanel tools= new JPanel();
            tools.setLayout(new BoxLayout(tools, BoxLayout.Y_AXIS));
            add(tools, BorderLayout.NORTH);

            // component showing the current Watch Folder name
            JLabel wfName= new JLabel(Messages.getString("wf.files.wf.name"));
            wfName.setFont(wfName.getFont().deriveFont(Font.BOLD));
            mWatchFolder= new JLabel("");
            mWatchFolder.setHorizontalAlignment(SwingConstants.LEFT);
            upToolBar.add(wfName);
            upToolBar.add(Box.createHorizontalStrut(5));
            upToolBar.add(mWatchFolder);
            upToolBar.add(Box.createHorizontalStrut(5));

            tools.add(upToolBar);
            tools.add(statesToolBar);

            // create a filter searching field
            mSearchTextField= new SearchTextField<FileTableModel>(mFileTable.getTableSorter()) {

                @Override
                protected SearchFilter<FileTableModel> createSearchFilter() {
                    // A new filter is built from the current text each time, bound to the
                    // controller's table model.
                    return new FileTableModel.FileSearchFilter(mSearchController.getFileTableModel(), this.getText());
                }
            };

            // the SearchAction is launched from the mSearchTextField
            mSearchTextField.setSearchAction(mSearchController.getSearchAction());

            // add the filter field to the toolbar
            mSearchTextField.inToolbar(upToolBar);

            // create the next button
            AsToolbarButton nextButton = AsToolbar.createToolbarButton(mSearchController.getNextAction(),
                    "search-files-next", "search-files-next-button");
            nextButton.setToolTipText(Messages.getString("search-files-next-button.tooltip"));
            // create the previous button
            AsToolbarButton prevButton = AsToolbar.createToolbarButton(mSearchController.getPrevAction(),
                    "search-files-prev", "search-files-prev-button");
            prevButton.setToolTipText(Messages.getString("search-files-prev-button.tooltip"));
            // create the approve filter button
            AsToolbarButton okButton = AsToolbar.createToolbarButton(mSearchController.getSearchAction(),
                    "search-files", "search-files-button");

            mPageSizeCombo= new JComboBox<Integer> (new Integer[] {50, 100, 1000, 10000, 20000});
            mPageSizeCombo.setToolTipText(Messages.getString("wf.files.menu.page-size"));
            // Autoboxed to 100, which equals a listed item and is therefore selected.
            mPageSizeCombo.setSelectedItem(DEFAULT_PAGE_SIZE);
            // The prototype 100000 is wider than any listed size, so the combo keeps one fixed
            // width whatever is selected.
            mPageSizeCombo.setPrototypeDisplayValue(100000);

            // This label measures the same prototype with a small padding to cap the combo's
            // maximum size, so the toolbar cannot stretch it.
            JLabel proto= new JLabel(String.valueOf(100000));
            proto.setBorder(BorderFactory.createEmptyBorder(2,3,2,3));

            mPageSizeCombo.setMaximumSize(proto.getPreferredSize());
            mPageSizeCombo.setBorder(BorderFactory.createEmptyBorder());

            // The listener is added after the initial selection, so the default does not call
            // setPageSize. A change only affects the next request built, not the page already
            // shown.
            mPageSizeCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent pE) {
                    mSearchController.setPageSize((Integer) mPageSizeCombo.getSelectedItem());
                }
            });


            upToolBar.add(Box.createHorizontalStrut(10));
            upToolBar.add(Box.createHorizontalStrut(5));
            upToolBar.add(mSearchTextField);
            upToolBar.add(Box.createHorizontalStrut(20));
            upToolBar.add(okButton);

            upToolBar.add(prevButton);
            upToolBar.add(nextButton);

            upToolBar.add(mPageSizeCombo);

            // populate the states toolbar with the states selection buttons
            // (only FAILED state is selected)
            for (FileStateAction fsa: mSearchController.getFileStateActions()) {
                // The initial ticks match the FAILED-only default applied in setWatchFolder.
                statesToolBar.add(new StateCheckBox(fsa, fsa.getFileState() == FileState.FAILED));
            }
            statesToolBar.add(Box.createGlue());

        }

        // set the watch folder to show its name
        void setWatchFolder(WatchFolderFace pWf) {
            // The name is left unchanged when no watch folder is given.
            if (mWatchFolder != null && pWf != null) {
                mWatchFolder.setText(pWf.getWatchFolder().getMeta().getName());
            }
        }
    }

    // an iterator over a list of Drop instances
    //
    // - see next() and previous() that implements
    // iteration mechanism
    static class DropIterator implements ListIterator<DropFace> {

        private final List<DropFace> mDrops;
        /**
         * -1 means no drop has been returned yet, so the first next() yields index 0. Unlike
         * java.util.ListIterator, the position rests on the last returned drop: after next() gave
         * index 2, previous() gives index 1, and hasPrevious() is false while on index 0.
         */
        private int mCurrent= -1;

        // pass list of Drop instance
        // for which iteration is perfomed
        DropIterator(List<DropFace> pDrops) {
            if (pDrops == null) {
                throw new IllegalArgumentException("Null list of drops not alloxed");
            }
            mDrops= pDrops;
        }

        // return true iff pIndex is in [0, mDrops.size()[
        boolean inBounds(int pIndex) {
            return pIndex >= 0 && pIndex < mDrops.size();
        }

        // throws an exception with more details of an
        // out of bound iterator
        void checkBounds(int pIndex) {
            if (! inBounds(pIndex)) {
                String b= "out of bounds ";
                if (mDrops.size() == 0) {
                    b+= "(no drop).";
                } else {
                    // Example: with 3 drops, calling next() past the end throws "Index [3] out of
                    // bounds [0,2]".
                    b+= "["+ 0 + "," + (mDrops.size()-1) + "]";
                }
                throw new NoSuchElementException("Index ["+pIndex+"] " + b);
            }
        }
        // return true iff the iterator
        // has a next drop that can be returned
        @Override
        public boolean hasNext() {
            return inBounds(mCurrent+1);
        }

        // move to the next drop and return it,
        // throws if there is none
        @Override
        public DropFace next() {
            int next= nextIndex();
            // Bounds are checked before mCurrent moves, so a failing call leaves the position
            // unchanged.
            checkBounds(next);
            DropFace result= mDrops.get(next);
            mCurrent= next;
            return result;
        }

        // return true is there is a previous
        // Drop that can be returned
        @Override
        public boolean hasPrevious() {
            return inBounds(mCurrent-1);
        }

        // return the previous drop with the same remark as the next() method
        @Override
        public DropFace previous() {
            int prev= previousIndex();
            checkBounds(prev);
            DropFace result= mDrops.get(prev);
            mCurrent= prev;
            return result;
        }

        @Override
        public int nextIndex() {
            return mCurrent + 1;
        }

        @Override
        public int previousIndex() {
            return mCurrent - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(DropFace e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(DropFace e) {
            throw new UnsupportedOperationException();
        }

    }

    // keep track of search through a specific watch folder + drop id :
    // - the last cursor is needed to fetch the next files if there is more files
    //   for the current drop (navigate with no limit on index but just cursor)
    // - the last cursor is kept for each drop
    // - iteration on drop's iterator is performed if the next action is triggered
    //   while there is no more files to show for the drop
    // This class is used and managed by SearchController
    private static class SearchState {

        private final WatchFolderFace mWatchFolder;
        private final List<DropFace> mDrops;
        private final boolean mNoDrop4Wf;

        private int mPageSize= DEFAULT_PAGE_SIZE;

        // files of the last search result
        private Files mFiles;

        // iterator on Drop : starting the next Drop when next() and there is no more files
        // to show
        private DropIterator mDropIterator;

        // stored for modifications in next and previous actions
        // the Next / Previous button availability + these values are updated with
        // a new SearchEvent result retrieved with a SearchEvent
        private WfEvents.SearchEvent mEvent;

        // last next cursor stored per drop
        private Map<DropFace, String> mDropsCursors= new HashMap<>();

        // pDrops can be null to search through
        // all the drops of the Watch Folder
        SearchState(WatchFolderFace pWatchFolder, DropFace [] pDrops) {

            mWatchFolder = pWatchFolder;

            boolean noDrop4wf= false;
            // Only a null drop array with a known watch folder expands to all of its drops. An
            // empty watch folder leaves mDrops null and sets mNoDrop4Wf, which later suppresses
            // the select-drop warning.
            if (pDrops == null && pWatchFolder != null) {
                pDrops = pWatchFolder.getDropList().getAllDrops();
                if (pDrops.length == 0) {
                    pDrops= null;
                    noDrop4wf= true;
                }
            }

            mDrops = pDrops != null ? Arrays.asList(pDrops) : null;
            mNoDrop4Wf= noDrop4wf;
        }

        void clear() {
            mEvent= null;
            mFiles= null;
            mDropsCursors.clear();
        }

        void update(WfEvents.SearchEvent pEv, Files pFiles) {
            mEvent= pEv;
            mFiles= pFiles;

            // pFiles must be non-null. Cursors are keyed by the event's drop, so each drop keeps
            // its own paging position.
            String remarkPrevCursor= mDropsCursors.get(pEv.getDrop());
            String remarkNextCursor= mFiles.getNextCursor();

            // store the next cursor the first time or while files remain
            if (remarkPrevCursor == null || mFiles.getRemaining()) {
                mDropsCursors.put(pEv.getDrop(), remarkNextCursor);
            }
        }

        void setPageSize(int pPageSize) {
            mPageSize= pPageSize;
        }

        WatchFolderFace getWatchFolder() {
            return mWatchFolder;
        }

        // the creation and initialisation of the iterator
        // on drops is delay until this method is call
        //
        // return null if there is no more drop to iterate upon.
        WfEvents.SearchEvent getStartEvent(boolean pDefaultAction, FileState [] pFileStates) {

            // get the current watch folder
            WatchFolderFace wf= getWatchFolder();

            // The iterator is rebuilt on every start, so a new search always begins again at the
            // first drop.
            mDropIterator= null;

            if (wf != null && mDrops != null) {
                mDropIterator = new DropIterator(mDrops);

                // a watch folder may contains no drop
                if (! mDropIterator.hasNext()) {
                    mDropIterator= null;
                }
            }

            if (mDropIterator == null) {
                // The warning appears only for a search the user started, and not when the watch
                // folder simply has no drops. The default search returns null silently.
                if (! pDefaultAction && ! mNoDrop4Wf) {
                    JOptionPane.showMessageDialog(null,
                    Messages.getString("wf.files.search.select-drop.message"),
                    Messages.getString("wf.files.search.select-drop.title"),
                    JOptionPane.WARNING_MESSAGE);
                }
                // return null if there is no drop to iterate upon
                return null;
            }

            // get next available drop
            DropFace drop= mDropIterator.next();
            WfEvents.SearchEvent result= new WfEvents.SearchEvent(this, WfAction.SEARCH_FILES, wf, drop, pFileStates);
            result.setPageSize(mPageSize);
            return result;
        }

        /**
         * Expects update() to have run, since mEvent and mFiles are read without a null check.
         * After a forward page, going back is always offered. Otherwise it needs files remaining
         * or an earlier drop.
         */
        boolean isPrevEnabled() {
            if (mEvent.isForward()) {
                return true;
            }
            // we need to know if there is more element remaining
            if (mFiles.getRemaining()) {
                return true;
            }

            // last case: we make sure there is some more drop to iterate upon
            if (mDropIterator != null && mDropIterator.hasPrevious()) {
                return true;
            }

            return false;
        }

        // set the Drop instance so that the SearchEvent points
        // to the one just before the current drop that is processed
        WfEvents.SearchEvent getPrevEvent() {

            // The stored last event is changed in place and returned, so mEvent already holds the
            // new cursor and direction before the result of this request arrives.
            WfEvents.SearchEvent ev= mEvent;

            if (mFiles == null) {
                return null;
            }

            boolean wasBck= ! ev.isForward();

            // Continuing backward while the last page reports more files: its next cursor becomes
            // the new start, so paging keeps the same direction inside the same drop.
            if (wasBck && mFiles.getRemaining()) {
                ev.setCursor(mFiles.getNextCursor());
                ev.setStart(false);

            } else if (! wasBck && ! ev.isStart()) {
                ev.setForward(false);
                ev.setCursor(mFiles.getPreviousCursor());
                ev.setEndCursor("-inf");

            } else {

                // move to the previous drop
                if (!mDropIterator.hasPrevious()) {
                    return null;
                }

                DropFace drop= mDropIterator.previous();

                // If the iterator yields the drop already shown, it steps once more so that a
                // different drop is searched. Null is returned when none is left, and the caller
                // then leaves both arrows as they are.
                if (drop == ev.getDrop()) {
                    if (!mDropIterator.hasPrevious()) {
                        return null;
                    }
                    drop= mDropIterator.previous();
                }

                // A new drop is read backward from its far end, "+inf" down to "-inf". The start
                // flag marks a fresh drop, so a later reversal changes drop again instead of
                // flipping inside it.
                ev.setStart(true);
                ev.setForward(false);
                ev.setDrop(drop);
                ev.setCursor("+inf");
                ev.setEndCursor("-inf");
            }

            ev.setPageSize(mPageSize);

            return ev;
        }

        /**
         * Mirror of isPrevEnabled: after a backward page, going forward is always offered.
         * Otherwise it needs files remaining in this drop or a drop still ahead.
         */
        boolean isNextEnabled() {
            if (! mEvent.isForward()) {
                return true;
            }
            // we need to know if there is more element remaining
            if (mFiles.getRemaining()) {
                return true;
            }

            // last case: we make sure there is some more drop to iterate upon
            if (mDropIterator != null && mDropIterator.hasNext()) {
                return true;
            }

            return false;
        }

        // set the Drop instance so that the SearchEvent points
        // to the one just after the current drop that is processed
        WfEvents.SearchEvent getNextEvent() {

            WfEvents.SearchEvent ev= mEvent;

            if (mFiles == null) {
                return null;
            }

            boolean wasFwd= ev.isForward();

            // Continuing forward while files remain: the next cursor of the last page becomes the
            // new start in the same drop.
            if (wasFwd && mFiles.getRemaining()) {
                ev.setCursor(mFiles.getNextCursor());
                ev.setStart(false);

            } else if (! wasFwd && ! ev.isStart()) {
                ev.setForward(true);
                ev.setCursor(mFiles.getPreviousCursor());
                ev.setEndCursor("+inf");

            } else {

                // move to the next drop
                if (!mDropIterator.hasNext()) {
                    return null;
                }

                DropFace drop= mDropIterator.next();

                // Same skip as in getPrevEvent: the drop just shown is never searched twice in a
                // row.
                if (drop == ev.getDrop()) {
                    if (!mDropIterator.hasNext()) {
                        return null;
                    }
                    drop= mDropIterator.next();
                }

                // A new drop is read from its beginning, "-inf" up to "+inf", and flagged as a
                // start.
                ev.setStart(true);
                ev.setForward(true);
                ev.setDrop(drop);
                ev.setCursor("-inf");
                ev.setEndCursor("+inf");
            }

            ev.setPageSize(mPageSize);

            return ev;
        }
    }

    private static class SearchController {

        private final ViewFiles mViewFiles;

        // performs the search with a SearchEvent
        private final Action mApiSearchFilesAction;

        private final Map<FileState, FileStateAction> mStates2Action;

        // FileTableModel that is associated to the FileTable
        // the model shows the content of a FileList object
        private final FileTableModel mFileTableModel;

        // the action that will search files according to
        // file statuses selected and the search criterion
        private final SearchAction mSearchAction;

        private final Action mNextAction;

        private final Action mPrevAction;

        // number of files fetched per search
        private int mPageSize= DEFAULT_PAGE_SIZE;

        // the backup of the last search that is performed
        // (the search is about of which Drop of a Watch Folder to search for files)
        private SearchState mSearchState;

        SearchController(ViewFiles pViewFiles, Action pApiSearchFilesAction) {
            mViewFiles= pViewFiles;
            mApiSearchFilesAction= pApiSearchFilesAction;

            // LinkedHashMap keeps the FileState.values() order, so the state checkboxes appear in
            // enum order.
            mStates2Action= new LinkedHashMap<FileState,FileStateAction>();
            for (FileState fs: FileState.values()) {
                FileStateAction fsa= new FileStateAction(fs);
                mStates2Action.put(fs, fsa);
            }

            mSearchAction= new SearchAction();
            mNextAction= new NextAction();
            mPrevAction= new PrevAction();

            mFileTableModel= new FileTableModel();
        }

        void setPageSize(int pPageSize) {
            mPageSize= pPageSize;
            if (mSearchState != null) {
                mSearchState.setPageSize(pPageSize);
            }
        }


        FileTableModel getFileTableModel() {
            return mFileTableModel;
        }

        SearchAction getSearchAction() {
            return mSearchAction;
        }

        Action getNextAction() {
            return mNextAction;
        }

        Action getPrevAction() {
            return mPrevAction;
        }

        FileStateAction [] getFileStateActions() {
            return mStates2Action.values().toArray(new FileStateAction[0]);
        }

        // pDrop can be null if this search controller is meant
        // not to perform a search per Drop but
        // per Watch Folder
        void setWatchFolder(WatchFolderFace pWf, DropFace pDrop) {
            // reset search state for new watch folder activation
            mSearchState= new SearchState(pWf, pDrop == null ? null : new DropFace [] { pDrop });
            // A new SearchState starts at DEFAULT_PAGE_SIZE, so the size currently chosen in the
            // combo is copied in here.
            mSearchState.setPageSize(mPageSize);
            mFileTableModel.setFileList(null);

            // select FAILED state by default only
            for (FileState fs: FileState.values()) {
                Boolean isSelected= fs == FileState.FAILED ? Boolean.TRUE : Boolean.FALSE;
                // Only the actions' SELECTED_KEY is reset here. getFilesStates reads these values
                // when the next search starts.
                mStates2Action.get(fs).putValue(Action.SELECTED_KEY, isSelected);
            }
        }

        void performDefaultSearch() {
            mSearchAction.doSearchAction(true);
        }


        // update the search state object with the last search event and
        // the result associated and
        // update the state of the next and previous buttons
        // the search state will enable to iterate on the next and previous events
        void updateSearchState(WfEvents.SearchEvent pEv, Files pFiles) {
            mSearchState.update(pEv, pFiles);
            // update() must come first, because both enablement checks read the event and files it
            // stores.
            mNextAction.setEnabled(mSearchState.isNextEnabled());
            mPrevAction.setEnabled(mSearchState.isPrevEnabled());
        }

        // this method triggered upon reception of a SearchEvent
        // - the (next,prev) action availability is updated
        // - the table model is updated with current FileList
        // - some SearchState is stored
        void setSearchResult(WfEvents.SearchEvent pEv, Files pFiles) {
            if (pEv == null) {
                mFileTableModel.setFileList(null);
                mPrevAction.setEnabled(false);
                mNextAction.setEnabled(false);
                mFileTableModel.setFileList(null);
                // Requires setWatchFolder to have run first, since mSearchState is used without a
                // check. Clearing forgets the last event, the files and every per-drop cursor.
                mSearchState.clear();
                return;
            }
            updateSearchState(pEv, pFiles);
            // Each result replaces the table content with a fresh FileList for that drop and page.
            mFileTableModel.setFileList(new FileList(pEv.getWatchFolder(), pEv.getDrop(), pFiles));
        }


        private class SearchAction extends AbstractAction  {
            SearchAction() {
                putValue(Action.SMALL_ICON, Icons.getIcon("filter-sync.png"));
                putValue(Action.NAME, Messages.getString("wf.files.search.ok"));
            }

            FileState [] getFilesStates() {
                ArrayList<FileState> result= new ArrayList<>();
                for (FileState fs: FileState.values()) {
                    if (mStates2Action.get(fs).isSelected()) {
                        result.add(fs);
                    }
                }
                // Empty when no state box is ticked.
                return result.toArray(new FileState[0]);
            }

            public void actionPerformed(ActionEvent pE) {
                this.doSearchAction(false);
            }

            void doSearchAction(boolean pDefault) {
                WfEvents.SearchEvent ev= mSearchState.getStartEvent(pDefault, getFilesStates());
                if (ev == null) {
                    return;
                }
                // The setSearchResult(null, null) call below also forgets every per-drop cursor,
                // so a fresh search never resumes an earlier paging position.
                ev.setSource(mViewFiles);
                // disable next and prev actions until we get the
                // result of this search action
                setSearchResult(null, null);
                mApiSearchFilesAction.actionPerformed(ev);
            }
        }

        private class PrevAction extends AbstractAction {
            PrevAction() {
                putValue(Action.SMALL_ICON, Icons.getIcon("arrow_left.png"));
            }
            public void actionPerformed(ActionEvent pE) {
                WfEvents.SearchEvent ev= mSearchState.getPrevEvent();
                if (ev == null) {
                    return;
                }
                // Both arrows stay disabled until the result reaches updateSearchState. A null
                // event leaves them untouched.
                setEnabled(false);
                mNextAction.setEnabled(false);
                mApiSearchFilesAction.actionPerformed(ev);
            }
        }

        private class NextAction extends AbstractAction {
            NextAction() {
                putValue(Action.SMALL_ICON, Icons.getIcon("arrow_right.png"));
            }
            public void actionPerformed(ActionEvent pE) {
                WfEvents.SearchEvent ev= mSearchState.getNextEvent();
                if (ev == null) {
                    return;
                }
                // Same as PrevAction: both arrows wait for the result before being re-enabled.
                setEnabled(false);
                mPrevAction.setEnabled(false);
                mApiSearchFilesAction.actionPerformed(ev);
            }
        }

    }

    // compute regex filter of the JTextField
    // and set to the TableSorter that model rows
    private class SearchTextField0 extends JTextField {

        SearchTextField0() {
            // 20 columns sets the base preferred size, whose width is then tripled.
            super(20);
            Dimension d= this.getPreferredSize();
            d.width*= 3;
            setPreferredSize(d);
            getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void changedUpdate(DocumentEvent e) {
                    newFilter();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    newFilter();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    newFilter();
                }

            });
        }

        void newFilter() {
            RowFilter<FileTableModel,Object> rf = null;

            //If current expression doesn't parse, don't update.
            try {
                // Filters on the path column only. An empty text gives a pattern that matches
                // every row.
                rf = RowFilter.regexFilter(this.getText(),
                        mSearchController.getFileTableModel().getColumnIndex(FileTableModel.FileColumn.PATH));
            } catch (PatternSyntaxException e) {
                return;
            }
            mFileTable.getTableSorter().setRowFilter(rf);
        }
    }

    // a checkbox that is used inside the tool bar with actions
    // associated with the current view
    private static class StateCheckBox extends JCheckBox {

        private final FileStateAction mActionState;

        StateCheckBox(FileStateAction pActionState, boolean pIsSelected) {
            // The label is the action's NAME, which is rendered from its file state.
            super((String)pActionState.getValue(Action.NAME), pIsSelected);
            mActionState= pActionState;

            // Ticking writes SELECTED_KEY back to the action, and getFilesStates reads it when a
            // search starts.
            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent pE) {
                    // toggle the select state of the action
                    mActionState.putValue(Action.SELECTED_KEY, isSelected() ? Boolean.TRUE : Boolean.FALSE);
                }
            });
            // A reset of the action, as when another watch folder is selected, shows on the box.
            mActionState.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent pE) {
                    if (Action.SELECTED_KEY.equals(pE.getPropertyName())) {
                        setSelected(mActionState.isSelected());
                    }
                }
            });

        }
    }

    private static abstract class AbstractSearchAction extends AbstractAction {
        boolean isSelected() {
            // A missing or non-Boolean value counts as not selected.
            return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
        }
    }

    // action holding a file state and whether it is
    // selected for the search
    private static class FileStateAction extends AbstractSearchAction {

        private final FileState mState;

        FileStateAction(FileState pState) {
            mState= pState;
            // put the name associated with the file state
            putValue(NAME, FileFace.State.render(mState));
        }

        FileState getFileState() {
            return mState;
        }

        /**
         * Intentionally empty: the action only carries a file state and its selection.
         */
        public void actionPerformed(ActionEvent pE) {
        }

    }



}
