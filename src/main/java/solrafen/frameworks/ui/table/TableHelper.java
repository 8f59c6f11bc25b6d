/*
 * Holds one static helper that attaches a TableModelListener to a table's current model. It then
 * follows the table's model property, so the same listener moves to whichever model the table uses
 * later.
 */
package solrafen.frameworks.ui.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Table utilities.
 */
final class TableHelper
{

    private TableHelper()
    {
    }

    /**
     * Listens to the table's model, and keeps listening when the table gets another model: the
     * listener is moved from the old model to the new one and told that all rows changed.
     *
     * @param pTable the table whose model is observed
     * @param pListener the listener
     */
    static void addModelTracker(final JTable pTable, final TableModelListener pListener)
    {
        // A table may hold no model yet; the listener is then attached only once a model is set.
        if (pTable.getModel() != null)
        {
            pTable.getModel().addTableModelListener(pListener);
        }
        // JTable fires this property when setModel replaces the model, passing the old and the new
        // model.
        pTable.addPropertyChangeListener("model", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(final PropertyChangeEvent pE)
            {
                // Removing the listener from the old model stops events from a model the table no
                // longer shows.
                if (pE.getOldValue() != null)
                {
                    ((TableModel) pE.getOldValue()).removeTableModelListener(pListener);
                }
                if (pE.getNewValue() != null)
                {
                    final TableModel fModel = (TableModel) pE.getNewValue();
                    fModel.addTableModelListener(pListener);
                    // The listener sees the new model's content at once, as if all its rows changed.
                    pListener.tableChanged(new TableModelEvent(fModel));
                }
            }
        });
    }
}
