/*
 * Builds a one-row panel for choosing a subscription: a label, a combo and an optional button
 * placed in three MigLayout columns. The combo is bound through a SelectionInList over the
 * manager's list model, whose selection is held in the component model for the manager's
 * "activeSubscription" property, so a pick in the combo is written there. An item listener runs
 * the caller's action on each new selection, and a renderer shows email and name per subscription
 * plus a prompt for the unknown-subscription entry. Column widths and the layout constraint are
 * fixed once, when the class loads.
 */
package connection.ats.view;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ComponentValueModel;

import connection.ats.AtsSubscriptionManager;
import connection.ats.model.SubscriptionFace;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.PresentModel;

import net.miginfocom.swing.MigLayout;

public class AtsSubscriptionSelector extends JPanel
{
	private static final int COLUMN_1_WIDTH;
	public static final int COLUMN_2_WIDTH;
	private static final int COLUMN_3_WIDTH;
	static final String COLUMNS_CONSTRAINT;

	/**
	 * Columns 1 and 2 are fixed pixel widths, while column 3 is a quarter of a 20-column text
	 * field's preferred width, so it follows the current font. The constraint reads "1[78px,
	 * right][462px]20[Wpx]1", with W that quarter width: 1px at both edges and a 20px gap before
	 * the third column.
	 */
	static
	{
		JTextField f = new JTextField(20);
		int fieldWidth = f.getPreferredSize().width;
		COLUMN_1_WIDTH = 78;
		COLUMN_2_WIDTH = 462;
		COLUMN_3_WIDTH = fieldWidth / 4;
		COLUMNS_CONSTRAINT = "1[" + COLUMN_1_WIDTH + "px, right][" + COLUMN_2_WIDTH + "px]20[" + COLUMN_3_WIDTH + "px]1";
	}

	public static JComboBox<SubscriptionFace> createAtsSubscriptionCombo(AtsSubscriptionManager pSubManager, int pMinWidth,
	                                                                     Action pOnSelectionChange)
	{
		PresentModel<AtsSubscriptionManager> mgrPm = new PresentModel<AtsSubscriptionManager>(pSubManager);
		ComponentValueModel activeSubscriptionModel = mgrPm.getComponentModel("activeSubscription");
		SelectionInList<SubscriptionFace> subsModel = new SelectionInList<SubscriptionFace>((javax.swing.ListModel<SubscriptionFace>) pSubManager.getListModel());
		subsModel.setSelectionHolder(activeSubscriptionModel);
		JComboBox<SubscriptionFace> subsCombo = BasicComponentFactory.createComboBox(subsModel);
		// The minimum width is the one passed in and the height is the preferred height, so the
		// layout cannot shrink the combo narrower than its column.
		subsCombo.setMinimumSize(new Dimension(pMinWidth, subsCombo.getPreferredSize().height));
		// The flag is read once from the list size here, so the placeholder wording does not
		// change if subscriptions are added or removed later.
		subsCombo.setRenderer(new AtsSubscriptionRenderer(pSubManager.getListModel().size() > 1));
		subsCombo.addItemListener(new OnSubscriptionChange(pOnSelectionChange));
		// The listener is attached first, so this call can run the caller's action if it actually
		// changes the selection.
		subsCombo.setSelectedItem(pSubManager.getActiveSubscription());
		return subsCombo;
	}

	private final AtsSubscriptionManager mSubManager;
	private final Action mOnSelectionChange;
	private final Action mMngSubscriptionsAction;
	private JComboBox<SubscriptionFace> mSubsCombo;

	public AtsSubscriptionSelector(AtsSubscriptionManager pSubManager, Action pOnSelectionChange, Action pMngSubscriptionsAction)
	{
		super(new MigLayout("", COLUMNS_CONSTRAINT, ""));
		mSubManager = pSubManager;
		mOnSelectionChange = pOnSelectionChange;
		mMngSubscriptionsAction = pMngSubscriptionsAction;
		initGui();
	}

	private void initGui()
	{
		mSubsCombo = createAtsSubscriptionCombo(mSubManager, COLUMN_2_WIDTH, mOnSelectionChange);
		JLabel subsLabel = new JLabel(Messages.getString("subscription.label"));
		add(subsLabel, "cell 0 1");
		add(mSubsCombo, "cell 1 1");
		// Without a manage action the third column stays empty.
		if (mMngSubscriptionsAction != null)
		{
			JButton btn = new JButton(mMngSubscriptionsAction);
			add(btn, "cell 2 1");
		}
	}

	public SubscriptionFace getSelectedSubscription()
	{
		// Returns null when the combo has no selection.
		return (SubscriptionFace)mSubsCombo.getSelectedItem();
	}

	private static class OnSubscriptionChange implements ItemListener
	{
		private final Action mOnSelectionChange;

		OnSubscriptionChange(Action pOnSelectionChange)
		{
			mOnSelectionChange = pOnSelectionChange;
		}

		@Override
		public void itemStateChanged(ItemEvent pE)
		{
			// A selection change fires DESELECTED for the old item and SELECTED for the new one,
			// so filtering on SELECTED runs the action once per change; the action is given a null
			// event.
			if (mOnSelectionChange != null && pE.getStateChange() == ItemEvent.SELECTED)
			{
				mOnSelectionChange.actionPerformed(null);
			}
		}
	}

	private static class AtsSubscriptionRenderer extends DefaultListCellRenderer
	{
		private final boolean mMultiple;

		AtsSubscriptionRenderer(boolean pMultiple)
		{
			mMultiple = pMultiple;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> pList, Object pValue, int pIndex, boolean pIsSelected,
		                                              boolean pCellHasFocus)
		{
			Component result = super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected, pCellHasFocus);
			// The placeholder is matched by identity, and its text depends on whether the list
			// held more than one entry when the combo was built.
			if (pValue == SubscriptionFace.UNKNOWN_SUBSCRIPTION)
			{
				if (mMultiple)
				{
					setText(Messages.getString("subscription.another-creation"));
					setToolTipText(Messages.getString("subscription.another-creation.tooltip"));
				}
				else
				{
					setText(Messages.getString("subscription.need-creation"));
					setToolTipText(Messages.getString("subscription.need-creation.tooltip"));
				}
			}
			else if (pValue != null && pValue instanceof SubscriptionFace)
			{
				SubscriptionFace ats = (SubscriptionFace)pValue;
				String s = ats.getAtsSubscription().getEmail() == null ?
				  Messages.getMessage("subscription.details.no-email", ats.getAtsSubscription().getName()) :
				  Messages.getMessage("subscription.details", ats.getAtsSubscription().getEmail(), ats.getAtsSubscription().getName());
				setText(s);
				setToolTipText(Messages.getMessage("subscription.details.tooltip", ats.getAtsSubscription().getId()));
			}
			// The component returned by the superclass is this renderer, so the text and tooltip
			// set above are what gets painted; values of other types keep the default text.
			return result;
		}
	}
}
