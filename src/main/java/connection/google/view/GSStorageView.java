/*
 * Builds the main Google Storage panel of the peer settings: a project id field, a check box for
 * automatic browser authorization, and a target path field with a browse button. All of these are
 * bound to the Google storage presentation model that the peer model holds. The path field is
 * bound to "tgtDir", while its empty-state overlay follows "effectiveTgtDir", so an empty field
 * still shows the path that will be used. A listener on the peer validation result recomputes the
 * browse button state after each validation, and setTargetPath feeds a chosen path back through
 * the bound field.
 */
package connection.google.view;

import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.clouds.view.CloudStorageView;
import connection.google.GSStoragePm;
import connection.google.oauth2.OAuth2Authorizer;
import connection.storage.StorageE;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * View for Google Storage
 *
 */
public class GSStorageView extends CloudStorageView {

    /**
     * Listener to validate some peer pm properties.
     *
     */
    private class PeerValidationListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            // Runs each time the validation result property changes, so the browse button state is
            // recomputed from the latest result.
            updateBrowseBtnEnabled();
        }
    }
    
    private final JTextField mProjectIdField;
    private final JCheckBox mAutoBrowse4AuthCheck;
    private final JLabel mProjectIdLabel;
    private final OverlayTextField mPathField;
    private final JLabel mPathLabel;

    /**
     * Creates a new instance of <code>GSStorageView</code>.
     */
    public GSStorageView() {
        this(new PeerPm());
    }
    
    /**
     * Creates a new instance of <code>GSStorageView</code>.
     * 
     * @param pPm the presentation model that provides the data
     */
    public GSStorageView(PeerPm pPm) {
        super(pPm);
        final AsComponentFactory cf = AsComponentFactory.getInstance();
        // The cast assumes the peer model registers a GSStoragePm for GOOGLE; any other type
        // throws ClassCastException here.
        final GSStoragePm pm = 
            (GSStoragePm) mPeerPm.getStoragePm(StorageE.GOOGLE);
        setLayout(new MigLayout("", "0[][][grow]0", "0[sg][sg][sg]0"));
        
        ComponentValueModel cvm = pm.getComponentModel("projectId");
        mProjectIdField = BasicComponentFactory.createTextField(cvm, false);
        mProjectIdField.setName("GSStorageView.mProjectIdField");
        mProjectIdField.setColumns(20);
        ValidationComponentUtils.setMessageKey(mProjectIdField, "projectId");
        
        mProjectIdLabel = cf.createComponentLabel(
            Messages.getString("GSStorageView.projectId.label"), 
                mProjectIdField, cvm);
        mProjectIdLabel.setName("GSStorageView.mProjectIdLabel");
        mProjectIdLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mProjectIdLabel, "cell 0 0,alignx trailing");
        add(mProjectIdField, "cell 1 0");
        
        // Checked once at construction; the check box is not rebuilt if browser support changes
        // later.
        final boolean browserAvailable =
            OAuth2Authorizer.canUseBrowser();
        
        cvm = pm.getComponentModel("autoBrowse4Auth");
        // Without a browser, the check box is a plain, unlabeled JCheckBox that is not bound to
        // autoBrowse4Auth, so it cannot change that property.
        mAutoBrowse4AuthCheck = 
                (browserAvailable) ?
                BasicComponentFactory.createCheckBox(
                        cvm, Messages.getString(
                        "GSStorageView.automatically.browse.auth.check")) :
                        new JCheckBox();
        
        if (!browserAvailable) {
            // force the unselected state
            mAutoBrowse4AuthCheck.setSelected(false);
            mAutoBrowse4AuthCheck.setEnabled(false);
        }
        mAutoBrowse4AuthCheck.setName(
                "GSStorageView.mAutoBrowse4AuthCheck");
        add(mAutoBrowse4AuthCheck, "cell 1 1 2 1");
        
        cvm = pm.getComponentModel("tgtDir");
        mPathField = new OverlayTextField();
        mPathField.setName("GSStorageView.mPathField");
        // Passing false commits to tgtDir on each document change, not only when focus leaves the
        // field.
        Bindings.bind(mPathField, cvm, false);
        mPathField.setColumns(20);
        
        mPathLabel = cf.createComponentLabel(
            Messages.getString("GSStorageView.bucket.label"), 
            mPathField, cvm);
        mPathLabel.setName("GSStorageView.mPathLabel");
        mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPathLabel, "cell 0 2,alignx trailing");
        add(mPathField, "cell 1 2");
        
        cvm = pm.getComponentModel("effectiveTgtDir");
        // connectAndUpdate copies the current effectiveTgtDir into emptyOverlay right away and
        // keeps it in sync afterwards, so the overlay is correct before the first change.
        PropertyConnector.connectAndUpdate(cvm, mPathField, "emptyOverlay");
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);
        
        final JButton browseButton = new JButton(mBrowseAction);
        // The button uses the inherited browse action and sits in the third column beside the path
        // field.
        add(browseButton, "cell 2 2");
        
        mPeerPm.getValidationResultModel().addPropertyChangeListener(
        		"result", new PeerValidationListener());
    }

    @Override
    public StorageE getType() {
        return StorageE.GOOGLE;
    }

    @Override
    public Component[] getFirstColumnComponents() {
        return new Component[] {mProjectIdLabel, mPathLabel};
    }

    @Override
    protected void setTargetPath(String pPath) {
        // Setting the text goes through the binding above, so the chosen path also reaches tgtDir.
        mPathField.setText(pPath);
    }
    
}
