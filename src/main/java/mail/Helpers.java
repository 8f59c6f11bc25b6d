/*
 * Provides a factory that wraps a ListModel of Template objects in a two-column table model,
 * showing each template's display name and its shared flag.
 */
package mail;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import javax.swing.ListModel;
import javax.swing.table.TableModel;

public final class Helpers {

	private final static class TemplateTableModel extends
			AbstractTableAdapter<Template> {
		private final static String[] COLUMNS = {
				Messages.getString("TemplateListDialog.column.name"),
				Messages.getString("TemplateListDialog.column.shared") };

		private static final long serialVersionUID = -3331046007056695468L;

		public TemplateTableModel(ListModel listModel) {
			super(listModel, COLUMNS);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final Template template = getRow(rowIndex);

			switch (columnIndex) {
			case 0:
				// Built-in templates show a localized name found by appending their name to a
				// message key prefix; all other templates show their name as is.
				return (template.isBuiltIn() ? Messages
						.getString("Template.builtin.name."
								+ template.getName()) : template.getName());

			case 1:
				return template.isShared();

			default:
				// COLUMNS defines only two columns, so any other index is treated as an error.
				throw new IllegalStateException("Unknown column");
			}
		}
	}

	public static TableModel createTemplateTableModel(ListModel listModel) {
		return new TemplateTableModel(listModel);
	}
}
