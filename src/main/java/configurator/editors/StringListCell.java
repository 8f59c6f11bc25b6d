package configurator.editors;

import solrafen.frameworks.asconfigurator.UIDropdownItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Editor component for text that is stored as a list of strings. A JStringListPanel is used to
 * maintain the list of items.
 *
 * @see JStringListPanel
 */
public class StringListCell implements EditorComponent {
	// Main part of asconf value is delimited by first char, replaced by spaces
	public static String convertToText(String p_AsConfValue) {
		// Null and empty values are returned unchanged.
		if (p_AsConfValue == null || p_AsConfValue.isEmpty()) {
			return p_AsConfValue;
		}

		// Every occurrence of the first character becomes a space, including the first. For
		// example, ",a,b" becomes " a b".
		return p_AsConfValue.replace(p_AsConfValue.charAt(0), ' ');
	}

	private Editors.ModelCallBack	m_CallBack;
	private boolean				m_IsUserAction	=	true;
	private JStringListPanel	m_Widget;

	/**
	 * Constructor
	 */
	public StringListCell(Editors.ModelCallBack	p_CallBack, Object p_Text) {
		m_CallBack	=	p_CallBack;
		init();
		setValue(p_Text);
	}

	@Override
	public JComponent getCustomEditor() {
		return m_Widget;
	}

	/**
	 * Returns the combined list as a string
	 * 
	 * @return value of the string
	 */
	@Override
	public Object getValue() {
		String[]		result	= m_Widget.getStringAsList();
		// Copies the values into a Vector for combineList.
		Vector<String>	v		= new Vector<>(result.length);
		v.addAll(Arrays.asList(result));
		return UIDropdownItem.combineList(v);
	}

	private void init() {
		m_Widget		= 	new JStringListPanel(Messages.getString("StringListCell.define.label"));
		m_Widget.addPropertyChangeListener(JStringListPanel.STRING_LIST_KEY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent p_Evt) {
				// Only changes that come from the user reach the model.
				if (m_IsUserAction) {
					m_CallBack.setValue(getValue());
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean p_Value) {
		m_Widget.setEnabled(p_Value);
	}

	@Override
	public void setValue(Object p_Value) {
		// Suppress the change callback while the value is set programmatically
		m_IsUserAction	=	false;
		// A non-String value throws a ClassCastException here.
		Vector<String> v = UIDropdownItem.breakUpList((String)p_Value);
		m_Widget.setStringAsList(v.toArray(new String[v.size()]));
		m_IsUserAction	=	true;
	}
}
