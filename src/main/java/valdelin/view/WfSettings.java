/*
 * Builds the general settings tab, which groups fields under three heading labels in column 0:
 * transfer queue, drops and files. Its fields bind to three sources: the regular-transport part of
 * the presentation model, the drop part, and the watch-folder model itself. Each field carries a
 * validation message key for the feedback panel that the base class creates. A filter list editor
 * for the watch folder's own filters sits at row 10, and its owner is given row 11 as the first
 * filter row.
 */
package valdelin.view;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.DetectionStrategy;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import valdelin.model.WatchFolderPm;
import valdelin.view.editor.FilterListEditor;

public class WfSettings extends WfTab
{

    /**
     * The constructor is package-private, so only classes in this package can create the tab.
     */
    WfSettings(WatchFolderPm pWatchFolderPm)
    {
        super(pWatchFolderPm);
        initGui();
    }

    private void initGui()
    {

        JComponent contentPane = setupContentPane(false);

        // Heading labels such as this one take only column 0 of their row and have no field beside
        // them.
        JLabel queueLabel = new JLabel(Messages.getString("wf.edit.transfer-queue"));
        contentPane.add(queueLabel, "cell 0 0,alignx trailing");

        // The sample period and queue threshold are duration fields on the regular-transport part,
        // placed in rows 1 and 2 under the transfer-queue heading.
        JTextField samplePeriodField =
                createDurationField(getWatchFolderPm().getRegular().getComponentModel("samplePeriod"),
                        "transport.regular.samplePeriod");
        JLabel samplePeriodLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.regular.samplePeriod", samplePeriodField);
        contentPane.add(samplePeriodLabel, "cell 0 1,alignx trailing");
        contentPane.add(samplePeriodField, "cell 1 1,growx");

        JTextField queueThresholdField =
                createDurationField(getWatchFolderPm().getRegular().getComponentModel("queueThreshold"),
                        "transport.regular.queueThreshold");
        JLabel queueThresholdLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.regular.queueThreshold", queueThresholdField);
        contentPane.add(queueThresholdLabel, "cell 0 2,alignx trailing");
        contentPane.add(queueThresholdField, "cell 1 2,growx");

        JLabel dropsLabel = new JLabel(Messages.getString("wf.edit.drops"));
        contentPane.add(dropsLabel, "cell 0 3,alignx trailing");

        // The snapshot period binds directly to the watch-folder model rather than to one of its
        // parts.
        JTextField snapField =
                createDurationField(getWatchFolderPm().getComponentModel("snapshotCreationPeriod"),
                        "snapshotCreationPeriod");
        JLabel snapLabel =
                WfComponentsFactory
                        .createComponentLabel("wf.edit.snapshotCreationPeriod",
                                snapField);
        contentPane.add(snapLabel, "cell 0 4,alignx trailing");
        contentPane.add(snapField, "cell 1 4,growx");

        // The detection-strategy combo is built from the DetectionStrategy enum class and writes
        // to the drop part.
        JComboBox<DetectionStrategy> dropStrategyField =
                WfComponentsFactory.createEnumCombo(
                        DetectionStrategy.class,
                        getWatchFolderPm().getDrop().getComponentModel("detectionStrategy"));
        JLabel dropStrategyLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.drop.detection.strategy", dropStrategyField);
        contentPane.add(dropStrategyLabel, "cell 0 5,alignx trailing");
        contentPane.add(dropStrategyField, "cell 1 5,growx");

        // This cool-off binds to the drop part's "coolOff"; the field in row 9 binds a separate
        // "coolOff" on the watch-folder model, so the two edit different values.
        JTextField coolofField =
                createDurationField(getWatchFolderPm().getDrop().getComponentModel("coolOff"),
                        "drop.detection.coolOff");
        JLabel nameLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.drop.detection.coolOff", coolofField);
        contentPane.add(nameLabel, "cell 0 6,alignx trailing");
        contentPane.add(coolofField, "cell 1 6,growx");

        // The max-parallel field reads the regular-transport part, not the growing-file part used
        // by the growing-files tab.
        JTextField maxParaField =
                createIntegerField(getWatchFolderPm().getRegular().getComponentModel("maxParallel"),
                        "transport.regular.max-parallel");
        JLabel maxParaLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.max-parallel",
                        maxParaField);
        contentPane.add(maxParaLabel, "cell 0 7,alignx trailing");
        contentPane.add(maxParaField, "cell 1 7,growx");

        JLabel filesLabel = new JLabel(Messages.getString("wf.edit.files"));
        contentPane.add(filesLabel, "cell 0 8,alignx trailing");

        JTextField fileCoolofField =
                createDurationField(getWatchFolderPm().getComponentModel("coolOff"),
                        "coolOff");
        JLabel fileCoolofLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.coolOff",
                        fileCoolofField);
        contentPane.add(fileCoolofLabel, "cell 0 9,alignx trailing");
        contentPane.add(fileCoolofField, "cell 1 9,growx");

        // Filter rows start at 11, one below row 10 which holds the filters label and editor.
        final int filterFirstRow = 11;

        // The cast requires the watch-folder model's bean to be a WatchFolder; the editor is given
        // the list that getFilters returns.
        List<Filter> filters = ((WatchFolder) getWatchFolderPm().getBean()).getFilters();
        int currRow = filterFirstRow;
        final FilterListEditor filtersEd =
                new FilterListEditor(filters, new WfComponentsFactory.FiltersOwner(contentPane, 1, filterFirstRow, 2));
        JLabel filtersLabel = WfComponentsFactory.createComponentLabel("wf.edit.filters", filtersEd);
        contentPane.add(filtersLabel, "cell 0 10, growx");
        contentPane.add(filtersEd, "cell 1 10, span 2");
        // Existing filters are loaded after the editor is placed, as in the growing-files tab.
        filtersEd.addExistingFilters();

    }
}
