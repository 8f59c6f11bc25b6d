/*
 * Form panel that binds a name field and a domain field to the UserPM's property models, with the
 * PM's validation report above them. The domain row is created on every platform but shown only on
 * Windows, the only platform where splitNameAndDomain reads a domain.
 */
package configurator;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.SystemUtils;

public class UserEditorView extends JPanel {
  static private final long serialVersionUID  = -4994820412262074531L;
  private final UserPM mPM;
  private JTextField mDomainField;
  private JLabel mDomainLabel;
  private JTextField mUserField;
  private JLabel mUserLabel;
  private JLabel mValidationLabel;

  public UserEditorView() {
    this(new UserPM());
  }


  public UserEditorView(UserPM pPM) {
    mPM = pPM;
    initGUI();
  }

  private void initComponents() {
    mValidationLabel = ValidationResultViewFactory.createReportIconAndTextLabel(mPM.getValidationResultModel());
    mUserLabel = new JLabel(Messages.getString("UserEditorView.name.label"));
    // false makes the field write to the model as the text changes, not only when focus is lost.
    mUserField = BasicComponentFactory.createTextField(mPM.getModel(User.PROPERTY_NAME), false);
    mUserField.setColumns(20);
    mDomainLabel = new JLabel(Messages.getString("UserEditorView.domain.label"));
    mDomainField = BasicComponentFactory.createTextField(mPM.getModel(User.PROPERTY_DOMAIN), false);
    mDomainField.setColumns(20);
    boolean showDomain = SystemUtils.IS_OS_WINDOWS;
    mDomainLabel.setVisible(showDomain);
    mDomainField.setVisible(showDomain);
  }

  private void initGUI() {
    initComponents();
    // Three columns with the middle one growing; an unrelated gap separates the validation row
    // from the input rows.
    setLayout(new MigLayout("", "[][grow][]", "[]unrel[][][]"));

    // Spans the label and field columns.
    add(mValidationLabel, "cell 0 0 2 1");
    add(mUserLabel, "cell 0 1,alignx trailing");
    add(mUserField, "cell 1 1,growx");
    add(mDomainLabel, "cell 0 2,alignx trailing");
    add(mDomainField, "cell 1 2,growx");
  }
}
