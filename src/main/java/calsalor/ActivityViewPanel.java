/*
 * Shows the selected transfer job: a split pane whose left side has a job header, an optional
 * refresh button and Details/Files tabs, and whose right side has the transfer control and graph.
 * `setJob` pushes the job to the right side and swaps the left-side tab contents for the job's own
 * details and files components. The components created at construction are kept as the empty views
 * shown when no job is selected. `setConfiguration` is forwarded to the transfer control only.
 */
package calsalor;

import solrafen.frameworks.ui.view.BorderlessDividerSplitPane;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import model.Configuration;

import resources.LF;

import xfer.Job;
import xfer.JobDetailsUI;
import xfer.JobFilesUI;
import xfer.MyHotFolderJob;
import xfer.view.XferControlAndGraph;

/**
 * Activity view panel
 */
public class ActivityViewPanel extends JPanel {

    private static final String NO_JOB_HEADER_TEXT = Messages
            .getString("ActivityViewPanel.no-job-selected.header");
    private static final long serialVersionUID = 6342592535126241167L;

    /**
     * The details and files fields always point at the component currently displayed, which is
     * either a job's own UI or the empty placeholder.
     */
    private JComponent detailsPanel;
    private JPanel detailsPanelParent;
    private JComponent emptyDetailsPanel;

    private JComponent emptyFilesPanel;
    private JComponent filesPanel;
    private JScrollPane filesScrollPane;
    private JLabel headerLabel;
    private Job job = null;

    private JPanel leftPanel;
    private JTabbedPane leftTabbedPane;
    /**
     * Used both as the split-pane divider width and as the inset between header row elements and
     * the tabs.
     */
    private int margin = LookAndFeel.MARGIN;
    private JButton refreshButton;
    private JSplitPane splitPane;
    private XferControlAndGraph xferControlAndGraph;

    public ActivityViewPanel() {
        super();
        initGUI();

        // The panels created by `initGUI` are captured here as the no-job views that
        // `setJob(null)` restores.
        emptyDetailsPanel = detailsPanel;
        emptyFilesPanel = filesPanel;

    }

    private void initGUI() {
        BorderLayout thisLayout = new BorderLayout();
        this.setLayout(thisLayout);
        {
            this.splitPane = new BorderlessDividerSplitPane();
            this.add(this.splitPane, BorderLayout.CENTER);

            // Resize weight 0 gives all extra width from window resizing to the right-hand
            // transfer component.
            this.splitPane.setResizeWeight(0.0);
            this.splitPane.setDividerLocation(0.5);
            this.splitPane.setBorder(BorderFactory.createEmptyBorder());
            splitPane.setDividerSize(margin);

            {
                this.leftPanel = new JPanel();
                this.splitPane.add(this.leftPanel, JSplitPane.LEFT);
                GridBagLayout jPanel1Layout = new GridBagLayout();
                leftPanel.setLayout(jPanel1Layout);
                // A zero minimum size lets the divider be dragged all the way to the left edge.
                leftPanel.setMinimumSize(new Dimension(0, 0));
                {
                    this.refreshButton = new JButton();
                    // Hidden at start; `setJob` shows it only for upload hot-folder jobs.
                    refreshButton.setAction(Context.getRefreshHotFolderStatsAction());
                    refreshButton.setVisible(false);
                    GridBagConstraints jPanel1LayoutConstraints = new GridBagConstraints();
                    jPanel1LayoutConstraints.insets = new Insets(0, 0, 0, margin);
                    jPanel1LayoutConstraints.gridy = 0;
                    jPanel1LayoutConstraints.gridx = 0;
                    leftPanel.add(refreshButton, jPanel1LayoutConstraints);
                }
                {
                    headerLabel = new JLabel();
                    GridBagConstraints jPanel1LayoutConstraints = new GridBagConstraints();
                    // Horizontal weight lets the header column take the spare width, so the label
                    // stays left-aligned next to the button.
                    jPanel1LayoutConstraints.weightx = 0.1;
                    jPanel1LayoutConstraints.anchor = GridBagConstraints.WEST;
                    jPanel1LayoutConstraints.gridy = 0;
                    jPanel1LayoutConstraints.gridx = 1;
                    leftPanel.add(headerLabel, jPanel1LayoutConstraints);
                    LF.applyHeaderStyle(headerLabel);
                    headerLabel.setText(NO_JOB_HEADER_TEXT);
                }

                {
                    leftTabbedPane = new JTabbedPane();
                    GridBagConstraints jPanel1LayoutConstraints = new GridBagConstraints();
                    jPanel1LayoutConstraints.weightx = 0.1;
                    jPanel1LayoutConstraints.insets = new Insets(margin, 0, 0, 0);
                    jPanel1LayoutConstraints.weighty = 0.1;
                    jPanel1LayoutConstraints.fill = GridBagConstraints.BOTH;
                    jPanel1LayoutConstraints.gridy = 1;
                    jPanel1LayoutConstraints.gridx = 0;
                    // Spans both header columns and fills all remaining space below them.
                    jPanel1LayoutConstraints.gridwidth = 2;
                    leftPanel.add(leftTabbedPane, jPanel1LayoutConstraints);
                    {
                        JScrollPane scrollPane = new JScrollPane();
                        // On macOS, a shadow line along the top edge is drawn; on other platforms,
                        // a zero-width empty border.
                        scrollPane.setBorder(MiscUtils.isMac() ? Borders.LINE_SHADOW_BORDER_NORTH
                                : Borders.createEmptyBorder(0));

                        leftTabbedPane.addTab(Messages.getString("ActivityViewPanel.details.tab"),
                                null, scrollPane, null);
                        {
                            detailsPanelParent = new JPanel();
                            detailsPanelParent.setBackground(SystemColor.text);
                            // One growing cell surrounded by unrelated gaps. The cell stretches
                            // vertically, so a swapped-in details component gets the same
                            // placement as the first one.
                            FormLayout jPanel2Layout = new FormLayout(new ColumnSpec[] {
                                    FormFactory.UNRELATED_GAP_COLSPEC,
                                    ColumnSpec.decode("default:grow(1.0)"),
                                    FormFactory.UNRELATED_GAP_COLSPEC, },
                                    new RowSpec[] { FormFactory.UNRELATED_GAP_ROWSPEC,
                                            RowSpec.decode("fill:default:grow(1.0)"),
                                            FormFactory.UNRELATED_GAP_ROWSPEC, });
                            detailsPanelParent.setLayout(jPanel2Layout);
                            scrollPane.setViewportView(detailsPanelParent);
                            {
                                detailsPanel = new JobDetailsUI();
                                detailsPanelParent.add(detailsPanel,
                                        new CellConstraints("2, 2, 1, 1, default, default")); // $NON-NLS-1$
                            }
                        }
                    }
                    {
                        filesScrollPane = new JScrollPane();
                        filesScrollPane.setBorder(MiscUtils.isMac() ? Borders.LINE_SHADOW_BORDER_NORTH
                                : Borders.createEmptyBorder(0));

                        leftTabbedPane.addTab(Messages.getString("ActivityViewPanel.files.tab"),
                                null, filesScrollPane, null);
                        {
                            filesPanel = new JobFilesUI();
                            filesScrollPane.setViewportView(filesPanel);
                        }
                    }
                }
            }
            {
                this.xferControlAndGraph = new XferControlAndGraph();
                this.splitPane.setRightComponent(this.xferControlAndGraph);
            }
        }

    }

    void setConfiguration(Configuration configuration) {
        xferControlAndGraph.setConfiguration(configuration);
    }

    /**
     * Compares by reference, so setting the same job again does nothing. When the job is null, the
     * header text, the placeholder panels and a hidden refresh button are restored.
     */
    void setJob(Job job) {
        if (this.job == job)
            return;

        this.job = job;
        this.xferControlAndGraph.setJob(job);

        final JComponent newDetailsPanel, newFilesPanel;
        if (job != null) {
            newDetailsPanel = job.getDetailsUI();
            newFilesPanel = job.getFilesUI();
            this.headerLabel.setText(job.getName());
            // Visible only when the job is a `MyHotFolderJob` whose `isUpload` returns true.
            refreshButton.setVisible(job instanceof MyHotFolderJob
                    && ((MyHotFolderJob) job).isUpload());

        } else {
            newDetailsPanel = emptyDetailsPanel;
            newFilesPanel = emptyFilesPanel;
            this.headerLabel.setText(NO_JOB_HEADER_TEXT);
            refreshButton.setVisible(false);
        }
        // Details are swapped within a live container, so `revalidate` and `repaint` are needed
        // for the new component to be laid out and drawn. Files need neither, because
        // `setViewportView` replaces the viewport's single child itself.
        if (newDetailsPanel != detailsPanel) {
            // Swap the details panel inside its parent and refresh the layout
            this.detailsPanelParent.remove(detailsPanel);
            this.detailsPanelParent.add(newDetailsPanel, new CellConstraints("2,2")); // $NON-NLS-1$
            this.detailsPanelParent.revalidate();
            this.detailsPanelParent.repaint();

            detailsPanel = newDetailsPanel;
        }
        if (newFilesPanel != filesPanel) {
            this.filesScrollPane.setViewportView(newFilesPanel);
            filesPanel = newFilesPanel;
        }
    }

}
