/*
 * Edits an order's retry settings: base interval, maximum interval and multiplier. load stores the
 * order and shows both intervals converted from seconds into the selected units. handleOk writes
 * all three values back into the order. When a field loses focus with a negative parsed value, it
 * is reset from the order. load must come before any focus handler or handleOk, since they
 * dereference mOrder.
 */
package xfer.view;

import solrafen.frameworks.ui.unit.TimeUnitE;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import xfer.XferJobOrder;

class XDRetryDialog extends RetryDialog {
	
	public static XDRetryDialog getInstance(
		final Window  pOwner,
		final boolean pModal
	) {
		// Chooses the constructor that matches the owner type; any other Window, and null, throws
		// IllegalArgumentException.
		if      (pOwner instanceof Dialog) return new XDRetryDialog((Dialog) pOwner, pModal);
		else if (pOwner instanceof Frame)  return new XDRetryDialog((Frame) pOwner, pModal);
		else                               throw new IllegalArgumentException("Dialog or Frame owner expected");
	}
	
	private XferJobOrder mOrder = null;

	public XDRetryDialog() throws HeadlessException {}

	public XDRetryDialog(
		final Dialog  pOwner,
		final boolean pModal
	) throws HeadlessException {
		super(pOwner, pModal);
	}

	public XDRetryDialog(
		final Frame   pOwner,
		final boolean pModal
	) throws HeadlessException {
		super(pOwner, pModal);
	}
	
	public XferJobOrder getOrder(
	) {
		return mOrder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleBaseFieldFocusLost(
		final FocusEvent pEvent
	) {
		final int value = getBaseS();
		// Invalid input: restore the order's current value
		if (value < 0)
			baseField.setText("" + TimeUnitE.secondsToUnit(mOrder.getRetryBaseIntS(), (TimeUnitE) baseUnitCombo.getSelectedItem()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleBaseUnitComboActionPerformed(
		final ActionEvent pEvent
	) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleCancel(
	) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleMaxFieldFocusLost(
		final FocusEvent pEvent
	) {
		final int value = getMaxS();
		// Invalid input: restore the order's current value
		if (value < 0)
			maxField.setText("" + TimeUnitE.secondsToUnit(mOrder.getRetryMaxIntS(), (TimeUnitE) maxUnitCombo.getSelectedItem()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleMaxUnitComboActionPerformed(
		final ActionEvent pEvent
	) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleMultiplierComboActionPerformed(
		final ActionEvent pEvent
	) {
	}

	protected boolean handleOk(
	) {
		mOrder.setRetryBaseIntS(getBaseS());
		mOrder.setRetryMaxIntS(getMaxS());
		mOrder.setRetryMultiplier((Float) multiplierCombo.getSelectedItem());
		return true;
	}

	public void load(
		final XferJobOrder pOrder
	) {
		mOrder = pOrder;
		baseField.setText("" + TimeUnitE.secondsToUnit(pOrder.getRetryBaseIntS(), (TimeUnitE) baseUnitCombo.getSelectedItem()));
		maxField.setText("" + TimeUnitE.secondsToUnit(pOrder.getRetryMaxIntS(), (TimeUnitE) maxUnitCombo.getSelectedItem()));
		// Select the first choice not below the order's multiplier
		for (final Float multiplierChoice : multiplierChoices) {
			// Example: with choices 1, 2 and 4 and an order multiplier of 1.5, the loop stops at
			// 2. If the multiplier exceeds every choice, the combo selection stays unchanged.
			if (pOrder.getRetryMultiplier() <= multiplierChoice) {
				multiplierCombo.setSelectedItem(multiplierChoice);
				break;
			}
		}
	}

	public void load(
		final XferJobOrder    pOrder,
		final TimeUnitE       pBaseUnit,
		final TimeUnitE       pMaxUnit
	) {
		// Units are applied before load(pOrder) so that its conversions use them; a null unit
		// keeps the current combo selection.
		if (pBaseUnit != null)
			baseUnitCombo.setSelectedItem(pBaseUnit);
		if (pMaxUnit != null)
			maxUnitCombo.setSelectedItem(pMaxUnit);
		load(pOrder);
	}

	/**
	 * {@inheritDoc}
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(
		final boolean pVisible
	) {
		if (pVisible) {
			// Re-centres over the owner on every show, before the superclass makes the dialog
			// visible.
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(pVisible);
	}
}
