/*
 * Wraps a Swing action together with an AtsAction tag. The constructor copies the wrapped action's
 * icon (or its name when it has no icon), its tooltip and its rollover icon, and firing the
 * wrapper passes the event on unchanged.
 */
package connection.ats.view;

import connection.ats.AtsAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AtsActionWrapper extends AbstractAction {
	private final AtsAction mAtsAction;
	private final Action mActualAction;

	AtsActionWrapper(Action pActualAction, AtsAction pAtsAction) {
		mActualAction = pActualAction;
		mAtsAction = pAtsAction;
		if (mActualAction.getValue(AbstractAction.SMALL_ICON) != null) {
			putValue(AbstractAction.SMALL_ICON, mActualAction.getValue(AbstractAction.SMALL_ICON));
		} else {
			putValue(AbstractAction.NAME, mActualAction.getValue(AbstractAction.NAME));
		}
		putValue(AbstractAction.SHORT_DESCRIPTION, mActualAction.getValue(AbstractAction.SHORT_DESCRIPTION));
		if (mActualAction.getValue("RolloverIcon") != null) {
			putValue("RolloverIcon", mActualAction.getValue("RolloverIcon"));
		}
		// The wrapper starts disabled whatever the wrapped action's state, so its owner must
		// enable it.
		setEnabled(false);
	}

	protected AtsAction getAtsAction() {
		return mAtsAction;
	}

	@Override
	public void actionPerformed(ActionEvent pE) {
		mActualAction.actionPerformed(pE);
	}

}
