package calsalor;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.DefaultButtonPanel;
import solrafen.frameworks.util.ProductInfo;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;

import resources.LF;

public class AboutDialog extends AsDialog {
    private static final long serialVersionUID = 6740064206710326601L;

    /**
     * Starts the dialog with no owner frame and non-modal, so it can be shown on its own through
     * the component tester.
     */
    public static void main(String[] args) {

        ComponentTester.start(new AboutDialog(null, false));

    }

    private JLabel copyrightLabel;
    private JButton licenseButton;
    private JLabel productLabel;
    private JLabel versionLabel;

    public AboutDialog() throws HeadlessException {
        init();
    }

    public AboutDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        init();
    }

    /**
     * The order matters: components must exist before the resource map is injected. The license
     * button is created afterwards, so resource injection never reaches it and its text comes only
     * from `setLicenseAction`.
     */
    private void init() {
        initGUI();

        // Resources from the `AboutDialog` resource map are injected into the dialog's named
        // components. `appImageLabel` is given a name in `initGUI` so it can be matched here.
        Application.getInstance().getContext().getResourceMap(AboutDialog.class)
                .injectComponents(this);

        buttonPanel.setType(DefaultButtonPanel.Type.OK);
        licenseButton = new JButton();
        buttonPanel.addLeftButton(licenseButton);
        setShowButtonPanelBorder(true);

        QaInstrumentation.ensureNamedFields(this, true);
    }

    /**
     * Content pane uses BorderLayout: the info panel fills the centre and the image panel sits in
     * the WEST region. Both panels are non-opaque so the white content pane shows through.
     */
    private void initGUI() {

        // Fonts are based on the look-and-feel default size but always use the logical Dialog
        // family in plain style.
        Font dialogDefaultFont = new Font(Font.DIALOG, Font.PLAIN, LF.DEFAULT_FONT.getSize());

        setTitle(Messages.getString("AboutDialog.dialog.single.title"));

        getContentPane().setBackground(Color.WHITE);

        {
            getContentPane().setLayout(new BorderLayout());
            {
                JPanel infoPanel = new JPanel();
                infoPanel.setOpaque(false);
                FormLayout infoPanelLayout = new FormLayout(new ColumnSpec[] {
                        FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
                        FormFactory.UNRELATED_GAP_COLSPEC }, new RowSpec[] {
                        FormFactory.UNRELATED_GAP_ROWSPEC, RowSpec.decode("bottom:default:grow(1.0)"),
                        RowSpec.decode("top:default:grow(1.0)"), RowSpec.decode("15dlu"),
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC });
                infoPanel.setLayout(infoPanelLayout);
                getContentPane().add(infoPanel);
                {

                    {
                        // Antialiasing is switched on before the normal paint because this label
                        // uses the enlarged font.
                        productLabel = new JLabel() {
                            @Override
                            protected void paintComponent(Graphics g) {
                                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                                super.paintComponent(g);
                            }
                        };

                        infoPanel.add(productLabel, new CellConstraints(2, 2));
                        productLabel.setForeground(LF.ACCENT_COLOR);
                        // Twice the default size, for example 12 becomes 24.
                        productLabel.setFont(dialogDefaultFont.deriveFont(Font.PLAIN,
                                dialogDefaultFont.getSize() * 2));
                        // Placeholder text, kept until `setProductInfo` supplies the real short
                        // name.
                        productLabel.setText(Messages.getString("AboutDialog.unknown-product.label")); //$NON-NLS-1$
                    }
                    {
                        versionLabel = new JLabel();
                        infoPanel.add(versionLabel, new CellConstraints(2, 3));
                        versionLabel.setFont(dialogDefaultFont);
                        versionLabel.setText(Messages.getString("AboutDialog.version.single.label"));
                    }
                    {
                        copyrightLabel = new JLabel();
                        infoPanel.add(copyrightLabel, new CellConstraints(2, 5));
                        copyrightLabel.setFont(dialogDefaultFont);
                        copyrightLabel.setText(Messages.getString("AboutDialog.copyright.label")); //$NON-NLS-1$
                    }
                }

            }
            {
                JPanel imagePanel = new JPanel();
                imagePanel.setOpaque(false);
                // A single growing cell with gaps on the left, top and bottom. The label fills
                // that cell.
                FormLayout imagePanelLayout = new FormLayout(new ColumnSpec[] {
                        FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC },
                        new RowSpec[] { FormFactory.UNRELATED_GAP_ROWSPEC,
                                RowSpec.decode("default:grow(1.0)"), FormFactory.UNRELATED_GAP_ROWSPEC });
                imagePanel.setLayout(imagePanelLayout);
                getContentPane().add(imagePanel, BorderLayout.WEST);
                {
                    JLabel appImageLabel = new JLabel();
                    imagePanel.add(appImageLabel,
                            new CellConstraints("2, 2, 1, 1, fill, fill")); //$NON-NLS-1$
                    appImageLabel.setName("appImageLabel"); //$NON-NLS-1$
                }
            }
        }

    }

    /**
     * Text is set after the action because `setAction` replaces the button's text with the
     * action's own name.
     */
    public void setLicenseAction(Action action) {
        licenseButton.setAction(action);
        licenseButton.setText(Messages.getString("AboutDialog.license.view.button"));

    }

    /**
     * Rewrites the title, product label and version label from the given info. `productInfo` must
     * be non-null, since each getter is called on it directly.
     */
    public void setProductInfo(ProductInfo productInfo) {
        setTitle(Messages.getMessage("AboutDialog.dialog.title", productInfo.getName()));

        productLabel.setText(Messages.getMessage("AboutDialog.product.label",
                productInfo.getShortName()));
        versionLabel
                .setText(Messages.getMessage("AboutDialog.version.label", productInfo.getVersion()));
    }

}
