/*
 * Builds the panel for one watch folder: an activity tab and a drops tab under a toolbar holding a
 * refreshed-at label, a drop search field, a drop-files button and a refresh button. Selection and
 * deletion of a watch folder are forwarded through WatchFolderViewTabs to both tab panes, and the
 * first selection of each folder id presses the refresh button once. Pressing refresh, by hand or
 * that way, stamps the current time into the label and updates the activity pane. The search field
 * filters the drops table through its sorter and is enabled only while the drops tab is shown.
 */
package valdelin.view;

import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import view.AsToolbar;

import valdelin.WfAction;
import valdelin.model.DropTableModel;
import valdelin.model.WatchFolderFace;

/**
 * Handles the view of one watch folder.
 * Object of this class can be used in edit and view mode.
 */
public class SingleWatchFolderView extends JPanel
{
	public enum WatchMode
	{
		SHOW, EDIT;
	}

    /**
     * Set to SHOW by the constructor and changed only through setWatchMode.
     */
    private WatchMode              mMode;
    private JToolBar               mToolBar;
    private AsToolbarButton        mRefreshButton;
    private JLabel                 mRefreshedAtLabel;

    /**
     * Formats refresh times with the short time pattern from TimeUtils, both for the label text
     * and for the sample text that fixes the label's width.
     */
    private final DateFormat       mRefreshDateFormat=new SimpleDateFormat(TimeUtils.getShortTimeFormatPattern());
    private SearchTextField<DropTableModel>             mSearchTextField;
    private JTabbedPane            mTabbedPane;
    private ViewActivity           mActivityPane;
    private ViewDrops              mDropsPane;

	private WatchFolderViewTabs    mTabs;


	public SingleWatchFolderView(Map<WfAction,Action> pActionMap)
	{
		super(new BorderLayout(  ));
		initGui(pActionMap);
		setWatchMode(WatchMode.SHOW);
	}

	private void initGui(Map<WfAction,Action> pActionMap) 
	{
        mTabbedPane = new JTabbedPane();
        this.add(mTabbedPane,BorderLayout.CENTER);
        
        mActivityPane=new ViewActivity();
        mDropsPane=new ViewDrops(pActionMap);
        
        // Both panes are passed in the same order in which their tabs are added, and
        // WatchFolderViewTabs forwards each selection and deletion to both.
        mTabs=new WatchFolderViewTabs
        (mActivityPane,
         mDropsPane
         );
        
        mTabbedPane.addTab(Messages.getString("show.activity.title"), mActivityPane);
        mTabbedPane.addTab(Messages.getString("show.drops.title"), mDropsPane);

        mToolBar=new JToolBar();
        mToolBar.setName("wf.single.toolbar");
        mToolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH,Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));    	
        mToolBar.setFloatable(false);
        this.add(mToolBar,BorderLayout.NORTH);

		final AsToolbarButton filesButton =AsToolbar.createToolbarButton
		(mDropsPane.getViewDropFilesAction(), "wf.show.drop-files","wf.show.drop-files.button");

		mSearchTextField = new SearchTextField<DropTableModel>(mDropsPane.getTableSorter())
		{
            @Override protected SearchFilter<DropTableModel> createSearchFilter()
            {
	           // A new filter is built from the field's current text whenever the field asks for
	           // one, and it filters rows of the drops pane's model through the sorter passed
	           // above.
	           return new DropTableModel.DropSearchFilter(mDropsPane.getDropTableModel(),getText());
            }
        };
        
        // Disabled at first because the activity tab, added first, is the one shown initially; the
        // change listener below enables it together with the drops tab.
        mSearchTextField.setEnabled(false);
        mSearchTextField.inToolbar(mToolBar);


        mTabbedPane.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent pE)
            {
              // Tells the drops pane whether it is visible and gives the search field the same
              // enabled state.
              boolean b=mTabbedPane.getSelectedComponent()==mDropsPane;
              mDropsPane.setTabSelected(b);
              mSearchTextField.setEnabled(b);
            }
        });
        
        
        mRefreshButton=AsToolbar.createToolbarButton
        (pActionMap.get(WfAction.REFRESH), 
         "refresh","wf.refreshButton");
        // The label starts empty, so its size comes from a sample text built with the current
        // time, plus 10 pixels of width, which keeps the toolbar layout from shifting once a real
        // time is shown.
        JLabel sample=new JLabel(Messages.getMessage("wf.refreshed-at.label", mRefreshDateFormat.format(new Date())));
        Dimension pref=new Dimension(sample.getPreferredSize().width+10,sample.getPreferredSize().height);
        mRefreshedAtLabel=new JLabel();
        mRefreshedAtLabel.setPreferredSize(pref);
        mRefreshedAtLabel.setMaximumSize(pref);
        
        
        mRefreshButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent pE)
            {
	           // Runs alongside the refresh action taken from the map, so every refresh click,
	           // including doClick from ensureInitialized, updates the label and the activity
	           // pane.
	           updateRefreshed();
            }});

        mToolBar.add(mRefreshedAtLabel);
        mToolBar.add(Box.createHorizontalStrut(20));
        mToolBar.add(mSearchTextField);
        mToolBar.add(Box.createHorizontalStrut(20));
        mToolBar.add(filesButton);
        mToolBar.add(mRefreshButton);
    


	}


	/*************************************************************
	 * Updating 
	 *************************************************************/

	/**
	 * Shows the current time as refresh time and updates the activity view.
	 */
	public void updateRefreshed()
	{
		mRefreshedAtLabel.setText(Messages.getMessage("wf.refreshed-at.label", mRefreshDateFormat.format(new Date())));
		// revalidate and repaint make the toolbar lay out and show the new label text.
		mToolBar.revalidate();
		mToolBar.repaint();
		mActivityPane.updateView();
	}

	/**
	 * Updates the activity view without changing the refresh time.
	 */
	public void updateNotRefreshed() 
	{
		mActivityPane.updateView();
	}

	private void setWatchMode(WatchMode pMode)
	{
		// Setting the current mode again changes nothing.
		if(pMode==mMode) return;
		mMode=pMode;
	}

	public void editWatchFolder() 
	{
		setWatchMode(WatchMode.EDIT);

	}
	public void showWatchFolder()
	{
		setWatchMode(WatchMode.SHOW);
	}

	public void setWatchFolderSelected(WatchFolderFace pWatchFolder)
	{
		mTabs.setWatchFolderSelected(pWatchFolder);
		// Only a non-null folder can trigger the first-time refresh; null is still passed on to
		// the panes.
		if (pWatchFolder!=null)
			mTabs.ensureInitialized(pWatchFolder.getWatchFolder().getId());
	}

	public void setWatchFolderDeleted(WatchFolderFace pWatchFolder)
	{
		mTabs.setWatchFolderDeleted(pWatchFolder);
	}


	private class WatchFolderViewTabs
	{
		private final ViewWatchFolder[]           mPanes;
		/**
		 * Ids of watch folders that have already had their first refresh; ids are only ever added,
		 * also for deleted folders, so an id selected again is not refreshed automatically.
		 */
		private Set<String>                     mInitialized;

		WatchFolderViewTabs(ViewWatchFolder... pPanes)
		{
			mPanes=pPanes;
			mInitialized=new HashSet<String>();
		}

		void setWatchFolderSelected(WatchFolderFace pWatchFolder)
		{
			for (ViewWatchFolder pane:mPanes) {
				pane.setWatchFolderSelected(pWatchFolder);
			}
		}

		void setWatchFolderDeleted(WatchFolderFace pWatchFolder)
		{
			for (ViewWatchFolder pane:mPanes) {
				pane.setWatchFolderDeleted(pWatchFolder);
			}
		}

		private boolean isInitialized(String pWatchFolderId) 
		{
			// Checks and marks in one step: the first call for an id returns false and records the
			// id, and every later call for it returns true.
			boolean result=mInitialized.contains(pWatchFolderId);
			if (!result) mInitialized.add(pWatchFolderId); 
			return result;
		}

		void ensureInitialized(String pWatchFolderId) 
		{
			if (!isInitialized(pWatchFolderId)) {
				// doClick fires the refresh button as if it were pressed, running both its action
				// and the listener that stamps the refresh time.
				mRefreshButton.doClick();
			}
		};


	}
}
