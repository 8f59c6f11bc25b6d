/*
 * Lists vlink ids as integers in a one-column table and keeps it in step with the Asconfigurator
 * back end and the trunks map in the shared AllData. initialize stores both and fills the table
 * from a given id collection. createRow relies on validateInput, which parses the id, fetches and
 * saves the trunk and keeps its TrunkFields. Removal deletes trunks, purges settings that refer to
 * them and notifies the observer.
 */
package configurator;

import solrafen.frameworks.asconfigurator.AllData;
import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.TrunkFields;
import solrafen.frameworks.ui.table.OneTypeTablePanel;
import solrafen.frameworks.util.ConversionUtils;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel to show the vlink section.
 */
public class VlinkSectionPanel extends OneTypeTablePanel<Integer> implements Section
{
	public enum ColumnE {
		VLINK(Messages.getString("VlinkSectionPanel.column.name"), 0);
		ColumnE(String pName, int pIndex) {
			name = pName;
			index = pIndex;
		}
		public int index;
		public String name;
	};

	private static final String			OBJ_NAME = SectionE.VLINK.toString();
	private final static Logger 		LOGGER = LoggerFactory.getLogger(VlinkSectionPanel.class);
	private static final long 			serialVersionUID = -6490070798722572833L;

	private AllData 					confAllData;
	private final ErrorFieldList		confErrorFields;

	private Asconfigurator 		asConfigurator;

	public VlinkSectionPanel(VlinkSectionObserver p_SectionObserver)
	{
		super(Integer.class, new String[]{ColumnE.VLINK.name}, SectionE.VLINK);
		confErrorFields = new ErrorFieldList();
		m_SectionObserver = p_SectionObserver;
	}

	/**
	 * Item names arrive as text. A name that is not an integer, such as "x", is logged and
	 * reported as absent instead of throwing.
	 */
	public boolean contains(String pItemName)
	{
		try {
			return table.contains(new Integer(pItemName));
		}
		catch (NumberFormatException e) {
			LOGGER.error(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Relies on validateInput having run for the same input; it stores the vlinkFields left by
	 * that call in AllData.trunks under the parsed id.
	 */
	protected Integer[] createRow(Object[] pVlinkData)
	{
		int id = ConversionUtils.intFromString((String)pVlinkData[0], -1, true);
		confAllData.trunks.put(id, vlinkFields);
		return new Integer[] {id};
	}

	public SectionE getSection()
	{
		return SectionE.VLINK;
	}

	/**
	 * @see configurator.Section#getSelectedItemName()
	 */
	public String getSelectedItemName()
	{
		Integer[] s = (Integer[]) table.getSelectedRowContent();
		if (s == null)
		{
			return null;
		}
		return s[ColumnE.VLINK.index].toString();
	}

	/**
	 * Returns -1 when no row is selected.
	 */
	public int getSelectedVlink()
	{
		Integer[] s = (Integer[]) table.getSelectedRowContent();
		if (s == null)
		{
			return -1;
		}
		return s[ColumnE.VLINK.index];
	}

	public String getTitle()
	{
		return Messages.getString("VlinkSectionPanel.vlink.tab.title");
	}

	protected String getDuplicateErrorTitle()
	{
		return Messages.getString("VlinkSectionPanel.add.err.duplicate.title");
	}

	protected String getDuplicateErrorMessage(Integer pKey)
	{
		return Messages.getMessage("VlinkSectionPanel.add.err.duplicate", pKey);
	}

	/**
	 * For 3 rows the multiple-row message carries the count; for 1 row the single-row text is
	 * used.
	 */
	protected String getConfirmDeleteMessage(int pCount)
	{
		return pCount > 1 ?
				Messages.getMessage("VlinkSectionPanel.confirm.delete.multiple", pCount) :
					Messages.getString("VlinkSectionPanel.confirm.delete.single");
	}

	/**
	 * The row count before and after the base removal shows whether the user confirmed; an
	 * unchanged count means the removal was cancelled.
	 */
	protected void handleRemoveButtonActionPerformed(ActionEvent pE)
	{
		Integer[][] vlinks = (Integer[][]) table.getSelectedRowsContent();
		int count = table.getRowCount();
		super.handleRemoveButtonActionPerformed(pE);
		if (table.getRowCount() == count)
		{
			return; // Cancelled
		}
		for (Integer[] s : vlinks)
		{
			int id = s[ColumnE.VLINK.index];
			// Settings in AllData that name this id as their transfer bandwidth aggregate trunk
			// are purged before the trunk is deleted. The trunks entry is removed only when the
			// back end delete succeeds.
			confAllData.purge_if_match("transfer_in_bandwidth_aggregate_trunk_id", id);
			confAllData.purge_if_match("transfer_out_bandwidth_aggregate_trunk_id", id);
			if (!asConfigurator.delete_trunk(id, confErrorFields))
			{
				Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("VlinkSectionPanel.deleting.error.title", OBJ_NAME), 
						confErrorFields);
			}
			else
			{
				confAllData.trunks.remove(Integer.valueOf(id));
			}
		}
		// The observer hears of every confirmed removal, even when some deletes failed, and always
		// receives false.
		if (m_SectionObserver != null)
		{
			this.m_SectionObserver.vlinkSectionChanged(false);
		}
	}

	public void initialize(Asconfigurator pAsNode, AllData pConfData, Collection<Integer> pVlinks)
	{
		asConfigurator = pAsNode;
		confAllData = pConfData;
		// Replaces any earlier rows with the given ids, in the collection's iteration order.
		table.removeAllRows();

		final Collection<Integer> idList = new LinkedList<Integer>();
		idList.addAll( pVlinks );

		for ( final Integer vlinkId : idList )
		{  
			table.addRow(new Integer[] {vlinkId});
		}
		updateButtonView();
	}

	private TrunkFields vlinkFields = null;
	VlinkSectionObserver m_SectionObserver = null;

	protected boolean validateInput(Object[] pVlinkData)
	{
		vlinkFields = new TrunkFields();
		// Any id below zero, including the -1 default handed to the conversion, is rejected with a
		// dialog before the back end is asked for a trunk.
		int id = ConversionUtils.intFromString((String)pVlinkData[0], -1, false);
		if (id < 0)
		{
			JOptionPane.showMessageDialog(getTopLevelAncestor(), 
					Messages.getString("VlinkSectionPanel.invalid-vlink.error"),
					Messages.getString("VlinkSectionPanel.invalid-vlink.error.title"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The trunk is fetched into vlinkFields and then saved; a failure at either step shows the
		// collected errors and rejects the input.
		if (!asConfigurator.get_trunk(id, vlinkFields, confErrorFields))
		{
			Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("VlinkSectionPanel.creating.error.title", OBJ_NAME), confErrorFields);
			return false;
		}
		if (!asConfigurator.save_trunk(vlinkFields, confErrorFields))
		{
			Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("VlinkSectionPanel.creating.error.title", OBJ_NAME), confErrorFields);
			return false;
		}
		return true;
	}
	
	/**
	 * Callback for changes to this section; the panel calls it after confirmed removals.
	 */
	public interface VlinkSectionObserver
	{
		public void vlinkSectionChanged(boolean pChanged);
	}
}
