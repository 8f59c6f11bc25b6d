/*
 * Builds the Swing panel for creating or editing an access key. In EDIT mode it shows the existing
 * key in a one-row table with a button that reveals its id and secret, and keeps a single storage
 * sub-view for the key's own storage type. In other modes it offers a storage-type combo and swaps
 * in the matching sub-view from a map built by AtsViewsHelper. The shown sub-view sits below an
 * optional name row, and each swap reruns validation through AccessKeyPm. Full-path, region and
 * view validation are delegated to whichever sub-view is currently shown.
 */
package connection.ats.view;

import com.valrinex.ats.api.model.v1.IdAndSecret;
import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.StorageSpecHelper;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.jgoodies.validation.ValidationResult;

import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyPm;
import connection.ats.model.AccessKeyTableModel;
import connection.ats.model.EditMode;
import connection.ats.model.TransferServers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import resources.Icons;

public class EditAccessKeyView extends ColumnsPanel {

    private static final int COLUMN_1_WIDTH;
    private static final int COLUMN_2_WIDTH;
    private static final int COLUMN_3_WIDTH;

    static final String COLUMNS_CONSTRAINT;
    static {
        // find size of the fields
        JTextField f = new JTextField(20);
        int fieldWidth = f.getPreferredSize().width;

        // columns width
        COLUMN_1_WIDTH = fieldWidth / 2;
        COLUMN_2_WIDTH = fieldWidth / 2;
        COLUMN_3_WIDTH = fieldWidth / 4;

        // Column widths come from a 20-column text field's preferred width: if that is 200px, the
        // constraint becomes "0[100px, right][100px][50px]20", meaning no leading gap and a 20px
        // trailing gap.
        COLUMNS_CONSTRAINT = "0[" + COLUMN_1_WIDTH + "px, right][" + COLUMN_2_WIDTH + "px][" + COLUMN_3_WIDTH
                + "px]20";
    }

    public static final String STORAGE_SELECTED = "storage selected";

    /**
     * Passed to every sub-view so that they lay out on the same column grid as this panel.
     */
    private final String mColConst = COLUMNS_CONSTRAINT;
    private final AccessKeyFace mAccessKey;
    private final EditMode mEditMode;
    private final boolean mShowName;

    private AccessKeyPm mAccessKeyPm;

    private JLabel mNameLabel;

    private JTextField mNameField;

    private JLabel mStorTypeLabel;

    private JComboBox<StorageType> mStorTypeCombo;

    /**
     * Keyed by storage type: in EDIT mode it holds one entry, otherwise whatever
     * createStorageViews returns; setTransferServers can remove entries.
     */
    private Map<StorageType, EditStorageSpecView> mStorageViews;

    /**
     * The sub-view currently added to the panel; null until the first updateStorageView.
     */
    private EditStorageSpecView mStorageView;

    public EditAccessKeyView(AccessKeyFace pAccessKey, TransferServers pServers, EditMode pEditMode) {
        this(pAccessKey, pServers, pEditMode, true);
    }

    public EditAccessKeyView(AccessKeyFace pAccessKey, TransferServers pServers, EditMode pEditMode, boolean pShowName) {
        setLayout(new MigLayout("", mColConst, ""));
        mAccessKey = pAccessKey;
        mEditMode = pEditMode;
        mShowName = pShowName;

        // In EDIT mode the sub-view is bound to this presentation model's storage spec pm, so
        // edits flow into the same key.
        mAccessKeyPm = new AccessKeyPm(mAccessKey.getAccessKey(), pEditMode);
        if (mEditMode == EditMode.EDIT) {
            mStorageViews = new HashMap<>();
            StorageType type = AtsViewsHelper.getStorageType(mAccessKey);
            mStorageView = AtsViewsHelper.createStorageView(type, pEditMode, pServers, mColConst,
                    mAccessKeyPm.getStorageSpecPm());
            // Runs before any setAllTransferServers, so the sub-view builds a server list holding
            // only this key's server.
            mStorageView.setCurrentTransferServer(mAccessKey.getTransferServerInfo());
            mStorageViews.put(type, mStorageView);
        } else {
            mStorageViews = AtsViewsHelper.createStorageViews(pEditMode, mColConst, pServers, mAccessKeyPm);
        }
        // Comes after the map is filled because initGui adds a sub-view from it.
        initGui();
    }

    public AccessKeyPm getAccessKeyPm() {
        return mAccessKeyPm;
    }

    public AccessKeyFace getAccessKey() {
        return mAccessKey;
    }

    /**
     * Drops sub-views whose storage type is no longer view-supported and hands the new servers to
     * the rest, then rebuilds the combo model and tries to keep the previous selection.
     */
    public void setTransferServers(TransferServers pServers) {
        for (Iterator<EditStorageSpecView> it = mStorageViews.values().iterator(); it.hasNext();) {
            EditStorageSpecView v = it.next();
            if (AtsViewsHelper.isViewSupportedStorage(v.getStorageType())) {
                v.setAllTransferServers(pServers);
            } else {
                it.remove();
            }
        }
        Object selected = mStorTypeCombo.getSelectedItem();
        mStorTypeCombo.setModel(new DefaultComboBoxModel<StorageType>(AtsViewsHelper.VIEW_SUPPORTED_STORAGES));
        mStorTypeCombo.setSelectedItem(selected);
        // Re-attaches the sub-view for whatever type is selected after the model swap.
        updateSelectedStorageView();
    }

    private void initGui() {
        if (mEditMode == EditMode.EDIT) {
            // The key is shown as the only row of a table with the edit columns, spanning three
            // columns and rows 0 to 2; the show-id button goes at row 3, right-aligned in column
            // 2.
            AccessKeyTableModel model = new AccessKeyTableModel(AccessKeyTableModel.EDIT_COLUMNS);
            model.add(mAccessKey);
            AccessKeyTable akTable = new AccessKeyTable(model, null);
            akTable.setBorder(BorderFactory.createEmptyBorder());
            akTable.setPreferredScrollableViewportSize(new Dimension(EditAccessKeyDialog.DEFAULT_WIDTH - 20, 20));
            JScrollPane scroll = new JScrollPane(akTable);
            scroll.setBorder(BorderFactory.createBevelBorder(1));
            add(scroll, "cell 0 0, growx, spanx 3, spany 3");
            JButton showId = new JButton(new ShowIdAndSecret(akTable));
            add(showId, "cell 2 3, alignx right");
        } else {
            mStorTypeCombo = AtsViewsHelper.createStorageTypeCombo(AtsViewsHelper.VIEW_SUPPORTED_STORAGES);
            // Selecting the first type lets a sub-view appear at once; with an empty array the
            // selection stays null and updateSelectedStorageView returns early.
            if (AtsViewsHelper.VIEW_SUPPORTED_STORAGES.length > 0) {
                mStorTypeCombo.setSelectedIndex(0);
            }

            mStorTypeLabel = EditStorageSpecView.createComponentLabel("access-key.storage-type.label", mStorTypeCombo);
            add(mStorTypeLabel, "cell 0 0");
            add(mStorTypeCombo, "cell 1 0");
            // Registers the label and combo so equalizeColumns can align them with the sub-views'
            // columns.
            inColumn(0, mStorTypeLabel);
            inColumn(1, mStorTypeCombo);

            mStorTypeCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent pE) {
                    updateSelectedStorageView();
                }
            });
        }

        addEmptyLine(5);

        // The name occupies row 6 with a spacer at row 7; the storage sub-view always starts at
        // row 8 whether or not the name is shown.
        if (mShowName) {
            mNameField = createTextField(getAccessKeyPm().getComponentModel("name"), null);
            mNameLabel = EditStorageSpecView.createComponentLabel("access-key.name.label", mNameField);
            add(mNameLabel, "cell 0 6,alignx trailing");
            add(mNameField, "cell 1 6,growx");
            inColumn(0, mNameLabel);
            inColumn(1, mNameField);

            addEmptyLine(7);
        }

        // EDIT mode shows the key's own storage type; other modes follow the combo selection.
        if (mEditMode == EditMode.EDIT) {
            updateStorageView(AtsViewsHelper.getStorageType(mAccessKey));
        } else {
            updateSelectedStorageView();
        }
        equalizeColumns();
    }

    /**
     * Gathers the components registered for the column in this panel and in every sub-view in the
     * map, hidden ones included, so switching storage type does not shift label or field
     * alignment; pOthers lets a caller add its own components to the same width.
     */
    void equalizeColumn(int pColumn, Component[] pOthers) {
        List<Component> comps = new ArrayList<>();
        comps.addAll(Arrays.asList(getColumn(pColumn)));
        for (ColumnsPanel p : mStorageViews.values()) {
            comps.addAll(Arrays.asList(p.getColumn(pColumn)));
        }
        AtsViewsHelper.equalizeColumnWidth(comps.toArray(new Component[comps.size()]), pOthers);
    }

    void equalizeColumns() {
        equalizeColumn(0, null);
        equalizeColumn(1, null);
    }

    public void equalizeColumns(Component[] pCol0, Component[] pCol1) {
        equalizeColumn(0, pCol0);
        equalizeColumn(1, pCol1);
    }

    /**
     * In CREATE mode, switching the type also points AccessKeyPm at the chosen sub-view's storage
     * spec pm, so the key being built carries that storage; EDIT mode keeps the original spec.
     */
    void updateSelectedStorageView() {
        StorageType type = (StorageType) mStorTypeCombo.getSelectedItem();
        if (type == null) {
            return;
        }

        if (mEditMode == EditMode.CREATE) {
            getAccessKeyPm().updateStorage(mStorageViews.get(type).getStorageSpecPm());
        }
        updateStorageView(type);
    }

    /**
     * Removes the previous sub-view and adds the new one at column 0, row 8, spanning 3 columns
     * and 7 rows. Revalidate and repaint are needed because the component changes after display,
     * and validation reruns so its messages match the new storage.
     */
    void updateStorageView(StorageType pStorageType) {
        if (mStorageView != null) {
            remove(mStorageView);
        }
        mStorageView = mStorageViews.get(pStorageType);
        add(mStorageView, "cell 0 8 3 7, grow");
        revalidate();
        repaint();
        getAccessKeyPm().updateValidationResult();
    }

    /**
     * The label is sized by the preferred size of a "." glyph and then cleared, so the row keeps
     * one text line's height while showing nothing.
     */
    private void addEmptyLine(int pRow) {
        JLabel label = new JLabel(".");
        label.setMinimumSize(label.getPreferredSize());
        label.setText("");
        add(label, "cell 0 " + pRow);
    }

    /**
     * Fill findings by validating the view.
     * 
     * @param pResult findings
     */
    public void updateValidationResult(ValidationResult pResult) {
        // Model findings are added first, then the sub-view's own findings; the base sub-view
        // returns null, hence the guard.
        getAccessKeyPm().updateValidationResult(pResult);
        ValidationResult view = getViewValidationResult(); // done by sub-views
        if (view != null) {
            pResult.addAll(view.getMessages());
        }
    }

    ValidationResult getViewValidationResult() {
        return mStorageView.getViewValidationResult();
    }

    /**
     * True only when there are no errors; warnings do not block.
     */
    boolean validateInput() {
        return !getAccessKeyPm().updateValidationResult().hasErrors();
    }

    /**
     * Splits the sub-view's path string into bucket and path. An empty bucket raises
     * IllegalArgumentException with a localized message, which propagates out of both callables
     * below.
     */
    StorageSpecHelper.FullPath getFullPath() {
        StorageSpecHelper.FullPath fp = StorageSpecHelper.getFullPath(mStorageView.getFullPath());
        String bucket = fp.getBucket();
        if (bucket.isEmpty()) {
            throw new IllegalArgumentException(Messages.getString("ak.no-bucket.error.message"));
        }
        return fp;
    }

    /**
     * Returned as a Callable so the caller controls when it runs; failures surface as exceptions
     * from call().
     */
    public Callable<Void> getVerifyRegionCall() {
        return new VerifyRegion();
    }

    public Callable<String> getFindRegionCall() {
        return new FindRegion();
    }

    public TransferServerInfo getSelectedTransferServer() {
        return mStorageView.getSelectedTransferServer();
    }

    private class FindRegion implements Callable<String> {

        @Override
        public String call() throws Exception {
            return mStorageView.getStorageRegion(getFullPath());
        }
    }

    private class VerifyRegion implements Callable<Void> {

        @Override
        public Void call() throws Exception {
            // Looks up the bucket's actual region and compares it with the region of the key's
            // transfer server. If the server region is r1 and the bucket is in r2, this throws
            // with bucket, r2 and r1 in the message; a null lookup result also fails the check.
            StorageSpecHelper.FullPath fp = getFullPath();
            String region = mStorageView.getStorageRegion(getFullPath());
            String expected = mAccessKey.getTransferServerInfo().getRegion();
            if (!expected.equals(region)) {
                throw new IllegalArgumentException(Messages.getMessage("ak.bad-region.error.message", fp.getBucket(),
                        region, expected));
            }
            return null;
        }
    }

    /**
     * Action behind the key-icon button in EDIT mode; reads the table's single row.
     */
    private class ShowIdAndSecret extends AbstractAction {

        private final AccessKeyTable mAkTable;

        ShowIdAndSecret(AccessKeyTable pAkTable) {
            mAkTable = pAkTable;
            putValue(SHORT_DESCRIPTION, Messages.getString("ak.id.show.tooltip"));
            putValue(SMALL_ICON, Icons.getIcon("key.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AccessKeyFace akf = mAkTable.getTableModel().getAccessKeyAt(0);
            // Returns silently when there is no row, no key or no id, so the dialog only appears
            // for a persisted key.
            AccessKey ak = akf == null || akf.getAccessKey() == null ? null : akf.getAccessKey();
            if (ak == null || ak.getId() == null) {
                return;
            }
            IdAndSecret id = new IdAndSecret(ak);
            String toShow = id.toString();
            // A read-only text field inside the dialog lets the user select and copy the text
            // instead of only reading a label.
            JTextField txt = new JTextField(toShow);
            txt.setBorder(BorderFactory.createBevelBorder(1));
            txt.setEditable(false);
            JOptionPane.showMessageDialog(null, txt, Messages.getString("ak.id.show.info.title"),
                    JOptionPane.PLAIN_MESSAGE, null);
        }

    }
}
