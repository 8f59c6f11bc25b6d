/*
 * Builds the growing-file transport tab of the watch-folder editor as a MigLayout grid of labelled
 * fields, each bound to a named property of the presentation model's growing-file part, and ends
 * with a filter list editor. The base class creates the scrollable content pane and the typed
 * fields, and each field's message key ties it to the validation result shown by the feedback
 * panel around that pane. Column 0 holds right-aligned labels and column 1 the fields; rows 1 to
 * 12 carry settings, row 13 the filter editor, and row 14 is handed to the filter owner as its
 * first row.
 */
package valdelin.view;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.GrowingFile;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferEncryption;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferPolicy;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import valdelin.model.WatchFolderPm;
import valdelin.view.editor.FilterListEditor;

public class WfGrowingFiles extends WfTab
{

    public WfGrowingFiles(WatchFolderPm pWatchFolderPm)
    {
        super(pWatchFolderPm);
        // initGui runs after super(...) has stored the presentation model, since every field below
        // reaches its value model through getWatchFolderPm().
        initGui();
    }

    private void initGui()
    {
        // Passing false gives rows without size groups, and the one-argument overload passes a
        // null column constraint, so the field column gets the computed width of a 20-column text
        // field.
        JComponent contentPane = setupContentPane(false);

        // Each row follows one pattern: a typed field bound to one growing-file property, a second
        // string used as its validation message key, and a label built for that field. The factory
        // method decides parsing and tooltip: integer fields for counts and ports, bandwidth
        // fields for rates, byte-size fields for sizes and duration fields for timeouts.
        JTextField maxParaField =
                createIntegerField(getWatchFolderPm().getGrowingFile().getComponentModel("maxParallel"),
                        "transport.growing-file.max-parallel");
        JLabel maxParaLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.max-parallel",
                        maxParaField);
        // "cell 0 1" puts the label in column 0, row 1, and alignx trailing pushes it against the
        // field; growx lets the field fill column 1.
        contentPane.add(maxParaLabel, "cell 0 1,alignx trailing");
        contentPane.add(maxParaField, "cell 1 1,growx");

        // The policy combo is built from the TransferPolicy enum class and writes its selection to
        // the "policy" property.
        JComboBox<TransferPolicy> policyField =
                WfComponentsFactory.createEnumCombo(TransferPolicy.class,
                        getWatchFolderPm().getGrowingFile().getComponentModel("policy"));
        JLabel policyLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.policy", policyField);
        contentPane.add(policyLabel, "cell 0 2,alignx trailing");
        contentPane.add(policyField, "cell 1 2,growx");

        // Target and minimum rate are both bandwidth fields, so they share one formatter type and
        // tooltip and differ only in property and message key.
        JTextField targetRateField =
                createBandwidthField(getWatchFolderPm().getGrowingFile().getComponentModel("targetRate"),
                        "transport.growing-file.target-rate");
        JLabel targetRateLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.target-rate", targetRateField);
        contentPane.add(targetRateLabel, "cell 0 3,alignx trailing");
        contentPane.add(targetRateField, "cell 1 3,growx");

        JTextField minRateField =
                createBandwidthField(getWatchFolderPm().getGrowingFile().getComponentModel("minRate"),
                        "transport.growing-file.min-rate");
        JLabel minRateLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.min-rate", minRateField);
        contentPane.add(minRateLabel, "cell 0 4,alignx trailing");
        contentPane.add(minRateField, "cell 1 4,growx");

        JTextField datagramSizeField =
                createByteSizeField(getWatchFolderPm().getGrowingFile().getComponentModel("datagramSize"),
                        "transport.growing-file.datagram-size");
        JLabel datagramSizeLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.datagram-size", datagramSizeField);
        contentPane.add(datagramSizeLabel, "cell 0 5,alignx trailing");
        contentPane.add(datagramSizeField, "cell 1 5,growx");

        // Unlike the policy combo, the cipher combo is given an explicit array, so it offers only
        // NONE and AES128.
        JComboBox<TransferEncryption> cipherField =
                WfComponentsFactory.createEnumCombo(new TransferEncryption[]
                    {TransferEncryption.NONE, TransferEncryption.AES128}, getWatchFolderPm().getGrowingFile()
                        .getComponentModel("cipher"));
        JLabel cipherLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.cipher", cipherField);
        contentPane.add(cipherLabel, "cell 0 6,alignx trailing");
        contentPane.add(cipherField, "cell 1 6,growx");

        // TCP and UDP ports are plain integer fields and, unlike the duration, bandwidth and
        // byte-size fields, get no tooltip.
        JTextField tcpField =
                createIntegerField(getWatchFolderPm().getGrowingFile().getComponentModel("tcpPort"),
                        "transport.growing-file.tcp");
        JLabel tcpLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.tcp", tcpField);
        contentPane.add(tcpLabel, "cell 0 7,alignx trailing");
        contentPane.add(tcpField, "cell 1 7,growx");

        JTextField udpField =
                createIntegerField(getWatchFolderPm().getGrowingFile().getComponentModel("udpPort"),
                        "transport.growing-file.udp");
        JLabel udpLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.udp", udpField);
        contentPane.add(udpLabel, "cell 0 8,alignx trailing");
        contentPane.add(udpField, "cell 1 8,growx");

        // Both timeout rows use duration fields; the force-send row binds "forceSendAfter" and
        // keeps its validation key and label key as written.
        JTextField completTimeoutField =
                createDurationField(getWatchFolderPm().getGrowingFile().getComponentModel("completionTimeout"),
                        "transport.growing-file.completion-timeout");
        JLabel completTimeoutLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.completion-timeout",
                        completTimeoutField);
        contentPane.add(completTimeoutLabel, "cell 0 9,alignx trailing");
        contentPane.add(completTimeoutField, "cell 1 9,growx");

        JTextField forceTimeoutField =
                createDurationField(getWatchFolderPm().getGrowingFile().getComponentModel("forceSendAfter"),
                        "transport.growing-file.force-send-after");
        JLabel forceTimeoutLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.force-send-timeout",
                        forceTimeoutField);
        contentPane.add(forceTimeoutLabel, "cell 0 10,alignx trailing");
        contentPane.add(forceTimeoutField, "cell 1 10,growx");

        // Memory and chunk size are byte-size fields, parsed by ByteSizeFormatter and tagged with
        // the byte-size tooltip.
        JTextField memoryField =
                createByteSizeField(getWatchFolderPm().getGrowingFile().getComponentModel("memory"),
                        "transport.growing-file.memory");
        JLabel memoryLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.memory", memoryField);
        contentPane.add(memoryLabel, "cell 0 11,alignx trailing");
        contentPane.add(memoryField, "cell 1 11,growx");

        JTextField chunkSizeField =
                createByteSizeField(getWatchFolderPm().getGrowingFile().getComponentModel("chunkSize"),
                        "transport.growing-file.chunkSize");
        JLabel chunkSizeLabel =
                WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.chunkSize", chunkSizeField);
        contentPane.add(chunkSizeLabel, "cell 0 12,alignx trailing");
        contentPane.add(chunkSizeField, "cell 1 12,growx");

        // Filter rows start at 14, one below row 13 where the filters label and editor sit; this
        // value is passed to FiltersOwner along with the content pane.
        final int filterFirstRow = 14;

        // The filter list is read from the GrowingFile bean itself rather than from a component
        // model, so the cast requires getBean() on the growing-file part to return a GrowingFile;
        // the editor is given the list that getFilters returns.
        List<Filter> filters = ((GrowingFile) getWatchFolderPm().getGrowingFile().getBean()).getFilters();
        int currRow = filterFirstRow;
        final FilterListEditor filtersEd =
                new FilterListEditor(filters, new WfComponentsFactory.FiltersOwner(contentPane, 1, filterFirstRow, 2));
        JLabel filtersLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.growing-file.filters", filtersEd);
        contentPane.add(filtersLabel, "cell 0 13, growx");
        // span 2 lets the editor occupy columns 1 and 2 of row 13.
        contentPane.add(filtersEd, "cell 1 13, span 2");
        // Existing filters are added last, once the editor and its label have been placed in the
        // content pane.
        filtersEd.addExistingFilters();

    }

}
