/*
 * Builds a bordered panel for one parser: a top row with a labelled final-transfer combo bound to
 * the wrapped ParserPm and a remove button, and below it a nested panel listing the parser's
 * filters. The filters are edited by a FilterListEditor working directly on the Parser bean's
 * filter list, with a WfComponentsFactory.FiltersOwner placing its rows into the nested panel. The
 * remove button does nothing until setRemoveAction gives it an action.
 */
package valdelin.view.editor;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Parser;

import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import view.AsToolbar;

import valdelin.model.ParserPm;
import valdelin.view.WfComponentsFactory;

public class ParserEditor extends JPanel
{
  private final ParserPm mParser;
  private JButton mRemoveButton;

  public ParserEditor(ParserPm pParser)
  {
    mParser = pParser;
    initGui();
  }

  ParserPm getParserPm()
  {
    return mParser;
  }

  private void initGui()
  {
    setBorder(BorderFactory.createEtchedBorder());
    setLayout(new MigLayout("insets 0", "0[right][right][right]0", ""));

    JComboBox<Parser.FinalTransfer> finalTransferField = WfComponentsFactory
        .createEnumCombo(Parser.FinalTransfer.class,
            getParserPm().getComponentModel("finalTransfer"));
    JLabel finalTransferLabel = WfComponentsFactory.createComponentLabel("wf.edit.packages.final-transfer",
        finalTransferField);
    add(finalTransferLabel, "cell 0 0, align left");
    add(finalTransferField, "cell 0 0");

    mRemoveButton = AsToolbar.createToolbarButton(null, "remParser", "parserEditor.remParser");
    add(mRemoveButton, "cell 0 0");

    JPanel contentPane = new JPanel(new MigLayout("insets 0", "", ""));
    add(contentPane, "cell 0 1");

    // getBean is cast to Parser here, so the ParserPm must wrap a Parser or this throws
    // ClassCastException.
    List<Filter> filters = ((Parser)getParserPm().getBean()).getFilters();
    int currRow = 2;
    FilterListEditor filtersEd = new FilterListEditor(filters,
        new WfComponentsFactory.FiltersOwner(contentPane, 1, currRow, 1));

    JLabel filtersLabel = WfComponentsFactory.createComponentLabel("wf.edit.packages.filters", filtersEd);
    contentPane.add(filtersLabel, "cell 0 1,alignx trailing");
    contentPane.add(filtersEd, "cell 1 1, span 1");
    // Existing filter rows are added only after the label and add button sit in the nested panel.
    filtersEd.addExistingFilters();
  }

  JButton setRemoveAction(Action pAction)
  {
    mRemoveButton.setAction(pAction);
    return mRemoveButton;
  }
}
