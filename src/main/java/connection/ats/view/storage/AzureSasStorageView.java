/*
 * Builds the Swing form for Azure storage reached by a shared access signature, on the regional
 * base view. initGui adds a region combo, a masked field bound to "sharedAccessSignature", a
 * read-only expiration label and the inherited path field with a browse button. The document
 * listener from setupSharedUrlListener parses the signature on every edit, sets a path prefix
 * filter from its container name and shows its expiration date. In edit mode the path field is
 * filled with the container name joined to the stored full path. canBrowse needs the superclass
 * rule, a non-empty signature and no validation errors.
 */
package connection.ats.view.storage;

import solrafen.frameworks.ui.swing.text.WithPrefixFilter;
import solrafen.frameworks.ui.util.TimeUtils;

import com.valrinex.ats.api.model.v1.ak.AzureSASCredentials;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.azure.AzureStorageSas;
import connection.storage.Storage;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class AzureSasStorageView extends RegionalStorageSpecView
{
    private JTextField mSharedUrlField;
    private JLabel mExpirationDate;
    private JLabel mExpirationDateLabel;

    public AzureSasStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm)
    {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);

        initGui();
    }

    private void initGui()
    {
        // Regions come from the Azure cloud's transfer servers, and each selection change re-runs
        // validation.
        final StorageRegionSelector.StorageRegionCombo regionsCombo = StorageRegionSelector.createStorageRegionCombo(
                StorageType.AZURE.getCloud(), getTransferServers4Storage(), new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent pE)
                    {
                        updateValidationResult();
                    }
                });
        setRegionsCombo(regionsCombo);

        final JLabel serversLabel = createComponentLabel("azure.region.label", regionsCombo);
        add(serversLabel, "cell 0 0,alignx trailing");
        add(regionsCombo, "cell 1 0,growx");
        inColumn(0, serversLabel);
        inColumn(1, regionsCombo);

        // Only its preferred size is used, to give the signature field and the expiration label
        // the same fixed preferred width.
        final JTextField tf = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        mSharedUrlField = createPasswordField(getCredentialsPm().getComponentModel(
                "sharedAccessSignature"), "azu-shared-url");
        mSharedUrlField.setPreferredSize(tf.getPreferredSize());
        final JLabel sharedAccessLabel = createComponentLabel("azure-sas.sharedaccess.label", mSharedUrlField);
        add(sharedAccessLabel, "cell 0 1,alignx trailing");
        add(mSharedUrlField, "cell 1 1,growx");
        inColumn(0, sharedAccessLabel);
        inColumn(1, mSharedUrlField);

        // Installed right after the signature field exists, so later edits to it reach the
        // listener.
        setupSharedUrlListener();

        mExpirationDate = new JLabel();
        mExpirationDate.setPreferredSize(tf.getPreferredSize());
        // The label is created with no component attached, since the expiration value is a plain
        // label and not an input.
        mExpirationDateLabel = createComponentLabel("azure-sas.sharedaccess.expiration-date.label", null);
        add(mExpirationDateLabel, "cell 0 2,alignx trailing");
        add(mExpirationDate, "cell 1 2");

        addEmptyLine(3);

        mPathField = createTextField(getStorageSpecPm().getComponentModel("fullPath"), null);
        // In edit mode the displayed path is rebuilt as the container name parsed from the stored
        // signature, a slash, and the stored full path; for container "media" and stored path
        // "a/b" the field shows "media/a/b". The casts require a StorageSpec bean with
        // AzureSASCredentials.
        if (EditMode.EDIT == getEditMode())
        {
            String fullPath = ((StorageSpec) getStorageSpecPm().getBean()).getFullPath();
            AzureStorageSas.SharedAccess sas = new AzureStorageSas.SharedAccess(((AzureSASCredentials) (((StorageSpec) getStorageSpecPm().getBean()).getCredentials())).getSharedAccessSignature());
            mPathField.setText(sas.getContainerName() + "/" + fullPath);
        }
        final JLabel pathLabel = createComponentLabel("azure.full-path.label", mPathField);
        final JButton browseBtn = new JButton(getBrowseAction());
        add(pathLabel, "cell 0 4,alignx trailing");
        add(mPathField, "cell 1 4,growx");
        add(browseBtn, "cell 2 4");
        inColumn(0, pathLabel);
        inColumn(1, mPathField);

        updateValidationResult();
    }

    private void setupSharedUrlListener()
    {
        mSharedUrlField.addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent pE)
            {
                // When focus leaves, the caret moves back to position 0, so the start of the long
                // signature is in view.
                mSharedUrlField.moveCaretPosition(0);
            }

            @Override
            public void focusGained(FocusEvent pE)
            {
            }
        });

        mSharedUrlField.getDocument().addDocumentListener( new DocumentListener()
        {
            private void sharedAccessUrlUpdated(Document pDocument)
            {
                // If reading the text fails, url stays null and is still passed to SharedAccess
                // below.
                String url = null;
                try
                {
                    url = pDocument.getText(0, pDocument.getLength());
                }
                catch (Exception ignored)
                {
                    ignored.printStackTrace();
                }

                final AzureStorageSas.SharedAccess sas = new AzureStorageSas.SharedAccess(url);
                // No container name clears the prefix filter; otherwise the path field gets "/"
                // plus the name as prefix, e.g. "/media".
                if (Storage.nullOrEmpty(sas.getContainerName()))
                {
                    WithPrefixFilter.setPrefixFilter(mPathField, null);
                }
                else
                {
                    WithPrefixFilter.setPrefixFilter(mPathField, "/" + sas.getContainerName());
                }

                Date expirationDate = null;
                try
                {
                    expirationDate = sas.getExpirationDate();
                }
                catch (Exception ignored)
                {
                    ignored.printStackTrace();
                }
                // A missing or unreadable expiration date leaves the label blank rather than
                // showing stale text.
                if (expirationDate == null)
                {
                    mExpirationDate.setText("");
                }
                else
                {
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(expirationDate);
                    mExpirationDate.setText(TimeUtils.dateTimeStringFromCalendar(cal));
                }
                // Revalidation is queued on the event thread to run after the current document
                // event has been handled.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mExpirationDate.revalidate();
                    }
                });
            }

            // All three document events go to one handler, so insertions, removals and attribute
            // changes each refresh the prefix filter and the expiration label.
            @Override
            public void removeUpdate(DocumentEvent pE)
            {
                sharedAccessUrlUpdated(pE.getDocument());
            }

            @Override
            public void insertUpdate(DocumentEvent pE)
            {
                sharedAccessUrlUpdated(pE.getDocument());
            }

            @Override
            public void changedUpdate(DocumentEvent pE)
            {
                sharedAccessUrlUpdated(pE.getDocument());
            }
        });
    }

    @Override
    protected StorageType getStorageType()
    {
        return StorageType.AZURE_SAS;
    }

    @Override
    protected boolean canBrowse(ValidationResultModel pValidation)
    {
        // Unlike the other views here, browsing is also refused while the validation result has
        // errors, on top of the superclass rule and a non-empty signature.
        if (super.canBrowse(pValidation))
        {
            if (mSharedUrlField.getText().length() > 0)
            {
                return !pValidation.hasErrors();
            }
        }
        return false;
    }

    @Override
    protected String getNoRegionErrorKey()
    {
        // Message key returned to the superclass when no region is selected; AzureStorageView
        // returns the same key.
        return "azu-no-region";
    }
}
