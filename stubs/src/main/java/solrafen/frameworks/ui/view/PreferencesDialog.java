/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OK/Cancel dialog of several pages ({@link PreferencesDialogTab}s): a bar of toggle buttons
 * on top picks the page shown in {@link #mCardPanel} below it. OK and Cancel are handed on to
 * every page.
 */
public class PreferencesDialog extends OKCancelDialog {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferencesDialog.class);

    /** The pages, one card per tab named by the tab's name. */
    protected JPanel mCardPanel;

    private final List<PreferencesDialogTab> mTabs = new ArrayList<>();
    private final List<AbstractButton> mNavButtons = new ArrayList<>();
    private final ButtonGroup mNavGroup = new ButtonGroup();
    private JToolBar mNavBar;
    private PreferencesDialogTab mSelectedTab;

    public PreferencesDialog(Frame pOwner, boolean pModal) {
        super(pOwner, pModal);
        mNavBar = new JToolBar();
        mNavBar.setFloatable(false);
        mNavBar.setBorder(Borders.LINE_SHADOW_BORDER_SOUTH);
        mCardPanel = new JPanel(new CardLayout());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mNavBar, BorderLayout.NORTH);
        getContentPane().add(mCardPanel, BorderLayout.CENTER);
    }

    /** Adds a page; the first page added is selected. */
    public void addTab(PreferencesDialogTab pTab) {
        final AbstractButton button = new AsToolbarToggleButton();
        button.setText(pTab.getTitle());
        button.setIcon(pTab.getIcon());
        button.setRolloverIcon(pTab.getRolloverIcon());
        button.setToolTipText(pTab.getToolTipText());
        button.setActionCommand(pTab.getName());
        button.setName(pTab.getName());
        button.setEnabled(pTab.isEnabled());
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.addActionListener(this::handleNavButtonActionPerformed);
        mNavGroup.add(button);
        mNavBar.add(button);
        mTabs.add(pTab);
        mNavButtons.add(button);
        mCardPanel.add(pTab.getView(), pTab.getName());
        if (mSelectedTab == null) {
            setSelectedTab(pTab.getName());
        }
    }

    /** @return the page shown, or null before a page is added */
    public PreferencesDialogTab getSelectedTab() {
        return mSelectedTab;
    }

    /** Shows the page of the given name; an unknown name changes nothing. */
    public void setSelectedTab(String pName) {
        final int i = indexOf(pName);
        if (i < 0) {
            LOGGER.warn("No preferences tab named {}", pName);
            return;
        }
        mSelectedTab = mTabs.get(i);
        mNavButtons.get(i).setSelected(true);
        ((CardLayout) mCardPanel.getLayout()).show(mCardPanel, pName);
    }

    private int indexOf(String pName) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).getName().equals(pName)) {
                return i;
            }
        }
        return -1;
    }

    /** A navigation button was pressed: shows the page named by the event's command. */
    protected void handleNavButtonActionPerformed(ActionEvent pE) {
        setSelectedTab(pE.getActionCommand());
    }

    /** OK passes only if the validation model holds no errors and every page accepts its input. */
    @Override
    public boolean validateInput() {
        if (!super.validateInput()) {
            return false;
        }
        for (final PreferencesDialogTab tab : mTabs) {
            if (!tab.validateInput()) {
                setSelectedTab(tab.getName());
                return false;
            }
        }
        return true;
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {
        for (final PreferencesDialogTab tab : mTabs) {
            tab.handleOk();
        }
    }

    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {
        for (final PreferencesDialogTab tab : mTabs) {
            tab.handleCancel();
        }
    }
}
