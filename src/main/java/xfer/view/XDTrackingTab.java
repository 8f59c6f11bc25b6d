/*
 * Binds the tracking tab of the transfer dialog to one XferJobOrder. setOrder copies the order's
 * manifest (receipt) settings and mail notification settings into the inherited widgets. handleOk
 * validates the input and then writes the widget values back into the order and its XferParams.
 * The tab keeps no order until setOrder is called, so setOrder has to run before handleOk or
 * updateReceiptDirField.
 */
package xfer.view;

import solrafen.faspmanager.Manifest;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import mail.Template;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xfer.XferJobOrder;

/**
 * Xfer dialog tracking tab.
 */
public class XDTrackingTab extends CMTrackingTab implements XferDialog.XferDialogTab
{
	private static final Logger LOGGER = LoggerFactory.getLogger( XDTrackingTab.class );
	/**
	 * Order edited by this tab; it stays null until setOrder supplies one.
	 */
	protected XferJobOrder order;
	
	public XDTrackingTab() {
		order = null;}
	/**
	 * A blank or whitespace-only receipt directory falls back to the order's manifestDirectory;
	 * this dereferences order, so it needs a prior setOrder.
	 */
	@Override protected void updateReceiptDirField()
	{
		if ( mReceiptDirField.getText().trim().length() == 0 )
		{
			mReceiptDirField.setText( order.getXferParams().manifestDirectory );}}
	
	//-----------------------------------
	@Override public boolean handleOk()
	{
		// On failed validation nothing is written, so the order keeps its earlier values.
		if ( !this.validateInput() )
		{
			return false;}
		
		this.order.getXferParams().manifestDirectory =
			mReceiptDirField.getText();
		// The checkbox maps to Manifest.TEXT when ticked and to Manifest.NONE when not.
		this.order.getXferParams().generateManifest =
			this.receiptCheck.isSelected() ? Manifest.TEXT : Manifest.NONE;
		this.order.getXferParams().manifestDirectory =
			mReceiptDirField.getText();
		this.order.setMailEnabled( this.mailCheck.isSelected() );
		this.order.setMailMessage( this.messageTextArea.getText() );
		this.order.setMailSubject( this.subjectField.getText() );
		try
		{
			// If the recipient text does not parse, setMailTo is skipped, so the order keeps its
			// earlier recipients. The error is only logged, and the method still returns true.
			this.order.setMailTo
				( InternetAddress.parse( this.toTextArea.getText(), false ) );}
		catch ( AddressException e )
		{
			LOGGER.error
				( e.getLocalizedMessage()
				, e
				);}
		this.order.setMailWhenComplete( this.completeCheck.isSelected() );
		this.order.setMailWhenError( this.errorCheck.isSelected() );
		this.order.setMailWhenStart( this.startCheck.isSelected() );
		this.order.setMailTemplate
			( ( Template ) this.templateCombo.getSelectedItem() );
		return true;}

	//-----------------------------------
	@Override public void setOrder( XferJobOrder order )
	{
		this.order = order;
		// The receipt box shows as ticked for any manifest type other than NONE.
		this.receiptCheck.setSelected
			( this.order.getXferParams().generateManifest != Manifest.NONE );
		mReceiptDirField.setText
			( this.order.getXferParams().manifestDirectory );
		this.updateReceiptView();
		this.toTextArea.setRows( 2 );
		// With two rows set, the resize handler is run by hand (with a null event) so the
		// recipient area's layout is recomputed before text arrives.
		this.handleToTextAreaComponentResized( null );
		this.mailCheck.setSelected( this.order.isMailEnabled() );
		this.updateMailView();
		this.startCheck.setSelected( this.order.isMailWhenStart() );
		this.completeCheck.setSelected( this.order.isMailWhenComplete() );
		this.errorCheck.setSelected( this.order.isMailWhenError() );
		// Recipients are shown as one string built from the order's address array, which is the
		// form handleOk parses back.
		this.toTextArea.setText
			( InternetAddress.toString( this.order.getMailTo() ) );
		this.updateTemplateCombo( this.order.getMailTemplate() );
		this.messageTextArea.setText( this.order.getMailMessage() );
		this.subjectField.setText( this.order.getMailSubject() );}}
