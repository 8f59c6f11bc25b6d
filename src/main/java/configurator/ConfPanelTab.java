/*
 * Shows one tab of configuration settings as an editable table with five columns: setting name,
 * inherited value, inherited source, an override checkbox and the effective value. ConfTableModel
 * wraps the UIDropdownItem rows taken from the UIDropdown. A row counts as overridden exactly when
 * its m_value field is non-null, so ticking or clearing the checkbox writes or nulls that field.
 * The effective column gets a fresh EditorComponent for each render and each edit. That component
 * writes back through a TableModelCallBack into ConfTableModel.setValueAt, which fires cell
 * updates to listeners added with addTableModelListener.
 */
package configurator;

import solrafen.frameworks.asconfigurator.UIDropdown;
import solrafen.frameworks.asconfigurator.UIDropdownItem;
import solrafen.frameworks.asconfigurator.UIField;
import solrafen.frameworks.ui.table.AsTable;

import configurator.editors.EditorComponent;
import configurator.editors.Editors;
import configurator.editors.StringListCell;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import view.MaxWidthToolTip;

/**
 * Panel for a Tab of the Configuration dialog
 */
public class ConfPanelTab extends JPanel
{
	private static final int ASCONFIGURATOR_TOOLTIP_MAX_WIDTH = 600;
	/**
	 * Each constant carries its header text, its model column index and its preferred pixel width.
	 * The model orders columns by index, not by declaration order: SETTING 0, INHERITED 1, SOURCE
	 * 2, OVERRIDE 3, EFFECTIVE 4.
	 */
	private enum ColumnName
	{
		/**
		 * The column with the effective values.
		 */
		EFFECTIVE (Messages.getString ("ConfPanelTab.effective.column.name" ), 4, 140),
		/**
		 * The column with the inherited values.
		 */
		INHERITED (Messages.getString ("ConfPanelTab.inherited.column.name" ), 1, 90),
		/**
		 * The column with the checkbox stating if it's overridden.
		 */
		OVERRIDE  (Messages.getString ("ConfPanelTab.override.column.name"  ), 3, 55),
		/**
		 * The column with the setting names.
		 */
		SETTING   (Messages.getString ("ConfPanelTab.setting.column.name"   ), 0, 240),
		/**
		 * The column with the inherited source.
		 */
		SOURCE    (Messages.getString ("ConfPanelTab.inherited-from.column.name" ), 2, 90)
		;
		final int index;
		final String name;
		final int width;
		/**
		 * Linear search over the constants; returns null for an index that no constant owns, such
		 * as 5 or -1.
		 */
		static ColumnName get ( int index )
		{
			for ( ColumnName column : ColumnName.values() )
				if ( column.index == index )
					return column;
			return null;
		}
		private ColumnName ( String name, int index, int width )
		{
			this.name = name;
			this.index = index;
			this.width = width;
		}
		@Override
		public String toString() { return name; }
	}

	/**
	 * This Tooltip sets its tiptext and its maximum width.<br>
	 * When setting the text, it removes the HTML tags and replaces &lt;br&gt; with newline
	 */
	private class ConfToolTip extends MaxWidthToolTip
	{
		ConfToolTip ( JTable pTable )
		{
			setComponent(pTable);
			setMaximumWidth(ASCONFIGURATOR_TOOLTIP_MAX_WIDTH);
		}
		/**
		 * Drops one leading newline, then removes html wrapper tags and turns each br into a
		 * newline, so "\n<html>a<br>b</html>" becomes "a\nb". The leading newline is checked
		 * before the replacements, so "<html><br>x</html>" still yields "\nx".
		 */
		@Override public void setTipText ( String pTipText )
		{
			if (pTipText != null)
			{
				// new line at start => remove it
				if ( pTipText.startsWith( "\n" ) ) pTipText = pTipText.substring(1);
				pTipText = pTipText
					.replaceAll( "<html>",  "" )
					.replaceAll( "</html>", "" )
					.replaceAll( "<br>", "\n" )
				;
			}
			super.setTipText( pTipText );
		}
	}

	/**
	 * The table showing all settings for one tab
	 */
	private class ConfTable extends AsTable
	{
		private static final long serialVersionUID = -4319958890302184316L;
		/**
		 * Moves focus only onto the override and effective columns, using view indices so that
		 * user-reordered columns still work. With the default order the focusable set is {3,4},
		 * and a click on column 0 lands on 3. If effective is dragged to view 1, the set is {1,3},
		 * and a request for column 4 goes to column 1 of the next row.
		 */
		@Override public void changeSelection ( int rowIndex, int columnIndex, boolean toggle, boolean extend )
		{
			final int overrideIndex = convertColumnIndexToView( ColumnName.OVERRIDE .index );
			final int effectiveIndex= convertColumnIndexToView( ColumnName.EFFECTIVE.index );
			final int[] focusable = { overrideIndex, effectiveIndex };
			// Sorting matters because after reordering the effective column may sit left of the
			// override column.
			Arrays.sort( focusable );
			// select future column on same row
			for ( int i : focusable )
				if ( columnIndex <= i )
				{
					columnIndex = i;
					break;
				}
			if ( columnIndex > focusable[ focusable.length - 1 ] ) // not yet a match, try next row
			{
				rowIndex++;
				columnIndex = focusable[ 0 ];
			}

			super.changeSelection ( rowIndex, columnIndex, toggle, extend );
		}

		/**
		 * Row and column are read before super.editingStopped, because removing the editor resets
		 * the table's editing row and column.
		 */
		@Override public void editingStopped ( ChangeEvent e )
		{
			final int overrideIndex = convertColumnIndexToView( ColumnName.OVERRIDE    .index );
			final int effectiveIndex= convertColumnIndexToView( ColumnName.EFFECTIVE    .index );
			final int column = getEditingColumn();
			final int row    = getEditingRow();
			super.editingStopped( e );
			// Editing starts immediately only after the checkbox ends up ticked, and only for the
			// two free-text dialog types. The view row is passed straight to the model, so rows
			// are assumed unsorted.
			if (    column == overrideIndex
				 && ( Boolean ) model.getValueAt( row, convertColumnIndexToModel( column ) ) )
			{
				final UIField.recommended_dialog_type type = model.getRow( row ).m_ui.m_rdt;
				if (    type == UIField.recommended_dialog_type.rdt_edit_only
					 || type == UIField.recommended_dialog_type.rdt_edit_plus_combo
				   )
					table.editCellAt( row, effectiveIndex );
			}
		}

		/**
		 * Return tool tip that displays complete text
		 */
		@Override public JToolTip createToolTip()
		{
			return new ConfToolTip( this );
		}
		/**
		 * Returns the help text of the row under the pointer; a null result, as when the pointer
		 * is below the last row, shows no tooltip.
		 */
		@Override public String getToolTipText ( MouseEvent event )
		{
			int row = rowAtPoint(event.getPoint());
			if (row == -1)
				return null;
			return model.getRow( row ).m_ui.m_help_text;
		}
	}
	private class ConfTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = -6437940532362080024L;
		private final ArrayList< UIDropdownItem > rows = new ArrayList<>();
		void addRow( UIDropdownItem row )
		{
			rows.add( row );
		}
		/**
		 * Returning Boolean for the override column makes JTable use its default checkbox renderer
		 * and editor there. An unknown index makes get return null, and switching on null throws
		 * NullPointerException.
		 */
		@Override public Class<?> getColumnClass ( int columnIndex )
		{
			switch ( ColumnName.get( columnIndex ) )
			{
				case EFFECTIVE:
					return String.class;
				case INHERITED:
					return String.class;
				case OVERRIDE:
					return Boolean.class;
				case SETTING:
					return String.class;
				case SOURCE:
					return String.class;
			}
			assert( false );
			return String.class;
		}
		@Override public int getColumnCount()
		{
			return ColumnName.values().length;
		}
		@Override public String getColumnName ( int column )
		{
			return ColumnName.get( column ).toString();
		}
		UIDropdownItem getRow ( int row ) {
			if ( row >= 0 && row < rows.size() )
				return rows.get( row );
			return null;
		}
		@Override public int getRowCount() { return rows.size(); }
		/**
		 * Returns true at the first row whose value reports a change; an empty table gives false.
		 */
		public boolean hasChanges()
		{
			boolean result = false;
			for ( UIDropdownItem r : rows )
				if ( ! r.m_value.unchanged() ) {
					result = true;
					break;
				}
			return result;
		}
		@Override public Object getValueAt ( int rowIndex, int columnIndex )
		{
			final UIDropdownItem row = rows.get( rowIndex );
			switch ( ColumnName.get( columnIndex ) )
			{
				// Shows the override when one is set and otherwise the fallback value, so the
				// column is never blank merely because nothing is overridden.
				case EFFECTIVE:
					if ( row.m_value.m_value == null )
						return row.m_value.m_fallback_value;
					return row.m_value.m_value;
				case INHERITED:
					String result = row.m_value.m_fallback_shown;
					// String-list values are stored in a raw form and converted to display text
					// only here.
					final Editors.Type type = getEditorType( row.m_ui.m_rdt );
					if ( type == Editors.Type.STRING_LIST )
						result = StringListCell.convertToText(result);
					return result;
				case OVERRIDE:
					return new Boolean( row.m_value.m_value != null );
				case SETTING:
					return row.m_ui.m_label;
				case SOURCE:
					return row.m_value.m_fallback_source;
			}
			assert( false );
			return "ERROR";
		}
		/**
		 * The effective cell may be edited only while the row is overridden, that is, while
		 * m_value is non-null.
		 */
		@Override public boolean isCellEditable ( int rowIndex, int columnIndex )
		{
			switch ( ColumnName.get( columnIndex ) )
			{
				case OVERRIDE:
					return true;
				case EFFECTIVE:
					return (Boolean) getValueAt( rowIndex, ColumnName.OVERRIDE.index );
				case INHERITED:
				case SETTING:
				case SOURCE:
					return false;
			}
			assert( false );
			return false;
		}
		/**
		 * Events fire only when a value really changes, which keeps listeners such as change
		 * trackers quiet on no-op edits.
		 */
		@Override public void setValueAt ( Object aValue, int rowIndex, int columnIndex )
		{
			final UIDropdownItem row = rows.get( rowIndex );
			switch ( ColumnName.get( columnIndex ) )
			{
				case EFFECTIVE:
				{
					final String oldEffValue = row.m_value.m_value;
					row.m_value.m_value = aValue == null ? null : aValue.toString();
					// Changing from null to null fires nothing, while changing "x" to null fires,
					// because "x".equals(null) is false.
					if (    ( oldEffValue != null && ! oldEffValue.equals( row.m_value.m_value ) )
						  || ( oldEffValue == null && row.m_value.m_value != null )
					   )
						fireTableCellUpdated( rowIndex, columnIndex );
					break;
				}
				case OVERRIDE:
				{
					final String oldEffValue = row.m_value.m_value;
					final boolean oldOverValue = row.m_value.m_value != null;
					// Ticking restores the value saved by the last untick, else the fallback, else
					// an empty string, so m_value becomes non-null and the row reads as
					// overridden.
					if ( (boolean) aValue )
						{
							if ( row.m_value.m_original_value != null )
								row.m_value.m_value = row.m_value.m_original_value;
							else if ( row.m_value.m_fallback_value != null )
								row.m_value.m_value = row.m_value.m_fallback_value;
							else
								row.m_value.m_value = "";
						}
					else
						{
							// Unticking keeps the current override in m_original_value, so a later
							// tick brings it back.
							row.m_value.m_original_value = row.m_value.m_value;
							row.m_value.m_value = null;
						}
					if (    ( oldEffValue != null && ! oldEffValue.equals( row.m_value.m_value ) )
						  || ( oldEffValue == null && row.m_value.m_value != null )
						)
						fireTableCellUpdated( rowIndex, ColumnName.EFFECTIVE.index );
					// The checkbox cell is repainted only when the overridden state actually
					// flips.
					if ( oldOverValue != (Boolean) aValue )
						fireTableCellUpdated( rowIndex, columnIndex );
					break;
				}
				case INHERITED:
				case SETTING:
				case SOURCE:
					assert( false );
			}
		}
	}

	/**
	 * The editor component is built anew for every edit. getCellEditorValue reads the most
	 * recently built component, so it is valid only after getTableCellEditorComponent has been
	 * called.
	 */
	private class EffectiveCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = -6619469306176660067L;
		private EditorComponent currentComponent;
		@Override public Object getCellEditorValue() { return currentComponent.getValue(); }
		@Override public Component getTableCellEditorComponent ( JTable pTable, Object pValue,
						boolean pIsSelected, int pRow, int pColumn )
		{
			currentComponent = getCellComponent ( pTable, pValue, pIsSelected, pRow, pColumn );
			return currentComponent.getCustomEditor();
		}
	}
	/**
	 * Draws the effective cell with the same component type used for editing. It copies the focus
	 * border and colors from the look and feel, and disables the component while the row is not
	 * overridden.
	 */
	private class EffectiveCellRenderer implements TableCellRenderer
	{
		@Override public Component getTableCellRendererComponent ( JTable pTable, Object pValue,
					   boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn )
		{
			final EditorComponent editor =
					getCellComponent(pTable, pValue, pIsSelected, pRow, pColumn);
			final JComponent c = editor.getCustomEditor();
			if ( pHasFocus )
			{
				Border border = null;
				if ( pIsSelected )
					border = UIManager.getBorder( "Table.focusSelectedCellHighlightBorder" );
				if ( border == null )
					border = UIManager.getBorder( "Table.focusCellHighlightBorder" );
				c.setBorder( border );
				if ( ! pIsSelected && pTable.isCellEditable ( pRow, pColumn ) )
				{
					final Color col = UIManager.getColor( "Table.focusCellForeground" );
					if ( col != null )
						c.setForeground( col );
				}
			}
			else
				c.setBorder ( noFocusBorder );
			final ColumnName cn = ColumnName.get( pTable.convertColumnIndexToModel(pColumn) );
			c.setEnabled( cn != ColumnName.EFFECTIVE || (Boolean)model.getValueAt( pRow, ColumnName.OVERRIDE.index ) );
			return c;
		}
	}
	/**
	 * Used when the dropdown links its overrides. Each click applies the checkbox's new state to
	 * every row of the table.
	 */
	private class LinkedOverrideCellEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1544496097795934526L;
		public LinkedOverrideCellEditor()
		{
			super( new JCheckBox() );
			JCheckBox checkBox = ( JCheckBox ) getComponent();
			checkBox.setHorizontalAlignment ( SwingConstants.CENTER );
			checkBox.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed ( ActionEvent e )
				{
					handleLinkedOverrideActionPerformed( e );
				}
			} );
		}
	}
	/**
	 * Binds a fixed model, row and model column, so that an editor component can push its value
	 * into ConfTableModel.setValueAt without knowing the table.
	 */
	private static class TableModelCallBack implements Editors.ModelCallBack
	{
		private final TableModel m_Model;
		private final int m_Row;
		private final int m_Column;
		TableModelCallBack( TableModel p_Model, int p_Row, int p_Column )
		{
			m_Model = p_Model;
			m_Row = p_Row;
			m_Column = p_Column;
		}
		@Override
		public void setValue ( Object p_Value )
		{
			m_Model.setValueAt( p_Value, m_Row, m_Column );
		}
	}
	/**
	 * Gives unfocused effective cells a 1-pixel empty inset in place of the focus highlight
	 * border.
	 */
	private static Border noFocusBorder = new EmptyBorder( 1, 1, 1, 1 );
	private static final long serialVersionUID = 1793380076891786679L;
	private final ConfTableModel model;
	private AsTable table;
	private final UIDropdown uiDropdown;
	/**
	 * The table is built and its model attached before the rows are filled, and packRows runs last
	 * so that it sees the rows. The linked editor is installed by column-model index, which still
	 * equals the model index because no reordering can happen yet.
	 */
	public ConfPanelTab ( UIDropdown uiDropdown )
	{
		this.uiDropdown = uiDropdown;
		model = new ConfTableModel();
		initGUI();
		if ( uiDropdown.linkedOverride() )
			table.getColumnModel ()
				.getColumn( ColumnName.OVERRIDE.index )
				.setCellEditor ( new LinkedOverrideCellEditor() );
		for (UIDropdownItem row : uiDropdown )
			model.addRow( row );
		table.packRows(5, true);
	}
	void addTableModelListener ( TableModelListener l )
	{
		model.addTableModelListener( l );
	}
	/**
	 * Several field-like types (IP, plain edit, unsigned integer, URL) share the plain field
	 * editor. Any other dialog type throws IllegalStateException.
	 */
	private Editors.Type getEditorType ( UIField.recommended_dialog_type p_RDT )
	{
		switch ( p_RDT )
		{
			case rdt_boolean:
				return Editors.Type.BOOLEAN;
			case rdt_browseable_dir:
				return Editors.Type.DIRECTORY;
			case rdt_browseable_file:
				return Editors.Type.FILE;
			case rdt_combo_only:
				return Editors.Type.COMBO;
			case rdt_dot_ip:
			case rdt_edit_only:
			case rdt_edit_uint:
			case rdt_url:
				return Editors.Type.FIELD;
			case rdt_edit_plus_combo:
				return Editors.Type.COMBO_PLUS;
			case rdt_file_or_dir:
				return Editors.Type.FILE_OR_DIRECTORY;
			case rdt_string_list:
				return Editors.Type.STRING_LIST;
		default:
			throw new IllegalStateException( "No Editor Type found for: " + p_RDT );
		}
	}
	/**
	 * Creates an editor for the row's dialog type, passing the row's choices and the cell value.
	 * It then gives the editor the table's selection or normal colors and the table's font, so
	 * that it blends in as a renderer.
	 */
	private EditorComponent getCellComponent(
		JTable table, Object value, boolean isSelected, int row, int column)
	{
		final UIDropdownItem dropdownItem = model.getRow( row );
		final TableModelCallBack callback =
				new TableModelCallBack( model, row, table.convertColumnIndexToModel( column ) );
		final Editors.Type type = getEditorType( dropdownItem.m_ui.m_rdt );
		final EditorComponent result = Editors.createEditor( type, callback,
				dropdownItem.m_ui.m_choices.toArray( new String[0] ), value );
		final JComponent c = result.getCustomEditor();
		if (isSelected) {
			c.setForeground ( table.getSelectionForeground() );
			c.setBackground ( table.getSelectionBackground() );
		} else {
			c.setForeground ( table.getForeground() );
			c.setBackground ( table.getBackground() );
		}
		c.setFont( table.getFont() );
		return result;
	}
	public boolean hasChanges() { return model.hasChanges(); }
	public JTable getTable() { return table; }
	/**
	 * Runs through setValueAt for each row, so each row fires its own update events.
	 */
	private void handleLinkedOverrideActionPerformed ( ActionEvent e )
	{
		JCheckBox source = ( JCheckBox )e.getSource();
		for ( int i = 0; i < model.getRowCount(); i++ )
			model.setValueAt( source.isSelected(), i, ColumnName.OVERRIDE.index );
	}
	private void initGUI()
	{
		setLayout( new GridBagLayout() );
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weighty = 0.1;
			gridBagConstraints.weightx = 0.1;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 0;
			{
				// Row and column selection are turned off, so only the single focused cell,
				// steered by changeSelection, is highlighted.
				table = new ConfTable();
				table.setAutoResizeMode ( JTable.AUTO_RESIZE_LAST_COLUMN );
				table.setRowSelectionAllowed ( false );
				table.setColumnSelectionAllowed( false );
				table.setModel( model );
				final EffectiveCellRenderer cellRenderer = new EffectiveCellRenderer();
				final EffectiveCellEditor   cellEditor   = new EffectiveCellEditor();
				// setModel has just created one column per model column in model order, so column
				// i here belongs to ColumnName i.
				for ( int i = 0; i < table.getColumnCount(); i++ )
				{
					TableColumn column = table.getColumnModel().getColumn( i );
					final ColumnName cn = ColumnName.get ( i );
					column.setIdentifier( cn );
					column.setPreferredWidth( cn.width );
					if ( cn == ColumnName.EFFECTIVE )
					{
						column.setCellRenderer( cellRenderer );
						column.setCellEditor(   cellEditor   );
					}
				}
			}
			scrollPane.setViewportView( table );
			this.add( scrollPane, gridBagConstraints );
		}
	}
	void removeTableModelListener ( TableModelListener l )
	{
		model.removeTableModelListener( l );
	}
}
