/*
 * Builds a read-only details panel for a transfer job: a two-column form of captions and value
 * labels under three titled separators, for status, statistics and transfer info. Captions get
 * their text from the Messages bundle once, in initGUI. The value labels are created empty and
 * exposed as public fields so that other code can fill them in. All placement uses fixed
 * FormLayout row and column numbers, so the row specs and the CellConstraints coordinates must be
 * changed together.
 */
package xfer;

import solrafen.frameworks.ui.dev.ComponentTester;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JobDetailsUI extends JPanel {

	private static final long serialVersionUID = 1839678056612385454L;

	/**
	 * Shows the panel on its own through ComponentTester.start, without the rest of the
	 * application.
	 */
	public static void main(String[] args) {
		ComponentTester.start(new JobDetailsUI());
	}

	/**
	 * The value labels below are public and start with no text; initGUI only creates and places
	 * them, so setting their text is left to whoever holds the panel.
	 */
	public JLabel destNameLabel;

	public JLabel destPathLabel;

	public JLabel elapsedValueLabel;

	public JLabel encValueLabel;

	public JLabel serverAddressLabel;

	public JLabel fileCountValueLabel;

	public JLabel initiatorValueLabel;

	public JLabel lossValueLabel;

	public JLabel remainingLabel;

	public JLabel rttValueLabel;

	public JLabel sizeValueLabel;

	public JLabel sourceNameLabel;

	public JLabel sourcePathsLabel;

	public JLabel avgSpeedValueLabel;
	public JLabel statusLabel;

	/**
	 * Builds the whole component tree at construction, so every label field is non-null once this
	 * returns.
	 */
	public JobDetailsUI() {
		initGUI();
	}

	private void initGUI() {
		// Column 1 is an indent gap, column 2 holds right-aligned captions, column 3 is the
		// label-to-value gap, and column 4 holds values and takes all extra width. Rows alternate
		// between content and gap, so content sits on odd rows 1 to 35. Paragraph gaps before rows
		// 7 and 21 set the sections apart, and the final growing row 36 takes up spare height so
		// the form stays packed at the top.
		setLayout(new FormLayout(
				new ColumnSpec[] {
						FormFactory.UNRELATED_GAP_COLSPEC,
						ColumnSpec.decode("right:pref"),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						ColumnSpec.decode("pref:grow(1.0)"),
				},
				new RowSpec[] {
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.PARAGRAPH_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.PARAGRAPH_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("fill:default:grow(1.0)"),
				}));

		// The panel is transparent with no border so it blends into its container; every label
		// below repeats the same two settings.
		this.setOpaque(false);
		this.setBorder(new EmptyBorder(0, 0, 0, 0));
		{
			JComponent statusSeparator = DefaultComponentFactory.getInstance()
			.createSeparator(
					Messages
					.getString("JobDetailsUI.status.separator")); //$NON-NLS-1$
			// Separators span columns 1 to 4 (x=1, width 4), so they start at the left edge while
			// captions are indented by the gap column.
			add(statusSeparator, new CellConstraints(1, 1, 4, 1));
		}
		{
			statusLabel = new JLabel();
			statusLabel.setOpaque(false);
			statusLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			// Status and remaining labels have no caption; they span columns 2 to 4 (width 3) so
			// long status text can use the whole width.
			add(statusLabel, new CellConstraints(2, 3, 3, 1,
					CellConstraints.FILL, CellConstraints.DEFAULT));
		}
		{
			remainingLabel = new JLabel();
			remainingLabel.setOpaque(false);
			remainingLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(remainingLabel, new CellConstraints(2, 5, 3, 1,
					CellConstraints.FILL, CellConstraints.DEFAULT));
		}
		{
			JComponent statsSeparator = DefaultComponentFactory.getInstance()
			.createSeparator(
					Messages
					.getString("JobDetailsUI.statistics.separator")); //$NON-NLS-1$
			// Row 7 opens the statistics block, whose rows are separated by line gaps.
			add(statsSeparator, new CellConstraints(1, 7, 4, 1));
		}
		{//size
			JLabel sizeLabel = new JLabel();
			sizeLabel.setOpaque(false);
			sizeLabel.setText(Messages.getString("JobDetailsUI.size.label")); //$NON-NLS-1$
			sizeLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			// Each statistic is a pair on one row: the caption in column 2, right-aligned by the
			// column spec, and its value label in column 4; the pairs use rows 9, 11, 13, 15, 17
			// and 19.
			add(sizeLabel, new CellConstraints(2, 9));
		}
		{//size value
			sizeValueLabel = new JLabel();
			sizeValueLabel.setOpaque(false);
			sizeValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(sizeValueLabel, new CellConstraints(4, 9));
		}
		{// files
			JLabel filesLabel = new JLabel();
			filesLabel.setOpaque(false);
			filesLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			filesLabel.setText(Messages.getString("JobDetailsUI.files.label")); //$NON-NLS-1$
			add(filesLabel, new CellConstraints(2, 11));
		}
		{// file count
			fileCountValueLabel = new JLabel();
			fileCountValueLabel.setOpaque(false);
			fileCountValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(fileCountValueLabel, new CellConstraints(4, 11));
		}
		{//speed
			JLabel speedLabel = new JLabel();
			speedLabel.setOpaque(false);
			speedLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			speedLabel.setText(Messages.getString("JobDetailsUI.speed.label")); //$NON-NLS-1$
			add(speedLabel, new CellConstraints(2, 13));
		}
		{//avg. speed
			avgSpeedValueLabel = new JLabel();
			avgSpeedValueLabel.setOpaque(false);
			avgSpeedValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(avgSpeedValueLabel, new CellConstraints(4, 13));

		}
		{//elapsed
			JLabel elapsedLabel = new JLabel();
			elapsedLabel.setOpaque(false);
			elapsedLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			elapsedLabel.setText(Messages
					.getString("JobDetailsUI.elapsed.label")); //$NON-NLS-1$
			add(elapsedLabel, new CellConstraints(2, 15));
		}
		{ //elapsed value
			elapsedValueLabel = new JLabel();
			elapsedValueLabel.setOpaque(false);
			elapsedValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(elapsedValueLabel, new CellConstraints(4, 15));
		}
		{//rtt delay
			JLabel rttLabel = new JLabel();
			rttLabel.setOpaque(false);
			rttLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			rttLabel.setText(Messages
					.getString("JobDetailsUI.rtt-delay.label")); //$NON-NLS-1$
			add(rttLabel, new CellConstraints(2, 17));
		}
		{// rtt value
			rttValueLabel = new JLabel();
			rttValueLabel.setOpaque(false);
			rttValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(rttValueLabel, new CellConstraints(4, 17));
		}
		{//packet loss
			JLabel lossLavel = new JLabel();
			lossLavel.setOpaque(false);
			lossLavel.setBorder(new EmptyBorder(0, 0, 0, 0));
			lossLavel.setText(Messages
					.getString("JobDetailsUI.packet-loss.label")); //$NON-NLS-1$
			add(lossLavel, new CellConstraints(2, 19));
		}
		{// packet loss value
			lossValueLabel = new JLabel();
			lossValueLabel.setOpaque(false);
			lossValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(lossValueLabel, new CellConstraints(4, 19));
		}
		{
			JComponent infoSeparator = DefaultComponentFactory.getInstance()
			.createSeparator(
					Messages
					.getString("JobDetailsUI.transfer-info.separator")); //$NON-NLS-1$
			// Row 21 heads the transfer info block, whose rows are separated by related gaps
			// instead of line gaps.
			add(infoSeparator, new CellConstraints(1, 21, 4, 1));
		}
		{//source
			JLabel sourceLabel = new JLabel();
			sourceLabel.setOpaque(false);
			sourceLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			sourceLabel.setText(Messages
					.getString("JobDetailsUI.source.label")); //$NON-NLS-1$
			add(sourceLabel, new CellConstraints(2, 23));
		}
		{//source name
			sourceNameLabel = new JLabel();
			sourceNameLabel.setOpaque(false);
			sourceNameLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(sourceNameLabel, new CellConstraints(4, 23));
		}
		{//source path
			sourcePathsLabel = new JLabel();
			sourcePathsLabel.setOpaque(false);
			sourcePathsLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			// Source paths go on row 25, under the source name and with no caption of their own,
			// so the caption on row 23 covers both lines.
			add(sourcePathsLabel, new CellConstraints(4, 25));
		}
		{//destination
			JLabel destLabel = new JLabel();
			destLabel.setOpaque(false);
			destLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			destLabel.setText(Messages
					.getString("JobDetailsUI.destination.label")); //$NON-NLS-1$
			add(destLabel, new CellConstraints(2, 27));
		}
		{//destination name
			destNameLabel = new JLabel();
			destNameLabel.setOpaque(false);
			destNameLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(destNameLabel, new CellConstraints(4, 27));
		}
		{//destination path
			destPathLabel = new JLabel();
			destPathLabel.setOpaque(false);
			destPathLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			// Likewise the destination path sits on row 29 under the destination name, sharing the
			// caption on row 27.
			add(destPathLabel, new CellConstraints(4, 29));
		}
		{//initiator
			JLabel initiatorLabel = new JLabel();
			initiatorLabel.setOpaque(false);
			initiatorLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			initiatorLabel.setText(Messages
					.getString("JobDetailsUI.initiator.label")); //$NON-NLS-1$
			add(initiatorLabel, new CellConstraints(2, 31));
		}
		{//initiator name
			initiatorValueLabel = new JLabel();
			initiatorValueLabel.setOpaque(false);
			initiatorValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(initiatorValueLabel, new CellConstraints(4, 31));
		}
		{//encryption
			JLabel encLabel = new JLabel();
			encLabel.setOpaque(false);
			encLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			encLabel.setText(Messages
					.getString("JobDetailsUI.encryption.label")); //$NON-NLS-1$
			add(encLabel, new CellConstraints(2, 33));
		}
		{// enc value
			encValueLabel = new JLabel();
			encValueLabel.setOpaque(false);
			encValueLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			add(encValueLabel, new CellConstraints(4, 33));
		}
		{//server
			JLabel serverLabel = new JLabel();
			serverLabel.setOpaque(false);
			serverLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			serverLabel.setText(Messages
					.getString("JobDetailsUI.server.label")); //$NON-NLS-1$
			add(serverLabel, new CellConstraints(2, 35));
		}
		{//server address
			serverAddressLabel = new JLabel();
			serverAddressLabel.setOpaque(false);
			serverAddressLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			// Server is the last content row, 35; a new row needs a gap spec and a content spec
			// inserted before the growing row 36.
			add(serverAddressLabel, new CellConstraints(4, 35));
		}
	}
}
