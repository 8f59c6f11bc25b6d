/*
 * Shows a modal JOptionPane dialog whose single button is relabeled as cancel, used while work
 * runs so the user can abort it. updateButton rebuilds the button's text, enabled state and
 * listener whenever the cancel action or the messages change. A click runs the cancel action once
 * and hides the dialog. setVisible and setMessages do their Swing work on the event dispatch
 * thread, calling directly when already on it. DONT_WAIT is an inert instance whose methods do
 * nothing.
 */
package view;

import solrafen.frameworks.ui.res.ResourceManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WaitOrCancelDialog
{
	/**
	 * Built with the private constructor, so its fields stay null; every public method is
	 * overridden, so none of them touches those fields.
	 */
	public static final WaitOrCancelDialog DONT_WAIT = new WaitOrCancelDialog()
	{
		@Override
		public void setCancelAction(final Action pAction)
		{
		}

		@Override
		public void setLocationRelativeTo(final Component pC)
		{
		}

		@Override
		public boolean isVisible()
		{
			return false;
		}

		@Override
		public void setVisible(final boolean pValue)
		{
		}

		@Override
		public void setMessage(final String pMessage)
		{
		}

		@Override
		public void setMessages(final Integer pMessageType, final String pMessage, final String pButtonText)
		{
		}
	};
	private JOptionPane mPane;
	private JDialog mDialog;
	private String mButtonText;
	private boolean mCancelAllowed;
	private Action mCancelAction;
	private ActionListener mButtonListener;

	private WaitOrCancelDialog()
	{
	}

	public WaitOrCancelDialog(final Component pParent, final String pTitle, final String pMessage,
			final Action pCancelAction)
	{
		this(pParent, pTitle, pMessage, pCancelAction, true);
	}

	public WaitOrCancelDialog(final Component pParent, final String pTitle, final String pMessage,
			final Action pCancelAction,
			final boolean pCancelAllowed)
	{
		mPane = new JOptionPane(pMessage, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
		// No option starts preselected.
		mPane.setInitialValue(null);
		mPane.setComponentOrientation(JOptionPane.getRootFrame().getComponentOrientation());

		// The button label comes from the framework's "cancel" resource until setMessages supplies
		// another.
		mButtonText = ResourceManager.getDefaultResourceManager(ResourceManager.class).getString("cancel");
		mCancelAllowed = pCancelAllowed;
		mCancelAction = pCancelAction;
		mDialog = mPane.createDialog(pParent, pTitle);
		mDialog.setIconImage(new ImageIcon(ClassLoader.getSystemResource("app16.png")).getImage());
		updateButton();
	}

	/**
	 * A null action is ignored; a non-null one also enables the button, even if the dialog was
	 * built with cancel disallowed.
	 */
	public void setCancelAction(final Action pAction)
	{
		if (pAction == null)
		{
			return;
		}

		mCancelAction = pAction;
		mCancelAllowed = true;
		updateButton();
	}

	private void updateButton()
	{
		// Any earlier listener is removed first, so a click fires the action only once no matter
		// how often this runs.
		final JButton dialogButton = JOptionPaneHelper.findOptionPaneButton(mPane);
		dialogButton.setText(mButtonText);
		dialogButton.setEnabled(mCancelAllowed);
		if (mButtonListener != null)
		{
			dialogButton.removeActionListener(mButtonListener);
		}
		mButtonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent pEvent)
			{
				// The listener detaches itself, so a second click before the dialog hides does
				// nothing; the action receives a null event.
				dialogButton.removeActionListener(this);
				if (mCancelAction != null)
				{
					mCancelAction.actionPerformed(null);
				}
				mDialog.setVisible(false);
			}
		};
		dialogButton.addActionListener(mButtonListener);
	}

	public void setLocationRelativeTo(final Component c)
	{
		mDialog.setLocationRelativeTo(c);
	}

	public boolean isVisible()
	{
		return mDialog.isVisible();
	}

	/**
	 * The dialog is modal, so showing it on the event dispatch thread blocks this call until the
	 * dialog is hidden; from other threads the call is queued and returns at once.
	 */
	public void setVisible(final boolean pValue)
	{
		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				mDialog.setVisible(pValue);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	public void setMessage(final String pMessage)
	{
		setMessages(null, pMessage, null);
	}

	/**
	 * A null argument leaves that part unchanged; pack resizes the dialog to fit a new message.
	 */
	public void setMessages(final Integer pMessageType, final String pMessage, final String pButtonText)
	{
		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (pMessageType != null)
				{
					mPane.setMessageType(pMessageType);
				}
				if (pMessage != null)
				{
					mPane.setMessage(pMessage);
				}
				if (pButtonText != null)
				{
					mButtonText = pButtonText;
				}
				updateButton();
				mDialog.pack();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}
}
