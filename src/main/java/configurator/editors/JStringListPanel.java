/*
 * Shows a list of strings in a combo box whose entries cannot be selected, next to a button that
 * opens a modal dialog for editing the list. The dialog wraps EditListPanel, a JList with an
 * in-place text editor (EditInList) laid over the cell being edited. EditInList reports commit or
 * cancel back through EditInListObserver, and EditListPanel reports edit start and stop through
 * EditingObserver so the dialog can lock its Add and Remove buttons. When the dialog reports OK,
 * its list replaces the combo model, and a "string-list" property change is fired if the contents
 * differ.
 */
package configurator.editors;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jdesktop.application.Application;

/**
 * Panel that shows a list of strings in a combo box. On the right side is a button that when
 * pressed opens a dialog that can be used to edit the list.
 */
public class JStringListPanel extends JComponent {
	private static final long serialVersionUID = 6049957997580755914L;
	/**
	 * Property name passed to firePropertyChange by setStringList; listeners register for it to
	 * learn of list changes.
	 */
	public static final String 		STRING_LIST_KEY		= "string-list";
	private String 					m_EditListTitle;
	private StringListCombo 		mCombo;
	/**
	 * Key listener installed by setEditable(false); kept so that setEditable(true) can remove it
	 * again.
	 */
	private KeyListener 			m_TextTrap;
	private JButton 				m_Button;

	// Single Line Editor with list support
	@SuppressWarnings("serial")
	static class EditInList extends JTextField {
		private static final long serialVersionUID = 2098245408332018978L;
		/**
		 * Only a permanent focus loss commits the edit; a temporary loss, such as switching
		 * windows, leaves the editor open.
		 */
		private FocusListener		m_EditorFocusListener	=	new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					m_User.applyEdit(m_Index);
				}
			}
		};

		private JList<String>			m_List;
		private EditInListObserver	m_User;
		/**
		 * Model index of the item being edited; editItem sets it before each edit and it is passed
		 * back to the observer on commit or cancel.
		 */
		private int					m_Index;

		EditInList(JList<String> p_List, EditInListObserver p_User) {
			if (p_List == null) {
				throw new IllegalArgumentException("Null list not allowed.");
			}

			if (p_User == null) {
				throw new IllegalArgumentException("Null user not allowed.");
			}

			// Measuring the preferred size with one space gives the minimum size a real line
			// height, so the field does not collapse while its text is empty.
			setText(" ");
			setMinimumSize(getPreferredSize());
			setText("");
			m_List = p_List;
			m_User = p_User;
			setName("StringList.cellEditor");
			setBorder(BorderFactory.createLineBorder(Color.GRAY));

			// Enter commits and Escape cancels; consuming the event stops other handlers from
			// acting on the same key.
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						m_User.applyEdit(m_Index);
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						m_User.stopEdit(m_Index);
						e.consume();
					}
				}
			});

			// applyEdit returns early once no edit is active, so a second commit call for the same
			// edit has no effect.
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_User.applyEdit(m_Index);
				}
			});

			addFocusListener(m_EditorFocusListener);
			// Tab moves focus to the list, and the resulting permanent focus loss commits the
			// edit.
			setNextFocusableComponent(m_List);
		}

		void setIndex(int p_Index) {
			m_Index	=	p_Index;
		}
	}

	// Dialog for editing
	@SuppressWarnings("serial")
	static class EditListDialog extends AsDialog implements EditingObserver {
		static final long 	serialVersionUID	= -8075627504152581041L;
		private EditListPanel	m_EditListPanel;
		private JButton			m_AddButton;
		private JButton			m_RemoveButton;

		EditListDialog(Dialog p_Dialog, String p_Title) {
			super(p_Dialog, true);
			setTitle(p_Title);
			initGUI();
		}

		EditListDialog(Frame p_Frame, String p_Title) {
			super(p_Frame, true);
			setTitle(p_Title);
			initGUI();
		}

		@Override
		public void editing(boolean p_Editing) {
			m_AddButton.setEnabled(! p_Editing);
			m_RemoveButton.setEnabled(! p_Editing);
		}

		String[] getList() {
			return m_EditListPanel.getList();
		}

		private void initGUI() {
			getContentPane().setLayout(new BorderLayout());

			m_EditListPanel	=	new EditListPanel(this);
			m_EditListPanel.setBorder(Borders.createEmptyBorder(margin));
			getContentPane().add(m_EditListPanel, BorderLayout.CENTER);

			JToolBar toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.setBorder(Borders.TOOL_BAR_BORDER);
			getContentPane().add(toolBar, BorderLayout.NORTH);

			m_AddButton = new AsToolbarButton();
			m_AddButton.setName("addButton");
			m_AddButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_EditListPanel.addItem();
				}
			});
			// Non-focusable buttons leave keyboard focus on the list when they are clicked.
			m_AddButton.setFocusable(false);
			toolBar.add(m_AddButton);

			m_RemoveButton = new AsToolbarButton();
			m_RemoveButton.setName("removeButton");
			m_RemoveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_EditListPanel.removeSelectedItem();
				}
			});
			m_RemoveButton.setFocusable(false);
			toolBar.add(m_RemoveButton);

			// Resources are injected into named components, which is why the buttons get their
			// names first; the tooltips set right after override anything injected.
			Application.getInstance().getContext().getResourceMap(
				JStringListPanel.class).injectComponents(this);
			m_AddButton.setToolTipText(Messages.getString("JStringListPanel.add-button.tooltip"));
			m_RemoveButton.setToolTipText(Messages.getString("JStringListPanel.remove-button.tooltip"));
			setShowButtonPanelBorder(true);
			QaInstrumentation.ensureNamedFields(this, true);
		}

		void setList(String[] p_List) {
			m_EditListPanel.setList(p_List);
		}
	}

	// Panel for editing list of strings
	@SuppressWarnings("serial")
	static class EditListPanel extends JPanel implements EditInListObserver {
		static final long serialVersionUID	=	3397188031686091012L;
		private EditingObserver		m_EditingObserver;
		private EditInList			m_Text;
		private JList<String>				m_List;
		private DefaultListModel<String>	m_Model;
		/**
		 * True while the text editor is shown; changed only through setEditing.
		 */
		private boolean				m_Editing;
		/**
		 * Marks that the item being edited was just inserted by addItem, so cancelling it removes
		 * the item instead of keeping it.
		 */
		private boolean				m_Adding;

		EditListPanel(EditingObserver p_EditingObserver) {
			super(new BorderLayout());
			m_EditingObserver		= 	p_EditingObserver;
			m_Model 				= 	new DefaultListModel<String> ();
			m_List 					= 	new JList<String> (m_Model); 
			m_List.setMinimumSize	(	m_List.getPreferredSize());
			m_List.setVisibleRowCount(8);
			m_List.setBorder		(	BorderFactory.createEmptyBorder());
			m_List.setSelectionMode	(	ListSelectionModel.SINGLE_SELECTION);
			m_List.addMouseListener	(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click edits the selected row; with no selection the index is -1 and
					// editItem ignores it.
					if (e.getClickCount() == 2) {
						editItem(m_List.getSelectedIndex());
					}
				}
			});
			add("Center", new JScrollPane(m_List));
			setEnabled(false);
		}

		/**
		 * Inserts before the selected row, or at the top when nothing is selected. For example,
		 * with row 2 selected the new item becomes row 2 and the old row 2 moves to 3. Its initial
		 * text is whatever the reused editor last held, or a single space if that is empty. The
		 * new item is then opened for editing with m_Adding set.
		 */
		void addItem() {
			int		index		=	m_List.getSelectedIndex();
			if (index < 0) {
				index = 0;
			}

			String	text		=	m_Text == null ? "" : m_Text.getText();
			if (text.length() == 0) {
				text = " ";
			}

			m_Model.add(index, text);
			m_List.setSelectedIndex(index);
			m_Adding = true;
			editItem(index);
		}

		@Override
		public void applyEdit(int p_Index) {
			if (!m_Editing) {
				return;
			}
			if ((p_Index >= 0) && (p_Index < m_Model.size())) {
				String text = m_Text.getText().trim();
				m_Model.remove(p_Index);
				if (text.length() > 0) {
					m_Model.add(p_Index, text);
					m_List.setSelectedIndex(p_Index);
				}
			}

			finishEdit();
		}

		// At a specified index
		void editItem(int p_Index) {
			if ((p_Index < 0) || (p_Index >= m_Model.getSize())) {
				return;
			}

			int dX = 0;
			String toEdit = m_Model.getElementAt(p_Index);
			Rectangle r = m_List.getCellBounds(p_Index, p_Index);

			// Create an instance of EditInList
			if (m_Text == null) {
				m_Text = new EditInList(m_List, this);
			}

			m_Text.setIndex(p_Index);
			setEditing(true);
			m_List.add(m_Text);
			m_Text.setText(toEdit);

			ComponentOrientation orient = m_List.getComponentOrientation();
			m_Text.setComponentOrientation(orient);
			int height = m_Text.getPreferredSize().height;
			if (orient.isLeftToRight()) {
				m_Text.setBounds(dX + r.x, r.y, r.width - dX, height);
			} else {
				m_Text.setBounds(r.x, r.y, r.width - dX, height);
			}

			// All of the text is selected so that typing replaces the old value.
			m_Text.requestFocus();
			m_Text.selectAll();
		}

		String[] getList() {
			// Returns a new array filled from the model in display order.
			String[] result = new String[m_Model.size()];
			m_Model.copyInto(result);
			return result;
		}

		/**
		 * After removal, the selection stays on the same index, or moves to the previous one if
		 * the last row was removed. For example, removing row 2 of 3 selects row 1, and removing
		 * the only row leaves nothing selected.
		 */
		void removeSelectedItem() {
			int		selected	=	m_List.getSelectedIndex();

			if ((selected < 0) || (selected >= m_Model.size())) {
				return;
			}

			m_Model.remove(selected);

			if (selected >= m_Model.size()) {
				--selected;
			}

			if ((selected >= 0) && (selected < m_Model.size())) {
				m_List.getSelectionModel().setSelectionInterval(selected, selected);
			}
		}

		//	Use exclusively to set m_Editing
		void setEditing(boolean p_Value) {
			// Also tells the observer, so the dialog's buttons follow the editing state.
			m_Editing	=	p_Value;
			if (m_EditingObserver != null) {
				m_EditingObserver.editing(p_Value);
			}
		}

		void setList(String[] p_List) {
			m_Model.clear();
			// A null list leaves the model empty.
			if (p_List == null) {
				return;
			}

			for (String s : p_List) {
				m_Model.addElement(s);
			}
		}

		@Override
		public void stopEdit(int p_Index) {
			if ((p_Index >= 0) && (p_Index < m_Model.size())) {
				if (m_Adding) {
					m_Model.remove(p_Index);
				}
				m_List.setSelectedIndex(p_Index);
			}

			finishEdit();
		}

		private void finishEdit() {
			// Removes the overlay editor and clears both the adding and the editing flags.
			m_List.remove(m_Text);
			repaint();
			m_Adding = false;
			setEditing(false);
		}
	}

	//	Allows user to execute functions to edit the list
	interface EditInListObserver {
		void applyEdit(int pIndex);

		void stopEdit(int pIndex);
	}

	//	Notified when editing of a list item starts or stops
	interface EditingObserver {
		void editing(boolean pEditing);
	}

	@SuppressWarnings("serial")
	private static class StringListModel extends DefaultComboBoxModel<String> {
		/**
		 * @see ComboBoxModel
		 */
		StringListModel(String[] pValues) {
			super(pValues);
		}

		/**
		 * @see ComboBoxModel
		 */
		@Override
		public void setSelectedItem(Object anObject) { return; }

		/**
		 * Returns the values of the model
		 * @return The values of the model as an array of strings.
		 */
		String[] getValues() {
			ArrayList<String> result = new ArrayList<>();
			for (int i = 0; i < this.getSize(); i++)
				result.add(this.getElementAt(i));
			return result.toArray(new String[result.size()]);
		}
	}

	/**
 	 * Custom renderer that always renders the list elements the same way. 
	 */
	@SuppressWarnings("serial")
	private static class StringListRenderer extends DefaultListCellRenderer {
		/**
		 * @see DefaultListCellRenderer
		 */
		@Override
		public Component getListCellRendererComponent(
			JList<?> pList, Object pValue, int pIndex, boolean pIsSelected, boolean pCellHasFocus)
		{
			// Passing false for selection and focus draws every entry unhighlighted.
			return super.getListCellRendererComponent(pList, pValue, pIndex, false, false); }
	}

	/**
	 * Custom combo box with a list of strings
	 */
	@SuppressWarnings("serial")
	private static class StringListCombo extends JComboBox<String> {
		StringListCombo() {
			super	(	new StringListModel(new String[] {}));
			setRenderer(new StringListRenderer());
		}

		@Override
		public boolean hasFocus() {
			// Reporting no focus makes focus-dependent painting treat the combo as unfocused.
			return false;
		}
	}

	/**
	 * Constructor
	 *
	 * @param p_EditListTitle Title to display in the selection dialog box.
	 */
	JStringListPanel(String p_EditListTitle) {
		// Uses the label "..." and a combo that does not accept typing.
		this("...", p_EditListTitle, false);
	}

	/**
	 * Constructor
	 *
	 * @param p_ButtonLabel button label, e.g., "..."
	 * @param p_EditListTitle Title for dialog box that appears when the button is clicked
	 * @param p_EditableText whether typing in the combo box is allowed
	 */
	JStringListPanel(String p_ButtonLabel, String p_EditListTitle, boolean p_EditableText) {
		m_EditListTitle	=	p_EditListTitle;
		setLayout(new BorderLayout(0, 0));
		// Calls the superclass directly because this class's setBorder forwards to the combo; the
		// panel itself keeps an empty border.
		super	.setBorder		(	BorderFactory.createEmptyBorder());
		add		(BorderLayout.CENTER, mCombo = new StringListCombo());
		add		(BorderLayout.EAST, m_Button = new JButton(p_ButtonLabel));
		m_Button.setMargin		(	new Insets(0, 0, 0, 0));
		m_Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				_editList();
			}
		});
		// With false, this installs the key trap so that typing opens the dialog instead of
		// editing text.
		setEditable(p_EditableText);
	}

	/**
	 * Shows the String List Dialog.
	 */
	private void _editList() {
		// The dialog is owned by the nearest Dialog or Frame ancestor. It is modal, so setVisible
		// blocks until the user closes it.
		Window			w	= SwingUtilities.getWindowAncestor(this);
		EditListDialog	dlg	= null;

		if (w instanceof Dialog) {
			 dlg	= new EditListDialog((Dialog) w, m_EditListTitle);
		} else if (w instanceof Frame) {
			 dlg	= new EditListDialog((Frame) w, m_EditListTitle);
		}

		dlg.setList(getStringAsList());
		dlg.setVisible(true);
		if (dlg.isOk()) {
			setStringAsList(dlg.getList());
		}
	}

	/**
	 * Returns the value of the widget as a list.
	 *
	 * @return the strings in the combo box model
	 */
	public String[] getStringAsList() {
		// The cast holds because the constructor and setStringList only ever install
		// StringListModel instances.
		StringListModel m = (StringListModel) mCombo.getModel();
		return m.getValues();
	}

	@Override
	public void setBorder(Border p_Border) {
		// Forwards to the combo so callers style the visible field rather than the wrapper.
		mCombo.setBorder(p_Border);
	}

	public void setEditable(boolean p_Editable) {
		if (!p_Editable) {
	        // While text is not editable, Delete and Backspace are swallowed on key press, and
	        // every typed character is consumed and opens the edit dialog.
	        mCombo.addKeyListener(m_TextTrap = new KeyListener() {
	         	private boolean allowedKeyCode(KeyEvent p_Ev) {
	                int code = p_Ev.getKeyCode();
	                return (code != KeyEvent.VK_DELETE) && (code != KeyEvent.VK_BACK_SPACE);
	            }

	            @Override
	            public void keyPressed(KeyEvent e) {
	            	if (!allowedKeyCode(e)) {
	            		e.consume();
	            	}
	            }

	            @Override
	            public void keyReleased(KeyEvent e) {
	            }

	            @Override
	            public void keyTyped(KeyEvent e) {
	                e.consume();
	            	_editList();
	            }
        	});
		} else if (m_TextTrap != null) {
        	// Making the text editable removes the trap and forgets it.
        	mCombo.removeKeyListener(m_TextTrap);
        	m_TextTrap	=	null;
		}
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		mCombo	.setEnabled	(b);
		// Enabling also makes the combo editable, and disabling makes it read-only.
		mCombo	.setEditable	(b);
		m_Button.setEnabled	(b);
	}

	/**
	 * Sets the list of strings; a null list is ignored.
	 * 
	 * @param p_StringList The new list of strings.
	 */
	public void setStringAsList(String[] p_StringList) {
		// A null list is dropped here, so the current list and its listeners are left untouched.
		if (p_StringList == null) {
			return;
		}

		setStringList(p_StringList);
	}

	/**
	 * Replaces the widget model with the given list and fires a property change when the list
	 * differs from the previous one.
	 *  
	 * @param p_StringList List of strings that make up the field
	 */
	public void setStringList(String[] p_StringList) {
		// The event fires only when the contents change. For example, replacing {"a","b"} with an
		// equal array installs the new model but fires nothing, while replacing it with {"a"}
		// fires with the old and new arrays.
		String[] oldValue = getStringAsList();
		mCombo	.setModel		(new StringListModel(p_StringList));
		if (	(p_StringList != oldValue)
				&&	((p_StringList == null) || (! Arrays.equals(p_StringList, oldValue))))
		{
			firePropertyChange(STRING_LIST_KEY, oldValue, p_StringList);
		}
	}

	@Override
	public void setToolTipText(String p_Tooltip) {
		super.setToolTipText(p_Tooltip);
		// Mirrored onto the combo, which covers most of the panel and would otherwise show no
		// tooltip.
		mCombo.setToolTipText(p_Tooltip);
	}
}
