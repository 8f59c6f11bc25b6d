package view;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/*
 * Requests the focus for a component as soon as it is added to a visible ancestor.
 */
public class RequestFocusListener implements AncestorListener
{
	/** {@inheritDoc} */
	@Override
	public void ancestorAdded(AncestorEvent pEvent)
	{
		// Runs on every ancestorAdded, so focus is requested again each time the component is
		// shown anew.
		pEvent.getComponent().requestFocusInWindow();
	}

	/** {@inheritDoc} */
	@Override
	public void ancestorRemoved(AncestorEvent pEvent)
	{
	}

	/** {@inheritDoc} */
	@Override
	public void ancestorMoved(AncestorEvent pEvent)
	{
	}
}
