/*
 * Builds a one-row panel for editing a single filter: two enum combos and a text field bound to
 * the "type", "rule" and "pattern" component models of the wrapped FilterPm, then a remove button.
 * The button is created without an action, so the owning list editor must call setRemoveAction
 * before it does anything.
 */
package valdelin.view.editor;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import view.AsToolbar;
import view.ViewComponentsFactory;

import valdelin.model.FilterPm;
import valdelin.view.WfComponentsFactory;

public class FilterEditor
  extends JPanel
{
  private JButton mRemoveButton;
  private final FilterPm mFilter;

  public FilterEditor(FilterPm pFilter)
  {
    mFilter = pFilter;
    initGui();
  }

  FilterPm getFilterPm()
  {
    return mFilter;
  }

  private void initGui()
  {
    setBorder(BorderFactory.createEmptyBorder());
    setLayout(new MigLayout("insets 0", "", ""));

    JComboBox<Filter.Type> typeField = WfComponentsFactory.createEnumCombo(Filter.Type.class,
        getFilterPm().getComponentModel("type"));
    add(typeField, "cell 0 0");

    JComboBox<Filter.Rule> ruleField = WfComponentsFactory.createEnumCombo(Filter.Rule.class,
        getFilterPm().getComponentModel("rule"));
    add(ruleField, "cell 1 0");

    JTextField tf = ViewComponentsFactory.createTextField(
        getFilterPm().getComponentModel("pattern"), null);
    tf.setColumns(20);
    // growx lets only the pattern field take spare width; the combos and the button keep their
    // preferred sizes.
    add(tf, "cell 2 0,growx");

    mRemoveButton = AsToolbar.createToolbarButton(null, "remFilter", "filterEditor.remFilter");
    add(mRemoveButton, "cell 3 0");
  }

  /**
   * Returns the same button so the caller can keep working with it.
   */
  JButton setRemoveAction(Action pAction)
  {
    mRemoveButton.setAction(pAction);
    return mRemoveButton;
  }
}
