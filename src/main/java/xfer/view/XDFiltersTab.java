/*
 * Loads the order's exclude patterns into the list model in setOrder, and on a validated OK
 * replaces the order's patterns with the list. setOrder must run before handleOk.
 */
package xfer.view;

import xfer.XferJobOrder;

public class XDFiltersTab extends CMFiltersTab implements XferDialog.XferDialogTab {
	private static final long serialVersionUID = 1L;
	private XferJobOrder order;
	
	@Override
	public boolean handleOk() {
		if (!validateInput()) {
			return false;
		}
		// Cleared first so patterns removed in the list do not remain in the order.
		order.getXferParams().excludePatterns.clear();
		for (int i = 0; i < excludeListModel.getSize(); i++)
			order.getXferParams().excludePatterns.add((String) excludeListModel.get(i));
		return true;
	}

	@Override
	public void setOrder(XferJobOrder order) {
		this.order = order;
		excludeListModel.removeAllElements();
		for (String s : order.getXferParams().excludePatterns)
			excludeListModel.addElement(s);
		updateButtonsView();
	}
}
