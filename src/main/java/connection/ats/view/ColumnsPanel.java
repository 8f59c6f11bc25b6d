/*
 * Base panel for two-column label/field forms. Subclasses register each component in a column with
 * inColumn, and callers read columns back with getColumn, for example to pass to
 * AtsViewsHelper.equalizeColumnWidth. The create methods build bound text inputs. Inputs set up
 * here share one document listener, and on every edit it queues updateValidationResult on the
 * event thread. The base updateValidationResult does nothing and returns null, so subclasses
 * override it to recompute validation.
 */
package connection.ats.view;

import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import view.ViewComponentsFactory;

public class ColumnsPanel extends JPanel
{
	protected static final String PROTOTYPE_SECRET_VALUE = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";

	private final TextFieldListener mTextListener;
	/**
	 * This initializer runs before either constructor body, so an override of createColumns runs
	 * before subclass fields are assigned. Valid indices are 0 and 1 unless createColumns is
	 * overridden.
	 */
	private final List<Component>[] mColumn = createColumns();

	public ColumnsPanel()
	{
		mTextListener = new TextFieldListener();
	}

	public ColumnsPanel(LayoutManager pLayout)
	{
		super(pLayout);
		mTextListener = new TextFieldListener();
	}

	@SuppressWarnings("unchecked")
	List<Component>[] createColumns()
	{
		return (List<Component>[])new List[] {new ArrayList<Component>(), new ArrayList<Component>()};
	}

	public Component[] getColumn(int pColumn)
	{
		// Returns a new array, so later inColumn calls do not change a column already handed out.
		return mColumn[pColumn].toArray(new Component[mColumn[pColumn].size()]);
	}

	protected void inColumn(int pColumn, Component pComp)
	{
		mColumn[pColumn].add(pComp);
	}

	DocumentListener getValidationTextFieldListener()
	{
		return mTextListener;
	}

	private void setupTextField(JTextComponent pTextField)
	{
		// Pinning the minimum size to the preferred size at creation keeps the layout from
		// shrinking the field below its initial width.
		pTextField.setMinimumSize(pTextField.getPreferredSize());
		pTextField.getDocument().addDocumentListener(getValidationTextFieldListener());
	}

	protected JTextField createTextField(ComponentValueModel pModel, String pValidationKey)
	{
		JTextField result = ViewComponentsFactory.createTextField(pModel, pValidationKey);
		setupTextField(result);
		return result;
	}

	protected OverlayTextField createOverlayTextField(String pEmptyOverlay, ComponentValueModel pModel, String pValidationKey)
	{
		OverlayTextField result = ViewComponentsFactory.createOverlayTextField(pEmptyOverlay, pModel, pValidationKey);
		setupTextField(result);
		return result;
	}

	protected JTextArea createTextArea(ComponentValueModel pModel, String pValidationKey, boolean pSetup)
	{
		// The false argument makes the binding commit on each edit instead of on focus loss. With
		// pSetup false the area gets neither the minimum size nor the validation listener.
		JTextArea result = BasicComponentFactory.createTextArea(pModel, false);
		if (pSetup)
		{
			setupTextField(result);
		}
		if (pValidationKey != null)
		{
			ValidationComponentUtils.setMessageKey(result, pValidationKey);
		}
		return result;
	}

	protected JPasswordField createPasswordField(ComponentValueModel pModel, String pValidationKey, boolean pSetup)
	{
		// Commits on each edit like the text area; the message key is only set when a validation
		// key is given.
		JPasswordField result = BasicComponentFactory.createPasswordField(pModel, false);
		if (pSetup)
		{
			setupTextField(result);
		}
		if (pValidationKey != null)
		{
			ValidationComponentUtils.setMessageKey(result, pValidationKey);
		}
		return result;
	}

	protected JPasswordField createPasswordField(ComponentValueModel pModel, String pValidationKey)
	{
		return createPasswordField(pModel, pValidationKey, true);
	}

	protected JTextField createIntegerField(ComponentValueModel pModel, String pValidationKey)
	{
		JTextField result = AsComponentFactory.createIntegerField(pModel);
		setupTextField(result);
		if (pValidationKey != null)
		{
			ValidationComponentUtils.setMessageKey(result, pValidationKey);
		}
		return result;
	}

	/**
	 * Hook for subclasses; the listener ignores the returned model.
	 */
	protected ValidationResultModel updateValidationResult()
	{
		return null;
	}

	public static JLabel createComponentLabel(String pKey, JComponent pField)
	{
		AsComponentFactory factory = AsComponentFactory.getInstance();
		JLabel result = factory.createComponentLabel(Messages.getString(pKey), pField, null);
		result.setHorizontalAlignment(SwingConstants.TRAILING);
		return result;
	}

	class TextFieldListener implements DocumentListener
	{
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			validatePm();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			validatePm();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			validatePm();
		}

		protected void updateValidation()
		{
			updateValidationResult();
		}

		protected void validatePm()
		{
			// Deferring with invokeLater lets the current document change and any binding update
			// finish before validation runs. A burst of edits queues one validation per event.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					updateValidation();
				}
			});
		}
	}
}
