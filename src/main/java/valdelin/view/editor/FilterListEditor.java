/*
 * Keeps a caller's list of Filter beans and the FilterEditor rows for them in step. The panel
 * itself holds only an add button, and every row is handed to an FEditorOwner, which decides where
 * it goes. Adding creates a Filter, appends it and shows a row; a row's remove action drops its
 * bean from the list and asks the owner to remove the row. addExistingFilters must be called once
 * after construction to show rows for filters already in the list.
 */
package valdelin.view.editor;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import resources.Icons;

import view.AsToolbar;

import valdelin.model.FilterPm;

public class FilterListEditor extends JPanel
{
  /**
   * The list is edited in place, so additions and removals reach the caller's model directly.
   */
  private final List<Filter> mFilters;
  private final FEditorOwner mOwner;

  public FilterListEditor(List<Filter> pFilters, FEditorOwner pOwner)
  {
    mFilters = pFilters;
    mOwner = pOwner;
    initGui();
  }

  private void initGui()
  {
    setLayout(new MigLayout("", "", ""));

    JButton addButton = AsToolbar.createToolbarButton(new AddFilterAction(), "addFilter", "filterEditor.addFilter");
    add(addButton, "cell 0 0");
  }

  public void addExistingFilters()
  {
    for (int i = 0; i < mFilters.size(); i++)
      addFilterEditor(mFilters.get(i), i);
  }

  private void addFilter()
  {
    Filter f = new Filter();
    mFilters.add(f);
    // The new filter was just appended, so its index is size-1; with two existing filters it gets
    // index 2.
    addFilterEditor(f, mFilters.size()-1);
  }

  private void addFilterEditor(Filter pFilter, int pIndex)
  {
    FilterPm fpm = new FilterPm(pFilter);
    FilterEditor editor = new FilterEditor(fpm);
    RemoveFilterAction remAction = new RemoveFilterAction();
    editor.setRemoveAction(remAction);
    // Action and editor refer to each other: the action needs its editor to know which row and
    // bean to remove.
    remAction.setEditor(editor);
    mOwner.addEditor(editor, pIndex);
  }

  private void removeFilter(FilterEditor pEditor)
  {
    // List.remove(Object) drops the first element equal to the bean wrapped by this row's
    // FilterPm.
    mFilters.remove(pEditor.getFilterPm().getBean());
    mOwner.removeEditor(pEditor);
  }

  public static interface FEditorOwner
  {
    void addEditor(FilterEditor pEditor, int pIndex);
    void removeEditor(FilterEditor pEditor);
  }

  private class AddFilterAction extends AbstractAction
  {
    AddFilterAction()
    {
      putValue(Action.SMALL_ICON, Icons.getIcon("toolbarAdd.png"));
      putValue("RolloverIcon", Icons.getIcon("toolbarAddRollover.png"));
      putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.filter.action.add"));
    }

    @Override
    public void actionPerformed(ActionEvent pE)
    {
      addFilter();
    }
  }

  private class RemoveFilterAction extends AbstractAction
  {
    private FilterEditor mEditor;

    RemoveFilterAction()
    {
      putValue(Action.SMALL_ICON, Icons.getIcon("toolbarRemove.png"));
      putValue("RolloverIcon", Icons.getIcon("toolbarRemoveRollover.png"));
      putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.filter.action.remove"));
    }

    void setEditor(FilterEditor pEditor)
    {
      mEditor = pEditor;
    }

    @Override
    public void actionPerformed(ActionEvent pE)
    {
      removeFilter(mEditor);
    }
  }
}
