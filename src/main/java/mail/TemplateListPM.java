package mail;

import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.list.SelectionInList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presentation model for the list of notification templates.
 */
public class TemplateListPM {
  /** Logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateListPM.class);

  /**
   * Enabled only while the selection is non-empty and holds no protected template (see
   * updateActionEnablement).
   */
  private AsAction deleteAction;

  /**
   * Enabled only while exactly one row is selected.
   */
  private AsAction editAction;

  private AsAction newAction;

  /**
   * Wraps the same list model as the table, but keeps its own selection, separate from
   * selectionModel.
   */
  private SelectionInList<Template> selectionInListModel;

  /**
   * The table uses this model as its selection model, so row selection in the view is read here.
   */
  private ListSelectionModel selectionModel;

  private TemplateList templateList;

  /**
   * Constructs a new <code>TemplateListPM</code>.
   */
  public TemplateListPM() {
    this(new TemplateList());
  }

  /**
   * Constructs a new <code>TemplateListPM</code>.
   *
   * @param newTemplateList template list for this presentation model.
   */
  public TemplateListPM(TemplateList newTemplateList) {
    this.templateList = newTemplateList;

    // initModels must run first: it creates the selectionModel that initEventHandling attaches its
    // listener to.
    initModels();
    initEventHandling();
  }

  /**
   * Opens the edit dialog for the selected template.
   */
  private void editSelectedItem(EventObject evt) {
    Template selectedItem = getSelectedValue();
    if (null != selectedItem) {
      // Read before the dialog opens so the same row can be refreshed once it closes.
      int selectionIndex = selectionModel.getMinSelectionIndex();

      TemplatePM templatePM = new TemplatePM(selectedItem);

      EditTemplateDialog ed =
          EditTemplateDialog.construct(ViewUtils.getActiveWindow(), true, templatePM);

      ed.setVisible(true);

      // Removes the error listener the TemplatePM constructor added to the template. Without it,
      // each edit would leave one more listener on the template.
      templatePM.dispose();

      // force an update of the whole row
      templateList.getListModel().fireContentsChanged(selectionIndex);
    }
  }

  /**
   * Provides access to the default template.
   *
   * @return the default template.
   */
  public Template getDefaultTemplate() {
    return templateList.getDefaultTemplate();
  }

  /**
   * Provides access to the delete action.
   *
   * @return the delete action.
   */
  public AsAction getDeleteAction() {
    return deleteAction;
  }

  /**
   * @return a new DoubleClickHandler
   */
  public MouseListener getDoubleClickHandler() {
    return new DoubleClickHandler();
  }

  /**
   * Provides access to the edit action.
   *
   * @return the edit action.
   */
  public AsAction getEditAction() {
    return editAction;
  }

  /**
   * Returns ListModel.
   */
  public ListModel getListModel() {
    return templateList.getListModel();
  }

  /**
   * Provides access to the new action.
   *
   * @return the new action.
   */
  public AsAction getNewAction() {
    return newAction;
  }

  /**
   * Returns the selected value.
   *
   * @return selected value.
   */
  private Template getSelectedValue() {
    Template ret;

    // With several rows selected, the topmost one wins.
    int idx = selectionModel.getMinSelectionIndex();

    if (-1 == idx) {
      ret = null;
    } else {
      ret = (Template) templateList.getListModel().getElementAt(idx);
    }

    return ret;
  }

  /**
   * Returns the selected values.
   *
   * @return selected values.
   */
  private Template[] getSelectedValues() {
    ListModel dm = templateList.getListModel();

    int iMin = selectionModel.getMinSelectionIndex();
    int iMax = selectionModel.getMaxSelectionIndex();

    // An empty selection yields an empty array, never null.
    if ((iMin < 0) || (iMax < 0)) {
      return new Template[0];
    }

    // Sized for the whole min..max span, then trimmed to the rows actually selected. Example: rows
    // 2 and 5 selected give a span array of 4 and a result of 2.
    Template[] tmp = new Template[1 + (iMax - iMin)];
    int n = 0;
    for (int i = iMin; i <= iMax; i++) {
      if (selectionModel.isSelectedIndex(i)) {
        tmp[n++] = (Template) dm.getElementAt(i);
      }
    }

    Template[] selected = new Template[n];
    System.arraycopy(tmp, 0, selected, 0, n);

    return selected;
  }

  /**
   * Provides access to the selection-in-list model.
   *
   * @return the selection in list model.
   */
  public SelectionInList<Template> getSelectionInListModel() {
    return selectionInListModel;
  }

  /**
   * Provides access to the selection model.
   *
   * @return the selection model.
   */
  public ListSelectionModel getSelectionModel() {
    return selectionModel;
  }

  private void handleDeleteActionPerformed(ActionEvent evt) {
    Template[] selectedTpls = getSelectedValues();

    String msg;
    // The count is passed so the message can name how many templates will go.
    if (selectedTpls.length > 1) {
      msg =
          Messages.getMessage(
              "TemplateListPM.delete.template.message.multiple", new Integer(selectedTpls.length));
    } else {
      msg = Messages.getString("TemplateListPM.delete.template.message.single");
    }

    int res =
        JOptionPane.showConfirmDialog(
            null,
            msg,
            Messages.getString("confirm.deletion.dialog.title"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);

    if (JOptionPane.OK_OPTION != res) {
      return;
    }

    // Each template is handled on its own. A failure or veto skips only that template, and the
    // loop goes on with the rest.
    for (Template element : selectedTpls) {
      Template selectedTpl = element;

      try {
        selectedTpl.delete();
      } catch (IOException ex) {
        String error =
            Messages.getMessage(
                "TemplateListPM.template.delete.error",
                selectedTpl.getName(),
                ex.getLocalizedMessage());

        LOGGER.error(error, ex);

        JOptionPane.showMessageDialog(
            null, error, Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE);
        continue;
      } catch (PropertyVetoException ex) {
        // deletion vetoed, keep the template in the list
        continue;
      }

      try {
        // Reached only after delete() succeeded, so the list never drops a template whose files
        // could not be deleted. A failure here is only logged.
        templateList.remove(selectedTpl);
      } catch (Exception ex) {
        LOGGER.error("Error while removing template: " + selectedTpl, ex);
      }
    }
  }

  private void handleEditActionPerformed(ActionEvent evt) {
    editSelectedItem(evt);
  }

  private void handleNewActionPerformed(ActionEvent evt) {
    // A new template is always a copy of an existing one, so an empty list leaves nothing to base
    // it on.
    if (templateList.getSize() == 0) {
      JOptionPane.showMessageDialog(
          null,
          Messages.getString("TemplateListPM.missing.files"),
          Messages.getString("error.dialog.title"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    NewTemplateDialog ntd = NewTemplateDialog.construct(ViewUtils.getActiveWindow(), true, this);
    // The current selection, possibly null, is offered as the base template.
    ntd.setBasedOn(getSelectedValue());
    ntd.setVisible(true);

    if (ntd.isOk()) {
      Template t;
      try {
        t = Template.copy(ntd.getBasedOnTemplate(), ntd.getTemplateName());
      } catch (IOException ex) {
        String error = Messages.getMessage("TemplateListPM.tempate.create.error", ex.getLocalizedMessage());
        LOGGER.error(error, ex);
        JOptionPane.showMessageDialog(
            null, error, Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Inserted in sort order rather than appended.
      templateList.addSorted(t);
    }
  }

  private void initEventHandling() {
    // Update the status of the "action" elements when selection changes
    selectionModel.addListSelectionListener(
        new ListSelectionListener() {
          @Override
          public void valueChanged(ListSelectionEvent e) {
            updateActionEnablement();
          }
        });
  }

  private void initModels() {
    // Must exist before updateActionEnablement runs below, which reads it.
    selectionModel = new DefaultListSelectionModel();

    selectionInListModel = new SelectionInList<Template>((javax.swing.ListModel<Template>) templateList.getListModel());
    // This selects the default only in the SelectionInList; the ListSelectionModel starts empty.
    selectionInListModel.setSelection(templateList.getDefaultTemplate());

    newAction =
        utils.Helpers.createNewAction(
            new NewListener(), Messages.getString("mail.template.action.description.new"));
    editAction =
        utils.Helpers.createEditAction(
            new EditListener(), Messages.getString("mail.template.action.description.edit"));
    deleteAction =
        utils.Helpers.createDeleteAction(
            new DeleteListener(), Messages.getString("mail.template.action.description.delete"));

    // Runs after all three actions exist, since it enables or disables them. With nothing
    // selected, edit and delete start disabled.
    updateActionEnablement();
  }

  /**
   * Tells whether a template with the given name exists.
   *
   * @param name template name.
   * @param shared whether to look among the shared templates.
   * @return <code>true</code> if such a template exists, otherwise <code>false</code>.
   */
  public boolean isNameInUse(String name, boolean shared) {
    // Shared and per-user templates are looked up separately, so one name can exist in both.
    return (templateList.get(name, shared) != null);
  }

  private void updateActionEnablement() {
    boolean enableEdit = !selectionModel.isSelectionEmpty();
    boolean enableDel = enableEdit;

    Template defaultTemplate = templateList.getDefaultTemplate();

    // More than one selected row disables edit.
    if (getSelectedValues().length > 1) {
      enableEdit = false;
    }

    // A single protected template in the selection disables delete for the whole selection.
    for (Template t : getSelectedValues()) {
      // Delete is disabled if default, built-in or shared and not writable
      if ((t == defaultTemplate)
          || t.isBuiltIn()
          || (t.isShared() && !t.isSharedWritable())) {
        enableDel = false;
        break;
      }
    }

    // edit is enabled only when exactly one is selected
    getEditAction().setEnabled(enableEdit);

    // delete is enabled if at least one deletable template is selected
    getDeleteAction().setEnabled(enableDel);
  }

  /** Action Listener */
  private final class DeleteListener implements ActionListener {
    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent evt) {
      handleDeleteActionPerformed(evt);
    }
  }

  private final class DoubleClickHandler extends MouseAdapter {
    /**
     * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent me) {
      // Exactly two clicks, so a triple click does not open a second editor. A double click on an
      // empty selection does nothing.
      if (me.getClickCount() == 2) {
        Template doc = getSelectedValue();

        if (null == doc) {
          return;
        }

        editSelectedItem(me);
      }
    }
  }

  /** Action Listener */
  private final class EditListener implements ActionListener {
    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent evt) {
      handleEditActionPerformed(evt);
    }
  }

  /** Action Listener */
  private final class NewListener implements ActionListener {
    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent evt) {
      handleNewActionPerformed(evt);
    }
  }
}
