/*
 * Modal dialog for creating a policy: three radio buttons load prebuilt template policies into a
 * PolicyEditor, where the user edits the chosen one. The button group asks for confirmation before
 * a template switch would drop edits made in the editor. On OK the edited policy is handed to the
 * SAVE_POLICY action from the supplied map, and that action's success flag decides the dialog's
 * result.
 */
package node.accessControl.view;

import solrafen.frameworks.ui.view.OKCancelDialog;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Actions;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import node.accessControl.PoliciesAction;

public class CreatePolicyDialog extends OKCancelDialog {

	private static final Dimension DEFAULT_DIMENSION = new Dimension(700, 450);

	/**
	 * Actions supplied by the caller; isOkActionPerformed looks up SAVE_POLICY here.
	 */
	private final Map<PoliciesAction, Action> mActionMap;

	/**
	 * Templates built once; the editor's content is compared against the selected one to detect
	 * edits.
	 */
	private final Policy mEmptyPolicy;
	private final Policy mAllPermPolicy;
	private final Policy mAllWfdPolicy;

	/**
	 * Template last loaded into the editor, used as the baseline for change detection.
	 */
	private Policy mSelectedPolicy;

	private JRadioButton mEmpty;
	private JRadioButton mAllPerm;
	private JRadioButton mAllWfd;

	private PolicyEditor mPolicyEditor;

	public CreatePolicyDialog(Window pOwner, Map<PoliciesAction, Action> pActionMap) {
		super(pOwner, Messages.getString("policy.create.title"), true);

		if (pActionMap == null) {
			throw new IllegalArgumentException("Null action map not allowed.");
		}
		mActionMap = pActionMap;
		// The templates must exist before initGui, which fills the editor with one of them.
		mEmptyPolicy = Policy.builder()
				.withId(Messages.getString("policy.template.empty.name"))
				.withStatements(
						Statement.builder()
								.withActions("")
								.withResources("")
								.build()
				).build();
		mAllPermPolicy = Policy.builder()
				.withId(Messages.getString("policy.template.all-permissions.name"))
				.withStatements(Statement.builder().withActions(Actions.PERM_ALL.getValue()).withResources("").build()).build();
		mAllWfdPolicy = Policy.builder()
				.withId(Messages.getString("policy.template.all-watch-folders.name"))
				.withStatements(
						Statement.builder()
								.withActions(Actions.WF_ALL.getValue(), Actions.PERM_LIST_RESOURCES.getValue())
								.withResources(ValdeLin.Arn.ALL_WATCH_FOLDER_DAEMONS)
								.build())
				.build();
		initGui();
		setMinimumSize(DEFAULT_DIMENSION);
		pack();
	}

	private void initGui() {
		setShowButtonPanelBorder(true);
		getContentPane().setLayout(new BorderLayout());

		JPanel upperPane = new JPanel(new MigLayout());

		JLabel optionsLabel = new JLabel(Messages.getString("policy.template.label"));
		optionsLabel.setToolTipText(Messages.getString("policy.template.label.tooltip"));
		upperPane.add(optionsLabel, "cell 0 0");

		mEmpty = new JRadioButton(Messages.getString("policy.template.choice.empty"));
		// Acts only when its button becomes selected, loading the template and recording it as the
		// new baseline.
		mEmpty.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent pE) {
				if (mEmpty.isSelected()) {
					mPolicyEditor.setPolicy(mEmptyPolicy);
					mSelectedPolicy = mEmptyPolicy;
				}
			}
		});
		mAllPerm = new JRadioButton(Messages.getString("policy.template.choice.all-permissions"));
		mAllPerm.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent pE) {
				if (mAllPerm.isSelected()) {
					mPolicyEditor.setPolicy(mAllPermPolicy);
					mSelectedPolicy = mAllPermPolicy;
				}
			}
		});
		// Created already selected and before its listener is added, so no item event fires; the
		// editor is filled directly at the end of this method.
		mAllWfd = new JRadioButton(Messages.getString("policy.template.choice.all-watch-folders"), true);
		mAllWfd.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent pE) {
				if (mAllWfd.isSelected()) {
					mPolicyEditor.setPolicy(mAllWfdPolicy);
					mSelectedPolicy = mAllWfdPolicy;
				}
			}
		});
		// Asks for confirmation before switching template when the edited policy was changed
		ButtonGroup options = new ButtonGroup() {
			// Set while the confirmation dialog is open, during which further selection requests
			// are ignored.
			boolean mCheckingChanges;

			@Override
			public void setSelected(ButtonModel m, boolean b) {
				if (mCheckingChanges) {
					return;
				}
				// Only a real change of selection is checked; deselect calls and reselecting the
				// current button do nothing. When the user declines, super.setSelected is skipped,
				// so the previous button stays selected and no item event reaches the listeners.
				if (b && m != null && m != getSelection()) {
					boolean proceed = mSelectedPolicy.equals(mPolicyEditor.getPolicy());
					if (!proceed) {
						try {
							mCheckingChanges = true;
							proceed = acceptLoosingChanges();
						} finally {
							mCheckingChanges = false;
						}
					}
					if (proceed) {
						super.setSelected(m, b);
					}
				}
			}
		};
		options.add(mEmpty);
		options.add(mAllPerm);
		options.add(mAllWfd);
		upperPane.add(mEmpty, "cell 1 1, align left");
		upperPane.add(mAllPerm, "cell 1 2, align left");
		upperPane.add(mAllWfd, "cell 1 3, align left");
		JLabel docLabel = new JLabel(Messages.getString("policy.template.document.label"));
		upperPane.add(docLabel, "cell 0 4, align left");
		getContentPane().add(upperPane, BorderLayout.NORTH);

		mPolicyEditor = new PolicyEditor();
		// Must happen before any selection change, because the group's setSelected dereferences
		// mSelectedPolicy.
		mPolicyEditor.setPolicy(mAllWfdPolicy);
		mSelectedPolicy = mAllWfdPolicy;
		getContentPane().add(mPolicyEditor, BorderLayout.CENTER);
	}

	/**
	 * True only when the user answers yes.
	 */
	boolean acceptLoosingChanges() {
		return JOptionPane.showConfirmDialog(this, Messages.getString("policy.template.changed.message"), Messages.getString("policy.template.changed.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	@Override
	protected void handleCancelActionPerformed(ActionEvent pE) {
	}

	@Override
	protected void handleOkActionPerformed(ActionEvent pE) {
	}

	/**
	 * Input counts as valid whenever the editor can produce a policy.
	 */
	@Override
	public boolean validateInput() {
		Policy policy = getPolicy();
		if (policy == null) {
			return false;
		}
		return true;
	}

	Policy getPolicy() {
		return mPolicyEditor.getPolicy(true);
	}

	/**
	 * Sends a PolicyEvent carrying the edited policy through the SAVE_POLICY action; the action
	 * records its outcome on the event, and that flag becomes this method's result.
	 */
	@Override
	protected boolean isOkActionPerformed(ActionEvent pE) {
		PoliciesAction polAction = PoliciesAction.SAVE_POLICY;
		Action save = mActionMap.get(polAction);
		PolicyEvents.PolicyEvent polev = new PolicyEvents.PolicyEvent(this, polAction, null, getPolicy());
		save.actionPerformed(polev);
		return polev.isSuccess();
	}

}
