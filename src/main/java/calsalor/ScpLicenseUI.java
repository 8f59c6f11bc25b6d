/*
 * Lays out a license information panel with a top strip holding import and paste buttons and a
 * scrollable white form of caption and value rows. Every value label starts with the no-value
 * message, and the public fields let outside code fill in the values and attach handlers to the
 * buttons. In client mode the buttons and the "or" label are created but never added, so the strip
 * shows only its gaps and border. Both buttons are enabled only when the configurator is writable
 * at construction time.
 */
package calsalor;

import solrafen.frameworks.ui.view.Borders;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import resources.Environment;

public class ScpLicenseUI extends javax.swing.JPanel {
	/**
	 * Captions and their *Value labels are paired in the same form row, with captions in column 2
	 * and values in column 4.
	 */
	public JLabel connectLabelValue;
	public JLabel connectLabel;
	public JLabel sharedConnLabelValue;
	public JLabel sharedConnLabel;
	public JLabel concClientsLabelValue;
	public JLabel concClientsLabel;
	public JLabel accountsLabelValue;
	public JLabel accountsLabel;
	public JLabel customerIdLabelValue;
	public JLabel customerIdLabel;
	public JLabel licenseIdLabelValue;
	public JLabel licenseIdLabel;
	public JLabel expiresLabelValue;
	public JLabel expiresLabel;
	public JLabel maxBwLabelValue;
	public JLabel maxBwLabel;
	public JLabel licenseProductLabelValue;
	public JLabel licenseProductLabel;
	public JLabel installedProductLabelValue;
	public JLabel installedProductLabel;
	/**
	 * Both buttons are non-null even in client mode, where they are not added to any container.
	 */
	public javax.swing.JButton importButton;
	public javax.swing.JButton pasteButton;
	public JLabel groupConfLabelValue;
	public JLabel groupConfLabel;
	public JLabel httpFallbackValue;
	public JLabel httpFallbackLabel;

	public ScpLicenseUI() {
		initGUI();
	}
	
	private void initGUI() {
			setLayout(new BorderLayout());
			JPanel controlPanel = new JPanel(); // Control Panel
			// A gap, then three default columns (2, 4 and 6) separated by related gaps, then a
			// gap. Only row 2 holds components, between unrelated gaps.
			controlPanel.setLayout(new FormLayout(
				new ColumnSpec[] {
					FormFactory.UNRELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.UNRELATED_GAP_COLSPEC},
				new RowSpec[] {
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC}));
				
			controlPanel.setBorder(Borders.LINE_SHADOW_BORDER_SOUTH);
		
		// Read once here; later changes to the environment do not change which controls were
		// added.
		final boolean isClient = Environment.isClient();
		
		add(controlPanel, BorderLayout.NORTH);
		{
			importButton = new JButton();
			importButton.setText(Messages.getString("ScpLicenseUI.license.import.button"));
			// Enabled state is fixed at construction; this panel never checks writability again.
			importButton.setEnabled(Environment.isConfiguratorWritable());
		}
		if (!isClient) {
			controlPanel.add(importButton, new CellConstraints(2, 2));
		}
		{
			// Kept in a local variable only, since nothing outside needs to reach the "or" text.
			JLabel mOrLabel = new JLabel();
			mOrLabel.setText(Messages.getString("ScpLicenseUI.or.label"));
		
			if (!isClient) {
				controlPanel.add(mOrLabel, new CellConstraints(4, 2));
			}
		}
		{
			pasteButton = new JButton();
			pasteButton.setText(Messages.getString("ScpLicenseUI.license.paste.button"));
			pasteButton.setEnabled(Environment.isConfiguratorWritable());
		}
		if (!isClient) {
			controlPanel.add(pasteButton, new CellConstraints(6, 2));
		}
	
		{
			JScrollPane mScrollPane2 = new JScrollPane();
			mScrollPane2.setBorder(new EmptyBorder(0, 0, 0, 0));
			// Added without a constraint, so BorderLayout puts the scroll pane in CENTER, where it
			// takes all space below the NORTH strip.
			add(mScrollPane2);
			{
				JPanel mInfoPanel = new JPanel(); // Info Panel
				mScrollPane2.setViewportView(mInfoPanel);
				// Column 2 right-aligns the captions against column 4, whose grow setting gives
				// any extra width to the values. Rows 2, 4 and so on up to 24 hold the twelve
				// content rows, with gap rows between them. A constraint on a row past 25 would
				// fail, so adding a field means adding row specs.
				mInfoPanel.setLayout(new FormLayout(
					new ColumnSpec[] {
						FormFactory.UNRELATED_GAP_COLSPEC,
						ColumnSpec.decode("right:default"),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						ColumnSpec.decode("left:default:grow"),
						FormFactory.UNRELATED_GAP_COLSPEC},
					new RowSpec[] {
						FormFactory.UNRELATED_GAP_ROWSPEC,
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
						FormFactory.UNRELATED_GAP_ROWSPEC}));

                // Only the scrolled info panel is white; the control strip keeps its default
                // background.
                mInfoPanel.setBackground(Color.WHITE);
				
				{
					installedProductLabel = new JLabel();
					installedProductLabel.setText(Messages.getString("ScpLicenseUI.product.label"));
				
					// Object constraints and strings such as "2, 4" both mean column then row, so
					// the two forms can be mixed.
					mInfoPanel.add(installedProductLabel, new CellConstraints(2, 2));
				}
				{
					licenseProductLabel = new JLabel(Messages.getString("ScpLicenseUI.license-product.text"));
					
					// The caption for the license product uses the one-argument JLabel
					// constructor; the effect is the same as calling setText afterwards.
					mInfoPanel.add(licenseProductLabel, "2, 4");
				}
				{
					maxBwLabel = new JLabel();
					maxBwLabel.setText(Messages.getString("ScpLicenseUI.max-bandwidth.label"));
				
					mInfoPanel.add(maxBwLabel, "2, 6");
				}
				{
					expiresLabel = new JLabel();
					expiresLabel.setText(Messages.getString("ScpLicenseUI.license-expiration-date.label"));
					
					mInfoPanel.add(expiresLabel, "2, 8");
				}
				{
					installedProductLabelValue = new JLabel();
					// Each value label shows the shared no-value message until outside code sets
					// real text.
					installedProductLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));
					
					mInfoPanel.add(installedProductLabelValue, new CellConstraints(4, 2));
				}
				{
					licenseProductLabelValue = new JLabel(Messages.getString("ScpLicenseUI.no-value.label"));
					
					mInfoPanel.add(licenseProductLabelValue, "4, 4");
				}
				{
					maxBwLabelValue = new JLabel();
					maxBwLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));
					
					mInfoPanel.add(maxBwLabelValue, "4, 6");
				}
				
				{
					expiresLabelValue = new JLabel();
					expiresLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(expiresLabelValue, "4, 8");
				}

				{
					licenseIdLabel = new JLabel();
					licenseIdLabel.setText(Messages.getString("ScpLicenseUI.license-id.label"));
					
					mInfoPanel.add(licenseIdLabel, "2, 10");
				}
				
				{
					licenseIdLabelValue = new JLabel();
					licenseIdLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(licenseIdLabelValue, "4, 10");
				}
				{
					customerIdLabel = new JLabel();
					customerIdLabel.setText(Messages.getString("ScpLicenseUI.customer-id.label"));
					
					mInfoPanel.add(customerIdLabel, "2, 12");
				}
				
				{
					customerIdLabelValue = new JLabel();
					customerIdLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(customerIdLabelValue, "4, 12");
				}
				
				{
					accountsLabel = new JLabel();
					accountsLabel.setText(Messages.getString("ScpLicenseUI.accounts.label"));
					
					mInfoPanel.add(accountsLabel, "2, 14");
				}
				{
					accountsLabelValue = new JLabel();
					accountsLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(accountsLabelValue, "4, 14");
				}
				{
					concClientsLabel = new JLabel();
					concClientsLabel.setText(Messages.getString("ScpLicenseUI.concurrent-logins.label"));
					
					mInfoPanel.add(concClientsLabel, "2, 16");
				}
				{
					concClientsLabelValue = new JLabel();
					concClientsLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(concClientsLabelValue, "4, 16");
				}
				{
					sharedConnLabel = new JLabel();
					sharedConnLabel.setText(Messages.getString("ScpLicenseUI.shared-connection-enabled.label"));
					
					// The shared-connection row is placed at 20, leaving row 18 for the
					// connect-clients pair that is added further down.
					mInfoPanel.add(sharedConnLabel, "2, 20");
				}
				{
					sharedConnLabelValue = new JLabel();
					sharedConnLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(sharedConnLabelValue, "4, 20");
				}
				{
					groupConfLabel = new JLabel();
					groupConfLabel.setText(Messages.getString("ScpLicenseUI.group-configuration-enabled.label"));
					
					mInfoPanel.add(groupConfLabel, "2, 22");
				}
				{
					groupConfLabelValue = new JLabel();
					groupConfLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(groupConfLabelValue, "4, 22");
				}
				{
					// FormLayout positions by row number, not by add order, so this pair appears
					// between the concurrent logins (16) and shared connection (20) rows even
					// though it is added after row 22.
					connectLabel = new JLabel();
					connectLabel.setText(Messages.getString("ScpLicenseUI.connect-clients-enabled.label"));
					
					mInfoPanel.add(connectLabel, "2, 18");
				}
				{
					connectLabelValue = new JLabel();
					connectLabelValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(connectLabelValue, "4, 18");
				}
				{
					httpFallbackLabel = new JLabel();
					httpFallbackLabel.setText(Messages.getString("ScpLicenseUI.http-server-fallback.label"));
					
					// Row 24 is the last content row; the unrelated gap in row 25 pads the bottom
					// of the form.
					mInfoPanel.add(httpFallbackLabel, "2, 24");
				}
				{
					// This field drops the Label infix used by the other value labels but is
					// filled the same way.
					httpFallbackValue = new JLabel();
					httpFallbackValue.setText(Messages.getString("ScpLicenseUI.no-value.label"));

					mInfoPanel.add(httpFallbackValue, "4, 24");
				}
			}
		}
	}
}
