/*
 * Builds the file-handling tab of the watch-folder editor: resume and overwrite policies, which
 * file attributes to preserve, and how source files are handled after transfer. Each field is
 * bound to a component model from either the regular or the post-processing part of the
 * WatchFolderPm. Widgets are placed by MigLayout cell strings, with row labels in column 0, fields
 * in column 1 and the browse button in column 2. Two listeners couple the widgets: the resume
 * choice narrows the overwrite choices, and the source-handling type enables the archive-directory
 * field and its browse button. Both listeners run once at the end of setup so the first state
 * matches the loaded model.
 */
package valdelin.view;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.SourcePostProcessing;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferOverwrite;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferResume;
import com.jgoodies.binding.adapter.ComboBoxAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import node.NodeConnector;

import view.ViewComponentsFactory;

import valdelin.model.WatchFolderPm;

public class WfFileHandling extends WfTab {

  private final WfBasics.BrowseLocal mBrowseLocal;

  public WfFileHandling(WatchFolderPm pWatchFolderPm, NodeConnector pNodeConnector) {
    super(pWatchFolderPm);
    // Created before initGui because initGui builds the browse button from this action and listens
    // for the file it selects.
    mBrowseLocal = new WfBasics.BrowseLocal(pNodeConnector);
    initGui();
  }

  // Hidden placeholder sharing a layout cell with a visible component.
  JLabel invisibleLabel() {
    // The text is never shown, since the label is hidden at once.
    JLabel invis = new JLabel("xxx");
    invis.setVisible(false);
    return invis;
  }

  private void initGui() {

    JComponent contentPane = setupContentPane(false);
    JLabel resLabel = new JLabel(Messages.getString("wf.edit.transport.regular.resume.label"));
    contentPane.add(resLabel, "cell 0 0,alignx trailing");

    // The resume and overwrite combos both write into the regular transport model, under "resume"
    // and "overwrite".
    JComboBox<TransferResume> resumeCombo =
            WfComponentsFactory.createEnumCombo(TransferResume.class, getWatchFolderPm().getRegular().getComponentModel("resume"));

    JComboBox<TransferOverwrite> overwriteCombo =
            WfComponentsFactory.createEnumCombo(TransferOverwrite.class, getWatchFolderPm().getRegular().getComponentModel("overwrite"));
    // Keeps the factory-built model so it can be restored whenever resume is not NONE.
    ComboBoxModel<TransferOverwrite> withResume = overwriteCombo.getModel();
    // Lists only ALWAYS and NEVER but is bound to the same "overwrite" property, so switching
    // models does not change where the choice is stored.
    ComboBoxModel<TransferOverwrite> noResume =
            new ComboBoxAdapter<>(Arrays.asList(TransferOverwrite.ALWAYS, TransferOverwrite.NEVER),
                                  getWatchFolderPm().getRegular().getComponentModel("overwrite"));

    // Without resume only ALWAYS and NEVER are offered as overwrite policies.
    ActionListener checkResume = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent pE) {
        boolean none = resumeCombo.getSelectedItem() == TransferResume.NONE;
        // Read before setModel, because after the swap the combo reports the new model's
        // selection.
        TransferOverwrite selected = (TransferOverwrite) overwriteCombo.getSelectedItem();
        overwriteCombo.setModel(none ? noResume : withResume);
        // For example, if resume becomes NONE while overwrite holds any policy other than ALWAYS
        // or NEVER, the combo switches to the two-item model and ALWAYS is selected.
        if (none && selected != TransferOverwrite.ALWAYS && selected != TransferOverwrite.NEVER) {
          overwriteCombo.setSelectedItem(TransferOverwrite.ALWAYS);
        }
      }
    };
    resumeCombo.addActionListener(checkResume);
    JLabel resumeLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.resume-policy", resumeCombo);
    contentPane.add(resumeLabel, "cell 0 1,alignx trailing");
    contentPane.add(resumeCombo, "cell 1 1,growx");

    JLabel overwriteLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.overwrite.label", overwriteCombo);
    contentPane.add(overwriteLabel, "cell 1 2,align left");

    contentPane.add(overwriteCombo, "cell 1 3,growx");

    JLabel attrLabel = new JLabel(Messages.getString("wf.edit.transport.regular.file-attributes.label"));
    contentPane.add(attrLabel, "cell 0 4,alignx trailing");


    // Each check box is bound to its own property of the regular model, and the boxes are stacked
    // one per row from row 5 to row 10.
    JCheckBox preserveUid = ViewComponentsFactory.createCheckField(getWatchFolderPm().getRegular().getComponentModel("preserveUid"),
                                                                   Messages.getString("wf.edit.transport.regular.file-attributes.preserveUid"));
    JCheckBox preserveGid = ViewComponentsFactory.createCheckField(getWatchFolderPm().getRegular().getComponentModel("preserveGid"),
                                                                   Messages.getString("wf.edit.transport.regular.file-attributes.preserveGid"));
    JCheckBox preserveTime = ViewComponentsFactory.createCheckField(getWatchFolderPm().getRegular().getComponentModel("preserveTime"),
                                                                    Messages.getString("wf.edit.transport.regular.file-attributes.preserveTime"));
    JCheckBox preserveCreationTime = ViewComponentsFactory.createCheckField(getWatchFolderPm().getRegular().getComponentModel("preserveCreationTime"),
                                                                            Messages.getString("wf.edit.transport.regular.file-attributes.preserveCreationTime"));
    JCheckBox preserveAccessTime = ViewComponentsFactory.createCheckField(getWatchFolderPm().getRegular().getComponentModel("preserveAccessTime"),
                                                                          Messages.getString("wf.edit.transport.regular.file-attributes.preserveAccessTime"));
    JCheckBox preserveModificationTime = ViewComponentsFactory.createCheckField(getWatchFolderPm().getRegular().getComponentModel("preserveModificationTime"),
                                                                                Messages.getString("wf.edit.transport.regular.file-attributes.preserveModificationTime"));
    contentPane.add(preserveUid, "cell 1 5,align left");
    contentPane.add(preserveGid, "cell 1 6,align left");
    contentPane.add(preserveTime, "cell 1 7,align left");
    // Rows 8 to 10 each get a hidden label added before the check box in the same cell.
    contentPane.add(invisibleLabel(), "cell 1 8,align left");
    contentPane.add(preserveCreationTime, "cell 1 8,align left");
    contentPane.add(invisibleLabel(), "cell 1 9,align left");
    contentPane.add(preserveAccessTime, "cell 1 9,align left");
    contentPane.add(invisibleLabel(), "cell 1 10,align left");
    contentPane.add(preserveModificationTime, "cell 1 10,align left");

    JLabel srcLabel = new JLabel(Messages.getString("wf.edit.transport.regular.source-handling.label"));
    contentPane.add(srcLabel, "cell 0 11,alignx trailing");

    JComboBox<SourcePostProcessing.SourceHandlingType> postProcCombo =
            WfComponentsFactory.createEnumCombo(SourcePostProcessing.SourceHandlingType.class, getWatchFolderPm().getPostProcessing().getComponentModel("type"));
    JLabel postProcLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.source-handling.type", postProcCombo);
    contentPane.add(postProcLabel, "cell 1 12,align left");
    contentPane.add(postProcCombo, "cell 1 13,growx");

    JTextField archiveField = createTextField(getWatchFolderPm().getPostProcessing().getComponentModel("archiveDir"), "post-process.archive-dir");
    JLabel archiveLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.regular.source-handling.archive-dir", archiveField);
    contentPane.add(archiveLabel, "cell 0 14,alignx trailing");
    contentPane.add(archiveField, "cell 1 14,growx");

    // The button takes its text and behavior from the BrowseLocal action.
    JButton browseArchiveButton = new JButton(mBrowseLocal);
    contentPane.add(browseArchiveButton, "cell 2 14");
    mBrowseLocal.addSelectedFileChangedListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent pEvt) {
        // Only the selectedFile property is handled, and a null new value leaves the field
        // unchanged; otherwise the field receives the chosen file's absolute path.
        if ("selectedFile".equals(pEvt.getPropertyName())) {
          File f = (File) pEvt.getNewValue();
          if (f != null) {
            archiveField.setText(f.getAbsolutePath());
          }
        }
      }
    });

    ActionListener checkArchive = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent pE) {
        // Only TRANSFER_ARCHIVE enables the archive directory and its button. Afterwards the
        // WatchFolderPm recomputes its validation result so it reflects the new type.
        boolean enabled = postProcCombo.getSelectedItem() == SourcePostProcessing.SourceHandlingType.TRANSFER_ARCHIVE;
        archiveField.setEnabled(enabled);
        browseArchiveButton.setEnabled(enabled);
        getWatchFolderPm().updateValidationResult();
      }
    };
    postProcCombo.addActionListener(checkArchive);

    // Neither listener reads its event, so null works as the argument. These calls apply the
    // current resume and source-handling values before any user change.
    checkResume.actionPerformed(null);
    checkArchive.actionPerformed(null);
  }
}
