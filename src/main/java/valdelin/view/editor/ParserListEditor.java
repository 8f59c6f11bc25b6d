/*
 * Edits a caller-supplied list of Parser beans in place, showing only an add button itself and
 * handing every ParserEditor row to a PEditorOwner for placement. Adding appends a new Parser and
 * shows a row for it; each row's remove action deletes that parser from the list by equality and
 * tells the owner to drop the row. addExistingParsers has to be called after construction to show
 * rows for parsers already present.
 */
package valdelin.view.editor;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Parser;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import resources.Icons;

import view.AsToolbar;

import valdelin.model.ParserPm;

public class ParserListEditor extends JPanel
{
  private final List<Parser> mParsers;
  private final PEditorOwner mOwner;

  public ParserListEditor(List<Parser> pParsers, PEditorOwner pOwner)
  {
    mParsers = pParsers;
    mOwner = pOwner;
    initGui();
  }

  private void initGui()
  {
    // This 20-column text field is never added; it is measured only to give the third layout
    // column a fixed width. The column spec has two right-aligned columns and that fixed third
    // one, with zero gaps at both outer edges.
    JTextField f = new JTextField(20);
    int fieldWidth = f.getPreferredSize().width;
    setLayout(new MigLayout("", "0[right][right][" + fieldWidth + "]0", ""));

    JButton addButton = AsToolbar.createToolbarButton(new AddParserAction(), "addParser",
        "parserEditor.addParser");
    add(addButton, "cell 0 0");
  }

  public void addExistingParsers()
  {
    for (int i = 0; i < mParsers.size(); i++)
      addParserEditor(mParsers.get(i), i);
  }

  private void addParser()
  {
    Parser f = new Parser();
    mParsers.add(f);
    // The new parser sits last, so its index is size-1.
    addParserEditor(f, mParsers.size() - 1);
  }

  private void addParserEditor(Parser pFilter, int pIndex)
  {
    ParserPm fpm = new ParserPm(pFilter);
    ParserEditor editor = new ParserEditor(fpm);
    RemoveParserAction remAction = new RemoveParserAction();
    editor.setRemoveAction(remAction);
    // The action keeps a back-reference to its row so removeParser knows which editor and bean to
    // remove.
    remAction.setEditor(editor);
    mOwner.addEditor(editor, pIndex);
  }

  private void removeParser(ParserEditor pEditor)
  {
    mParsers.remove(pEditor.getParserPm().getBean());
    mOwner.removeEditor(pEditor);
  }

  public static interface PEditorOwner
  {

    void addEditor(ParserEditor pEditor, int pIndex);

    void removeEditor(ParserEditor pEditor);
  }

  private class AddParserAction extends AbstractAction
  {
    AddParserAction()
    {
      putValue(Action.SMALL_ICON, Icons.getIcon("toolbarAdd.png"));
      putValue("RolloverIcon", Icons.getIcon("toolbarAddRollover.png"));
      putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.parser.action.add"));
    }

    @Override
    public void actionPerformed(ActionEvent pE)
    {
      addParser();
    }
  }

  private class RemoveParserAction extends AbstractAction
  {
    private ParserEditor mEditor;

    RemoveParserAction()
    {
      putValue(Action.SMALL_ICON, Icons.getIcon("toolbarRemove.png"));
      putValue("RolloverIcon", Icons.getIcon("toolbarRemoveRollover.png"));
      putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.parser.action.remove"));
    }

    void setEditor(ParserEditor pEditor)
    {
      mEditor = pEditor;
    }

    @Override
    public void actionPerformed(ActionEvent pE)
    {
      removeParser(mEditor);
    }
  }
}
