package connection.google.view;

import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.EmptyFieldListener;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog asking for a Google Storage authorization code and, optionally,
 * a project id.
 * 
 */
public class GSAuthDialog extends OKCancelDialog {
    
    /** default title */
    public static final String DEFAULT_TITLE = 
        Messages.getString("GSAuthDialog.dialog.title");
    
    /** default auth field columns */
    public static final int DEFAULT_AUTH_FIELD_COLUMNS = 55;
    
    /**
     * Creates a <code>GSAuthDialog</code> with the given owner window.
     * 
     * @param pOwner the owner window for the dialog, if any
     * @param pAuthorizationUrl the authorization url to display as info
     * @param pWithProject a flag indicting whether or not to include 
     *      and expect a project id
     *      
     * @return the fully configured dialog
     */
    public static GSAuthDialog createInstance(
        Window pOwner, String pAuthorizationUrl, boolean pWithProject) {
        // The owner must be null, a Dialog or a Frame, the owner types the constructors accept.
        // Any other Window type throws IllegalArgumentException.
        String title = DEFAULT_TITLE; 
        if (pOwner == null) {
            return new GSAuthDialog(title, pAuthorizationUrl, pWithProject);
        } else if (pOwner instanceof Dialog) {
            return new GSAuthDialog(
                (Dialog) pOwner, title, pAuthorizationUrl, pWithProject);
        } else if (pOwner instanceof Frame) {
            return new GSAuthDialog(
                (Frame) pOwner, title, pAuthorizationUrl, pWithProject);
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Creates a <code>GSAuthDialog</code> with no parent window.
     * 
     * @param pAuthorizationUrl the authorization url to display as info
     * @param pWithProject a flag indicting whether or not to include 
     *      and expect a project id
     *      
     * @return the fully configured dialog
     */
    public static GSAuthDialog createInstance(
        String pAuthorizationUrl, boolean pWithProject) {
        return createInstance(null, pAuthorizationUrl, pWithProject);
    }
    
    /**
     * These two fields always exist, unlike the project field, which initGUI creates only on
     * request.
     */
    private final JTextField mAuthorizationUrlField =
        new JTextField(DEFAULT_AUTH_FIELD_COLUMNS);
    private final JTextField mAuthorizationCodeField = 
        new JTextField(DEFAULT_AUTH_FIELD_COLUMNS);
    private JTextField mProjectField;
    private EmptyFieldListener mEmptyFieldListener;
    
    /**
     * Creates a new <code>GSAuthDialog</code> instance with the given owner
     * window and title.
     * 
     * @param pOwner the owner window for the dialog, if any
     * @param pTitle the title for the dialog
     * @param pAuthorizationUrl the authorization url to display as info
     * @param pWithProject a flag indicting whether or not to include 
     *      and expect a project id
     */
    GSAuthDialog(Dialog pOwner, String pTitle, String pAuthorizationUrl, 
        boolean pWithProject) {
        // The true argument makes the dialog modal.
        super(pOwner, pTitle, true);
        initGUI(pAuthorizationUrl, pWithProject);
    }
    
    /**
     * Creates a new <code>GSAuthDialog</code> instance with the given owner
     * window and title.
     * 
     * @param pOwner the owner window for the dialog, if any
     * @param pTitle the title for the dialog
     * @param pAuthorizationUrl the authorization url to display as info
     * @param pWithProject a flag indicting whether or not to include 
     *      and expect a project id
     */
    GSAuthDialog(Frame pOwner, String pTitle, String pAuthorizationUrl, 
        boolean pWithProject) {
        super(pOwner, pTitle, true);
        initGUI(pAuthorizationUrl, pWithProject);
    }

    /**
     * Creates a new <code>GSAuthDialog</code> instance with the given title.
     * 
     * @param pTitle the title for the dialog
     * @param pAuthorizationUrl the authorization url to display as info
     * @param pWithProject a flag indicting whether or not to include 
     *      and expect a project id
     */
    GSAuthDialog(String pTitle, String pAuthorizationUrl, boolean pWithProject) {
        // The cast picks the Frame overload, since a bare null would match both the Dialog and
        // Frame constructors.
        super((Frame) null, pTitle, true);
        initGUI(pAuthorizationUrl, pWithProject);
    }

    /**
     * Returns the entered authorization code.
     * 
     * @return the entered authorization code
     */
    public String getAuthorizationCode() {
        // Returns a new String holding the field's current text.
        return new String(mAuthorizationCodeField.getText());
    }
    
    /**
     * Returns the entered project id.
     * 
     * @return the entered project id
     * 
     * @throws IllegalStateException if the project field is not enabled
     */
    public String getProjectId() {
        // The project field exists only when the dialog was built with pWithProject set to true.
        if (mProjectField == null) {
            throw new IllegalStateException("The project field was not enabled");
        }
        return mProjectField.getText();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {
    }

    /** {@inheritDoc} */
    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {
    }
    
    /**
     * Initializes the GUI components of this dialog.
     * 
     * @param pAuthorizationUrl the authorization url to display as info
     * @param pWithProject a flag indicting whether or not to include 
     *      and expect a project id
     *     
     * @throws IllegalArgumentException if the given authorization url is 
     *      <code>null</code> or empty
     */
    private void initGUI(String pAuthorizationUrl, boolean pWithProject) {
        // A null or empty URL throws before any component is added, after the superclass
        // constructor has already run.
        if (pAuthorizationUrl == null || pAuthorizationUrl.length() == 0) {
            throw new IllegalArgumentException("No authorization url provided.");
        }
        
        setShowButtonPanelBorder(true);
            
        // Four rows follow: request text, URL, received text and code, then a paragraph gap. With
        // a project, one more row plus gap is prepended, shifting every later row down by one.
        String rowConstraint = "[][][][]para";
        if (pWithProject) {
            rowConstraint = "[]para" + rowConstraint;
        }
        final JPanel panel = new JPanel(new MigLayout(
            "", "[][]", rowConstraint));
        setContentPane(panel);
        
        // Tracks the next free row and is advanced after each one is filled. It ends at 4 without
        // a project and 5 with one.
        int row = 0;
        final AsComponentFactory factory = AsComponentFactory.getInstance();
        if (pWithProject) {
            mProjectField = new JTextField(20);
            mProjectField.setName("GSAuthDialog.mProjectField ");
            final JLabel projectLabel = factory.createComponentLabel(
                Messages.getString("GSAuthDialog.projectId.label"), mProjectField);
            panel.add(projectLabel, "cell" + " 0 " + row + ",alignx right");
            panel.add(mProjectField, "cell 1 " + row);
            row++;
        }
        
        JLabel request = new JLabel(
            Messages.getString("GSAuthDialog.request.label"));
        panel.add(request, "cell 0 " + row + " 2 1,alignx right");
        row++;
        
        mAuthorizationUrlField.setEditable(false);
        mAuthorizationUrlField.setName("GSAuthDialog.mAuthorizationUrlField");
        final JLabel authUrlLabel = factory.createComponentLabel(
            Messages.getString("GSAuthDialog.authorization-url.label"), 
            mAuthorizationUrlField);
        panel.add(authUrlLabel, "cell 0 " + row + ",alignx right");
        panel.add(mAuthorizationUrlField, "cell 1 " + row);
        mAuthorizationUrlField.setText(pAuthorizationUrl);
        row++;
        
        JLabel recv = new JLabel(
            Messages.getString("GSAuthDialog.received.label"));
        panel.add(recv, "cell 0 " + row + " 2 1,alignx right");
        row++;
        
        final JLabel authCodeLabel = factory.createComponentLabel(
            Messages.getString("GSAuthDialog.authorization-code.label"), 
            mAuthorizationCodeField);
        mAuthorizationCodeField.setName(
            "GSAuthDialog.mAuthorizationCodeField");
        panel.add(authCodeLabel, "cell 0 " + row + ",alignx right");
        panel.add(mAuthorizationCodeField, "cell 1 " + row);
        row++;
        
        JTextField[] fields;
        if (mProjectField == null) {
            fields = new JTextField[] {mAuthorizationCodeField};
        } else {
            fields = new JTextField[] {
                mAuthorizationCodeField, mProjectField};
        }
        // The code field, plus the project field only when it was created, is registered together
        // with the OK button.
        mEmptyFieldListener = ViewUtils.setEmptyFieldListener(
            fields, new JButton[] {mOKButton});
        
        // Centered over the owner only when one exists; otherwise the default position is kept.
        if (getOwner() != null) {
            setLocationRelativeTo(getOwner());
        }
        
        // Selecting and copying the URL puts it on the system clipboard, so it can be pasted into
        // a browser. This replaces whatever the clipboard held each time the dialog is built.
        mAuthorizationUrlField.selectAll();
        mAuthorizationUrlField.copy();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean validateInput() {
        // No further checks are made here, so any entered values pass.
        return true;
    }

}
