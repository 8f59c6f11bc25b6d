/*
 * Panel with a checkbox bound to the ConfiguratorPM's "requireDomainLoginFormat" value model and a
 * button running the PM's convert action. Toggling the checkbox writes the value model through the
 * binding. The action listener then asks the PM to save that setting.
 */
package configurator;

import com.jgoodies.binding.adapter.BasicComponentFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with the user login format options.
 * @see UserOptionsDialog
 */
public class UserOptionsView extends JPanel {

  private static final long serialVersionUID = -5638475210079816030L;

  private final ConfiguratorPM mConfiguratorPM;
  private JButton mConvertButton;

  private JCheckBox mFormatCheck;

  /**
   * Constructor.
   */
  public UserOptionsView() {
    this(new ConfiguratorPM());
  }

  /**
   * Constructor.
   * @param pConfiguratorPM
   */
  public UserOptionsView(ConfiguratorPM pConfiguratorPM) {
    mConfiguratorPM = pConfiguratorPM;
    initGUI();
  }

  /**
   * The save is queued with invokeLater, so it runs after the current click has been fully
   * handled, including the checkbox's update of the bound value.
   */
  protected void handleFormatCheckActionPerformed(ActionEvent e) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        mConfiguratorPM.saveRequireDomainLoginFormat();
      }
    });
  }

  private void initComponents() {
    mFormatCheck = BasicComponentFactory.createCheckBox(
        mConfiguratorPM.getModel("requireDomainLoginFormat"), //$NON-NLS-1$
        Messages.getString("UserOptionsView.login-format.check.text")); //$NON-NLS-1$
    mFormatCheck.setToolTipText(Messages.getString("UserOptionsView.login-format.check.tooltip")); //$NON-NLS-1$
    mFormatCheck.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handleFormatCheckActionPerformed(e);
      }
    });
    mConvertButton = new JButton(mConfiguratorPM.getConvertAction());
  }

  private void initGUI() {
    initComponents();
    // One column and two rows: the checkbox on top and the convert button beneath it.
    setLayout(new MigLayout("", "[]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    add(mFormatCheck, "cell 0 0,aligny center"); //$NON-NLS-1$
    add(mConvertButton, "cell 0 1"); //$NON-NLS-1$
  }
}
