package mail;

import solrafen.frameworks.ui.util.OpenFileHelper;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.ErrorEvent;
import solrafen.frameworks.util.ErrorListener;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.mail.Helper;
import com.jgoodies.binding.PresentationModel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presentation model for editing and previewing a notification template.
 */
public class TemplatePM extends PresentationModel<Template> {

  private final class PreviewHtmlAction extends AbstractAction {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 2981432777186207173L;

    private PreviewHtmlAction() {
      super(Messages.getString("TemplatePM.preview.html.name")); //$NON-NLS-1$
      putValue(MNEMONIC_KEY, Messages.getMnemonic("TemplatePM.preview.html.name.mnemonic")); //$NON-NLS-1$
    }

    /**
     * Logic of previewing an HTML e-mail in external program.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      handlePreviewHtmlAction();
    }
  }

  private final class PreviewTextAction extends AbstractAction {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 2856887432857030170L;

    private PreviewTextAction() {
      super(Messages.getString("TemplatePM.preview.txt.name")); //$NON-NLS-1$
      putValue(MNEMONIC_KEY, Messages.getMnemonic("TemplatePM.preview.txt.name.mnemonic")); //$NON-NLS-1$
    }

    /**
     * Logic of previewing a text e-mail in external program.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      handlePreviewTextAction();
    }
  }

  /** Logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger(TemplatePM.class);

  /**
   * preview files - the name and the variable holding the contents
   */
  private static final String PREVIEW_HTML_FILE_NAME = "preview.html";
  private static final String PREVIEW_TEXT_FILE_NAME = "preview.txt";

  /**
   * @see java.io.Serializable
   */
  private static final long serialVersionUID = 3900198503793873588L;

  private static final String TEMP_TEMPLATE_FILE_NAME = "temp.vsl";
  private static final String TEMP_TEMPLATE_FILE_NAME_PREFIX = "template";
  private static final String TEMP_TEMPLATE_FILE_NAME_SUFFIX = ".vsl";

  /** Listener on failure */
  private final ErrorListener errorListener;

  private Action previewHtmlAction;

  private Action previewTextAction;
  /**
   * Bean to edit.
   */
  private final Template template;

  /**
   * Constructs a new <code>TemplatePM</code>.
   */
  public TemplatePM() {
    this(new Template());
  }

  /**
   * Constructs a new <code>TemplatePM</code>.
   *
   * @param newTemplate template.
   */
  public TemplatePM(Template newTemplate) {
    // The template passed in is both the bean edited by the base model and the one kept in the
    // template field.
    super(newTemplate);
    template = newTemplate;

    initModels();

    errorListener =
        new ErrorListener() {
          @Override
          public void errorOccurred(ErrorEvent error) {
            handleChangeError(error);
          }
        };

    // Stays registered until dispose() is called. Callers that open this model for a dialog must
    // call it afterwards.
    newTemplate.addErrorListener(errorListener);
  }

  private XferNotification createFakeNotif() {
    XferEvent event = new XferEvent();

    // Used if the local host name cannot be resolved.
    String host = "localhost";

    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      LOGGER.warn(e.getLocalizedMessage(), e);
    }

    event.setAverageLossPercentage(1);
    event.setAverageRateBps(9783388L);
    event.setCompletedFileCount(5);
    event.setDestinationHost(Messages.getString("TemplatePM.fake-notif.destination.host"));
    event.setDestinationPath(Messages.getString("TemplatePM.fake-notif.destination.path"));
    event.setEndTime(new Date());
    event.setError(Messages.getString("TemplatePM.fake-notif.error"));
    event.setFailedFileCount(0);
    // Comma-separated message strings become the list values. Example: "a,b" gives two files.
    event.setFiles(Messages.getString("TemplatePM.fake-notif.files").split(","));
    event.setId(UUID.randomUUID().toString());
    event.setInitiatingHost(host);
    event.setMessage(Messages.getString("TemplatePM.fake-notif.message"));
    event.setName(Messages.getString("TemplatePM.fake-notif.name"));
    event.setSkippedFileCount(0L);
    event.setSourceFileCount(5);
    event.setSourceHost(host);
    event.setSourcePaths(
        MiscUtils.isWindows()
            ? Messages.getString("TemplatePM.fake-notif.source.paths.win").split(",")
            : Messages.getString("TemplatePM.fake-notif.source.paths.nix").split(","));
    event.setSourceSizeB(9283029L);
    // Starts 8000 ms before the end time, so the sample transfer lasts 8 seconds.
    event.setStartTime(new Date(System.currentTimeMillis() - 8000));
    // Transferred and written bytes equal the source size, matching the COMPLETED type below.
    event.setTransferredB(event.getSourceSizeB());
    event.setType(XferEventType.COMPLETED);
    event.setUser(Messages.getString("TemplatePM.fake-notif.user"));
    event.setWrittenB(event.getSourceSizeB());

    return new XferNotification(new XferEvent[] {event}, new String[0], "", template);
  }

  /**
   * Detaches the error listener from the template.
   */
  public void dispose() {
    template.removeErrorListener(errorListener);
  }

  public Action getPreviewHtmlAction() {
    return previewHtmlAction;
  }

  public Action getPreviewTextAction() {
    return previewTextAction;
  }

  /**
   * Provides access to the template directory.
   *
   * @return the template directory.
   */
  public File getTemplateDir() {
    return template.getDir();
  }

  /**
   * Handles template change error.
   *
   * @param error component change error.
   */
  private void handleChangeError(ErrorEvent error) {
    JOptionPane.showMessageDialog(
        null, error.getMessage(), Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Logic of previewing an e-mail in external program.
   */
  private void handlePreviewHtmlAction() {
    previewHelper(PREVIEW_HTML_FILE_NAME, "htmlContent");
  }

  /**
   * Logic of previewing a text e-mail in external program.
   */
  private void handlePreviewTextAction() {
    previewHelper(PREVIEW_TEXT_FILE_NAME, "textContent");
  }

  private void initModels() {
    previewHtmlAction = new PreviewHtmlAction();
    previewTextAction = new PreviewTextAction();
  }

  /**
   * Provides access to the status of the bean.
   *
   * @return <code>true</code> if it has built-in bean, otherwise <code>false</code>.
   */
  boolean isBuiltIn() {
    return template.isBuiltIn();
  }

  /**
   * Provides access to the status of the bean.
   *
   * @return <code>true</code> if it has default bean, otherwise <code>false</code>.
   */
  boolean isDefault() {
    return template.isDefault();
  }

  /**
   * gets the property
   *
   * @return true if the template is shared and shared writable property is checked
   */
  boolean isSharedWritable() {
    return getModel("sharedWritable").booleanValue();
  }

  /**
   * Tells if the template can be save as editable
   *
   * @return true if the template is not shared or if it is and shared writable property is checked
   */
  boolean isWritable() {
    // Reads the committed models, not the buffered ones. A shared flag that is not yet committed
    // does not count.
    return !getModel("shared").booleanValue() || isSharedWritable();
  }

  private File previewCreate(
      String previewFileName, String contentProperty, boolean showErrToUser) {
    File dir = template.getDir();
    boolean isTemp = false;

    // With an unwritable template directory, files go to the system temp directory under unique
    // names instead of fixed ones.
    if (!FileUtils.canWrite(dir.getAbsolutePath())) {
      // fall back to temp directory
      dir = new File(System.getProperty("java.io.tmpdir"));
      isTemp = true;
    }

    // fix CID: in embedded images
    String tempTemplate = (String) getBufferedModel(contentProperty).getValue();

    for (int pos = tempTemplate.lastIndexOf("cid:"); pos > 0; pos = tempTemplate.lastIndexOf("cid:")) {
      // Each pass removes the last remaining "cid:" (4 characters). Example: src="cid:logo.png"
      // becomes src="logo.png".
      tempTemplate = tempTemplate.substring(0, pos) + tempTemplate.substring(pos + 4, tempTemplate.length());
    }

    // Create template file
    File tempTemplateFile = null;

    try {
      if (!isTemp) {
        // In the template directory the same name is reused, so each preview overwrites the
        // previous one.
        tempTemplateFile = new File(dir, TEMP_TEMPLATE_FILE_NAME);
      } else {
        tempTemplateFile =
            File.createTempFile(TEMP_TEMPLATE_FILE_NAME_PREFIX, TEMP_TEMPLATE_FILE_NAME_SUFFIX, dir);

        // Make sure it is deleted
        tempTemplateFile.deleteOnExit();
      }

      // Written before rendering because render2Text reads the template from a file path.
      org.apache.commons.io.FileUtils.writeStringToFile(
          tempTemplateFile, tempTemplate, StandardCharsets.UTF_8, false);
    } catch (IOException ex) {
      String msg = Messages.getMessage("TemplatePM.preview.generate.error", ex.getLocalizedMessage());

      if (showErrToUser) {
        ViewUtils.logAndShowError(LOGGER, null, msg, ex);
      } else {
        LOGGER.error(msg, ex);
      }

      // Null tells callers no preview exists; with showErrToUser false the failure is only logged.
      return null;
    }

    XferNotification notif = createFakeNotif();

    // Create preview file
    try {
      File previewFile = null;

      if (!isTemp) {
        previewFile = new File(dir, previewFileName);
      } else {
        // The name must contain a dot. Example: "preview.html" gives prefix "preview" and suffix
        // ".html". File.createTempFile needs a prefix of at least three characters.
        int dot = previewFileName.lastIndexOf('.');
        String prefix = previewFileName.substring(0, dot);
        String suffix = previewFileName.substring(dot);

        previewFile = File.createTempFile(prefix, suffix, dir);

        // Make sure it is deleted
        previewFile.deleteOnExit();
      }

      String renderedContents = Helper.render2Text(null, notif, tempTemplateFile.getPath());
      org.apache.commons.io.FileUtils.writeStringToFile(
          previewFile, renderedContents, StandardCharsets.UTF_8, false);
      return previewFile;
    } catch (Exception ex) {
      String msg = Messages.getMessage("TemplatePM.preview.generate.error", ex.getLocalizedMessage());
      if (showErrToUser) {
        ViewUtils.logAndShowError(LOGGER, null, msg, ex);
      } else {
        LOGGER.error(msg, ex);
      }
      return null;
    }
  }

  /**
   * Creates or retrieves the preview file and opens it in the associated external program.
   */
  private void previewHelper(String previewFileName, String contentProperty) {
    // Attempt to create or retrieve the file
    File previewFile =
        isWritable()
            ? previewCreate(previewFileName, contentProperty, true)
            : previewRetrieve(previewFileName, contentProperty, true);

    if (previewFile == null) { // no file exists
      LOGGER.debug("Preview file not found: " + previewFileName);
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Opening preview file: " + previewFile.getPath());
    }

    try {
      OpenFileHelper.openFile(previewFile.getPath());
    } catch (Exception e) {
      ViewUtils.logAndShowError(
          LOGGER,
          null,
          Messages.getMessage("TemplatePM.preview.open.error", e.getLocalizedMessage()),
          e);
    }
  }

  /**
   * Update preview html and text files.
   */
  void previewPrepare() {
    if (isWritable()) {
      // Errors here are only logged, never shown. A non-writable template gets no files written.
      previewCreate(PREVIEW_HTML_FILE_NAME, "htmlContent", false);
      previewCreate(PREVIEW_TEXT_FILE_NAME, "textContent", false);
    }
  }

  private File previewRetrieve(
      String previewFileName, String contentProperty, boolean showErrToUser) {
    File previewFile = new File(template.getDir(), previewFileName);

    // Might need to generate the file
    if (!previewFile.exists()) {
      // Generated quietly; a failure is reported once below with a single message.
      previewFile = previewCreate(previewFileName, contentProperty, false);
      if (previewFile == null || !previewFile.exists()) {
        String msg = Messages.getString("TemplatePM.preview.not-available");

        if (showErrToUser) {
          ViewUtils.logAndShowError(LOGGER, null, msg, (Exception) null);
        } else {
          LOGGER.error(msg);
        }

        previewFile = null;
      }
    }

    return previewFile;
  }

  @Override
  public void triggerCommit() {
    // Commit first. isWritable reads the committed shared flags, and the files must match what was
    // just saved.
    super.triggerCommit();
    previewPrepare();
  }

  /**
   * Validates the buffered template name.
   *
   * @return an error message, or <code>null</code> if the name is valid.
   */
  public String validate() {
    String newName = getBufferedModel("name").getString();

    // An empty name is rejected before any file check.
    if (newName.length() == 0) {
      return Messages.getString("TemplatePM.name.required");
    }

    boolean toBeShared = getBufferedModel("shared").booleanValue();

    // The folder is checked in the directory the template would move to, given the buffered shared
    // flag.
    File targetDir = toBeShared ? template.getSharedDir() : template.getUserDir();

    // A clash is only checked when the name changes. Keeping the current name always passes.
    if (!template.getName().equals(newName) && (new File(targetDir, newName)).exists()) {
      return Messages.getMessage("TemplatePM.name-or-folder.already-exist", newName);
    }

    return null;
  }
}
