/*
 * Shows and edits the content protection and transit encryption of a transfer job order, using the
 * controls of CMSecurityTab. setOrder copies the order's XferParams into the controls and enables
 * only the encrypt controls for uploads and only the decrypt controls for downloads. handleOk,
 * after validateInput passes, writes the chosen protection mode, its password and the transit
 * encryption back into that same XferParams.
 */
package xfer.view;

import solrafen.faspmanager.ContentProtection;
import solrafen.faspmanager.Encryption;
import solrafen.faspmanager.XferParams;

import xfer.XferJobOrder;

/**
 * A Tab to display security options for a {@link XferDialog}.
 * 
 */
public class XDSecurityTab extends CMSecurityTab implements XferDialog.XferDialogTab {

   /**
    * Set by setOrder; handleOk writes through it, so setOrder must come first.
    */
   private XferJobOrder mOrder = null;

   /**
    * Update the {@link XferParams} associated with the {@link XferJobOrder}.
    * 
    * @see XferDialog.XferDialogTab#handleOk()
    */
   @Override
   public boolean handleOk() {

      if (!validateInput()) {
         return false;
      }

      // Decrypt is tested first, so it wins if both boxes are selected; with neither, protection
      // is turned off and the stored password is left as it was.
      if (mDecCheck.isSelected()) {
         mOrder.getXferParams().contentProtection = ContentProtection.DECRYPT;
         mOrder.getXferParams().contentProtectionPass =
                                                           new String(
                                                              mDecPassField.getPassword());
      }
      else if (mEncCheck.isSelected()) {
         mOrder.getXferParams().contentProtection = ContentProtection.ENCRYPT;
         mOrder.getXferParams().contentProtectionPass =
                                                           new String(
                                                              mEncPassField.getPassword());
      }
      else {
         mOrder.getXferParams().contentProtection = ContentProtection.OFF;
      }

      // The transit encryption is written in every case, whatever content protection was chosen.
      mOrder.getXferParams().encryption = (Encryption) mEncTransitCombo.getSelectedItem();

      return true;
   }

   @Override
   public void setOrder(XferJobOrder pOrder) {
      mOrder = pOrder;
      XferParams params = pOrder.getXferParams();
      mEncTransitCombo.setSelectedItem(params.encryption);

      // set secret and password based on whether it is an upload or download
      if (pOrder.isUpload()) {
         // Uploads can only encrypt: the saved password fills both the password and the confirm
         // fields, and decrypt is cleared.
         mEncCheck.setSelected(params.contentProtection == ContentProtection.ENCRYPT);

         mEncPassField.setText(params.contentProtectionPass);
         mEncConfirmField.setText(params.contentProtectionPass);
         mDecCheck.setSelected(false);
      }
      else {
         mDecCheck.setSelected(params.contentProtection == ContentProtection.DECRYPT);
         mDecPassField.setText(params.contentProtectionPass);
         mEncCheck.setSelected(false);
      }

      updateEncView();
      updateDecView();

      // Enabling follows direction, so only the side that matches the transfer can be changed.
      boolean upload = pOrder.isUpload();

      mDecCheck.setEnabled(!upload);
      mDecPassLabel.setEnabled(!upload);
      mDecPassField.setEnabled(!upload);
      mEncCheck.setEnabled(upload);
      mEncPassLabel.setEnabled(upload);
      mEncPassField.setEnabled(upload);
      mEncConfirmLabel.setEnabled(upload);
      mEncConfirmField.setEnabled(upload);
   }
}
