package solrafen.frameworks.ui.table;

import solrafen.frameworks.util.MiscUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import view.MultiLineToolTip;

/**
 * A search filter text field to be used in toolbar to filter a RowSorter on any texts of any column of its view.
 * The filter is updated as the user edits the text.
 * 
 * <br>
 * Table search is Regex based and input syntax is: ({@linkplain solrafen.frameworks.ui.table.SearchFilter})
 * <br>
 * 
 */
public class SearchTextField<M extends TableModel> extends JTextField
{

    private final TableRowSorter<M> mRowSorter;

    private JToolBar mToolBar;

    /**
     * @param pRowSorter to filter on
     */
    public SearchTextField(final TableRowSorter<M> pRowSorter)
    {
        // 40 columns on Linux and 20 elsewhere, then widened by half: a preferred width of 200 px
        // becomes 300.
        super(MiscUtils.isLinux() ? 40 : 20);
        mRowSorter = pRowSorter;
        final Dimension fD = getPreferredSize();
        fD.width += fD.width / 2;
        setPreferredSize(fD);

        // add an observer that updates the matching list as text is entered
        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(final DocumentEvent pE)
            {
                newFilter();
            }

            @Override
            public void insertUpdate(final DocumentEvent pE)
            {
                newFilter();
            }

            @Override
            public void removeUpdate(final DocumentEvent pE)
            {
                newFilter();
            }
        });
        // Shows the first column name lower-cased with '-' for spaces, the form getMatchingColumn
        // looks for; the model must have at least one column.
        setToolTipText(Messages.getMessage("search-text-field.tooltip",
                new Object[]{pRowSorter.getModel().getColumnName(0).toLowerCase(Locale.US).replace(' ', '-')}));
    }

    @Override
    public JToolTip createToolTip()
    {
        return new MultiLineToolTip(this);
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        final Dimension fD = super.getPreferredSize();
        // Inside a non-empty toolbar the field takes the parent's width minus the toolbar insets
        // and the other components' preferred widths. The toolbar must already have a parent.
        if (mToolBar != null && mToolBar.getComponentCount() > 0)
        {
            int width = mToolBar.getParent().getSize().width - (mToolBar.getInsets().left + mToolBar.getInsets().right);
            final Component[] fCcs = mToolBar.getComponents();
            for (final Component c : fCcs)
            {
                if (c != this)
                    width -= c.getPreferredSize().width;
            }
            fD.width = width;
            return fD;
        }
        return fD;
    }

    /**
     * Called by user to declare in which toolbar this component is displayed (toolbar with custom layout managers).
     * 
     * @param pToolBar the toolbar holding this field
     */
    public void inToolbar(final JToolBar pToolBar)
    {
        mToolBar = pToolBar;
    }

    /**
     * Create a custom search filter.
     * 
     * @return a new instance of base search filter, may be override to provide another search filter object
     */
    protected SearchFilter<M> createSearchFilter()
    {
        return new SearchFilter<M>(mRowSorter.getModel(), getText());
    }

    /**
     * Create a filter and install it in the row sorter.
     */
    void newFilter()
    {
        RowFilter<M, Integer> rf = null;
        // if current expression doesn't parse, don't update.
        try
        {
            // A filter is rebuilt on every edit; an invalid regex leaves the previous filter in
            // place.
            rf = createSearchFilter();
        }
        catch (final PatternSyntaxException e)
        {
            // just ignore wrong pattern...
            return;
        }
        mRowSorter.setRowFilter(rf);
    }

    /**
     * @param pAction to execute on pressing ENTER key
     */
    public void setSearchAction(final Action pAction)
    {
        // ENTER triggers the action while focus is in this field or a descendant; a later call
        // replaces the action.
        final InputMap inputs = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputs.put(KeyStroke.getKeyStroke("ENTER"), "do-search");
        getActionMap().put("do-search", pAction);
    }
}
