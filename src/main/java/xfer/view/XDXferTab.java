/*
 * Binds the transfer tab of the transfer dialog to one XferJobOrder. setOrder fills the fields
 * from the order's XferParams and its server Peer: rates are converted from Kbps into the peer's
 * preferred units, and retry limits from seconds into the peer's unit. The focus-lost handlers put
 * back the order's stored value when a field holds an unusable number. The target-rate handlers
 * also write a valid target rate straight into the order. handleOk copies the rates, MTU,
 * priority, retry and name into the order, using the up-rate or down-rate fields according to
 * direction. Handlers that read order assume setOrder has already run.
 */
package xfer.view;

import solrafen.faspmanager.XferParams;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.util.ConversionUtils;

import connection.Peer;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import calsalor.Context;

import xfer.PriorityE;
import xfer.XferJobOrder;

/**
 * Xfer dialog xfer tab.
 */
class XDXferTab
	extends CMXferTab
	implements XferDialog.XferDialogTab
{	
	
	/** ADVANCED RETRY DIALOG **/
	private XDRetryDialog advRetryDialog = null;
	/**
	 * Order shared by every handler here; it is null until setOrder.
	 */
	private XferJobOrder order = null;
	private JTextField xferNameField = new JTextField( 30 );

	/**
	 * A blank name is replaced with the order's current name, so handleOk never stores an empty
	 * name typed by the user.
	 */
	protected void handleXferNameFieldFocusLost()
	{
		if ( this.xferNameField.getText().trim().length() == 0 )
		{
			this.xferNameField.setText( this.order.getName() );}}

	@Override protected void handleMinDownRateFieldFocusLost()
	{
		super.handleMinDownRateFieldFocusLost();
	
		// A negative value from getMinDownKbps counts as unusable input; the field is then reset
		// to the order's minimum rate, shown in the unit selected in its combo.
		long minDownKbps = this.getMinDownKbps();
		if ( minDownKbps < 0 )
		{
			this.minDownRateField.setText
				( RateUnitE.toUnitAsString
					( this.order.getXferParams().minimumRateKbps
					, RateUnitE.KBPS
					, ( RateUnitE ) this.minDownUnitCombo.getSelectedItem()
					)
				);}}

	@Override protected void handleMinUpRateFieldFocusLost()
	{
		super.handleMinUpRateFieldFocusLost();

		// Same rule as the down-rate handler: on a negative result the field shows the stored
		// minimumRateKbps again.
		long minUpKbps = this.getMinUpKbps();
		if ( minUpKbps < 0 )
		{
			this.minUpRateField.setText
				( RateUnitE.toUnitAsString
					( this.order.getXferParams().minimumRateKbps
					, RateUnitE.KBPS
					, ( RateUnitE ) this.minUpUnitCombo.getSelectedItem()
					)
				);}}

	@Override protected void handleMtuFieldFocusLost()
	{
		super.handleMtuFieldFocusLost();

		// The text is parsed with -1 as the fallback; when acceptMTU rejects the result, the field
		// shows the order's datagramSize again.
		int mtu =
			ConversionUtils.intFromString( this.mtuField.getText(), -1, false );
		if ( ! this.acceptMTU( mtu ) )
		{
			this.mtuField.setText
				( "" + this.order.getXferParams().datagramSize );}}

	/*-----------------------------------*
	 * Methods implementing XferDialogTab
	 *-----------------------------------*/

	@Override public boolean handleOk()
	{
		if ( !this.validateInput() )
		{
			return false;
		}
		
		// Minimum and target rates are both single values in XferParams, so only the fields for
		// the transfer's direction are stored.
		if ( this.order.isUpload() )
		{
			this.order.getXferParams().minimumRateKbps
				= ( int ) this.getMinUpKbps();
			this.order.getXferParams().targetRateKbps
				= ( int ) this.getTgtUpKbps();
		}
		else
		{
			this.order.getXferParams().minimumRateKbps
				= ( int ) this.getMinDownKbps();
			this.order.getXferParams().targetRateKbps
				= ( int ) this.getTgtDownKbps();
		}

		// A ticked MTU box stores the parsed field, falling back to the server peer's MTU bytes.
		// An unticked box stores 0, which setOrder reads back as unticked.
		if ( this.mtuCheck.isSelected() )
		{
			this.order.getXferParams().datagramSize =
				ConversionUtils.intFromString
					( this.mtuField.getText()
					, this.order.getServerPeer().getMtuBytes()
					, false );
		}
		else
		{
			this.order.getXferParams().datagramSize = 0;}

		// Each PriorityE entry carries a priority and a policy, and both are copied into the
		// parameters.
		PriorityE priority = ( PriorityE ) this.priorityCombo.getSelectedItem();
		this.order.getXferParams().priority = priority.priority;
		this.order.getXferParams().policy = priority.policy;
		this.order.setRetry( this.retryCheck.isSelected() );
		this.order.setRetryLimitS( this.getRetryLimitS() );
		this.order.setName( this.xferNameField.getText() );
		// The checkbox means disable, so the stored flag is its inverse.
		this.order.getXferParams().preCalculateJobSize =
			! this.disablePreCalcCheck.isSelected();
		return true;}

	@Override protected void handleRetryFieldFocusLost()
	{
		super.handleRetryFieldFocusLost();
		int retryLimitS = this.getRetryLimitS();
		// A negative retry limit restores the order's limit, converted from seconds into the unit
		// chosen in the combo.
		if (retryLimitS < 0)
		{
			this.retryField.setText
				( "" + TimeUnitE.secondsToUnit
						( this.order.getRetryLimitS()
						, ( TimeUnitE ) this.retryUnitCombo.getSelectedItem()
						)
				);
		}
	}

	
	/**
	 * The retry dialog is created on first use and then reused. When it last held a different
	 * order, it is loaded with the server peer's base and maximum interval units; otherwise it is
	 * simply reloaded from the same order.
	 */
	@Override protected void handleRetryOptionsButtonActionPerformed()
	{
			if ( this.advRetryDialog == null )
			{
				this.advRetryDialog =
					XDRetryDialog.getInstance
						( ( Window ) this.getTopLevelAncestor(), true );}
			if ( this.advRetryDialog.getOrder() != this.order )
			{
				Peer peer = this.order.getServerPeer();
				this.advRetryDialog.load
					( this.order
					, peer.getRetryBaseIntUnit()
					, peer.getRetryMaxIntUnit()
					);
			}
			else
			{
				this.advRetryDialog.load( this.order );
			}
			this.advRetryDialog.setVisible( true );
		}
	
	@Override protected void handleTgtDownRateFieldFocusLost()
	{
		super.handleTgtDownRateFieldFocusLost();
	
		// Unlike the minimum rates, a valid target rate is written into the order at once, so
		// later fallbacks see the new value.
		long tgtDownKbps = this.getTgtDownKbps();
		if ( tgtDownKbps < 0 )
		{
			this.tgtDownRateField.setText
				( RateUnitE.toUnitAsString
					( this.order.getXferParams().targetRateKbps
					, RateUnitE.KBPS
					, ( RateUnitE ) this.tgtDownUnitCombo.getSelectedItem()
					)
				);}
		else
		{
			this.order.getXferParams().targetRateKbps =
				( int ) tgtDownKbps;}}

	/**
	 * A change of unit reinterprets the field, so the target rate is recomputed in Kbps and stored
	 * right away.
	 */
	@Override protected void handleTgtDownUnitComboActionPerformed()
	{
		super.handleTgtDownUnitComboActionPerformed();
		this.order.getXferParams().targetRateKbps =
			( int ) this.getTgtDownKbps();}

	@Override protected void handleTgtUpRateFieldFocusLost()
	{
		super.handleTgtUpRateFieldFocusLost();
	
		// This mirrors the down-direction handler for uploads: invalid input restores the text,
		// and valid input is stored immediately.
		long tgtUpKbps = this.getTgtUpKbps();
		if ( tgtUpKbps < 0 )
		{
			this.tgtUpRateField.setText
				( RateUnitE.toUnitAsString
					( this.order.getXferParams().targetRateKbps
					, RateUnitE.KBPS
					, ( RateUnitE ) this.tgtUpUnitCombo.getSelectedItem()
					)
				);}
		else
		{
			this.order.getXferParams().targetRateKbps =
				( int ) tgtUpKbps;}}

	@Override protected void handleTgtUpUnitComboActionPerformed()
	{
		super.handleTgtUpUnitComboActionPerformed();
		this.order.getXferParams().targetRateKbps =
			( int ) this.getTgtUpKbps();}

	@Override public void setOrder( XferJobOrder order )
	{		
		this.order = order;
		// XferParams and Peer are read once and reused below. The peer decides the display unit of
		// each rate field and of the retry limit.
		XferParams params = order.getXferParams();
		Peer peer = order.getServerPeer();

		this.xferNameField.setText( this.order.getName() );
		this.priorityCombo.setSelectedItem
			( PriorityE.valueOf( params.priority, params.policy ) );
		this.updatePriorityView( true );
		this.tgtUpRateField.setText
			( RateUnitE.toUnitAsString
				( params.targetRateKbps
				, RateUnitE.KBPS
				, peer.getTgtUpRateUnit()
				)
			);
		this.minUpRateField.setText
			( RateUnitE.toUnitAsString
				( params.minimumRateKbps
				, RateUnitE.KBPS
				, peer.getMinUpRateUnit()
				)
			);
		this.tgtDownRateField.setText
			( RateUnitE.toUnitAsString
				( params.targetRateKbps
				, RateUnitE.KBPS
				, peer.getTgtDownRateUnit()
				)
			);
		this.minDownRateField.setText
			( RateUnitE.toUnitAsString
				( params.minimumRateKbps
				, RateUnitE.KBPS
				, peer.getMinDownRateUnit()
				)
			);
		// The unit combos are set only after the rate texts have been formatted with the same peer
		// units.
		this.setCombosUnit( peer );
		this.retryCheck.setSelected( this.order.isRetry() );
		this.retryField.setText
			( "" + TimeUnitE.secondsToUnit
					( this.order.getRetryLimitS()
					, peer.getRetryLimitUnit()
					)
			);
		this.retryUnitCombo.setSelectedItem( peer.getRetryLimitUnit() );
		this.updateRetryView();
		this.advancedSettingsButton.setSelected
			( Context.getUiConf().isShowAdvancedSettings() );
		this.updateAdvancedSettingsView();
		// A datagramSize of 0 means no MTU override, so the box stays unticked.
		this.mtuCheck.setSelected( params.datagramSize != 0 );
		this.mtuField.setText
			( "" + params.datagramSize );
		this.updateMtuView();
		this.disablePreCalcCheck.setSelected
			( ! params.preCalculateJobSize );

		// Show/hide appropriate rate targets
		// depending on transfer direction
		this.tgtDownRateField.setVisible( ! order.isUpload() );
		// Only the controls for the transfer's direction stay visible, to match the fields
		// handleOk reads.
		this.tgtDownUnitCombo.setVisible( ! order.isUpload() );
		this.minDownRateField.setVisible( ! order.isUpload() );
		this.minDownUnitCombo.setVisible( ! order.isUpload() );
		this.downRateLabel.setVisible( ! order.isUpload() );
		this.tgtUpRateField.setVisible( order.isUpload() );
		this.tgtUpUnitCombo.setVisible( order.isUpload() );
		this.minUpRateField.setVisible( order.isUpload() );
		this.minUpUnitCombo.setVisible( order.isUpload() );
		this.upRateLabel.setVisible( order.isUpload() );
	}
	
	/**
	 * Replaces the inherited name combo with a plain text field at the layout cell "1, 1". It
	 * moves the speed label, with 4 pixels of top padding, to cell "2, 7", and hides the custom
	 * name field and the speed override checkbox.
	 */
	public XDXferTab()
	{
		super();
		// Losing focus runs the blank-name fallback in handleXferNameFieldFocusLost.
		this.xferNameField.addFocusListener
			( new FocusAdapter()
				{
					@Override public void focusLost( FocusEvent e )
					{
						XDXferTab.this.handleXferNameFieldFocusLost();
					}
				}
			);
		this.namePanel.remove( this.xferNameCombo );
		this.namePanel.add( this.xferNameField, "1, 1" );
		this.remove( this.speedLabel );
		this.speedLabel.setBorder( BorderFactory.createEmptyBorder( 4, 0, 0, 0 ) );
		this.add( this.speedLabel, "2, 7, default, top" );
		this.customXferNameField.setVisible( false );
		this.overrideSpeedCheck.setVisible( false );
	}
}
