/*
 * Factory methods that hand out preconfigured Swing pieces: a table cell renderer that shows
 * Boolean values as localized yes and no labels, and toolbar actions for delete, edit, new and
 * import. Each action subclass only fixes its localized name, mnemonic, icon and rollover icon,
 * while the shared BaseAction stores the caller's listener and forwards every actionPerformed to
 * it. Text and mnemonics come from Messages, and icons are loaded by file name through Icons.
 * Every factory call builds a new, independent instance.
 */
package utils;

import solrafen.frameworks.ui.view.AsAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import resources.Icons;

/**
 * The helpers to provide factory methods to custom renderers/editors. This class should not be instantiated by outside
 * users.
 */
public final class Helpers
{
    /**
     * Used by <code>createBooleanTableCellRenderer()</code> to customize according to our field behaviors.
     */
    private static class BooleanTableCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Swing calls this for each cell before painting, so it changes the value shown without
         * touching the table model.
         */
        protected void setValue(Object pValue)
        {
            // we only treat booleans
            if ((null != pValue) && (pValue.getClass() == Boolean.class))
            {
                // Only an exact Boolean class match is converted; any other value, null included,
                // reaches super.setValue unchanged and is shown as DefaultTableCellRenderer
                // normally shows it.
                pValue =
                        ((Boolean) pValue).booleanValue() ? Messages
                                .getString("Helpers.yes.label") : Messages //$NON-NLS-1$
                                .getString("Helpers.no.label"); //$NON-NLS-1$
            }
            // Passing the localized label to the superclass lets DefaultTableCellRenderer set the
            // text as it does for any other value.
            super.setValue(pValue);
        }
    }

    /**
     * The <code>BaseAction</code> class. An AsAction with dedicated actionPerformed implementation that fires the
     * <code>ActionListener</code> attached by user when the action is performed. This class is used by
     * <code>createDeleteAction()</code>, <code>createEditAction()</code>, <code>createNewAction()</code> methods
     * defined in this class.
     */
    private abstract static class BaseAction extends AsAction
    {
        /**
         * The listener to be notified when this action is done.
         */
        protected final ActionListener mListener;

        /**
         * Constructs a <code>BaseAction</code> with the specified param.
         *
         * @param pName        The name of this action.
         * @param pIcon        The icon for this action.
         * @param pListener    The ActionListener that will be fired when action is performed.
         * @param pDescription The short description of this action. Can be null.
         * @param pMnemonic    The mnemonic for this action. Can be null.
         * @param pRollOver    The rollover icon for this action. Can be null.
         */
        BaseAction(
                String pName,
                Icon pIcon,
                ActionListener pListener,
                String pDescription,
                Integer pMnemonic,
                Icon pRollOver)
        {
            // The superclass receives only the name and icon; mnemonic, tooltip text and rollover
            // icon are set afterwards on the built action.
            super(pName, pIcon);
            mListener = pListener;
            // A null mnemonic or description is stored as given, which is how the optional
            // parameters stay unset.
            putValue(AsAction.MNEMONIC_KEY, pMnemonic);
            putValue(AsAction.SHORT_DESCRIPTION, pDescription);
            setRolloverIcon(pRollOver);
        }

        /**
         * Fires the specified listener when the action is performed.
         */
        public void actionPerformed(ActionEvent pEvent)
        {
            // The stored listener is called with no null check, so an action made with a null
            // listener fails with a NullPointerException when it is triggered rather than when it
            // is built.
            mListener.actionPerformed(pEvent);
        }
    }

    /**
     * The <code>DeleteAction</code> class. This is a dedicated delete action. It uses <code>deleteXXX</code>
     * properties.
     */
    private final static class DeleteAction extends BaseAction
    {
        /**
         * Constructor for this object.
         */
        private DeleteAction(ActionListener pListener, String pDescription)
        {
            // The label and mnemonic come from the delete entries of the resource bundle, and the
            // icon and its rollover variant are a matched pair of toolbar images.
            super(
                    Messages.getString("Helpers.delete.action"), //$NON-NLS-1$
                    Icons.getIcon("toolbarRemove.png"), //$NON-NLS-1$
                    pListener,
                    pDescription,
                    Messages.getMnemonic("Helpers.delete.mnemonic"), //$NON-NLS-1$
                    Icons.getIcon("toolbarRemoveRollover.png")); //$NON-NLS-1$
        }
    }

    /**
     * The <code>EditAction</code> class. This is a dedicated edit action. It uses <code>editXXX</code> properties.
     */
    private final static class EditAction extends BaseAction
    {
        /**
         * Constructor for this object.
         */
        private EditAction(ActionListener pListener, String pDescription)
        {
            // Same pattern as DeleteAction, drawing on the edit keys and the edit icon pair.
            super(
                    Messages.getString("Helpers.edit.action"), //$NON-NLS-1$
                    Icons.getIcon("toolbarEdit.png"), //$NON-NLS-1$
                    pListener,
                    pDescription,
                    Messages.getMnemonic("Helpers.edit.mnemonic"), //$NON-NLS-1$
                    Icons.getIcon("toolbarEditRollover.png")); //$NON-NLS-1$
        }
    }

    /**
     * The <code>NewAction</code> class. This is a dedicated new action. It uses <code>newXXX</code> properties.
     */
    private final static class NewAction extends BaseAction
    {
        /**
         * Constructor for this object.
         */
        private NewAction(ActionListener pListener, String pDescription)
        {
            // Same pattern as DeleteAction, drawing on the new keys and the add icon pair.
            super(
                    Messages.getString("Helpers.new.action"), //$NON-NLS-1$
                    Icons.getIcon("toolbarAdd.png"), //$NON-NLS-1$
                    pListener,
                    pDescription,
                    Messages.getMnemonic("Helpers.new.mnemonic"), //$NON-NLS-1$
                    Icons.getIcon("toolbarAddRollover.png")); //$NON-NLS-1$
        }
    }

    /**
     * The <code>ImportAction</code> class. This is a dedicated import action. It uses <code>importXXX</code>
     * properties.
     */
    private final static class ImportAction extends BaseAction
    {
        /**
         * Constructor for this object.
         */
        private ImportAction(ActionListener pListener, String pDescription)
        {
            // Same pattern as DeleteAction, drawing on the import keys and the import icon pair.
            super(
                    Messages.getString("Helpers.import.action"), //$NON-NLS-1$
                    Icons.getIcon("toolbarImport.png"), //$NON-NLS-1$
                    pListener,
                    pDescription,
                    Messages.getMnemonic("Helpers.import.mnemonic"), //$NON-NLS-1$
                    Icons.getIcon("toolbarImportRollover.png")); //$NON-NLS-1$
        }
    }

    /**
     * Creates a special <code>TableCellRenderer</code> to paint <code>true</code> and <code>false</code> values with
     * corresponding properties.
     *
     * @return TableCellRenderer for boolean values.
     */
    public static TableCellRenderer createBooleanTableCellRenderer()
    {
        // Returns a new renderer on each call, so no renderer is shared between tables.
        return new BooleanTableCellRenderer();
    }

    /**
     * Creates the AsAction for deleting items.
     *
     * @param pListener    The ActionListener that's to be fired when this action is performed.
     * @param pDescription The text description of this action.
     * @return The AsAction for deleteing items.
     */
    public static AsAction createDeleteAction(ActionListener pListener, String pDescription)
    {
        // The action stays private to this class, so callers only ever see it as an AsAction.
        return new DeleteAction(pListener, pDescription);
    }

    /**
     * Creates the AsAction for editing items.
     *
     * @param pListener    The ActionListener that's to be fired when this action is performed.
     * @param pDescription The text description of this action.
     * @return The AsAction for editing items.
     */
    public static AsAction createEditAction(ActionListener pListener, String pDescription)
    {
        return new EditAction(pListener, pDescription);
    }

    /**
     * Creates the AsAction for creating new items.
     *
     * @param pListener    The ActionListener that's to be fired when this action is performed.
     * @param pDescription The text description of this action.
     * @return The AsAction for creating new items.
     */
    public static AsAction createNewAction(ActionListener pListener, String pDescription)
    {
        return new NewAction(pListener, pDescription);
    }

    /**
     * Creates the AsAction for importing items.
     *
     * @param pListener    The ActionListener that's to be fired when this action is performed.
     * @param pDescription The text description of this action.
     * @return The AsAction for importing items.
     */
    public static AsAction createImportAction(ActionListener pListener, String pDescription)
    {
        return new ImportAction(pListener, pDescription);
    }
}
