/*
 * Shows a modal dialog that runs a configuration check on a SwingWorker, then replaces a busy
 * panel with a read-only text report. The ConfigChecker, started from initGUI, locks the
 * Asconfigurator and runs the user-ID check (Windows only) and the shell check (Linux and Mac
 * only) into a list of ConfigIssue entries. It then unlocks and, on the event thread, hands the
 * list to updateCheckIssues, which appends a summary and writes each entry's description on its
 * own line. Comment entries serve as headings and summaries and are not counted as issues; the
 * other subtypes are counted, with isFixed separating the fixed ones.
 */
package configurator;

import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorField;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.CloseDialog;
import solrafen.frameworks.util.CalcUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.castify.common.jmx.JmxThreadMonitor;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/**
 * Checks the user list for invalid user IDs or login shells. The list check is
 * done asynchronously.
 */
public class TroubleshootConfigDialog extends CloseDialog {
  static final private long serialVersionUID         = -1576383132743776725L;
  static final private Logger LOGGER                 = LoggerFactory.getLogger(TroubleshootConfigDialog.class);
  static private final int    CONTENT_HEIGHT = 300;
  /**
   * Width is derived from the fixed height by the golden-ratio helper, so changing CONTENT_HEIGHT
   * rescales both dimensions.
   */
  static private final int CONTENT_WIDTH      = CalcUtils.goldenRatioLarge(CONTENT_HEIGHT);

  /**
   * Picks the constructor that matches the owner's concrete type; a null owner or any other Window
   * subtype fails both instanceof tests and throws IllegalArgumentException.
   */
  static public TroubleshootConfigDialog construct(Window pOwner) {
    if (pOwner instanceof Dialog) {
      return new TroubleshootConfigDialog((Dialog)pOwner);
    } else if (pOwner instanceof Frame) {
      return new TroubleshootConfigDialog((Frame)pOwner);
    } else {
      throw new IllegalArgumentException();
    }
  }

  static private String getDialogTitle() {
    return Messages.getString("TroubleshootConfigDialog.dialog.title");
  }

  /** Panel used when a check is in progress */
  private BusyPanel   mBusyPanel;
  /**
   * Created only when the check finishes, so it stays null while the busy panel is shown.
   */
  private JTextArea   mIssueList;
  private JButton     mThreadDumpButton;

  /**
   * Creates a modal troubleshooting dialog owned by the given dialog and
   * starts the configuration check.
   */
  TroubleshootConfigDialog(Dialog pDialog) {
    super(pDialog, getDialogTitle(), true);
    initGUI();
  }

  /**
   * Creates a modal troubleshooting dialog owned by the given frame and
   * starts the configuration check.
   */
  TroubleshootConfigDialog(Frame pFrame) {
    super(pFrame, getDialogTitle(), true);
    initGUI();
  }

  protected JComponent buildButtonPanel() {
    // mCloseButton is inherited from CloseDialog; both buttons go into a right-aligned bar, with
    // the thread dump button first.
    mCloseButton = new JButton(getCloseAction());
    mThreadDumpButton = new JButton(new ThreadDumpAction());
    return ButtonBarFactory.buildRightAlignedBar(new JButton[] {
        mThreadDumpButton,
        mCloseButton });
  }

  private void initGUI() {
    getContentPane().setPreferredSize(new Dimension(CONTENT_WIDTH, CONTENT_HEIGHT));
    setShowButtonPanelBorder(true);
    mBusyPanel = new BusyPanel();
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mBusyPanel, BorderLayout.CENTER);
    QaInstrumentation.ensureNamedFields(this, true);
    // The checker is created and started last, after the busy panel is in place; its constructor
    // takes the configurator lock on this thread.
    ConfigChecker cc = new ConfigChecker();
    cc.execute();
  }

  /**
   * Runs on the event thread from ConfigChecker.done(). It removes the busy panel, counts each
   * entry that is not a Comment as an issue and those reporting isFixed as fixed, then appends one
   * summary Comment to the caller's list. Example: [heading, problems heading, Warning,
   * MismatchWindowsUserID, DeletedWindowsUserID] gives issuesCount 3 and fixedCount 1, so the
   * issue-detected summary is formatted with (3, 1).
   */
  private void updateCheckIssues(List<ConfigIssue> pCheckedIssues) {
    getContentPane().remove(mBusyPanel);
    int issuesCount = 0;
    int fixedCount = 0;

    for (int i = 0; i < pCheckedIssues.size(); i++) {
      ConfigIssue issue = pCheckedIssues.get(i);
      if (!(issue instanceof Comment)) {
        issuesCount++;
        if (issue.isFixed()) {
          fixedCount++;
        }
      }
    }

    if (issuesCount == 0) {
      // An empty list, or one holding only headings, gets the no-issue summary.
      pCheckedIssues.add(new Comment("TroubleshootConfigDialog.no-issue-detected.summary"));
    } else {
      pCheckedIssues.add(new Comment("TroubleshootConfigDialog.issue-detected.summary", issuesCount, fixedCount));
    }
    // Descriptions are joined with newlines and no trailing newline; the summary, added last, ends
    // the text.
    StringBuffer issues = new StringBuffer();
    for (int i = 0; i < pCheckedIssues.size(); i++) {
      ConfigIssue issue = pCheckedIssues.get(i);
      issues.append(issue.getIssueDescription());
      if (i < pCheckedIssues.size() - 1) {
        issues.append("\n");
      }
    }

    mIssueList = new JTextArea(issues.toString());
    mIssueList.setMargin(Borders.DIALOG_BORDER.getBorderInsets(mIssueList));

    mIssueList.setEditable(false);
    mIssueList.setLineWrap(true);
    mIssueList.setWrapStyleWord(true);
    // Horizontal scrolling is off so that the line wrapping set above fits the text to the width.
    JScrollPane issueScrollPane = new JScrollPane(mIssueList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    issueScrollPane.setBorder(BorderFactory.createEmptyBorder());

    getContentPane().add(issueScrollPane, BorderLayout.CENTER);
    // The content pane changed after it was laid out, so validate and repaint are needed to show
    // the swap.
    getContentPane().validate();
    getContentPane().repaint();
  }

  private final class ThreadDumpAction extends AbstractAction {
    private ThreadDumpAction() {
      super(Messages.getString("TroubleshootConfigDialog.threaddump.action"));
    }

    public void actionPerformed(ActionEvent pE) {
      doThreadDump();
    }
  }

  /**
   * Asks the JMX monitor to dump thread info, then builds a note. If the standard streams are
   * redirected, the note names the parent directory of the user log file; otherwise it is a fixed
   * no-redirect message. The dump runs either way, but the note is dropped while the check is
   * still running.
   */
  private void doThreadDump() {
    JmxThreadMonitor.dumpThreadInfo();
    String msg = Environment.isStdStreamRedirected() ? Messages.getMessage("TroubleshootConfigDialog.threaddump.message",
        FileUtils.getParentPath(Environment.getUserLogFilePath())) : Messages.getString("TroubleshootConfigDialog.threaddump.message.no-redirect");
    // The issue list only exists once the check has completed
    if (mIssueList != null) {
      mIssueList.append("\n"+msg+"\n");
    }
  }

  /**
   * Placeholder shown while the check runs: a busy.gif icon, loaded through the system class
   * loader, sits in the centre with a text label above it, on the look-and-feel TextArea
   * background.
   */
  static class BusyPanel extends JPanel {
    static private final long serialVersionUID = -2842971247508468150L;

    BusyPanel() {
      super(new BorderLayout());
      JLabel busyLabel = new JLabel(new ImageIcon(ClassLoader.getSystemResource("busy.gif")));
      busyLabel.setVisible(true);
      add(busyLabel, BorderLayout.CENTER);
      JLabel text = new JLabel(Messages.getString("TroubleshootConfigDialog.busy.label"));
      text.setBorder(Borders.DIALOG_BORDER);
      add(text, BorderLayout.NORTH);
      setBackground((Color)UIManager.get("TextArea.background"));
    }
  }

  /**
   * One line of the report; updateCheckIssues uses the subtype to decide whether the entry counts
   * as an issue, and isFixed to count it as fixed.
   */
  abstract static class ConfigIssue {
    abstract boolean isFixed();

    abstract String getIssueDescription();
  }

  /**
   * Heading or summary line, looked up by message key with optional format parameters; printed
   * unindented and never counted by updateCheckIssues.
   */
  static class Comment extends ConfigIssue {
    private final String mMessageKey;
    private final Object[] mMessagePrm;

    Comment(String pMessageKey, Object... pParams) {
      super();
      mMessageKey = pMessageKey;
      mMessagePrm = pParams;
    }

    @Override
    boolean isFixed() {
      return true;
    }

    @Override
    String getIssueDescription() {
      return Messages.getMessage(mMessageKey, mMessagePrm);
    }
  }

  /**
   * Free text reported as an unfixed issue; the four-space asterisk prefix marks it as a list item
   * under a heading.
   */
  static class Warning extends ConfigIssue {
    private final String mMessage;

    Warning(String pMessage) {
      super();
      mMessage = pMessage;
    }

    @Override
    String getIssueDescription() {
      return "    * " + mMessage;
    }

    @Override
    boolean isFixed() {
      return false;
    }
  }

  public static final Color UIConstants_ODD_ROW_COLOR = new Color(240, 240, 240);
  public static final Color UIConstants_EVEN_ROW_COLOR = Color.white;
  public static final Color UIConstants_BACKGROUND_SELECTION_COLOR_NOFOCUS = Color.lightGray;

  /**
   * The description is formatted from the key each subclass supplies plus the user name; the base
   * class reports the entry as fixed, and DeletedWindowsUserID overrides that.
   */
  abstract static class WrongWindowsUserID extends ConfigIssue {
    private final String mUserName;

    WrongWindowsUserID(String pUserName) {
      super();
      mUserName = pUserName;
    }

    @Override
    boolean isFixed() {
      return true;
    }

    abstract String getMessageKey();

    @Override
    final String getIssueDescription() {
      return "    * " + Messages.getMessage(getMessageKey(), mUserName);
    }
  }

  /**
   * Built for each user that regen_ids lists as modified; counted as fixed.
   */
  static class MismatchWindowsUserID extends WrongWindowsUserID {
    MismatchWindowsUserID(String pUserName) {
      super(pUserName);
    }

    @Override
    String getMessageKey() {
      return "TroubleshootConfigDialog.invalid-windows-user-id.issue";
    }
  }

  /**
   * Built for each user that regen_ids lists as missing; counted as not fixed.
   */
  static class DeletedWindowsUserID extends WrongWindowsUserID {
    DeletedWindowsUserID(String pUserName) {
      super(pUserName);
    }

    @Override
    boolean isFixed() {
      return false;
    }

    @Override
    String getMessageKey() {
      return "TroubleshootConfigDialog.missing-windows-user-id.issue";
    }
  }

  /**
   * Holds the text of one error field from cross_verify_files and is reported as unfixed.
   */
  static class WrongAspShell extends ConfigIssue {
    private final String mShellIssue;

    WrongAspShell(String pShellIssue) {
      super();
      mShellIssue = pShellIssue;
    }

    @Override
    boolean isFixed() {
      return false;
    }

    @Override
    String getIssueDescription() {
      return "    * " + mShellIssue;
    }
  }
  /**
   * Runs the checks off the event thread in doInBackground and builds the report on the event
   * thread in done(). done() does not read the Boolean result, and nothing is published; results
   * travel through mCheckedIssues and mConfCheckError, which done() reads after the background
   * work ends.
   */
  class ConfigChecker extends SwingWorker<Boolean, String> {
    private final Asconfigurator        mAsconfigurator;
    private final ErrorFieldList mConfErrorFields;
    /**
     * Collects error text from error fields or from an exception; done() turns any non-empty
     * content into one Warning.
     */
    private final StringBuffer   mConfCheckError;
    private final List<ConfigIssue> mCheckedIssues;

    ConfigChecker() {
      super();
      mAsconfigurator = new AscpConfigurator(Environment.getConfiguratorBinaryPath());
      mAsconfigurator.set_collision_check(true);
      mConfErrorFields = new ErrorFieldList();
      // The lock is released in the finally block of doInBackground, after both checks complete or
      // after an exception.
      mAsconfigurator.lock();
      mCheckedIssues = new ArrayList<ConfigIssue>();
      mConfCheckError = new StringBuffer();
    }

    protected Boolean doInBackground() throws Exception {
      try {
        // Waits half a second before the checks start.
        Thread.sleep(500);
        checkWindowsUserIds();
        checkShells();
      } catch (Exception e) {
        // An exception from either check is recorded as error text; entries already collected are
        // kept and still shown by done().
        handleConnfigError(e);
        return false;
      } finally {
        mAsconfigurator.unlock();
      }
      return true;
    }

    protected void done() {
      // A cancelled worker leaves the busy panel in place and builds no report.
      if (isCancelled()) return;
      if (mConfCheckError.length() > 0) {
        // Trimmed so that the trailing newline from handleErrorFields does not end the warning.
        mCheckedIssues.add(new Warning(mConfCheckError.toString().trim()));
      }
      updateCheckIssues(mCheckedIssues);
    }

    /**
     * Runs only on Linux and Mac. It adds a heading, then, when cross_verify_files fails, adds a
     * problems heading if any error fields were filled and one WrongAspShell per field's text. The
     * shared field list is cleared afterwards, so later readers start from an empty list.
     */
    private void checkShells() {
      if (!MiscUtils.isLinux() && !MiscUtils.isMac()) {
        return;
      }
      mCheckedIssues.add(new Comment("TroubleshootConfigDialog.shell-status.comment"));
      if (!mAsconfigurator.cross_verify_files(mConfErrorFields)) {
        if (mConfErrorFields.size() > 0) {
          mCheckedIssues.add(new Comment("TroubleshootConfigDialog.problems.comment"));
        }
        Enumeration<ErrorField> en = mConfErrorFields.elements();
        while (en.hasMoreElements()) {
          ErrorField err = (ErrorField)en.nextElement();
          mCheckedIssues.add(new WrongAspShell(err.m_text));
        }
        mConfErrorFields.clear();
      }
    }

    /**
     * Runs only on Windows. regen_ids fills the three vectors; under a problems heading, warnings
     * become Warning entries, modified users become MismatchWindowsUserID entries and missing
     * users become DeletedWindowsUserID entries.
     */
    private void checkWindowsUserIds() {
      if (!MiscUtils.isWindows()) {
        return;
      }
      mCheckedIssues.add(new Comment("TroubleshootConfigDialog.windows-user-ids.comment"));
      Vector<String> warnings = new Vector<String>();
      Vector<String> modifiedUsers = new Vector<String>();
      Vector<String> missingUsers = new Vector<String>();
      // Here a true result means problems were found and listed. On false, the error fields become
      // error text, which done() adds to the report.
      if (mAsconfigurator.regen_ids(warnings, modifiedUsers, missingUsers, mConfErrorFields)) {
        mCheckedIssues.add(new Comment("TroubleshootConfigDialog.problems.comment"));
        for (String warning : warnings) {
          mCheckedIssues.add(new Warning(warning)); 
        }
        for (String user : modifiedUsers) {
          mCheckedIssues.add(new MismatchWindowsUserID(user)); 
        }
        for (String user : missingUsers) {
          mCheckedIssues.add(new DeletedWindowsUserID(user)); 
        }
      } else {
        handleErrorFields();
      }
    }

    /**
     * Appends each error field's toString plus a newline to the error buffer, then clears the
     * shared list.
     */
    private void handleErrorFields() {
      Enumeration<ErrorField> en = mConfErrorFields.elements();
      while (en.hasMoreElements()) {
        ErrorField err = (ErrorField)en.nextElement();
        mConfCheckError.append(err.toString() + "\n");
      }
      mConfErrorFields.clear();
    }

    /**
     * Appends the exception text, then logs the whole buffer, including any earlier error-field
     * text, with the stack trace.
     */
    private void handleConnfigError(Throwable e) {
      mConfCheckError.append("Error checking configuration: " + e);
      LOGGER.error(mConfCheckError.toString(), e);
    }

    public String getError() {
      return mConfCheckError.toString();
    }

    public List<ConfigIssue> getCheckedIssues() {
      // Returns the live list, not a copy.
      return mCheckedIssues;
    }

  }
}
