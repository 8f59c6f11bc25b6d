/*
 * Shows files in a sortable table. Each column's cells are drawn by a renderer picked by the class
 * of the column's values, and each sortable column gets a comparator keyed by the model's index
 * for that column. The constructor registers the renderers and the key binding first, then
 * installs the model and a row sorter built on it. A later call to setFileTableModel replaces
 * both. Renderers and comparators accept either face wrappers or raw File values and unwrap them
 * to a File, and the path column may also carry plain strings.
 */
package valdelin.view;

import solrafen.frameworks.ui.table.AsBaseTable;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.File;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import view.MultiLineToolTip;

import valdelin.WfAction;
import valdelin.model.DropFace;
import valdelin.model.FileFace;
import valdelin.model.FileTableModel;
import valdelin.model.WatchFolderFace;

public class FileTable extends AsBaseTable
{
	private FileTableModel                   mTableModel;
	private TableRowSorter<FileTableModel>   mTableSorter;
	
	/**
	 * A null model leaves the table without a sorter, so getTableSorter returns null until
	 * setFileTableModel is called.
	 */
	public FileTable(FileTableModel pTableModel,Map<WfAction,Action> pActionMap)
	{
		init();
		if (pTableModel!=null) {
			setFileTableModel(pTableModel);
		}
		
	}
	
	void setFileTableModel(FileTableModel pTableModel) {
		mTableModel=pTableModel;
		// A new sorter is built for every model so it tracks that model's rows; comparators are
		// bound to indices from getColumnIndex, so they follow whatever column order the model
		// defines.
		mTableSorter=new TableRowSorter<FileTableModel>(mTableModel);
        mTableSorter.setComparator(mTableModel.getColumnIndex(FileTableModel.FileColumn.DROP), new DropComparator());
        mTableSorter.setComparator(mTableModel.getColumnIndex(FileTableModel.FileColumn.PATH), new FileComparator(FileTableModel.FileColumn.PATH));
        mTableSorter.setComparator(mTableModel.getColumnIndex(FileTableModel.FileColumn.STATE), new FileComparator(FileTableModel.FileColumn.STATE));
        mTableSorter.setComparator(mTableModel.getColumnIndex(FileTableModel.FileColumn.SIZE), new FileComparator(FileTableModel.FileColumn.SIZE));
        mTableSorter.setComparator(mTableModel.getColumnIndex(FileTableModel.FileColumn.MODIFICATION_TIME), new FileComparator(FileTableModel.FileColumn.MODIFICATION_TIME));
        
        setModel(mTableModel);
        // The sorter is set after setModel so the table ends up with this sorter, and its
        // comparators, for the new model.
        setRowSorter(mTableSorter);
        
	}

	public TableRowSorter<FileTableModel> getTableSorter() { return mTableSorter; }
	
	private void init() 
	{
        // JTable picks a default renderer by the class a column reports, so each face class here
        // selects its own renderer; the four FileRenderer instances differ only in which file
        // field they draw.
        setDefaultRenderer(WatchFolderFace.class,  new WfRenderer());
        setDefaultRenderer(DropFace.class,  new DropRenderer());
        setDefaultRenderer(FileFace.Path.class,  new FileRenderer(FileFace.Path.class));
        setDefaultRenderer(FileFace.State.class,  new FileRenderer(FileFace.State.class));
        setDefaultRenderer(FileFace.Size.class,  new FileRenderer(FileFace.Size.class));
        setDefaultRenderer(FileFace.ModificationTime.class,  new FileRenderer(FileFace.ModificationTime.class));
        
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+X fire while focus is on the table or on a
        // component inside it; the key is bound to an action name, which the action map resolves
        // to the copy action.
        InputMap inputs= getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);     
        inputs.put(KeyStroke.getKeyStroke("control X"), "copy-selection");
        getActionMap().put("copy-selection", new CopySelectionToClipboard() ); 
	}
	
    @Override public JToolTip createToolTip() {
        // Every tooltip over the table, including those the renderers set, is shown through this
        // tooltip class.
        return new MultiLineToolTip(this);
    }

    private static class WfRenderer extends DefaultTableCellRenderer
	{
		@Override 
		protected void setValue(Object pValue)
		{
			if (pValue instanceof WatchFolderFace) {
				WatchFolderFace wf=(WatchFolderFace)pValue;
				// Shows the watch folder's name from its meta data; any other value falls back to
				// the default rendering, which is its toString or empty for null.
				setText(wf.getWatchFolder().getMeta().getName());
			}
			else {
				super.setValue(pValue);
			}
		}

	}

	private static class DropRenderer extends DefaultTableCellRenderer
	{
		@Override 
		protected void setValue(Object pValue)
		{
			if (pValue instanceof DropFace) {
				DropFace dr=(DropFace)pValue;
				setText(DropFace.Name.render(dr.getDrop()));
				// The drop's id becomes the tooltip while the cell text is the rendered name.
				setToolTipText(dr.getDrop().getId());
			}
			else {
				super.setValue(pValue);
			}
		}

	}

	private static class FileRenderer extends DefaultTableCellRenderer
	{
		
		/**
		 * The face class this renderer was registered for; it decides which file field becomes the
		 * cell text.
		 */
		private final Class<?> mClzz;
		
		FileRenderer(Class<?> pClzz) { mClzz=pClzz; }
		
		@Override 
		protected void setValue(Object pValue)
		{
			File file=null;
			if (pValue instanceof FileFace) {
				file=((FileFace)pValue).getFile();
			}
			else
				if (pValue instanceof File) {
					file=(File)pValue;
				}
			
			// For a plain string in the path column the text and tooltip are set here; since file
			// stays null, super.setValue then sets the same text again.
			if (pValue instanceof String && mClzz==FileFace.Path.class) {
				// the path column may also hold a plain string
				setText((String)pValue);
				setToolTipText((String)pValue);
			}
			if (file!=null) {
				// For any file cell the tooltip is the full state string, whatever the column; a
				// class other than the four known ones yields empty text.
				setToolTipText(FileFace.State.toFullStateString(file));
				if (mClzz==FileFace.Path.class)
					setText(file.getPath());
				else
					if (mClzz==FileFace.Size.class) {
						setText(FileFace.Size.render(file));
					} else
						if (mClzz==FileFace.ModificationTime.class) {
							setText(FileFace.ModificationTime.render(file));
						} else
							if (mClzz==FileFace.State.class) {
								setText(FileFace.State.render(file));
							}  
							else {
								setText("");
							}
			} 
			else {
				super.setValue(pValue);
			}
		}

	}


    private static class DropComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object o1,Object o2)
        {
            // Only o1 is type-checked and o2 is cast as a DropFace too, so both values must come
            // from the same drop column; if o1 is not a DropFace, every pair compares as equal.
            if (o1 instanceof DropFace)
            {
            	DropFace d1=(DropFace)o1;
            	DropFace d2=(DropFace)o2;
                // Collator compares the names by the default locale's rules rather than by char
                // codes.
                Collator col=Collator.getInstance();
            	return col.compare(DropFace.Name.render(d1.getDrop()), DropFace.Name.render(d2.getDrop()));
            	
            }
            return 0;
        }
    }
    
    private static class WatchFolderComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object o1,Object o2)
        {
        	WatchFolderFace wfc1=(WatchFolderFace)o1;
        	WatchFolderFace wfc2=(WatchFolderFace)o2;
        	// Plain String.compareTo on the names, so this order is by char codes and
        	// case-sensitive.
        	return wfc1.getWatchFolder().getMeta().getName().compareTo(wfc2.getWatchFolder().getMeta().getName());
        	
        }
    }
    
    private static class FileComparator implements Comparator<Object>
    {
    	/**
    	 * Chooses which File field compare reads.
    	 */
    	private final FileTableModel.FileColumn mColumn;
    	
    	FileComparator(FileTableModel.FileColumn pColumn) { mColumn=pColumn; }
    	
    	private int compareDates(Date d1,Date d2) 
    	{
    		// Identical references, including two nulls, are equal; otherwise a missing date sorts
    		// before any date, e.g. (null, date) gives -1 and (date, null) gives 1, so files
    		// without a time come first in ascending order.
    		if (d1==d2) return 0;
    		if (d1!=null && d2!=null)
    			return d1.compareTo(d2);
    		if (d1!=null) return 1;
    		return -1;
    	}
    	
        @Override
        public int compare(Object o1,Object o2)
        {
        	File f1=null;
        	File f2=null;
            // o2 is unwrapped the same way as o1; if o1 is neither a FileFace nor a File, f1 and
            // f2 stay null.
            if (o1 instanceof FileFace)
            {
            	f1 =((FileFace)o1).getFile();
            	f2 =((FileFace)o2).getFile();
            	
            }
            else 
            	if (o1 instanceof File) {
                	f1=(File)o1;
                	f2=(File)o2;
            	}
            
            Collator col=Collator.getInstance();
            switch(mColumn) {
            case PATH:
            	// A null f1 means the path cells hold strings, which are then compared directly.
            	if (f1==null) {
                	// the path column may also hold plain strings
                	return compares(col,(String)o1,(String)o2);
            	}
            	else
            		return compares(col,f1.getPath(),f2.getPath());
            case STATE:
            	return compares(col,FileFace.State.render(f1), FileFace.State.render(f2));
            case SIZE:
            	// Sizes compare as numbers, e.g. 10 against 2048 gives a negative result,
            	// independent of how the sizes are rendered.
            	return Long.compare(f1.getSize(), f2.getSize());
            case MODIFICATION_TIME:
            	return compareDates(f1.getModificationTime(),f2.getModificationTime());
            }
            return 0;
        }
    }
    
 
}
