/*
 * Shows the configured group names in a one-column table and keeps that table, the shared AllData
 * group map and the external configurator in step. initialize must run first: it stores the
 * configurator and AllData and refills the table from the map's keys. Adding goes through
 * validateInput, which rejects case-insensitive duplicates and loads and saves the group's fields
 * through the configurator, and through createRow, which puts those fields into the map under the
 * final name. Removing lets the base class drop the rows, then deletes each group from the
 * configurator and, on success, from the map.
 */
package configurator;

import solrafen.frameworks.asconfigurator.AllData;
import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.InheritedField;
import solrafen.frameworks.asconfigurator.UserFields;
import solrafen.frameworks.ui.table.OneTypeTablePanel;
import solrafen.frameworks.util.MiscUtils;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSectionPanel extends OneTypeTablePanel<String> implements Section
{
    /**
     * The GROUP column sits at index 0, and its header text is also used in the add dialog label.
     */
    public enum ColumnE
    {
        GROUP(Messages.getString("GroupSectionPanel.group.name.column"), 0); //$NON-NLS-1$
        public int index;
        public String name;

        ColumnE(final String name, final int index)
        {
            this.name = name;
            this.index = index;
        }
    }

    private static final String OBJ_NAME = SectionE.GROUP.toString();
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupSectionPanel.class);

    private static final long serialVersionUID = 2919646035401060629L;
    private AllData confAllData;
    private final ErrorFieldList confErrorFields;
    private Asconfigurator configurator;

    /**
     * Prefixes a non-empty domain with a backslash: group "admins" with domain "CORP" gives
     * "CORP\admins", and with an empty domain just "admins".
     */
    private static String generateWindowsGroupName(final String group, final String domain)
    {
        String fullGroupName = domain;
        if (fullGroupName.length() != 0)
        {
            fullGroupName += "\\"; //$NON-NLS-1$
        }
        fullGroupName += group;
        return fullGroupName;
    }

    /**
     * Fields of the group most recently checked by validateInput. createRow stores this instance
     * in the map, so it is null until validateInput has run.
     */
    private UserFields groupFields = null;

    public GroupSectionPanel()
    {
        super(String.class, new String[] {ColumnE.GROUP.name}, SectionE.GROUP);

        confErrorFields = new ErrorFieldList();
    }

    @Override
    public boolean contains(final String pItemName)
    {
        return table.contains(pItemName);
    }

    /**
     * Expects the same input array that validateInput already rewrote: on Windows its domain entry
     * is then empty, so the name stays as the configurator returned it.
     */
    @Override
    protected String[] createRow(final Object[] userInput)
    {
        String group = (String) userInput[0];
        if (MiscUtils.isWindows())
        {
            group = generateWindowsGroupName(group, (String) userInput[1]);
        }
        confAllData.groups.put(group, groupFields);

        return new String[] {group};
    }

    @Override
    public SectionE getSection()
    {
        return SectionE.GROUP;
    }

    @Override
    public String getSelectedItemName()
    {
        // Returns null when no row is selected, otherwise the first cell of the selected row.
        final String[] group = table.getSelectedRowContent();

        if (group == null)
        {
            return null;
        }

        return group[GroupSectionPanel.ColumnE.GROUP.index];
    }

    public String getSelectedGroup()
    {
        final String[] group = table.getSelectedRowContent();

        if (group == null)
        {
            return null;
        }

        return group[ColumnE.GROUP.index];
    }

    @Override
    public String getTitle()
    {
        return Messages.getString("GroupSectionPanel.group.tab.title"); //$NON-NLS-1$
    }

    @Override
    protected void handleAddButtonActionPerformed(final ActionEvent e)
    {
        // The add dialog is built once and reused on later clicks; its title and label are filled
        // from the section name and the column header.
        if (getAddDialog() == null)
        {
            final ConfInputDialog dialog =
                    ConfInputDialog.getInstance(getTopLevelAncestor(), Messages.getMessage("GroupSectionPanel.add-action.title", //$NON-NLS-1$
                            OBJ_NAME), true);

            final JLabel label = dialog.getNameLabel();
            label.setText(Messages.getMessage("GroupSectionPanel.add.label", ColumnE.GROUP.name));

            setAddDialog(dialog);
        }

        super.handleAddButtonActionPerformed(e);
    }

    protected String getDuplicateErrorTitle()
    {
        return Messages.getString("GroupSectionPanel.add.err.duplicate.title"); //$NON-NLS-1$
    }

    @Override
    protected String getDuplicateErrorMessage(final String pKey)
    {
        return Messages.getMessage("GroupSectionPanel.add.err.duplicate", pKey); //$NON-NLS-1$
    }

    protected String getConfirmDeleteMessage(final int pNumOfRows)
    {
        final String confirmMsg;

        if (pNumOfRows > 1)
        {
            confirmMsg = Messages.getMessage("GroupSectionPanel.confirm.delete.multiple", pNumOfRows); //$NON-NLS-1$
        }
        else
        {
            confirmMsg = Messages.getString("GroupSectionPanel.confirm.delete.single"); //$NON-NLS-1$
        }

        return confirmMsg;
    }

    @Override
    protected void handleRemoveButtonActionPerformed(final ActionEvent e)
    {
        // The selection and the row count are read before the base class runs, because afterwards
        // the removed rows are no longer in the table.
        String[][] selectedRows = table.getSelectedRowsContent();
        int rowCount = table.getRowCount();
        super.handleRemoveButtonActionPerformed(e);
        if (table.getRowCount() == rowCount)
        {
            // the user may have canceled deletion, in which case
            // the number of rows hasn't changed, so we do nothing here:
            return;
        }

        for (final String[] selectedRow : selectedRows)
        {
            final String gr = selectedRow[ColumnE.GROUP.index];
            // A failed delete shows the collected errors and keeps the group in the map, and the
            // loop goes on with the remaining rows.
            if (!configurator.delete_group(gr, confErrorFields))
            {
                Helpers.handleError(getTopLevelAncestor(),
                        Messages.getMessage("GroupSectionPanel.deleting.error.title", OBJ_NAME), confErrorFields);
            }
            else
            {
                confAllData.groups.remove(gr);
            }
        }
    }

    /**
     * Replaces all rows with the keys of confAllData.groups and keeps that map, so later adds and
     * removes change it in place.
     */
    public void initialize(final Asconfigurator pConfigurator, final AllData confAllData)
    {
        configurator = pConfigurator;
        this.confAllData = confAllData;
        table.removeAllRows();
        for (final String po : confAllData.groups.keySet())
        {
            table.addRow(new String[] {po});
        }
        updateButtonView();
    }

    protected boolean validateInput(final Object[] userInput)
    {
        groupFields = new UserFields(true);
        String group = (String) userInput[0];
        if (MiscUtils.isWindows())
        {
            group = generateWindowsGroupName(group, (String) userInput[1]);
        }
        boolean finished = false;
        // Compares the candidate with every existing row while ignoring case, so "Admins" is
        // rejected when "admins" exists. The message then depends on whether the spelling also
        // matches exactly.
        for (int i = 0; !finished && i < table.getRowCount(); ++i)
        {
            final String origName = table.getValueAt(i, getKeyColumn()).toString();
            if (finished || group.compareToIgnoreCase(origName) == 0)
            {
                if (group.compareTo(origName) == 0)
                {
                    JOptionPane.showMessageDialog(getTopLevelAncestor(), Messages
                            .getMessage("GroupSectionPanel.adding.already-exists.error", getObjectName(), group), Messages
                            .getMessage("GroupSectionPanel.adding.error.title", getObjectName()), JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    JOptionPane.showMessageDialog(getTopLevelAncestor(), Messages
                            .getMessage("GroupSectionPanel.adding.already-exists-as.error", getObjectName(), group, origName),
                            Messages.getMessage("GroupSectionPanel.adding.error.title", getObjectName()),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        }

        // get_group fills groupFields from the configurator; its "name" field then replaces the
        // typed name, so the row shows the name as the configurator reports it.
        if (!configurator.get_group(group, groupFields, confErrorFields))
        {
            Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("GroupSectionPanel.creating.error.title", OBJ_NAME),
                    confErrorFields);
            return false;
        }
        userInput[0] = ((InheritedField) groupFields.get("name")).m_value; //$NON-NLS-1$
        // Clearing the domain makes createRow keep the returned name as it is instead of adding
        // the domain again.
        if (MiscUtils.isWindows())
        {
            userInput[1] = ""; //$NON-NLS-1$
        }
        // Saving already happens during validation; either configurator failure shows the
        // collected errors and returns false.
        if (!configurator.save_group(groupFields, confErrorFields))
        {
            Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("GroupSectionPanel.creating.error.title", OBJ_NAME),
                    confErrorFields);
            return false;
        }
        return true;
    }
}
