/*
 * Builds the packages tab: a duration field for the packages timeout in row 1, then a parser list
 * editor in row 2 whose owner starts at row 3, all bound to the presentation model's packages part
 * and its WatchFolder bean.
 */
package valdelin.view;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Parser;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import valdelin.model.WatchFolderPm;
import valdelin.view.editor.ParserListEditor;

public class WfPackages extends WfTab
{

    public WfPackages(WatchFolderPm pWatchFolderPm)
    {
        super(pWatchFolderPm);

        initGui();

    }

    private void initGui()
    {
        // The empty column constraint is not null, so the computed fixed-width column is skipped
        // and MigLayout's default columns apply.
        JComponent contentPane = setupContentPane(false, "");

        JTextField timeoutField =
                createDurationField(getWatchFolderPm().getPackages().getComponentModel("timeout"),
                        "packages.timeout");
        JLabel timeoutLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.packages.timeout", timeoutField);
        contentPane.add(timeoutLabel, "cell 0 1,alignx trailing");
        contentPane.add(timeoutField, "cell 1 1,growx");

        // Parsers come from the WatchFolder bean's packages, so getBean() must return a
        // WatchFolder.
        List<Parser> parsers = ((WatchFolder) getWatchFolderPm().getBean()).getPackages().getParsers();
        int currRow = 3;
        final ParserListEditor parsersEd =
                new ParserListEditor(parsers, new WfComponentsFactory.ParsersOwner(contentPane, currRow));
        JLabel parsersLabel = WfComponentsFactory.createComponentLabel("wf.edit.packages.parsers", parsersEd);
        contentPane.add(parsersLabel, "cell 0 2, growx");
        contentPane.add(parsersEd, "cell 1 2, growx");
        // Existing parsers are added only after the editor is in the content pane.
        parsersEd.addExistingParsers();
    }

}
