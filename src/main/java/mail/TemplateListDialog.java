/*
 * Swing dialog that shows a TemplateListView for a given TemplateListPM under a button panel
 * offering only Close. Every constructor variant ends by storing the presentation model and
 * calling initGUI, either directly or by chaining to another constructor. initGUI builds the view
 * from that model, so the model must be set before it runs. The construct factory picks the Dialog
 * or Frame constructor from the owner's runtime type, and main opens the dialog on its own through
 * ComponentTester after setting up the look and feel.
 */
package mail;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.DefaultButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import resources.LF;

public class TemplateListDialog extends AsDialog {
public static final String DEFAULT_TITLE = Messages
.getString("TemplateListDialog.title");

private static final long serialVersionUID = -4732924095089808940L;

/**
 * Only Dialog and Frame owners are accepted; any other Window, or null, throws
 * IllegalArgumentException.
 */
public static TemplateListDialog construct(Window owner, boolean modal,
TemplateListPM pm) {
if (owner instanceof Dialog) {
return new TemplateListDialog((Dialog) owner, modal, pm);
} else if (owner instanceof Frame) {
return new TemplateListDialog((Frame) owner, modal, pm);
} else {
throw new IllegalArgumentException();
}
}

public static void main(String[] args) throws Exception {
LF.initialize();
ComponentTester.start(new TemplateListDialog());
}

private final TemplateListPM pm;

/**
 * Uses a null Frame owner and a fresh TemplateListPM, as main does.
 */
public TemplateListDialog() {
this((Frame) null, new TemplateListPM());
}

public TemplateListDialog(Dialog owner, boolean modal, TemplateListPM pm) {
this(owner, DEFAULT_TITLE, modal, pm);
}

public TemplateListDialog(Dialog owner, String title, boolean modal,
GraphicsConfiguration gc, TemplateListPM pm) {
super(owner, title, modal, gc);
// Assigned before initGUI because the view is built from pm.
this.pm = pm;
initGUI();
}

public TemplateListDialog(Dialog owner, String title, boolean modal,
TemplateListPM pm) {
super(owner, title, modal);
this.pm = pm;
initGUI();
}

public TemplateListDialog(Dialog owner, String title, TemplateListPM pm) {
super(owner, title);
this.pm = pm;
initGUI();
}

public TemplateListDialog(Dialog owner, TemplateListPM pm) {
this(owner, DEFAULT_TITLE, pm);
}

public TemplateListDialog(Frame owner, boolean modal, TemplateListPM pm) {
this(owner, DEFAULT_TITLE, modal, pm);
}

public TemplateListDialog(Frame owner, String title, boolean modal,
GraphicsConfiguration gc, TemplateListPM pm) {
super(owner, title, modal, gc);
this.pm = pm;
initGUI();
}

public TemplateListDialog(Frame owner, String title, boolean modal,
TemplateListPM pm) {
super(owner, title, modal);
this.pm = pm;
initGUI();
}

public TemplateListDialog(Frame owner, String title, TemplateListPM pm) {
super(owner, title);
this.pm = pm;
initGUI();
}

public TemplateListDialog(Frame owner, TemplateListPM pm) {
this(owner, DEFAULT_TITLE, pm);
}

private void initGUI() {
getContentPane().setLayout(new BorderLayout());
TemplateListView view = new TemplateListView(pm);
view.removeBorders();
getContentPane().add(view, BorderLayout.CENTER);
// buttonPanel is inherited from AsDialog.
buttonPanel.setType(DefaultButtonPanel.Type.CLOSE);
setShowButtonPanelBorder(true);
// Sizes the dialog to the view's preferred size once the content is in place.
pack();
QaInstrumentation.ensureNamedFields(this, true);
}
}
