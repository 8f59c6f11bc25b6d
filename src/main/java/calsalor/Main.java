/*
 * Desktop entry point for a file-transfer client, built on the Swing Application Framework's
 * single-frame lifecycle. main adjusts platform settings, shows a splash, initializes Environment
 * and calls launch. The framework then calls initialize, which adds a shutdown hook, checks the
 * license, runs Context.init and builds the actions. Next it calls startup, which builds the
 * toolbar, the split pane, the card panel and the job tabs and then calls init to wire listeners,
 * the menu and the exit checks. ready then loads the saved job orders. startup needs the actions
 * from initialize, and init needs the panels from startup. The exit checks, the Windows logoff
 * listener and the shutdown hook all go through handleCanExit and shutdownHelper, and the shutdown
 * hook and shutdownHelper share the mExiting flag.
 */
package calsalor;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.res.ResourceBundleLoader;
import solrafen.frameworks.ui.splash.SplashWindow;
import solrafen.frameworks.ui.util.OpenFileHelper;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.AsToolbarToggleButton;
import solrafen.frameworks.ui.view.BorderlessDividerSplitPane;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.nativex.win32.EndWindowsSessionHandler;

import com.google.common.eventbus.Subscribe;

import configurator.ServerConfDialog;
import configurator.TroubleshootConfigDialog;

import connection.Peer;
import connection.PeerManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.MnemonicText;
import org.jdesktop.application.ResourceManager;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.IConnector;

import resources.Environment;
import resources.LF;

import valdelin.WfController;

import xfer.Job;
import xfer.MyXferJob;

/**
 * The main class of the application.
 */
public class Main extends SingleFrameApplication {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * An event that is fired when the OS signals that we should exit.
     */
    private static final EventObject END_WIN_SESSION = new EventObject(
                                                           new Object());

    /**
     * System property: start in test mode.
     */
    static final String ASPERASCP_TEST_MODE = "solrafen.testMode";

    /**
     * The ui debug flag.
     */
    static final String ASPERASCP_UI_DEBUG = "ui.debug";

    /**
     * Whether or not to take over logoff on Windows.
     */
    static final String ASPERASCP_NO_WIN_SESSION_HANDLER = "asperascp.no-win-session-handler";

    /**
     * Determines whether the active Windows look&feel is the classic one.
     * @return Whether the active Windows look&feel is the classic one.
     */
    private static boolean isWindowsClassicLAF() {
        // True only when the active look-and-feel ID is "Windows" and the desktop property for
        // themed styling reports false. The result is cached in sWindowsClassicLAF when the class
        // loads, again in startup, and again in main's theme listener when a switch is detected.
        return (UIManager.getLookAndFeel().getID().equals("Windows") && !(Boolean) Toolkit
                .getDefaultToolkit()
                .getDesktopProperty("win.xpstyle.themeActive"));
    }

    /**
     * Whether Windows is in classic mode.
     */
    private static boolean sWindowsClassicLAF = isWindowsClassicLAF();

    // ============================================================================================
    // =============================================================== MEMBERS
    // ============================================================================================

    /** Action map for part of the main window. */
    private ApplicationActionMap actionMap;

    /** Panel in the main window that displays the activity of an xfer job. */
    private ActivityViewPanel activityViewPanel;

    /** Menubar. */
    private AppMenu appMenu;

    /** Panel containing the two file choosers. */
    private ChoosersViewPanel choosersViewPanel;

    /** Panel that holds the selected view. */
    private JPanel contentPanel;

    /** Button that selects the activity view. */
    private JToggleButton detailsViewButton;

    /** Button that selects the watch folder view. */
    private JToggleButton valdelinViewButton;

    /** Watch folders tool panel of the app. */
    private WfController mWfController;

    /** Panel that show hot folders. */
    private HotFolderPanel hotFolderPanel;

    /** Panel that shows transfers. */
    private JobPanel jobPanel;

    /** Action that opens the manual. */
    private Action manualAction;

    /** Action that show the server configuration dialog. */
    private Action serverAction;

    /**
     * Handler responsible for receiving connector events.
     */
    public class ConnectorEventHandler {

        /**
         * Handler method.
         * @param pEvent Event to process
         */
        @Subscribe
        public void handleConnectorEvent(final IConnector.ConnectorEvent pEvent) {
            // The event's contents are ignored. Any connector event recomputes the title from
            // whatever peer the connection panel currently holds.
            updateAppTitle();
        }
    }

    /**
     * Handler responsible for receiving peer manager events.
     * Synchronous.
     */
    public class PeerManagerEventHandler {

        /**
         * Handler method.
         * @param pEvent the event to process
         */
        @Subscribe
        public void handlePeerManagerEvent(final PeerManager.PeerManagerEvent pEvent) {
            // The peer is compared by reference. Events about any other Peer object are dropped,
            // even one holding the same settings.
            if (pEvent.getPeer() != choosersViewPanel.getConnPanel()
                .getConnectorPeer(false)) { return; }
            // Only MODIFIED events for the displayed peer change the title. Other event types for
            // that peer are ignored.
            if (pEvent.getType() == PeerManager.PeerManagerEvent.Type.MODIFIED) {
                updateAppTitle();
            }
        }
    }

    /** Connector event handler instance. */
    private final ConnectorEventHandler
        mConnectorEventHandler = new ConnectorEventHandler();

    /** Troubleshooting action. */
    private Action mTroubleshootAction;

    /** Peer manager event handler instance. */
    private final PeerManagerEventHandler
        mPeerManagerEventHandler = new PeerManagerEventHandler();

    /**
     * The reference to the server configuration button.
     */
    private JButton serverButton;

    /**
     * The reference to the server configuration dialog.
     */
    private ServerConfDialog serverConfDialog = null;

    /**
     * Tabbed pane that contains the <code>JobPanel</code> and
     * <code>HotFolderPanel</code> components.
     */
    private JTabbedPane tabbedPane;

    /** Content pane for the toolbar and the main content. */
    private JPanel toolBarContainerPanel;

    /**
     * Split between the main view and transfers pane.
     */
    private JSplitPane mTransferSplitPane;

    /** Action that opens the activity view of the selected job. */
    private Action viewDetailsAction;

    /** Action that opens the log file. */
    private Action viewLogAction;

    /**
     * Main method of the application.
     * @param args The command line arguments.
     */
    public static void main(final String[] args) {

        //check test property and command line arg
        boolean testMode = Boolean.getBoolean(ASPERASCP_TEST_MODE);
        // The system property wins. The "-t" flag is checked only when the property is not true,
        // and only in the first argument. For example, args {"x", "-t"} leaves test mode off.
        if (!testMode && args.length > 0) {
            testMode = args[0].equals("-t");
        }

        // On Mac, the menu bar moves to the screen menu bar. The property is set here, before
        // launch creates any frame.
        if (MiscUtils.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        } else if (MiscUtils.isWindows()) {
            // On Windows, a listener watches for theme switches while the application runs, and
            // offers to exit when the classic or themed state flips.
            Toolkit.getDefaultToolkit().addPropertyChangeListener(
                                "win.xpstyle.themeActive",
                                new PropertyChangeListener() {
                        // Set while the confirm dialog is open, so that repeated property changes
                        // during that time return early instead of stacking more dialogs.
                        private boolean mShowing;

                        public void propertyChange(
                                final PropertyChangeEvent evt) {
                            // Only a real change in the classic state prompts the user. The cache
                            // is updated before the dialog opens, so the same flip is not reported
                            // twice.
                            if (sWindowsClassicLAF != isWindowsClassicLAF()) {
                                sWindowsClassicLAF = isWindowsClassicLAF();
                                // If the listener fires before launch has created the Main
                                // instance, the cache is still updated but no dialog is shown.
                                if (Application.getInstance() instanceof Main) {
                                    Main m = (Main) Application.getInstance();
                                    JFrame f = m.getMainFrame();
                                    if (mShowing) {
                                        return;
                                    }
                                    mShowing = true;
                                    try {
                                        // YES exits through the framework's exit with the frame as
                                        // source. That runs the exit listeners, so handleCanExit
                                        // can still ask about or veto running transfers.
                                        if (JOptionPane
                                                .showConfirmDialog(
                                                        f,
                                                        Messages.
                                                            getString(
                                                                "Main"
                                                                + ".look"
                                                                + "-an"
                                                                + "d-f"
                                                                + "eel"
                                                                + ".ch"
                                                                + "anged"
                                                                + ".wa"
                                                                + "rning"),
                                                        Messages.
                                                            getString(
                                                                "Main.exit.con"
                                                                + "fir"
                                                                + "m.q"
                                                                + "uest"
                                                                + "ion"),
                                                        JOptionPane.
                                                            YES_NO_OPTION,
                                                                JOptionPane.
                                                            QUESTION_MESSAGE)
                                                        == JOptionPane.
                                                        YES_OPTION) {
                                            m.exit(new EventObject(f));
                                        }
                                    } finally {
                                        // Cleared in finally so that an exception from the dialog
                                        // cannot leave every later theme change suppressed.
                                        mShowing = false;
                                    }
                                }
                            }

                        }
                    });
        }
        try {
            // The splash appears before Environment.init so it covers the slow part of start-up. A
            // failure is printed and logged, and start-up continues without it.
            SplashWindow.splash(Main.class, "/splash.png");
        } catch (Exception e) {
           System.out.println("Failed to display splash screen: " + e);
           LOGGER.error("Failed to display splash screen: "
                        + e.getLocalizedMessage());
        }
        try {
            // Must succeed before anything below, because the syslogger, the temp directory path
            // and the user name used later all come from Environment.
            Environment.init(testMode);
        } catch (Throwable e) {
            // On failure, the error is logged to the syslog with the user name, the splash is
            // removed, an error dialog is shown and the application exits.
            Environment.getSyslogger().error(
                                "Asperascp failed to start for user: "
                        + Environment.getUserName(), e);
            SplashWindow.disposeSplash();
                // A zero-size frame at the screen's center gives the error dialog a parent, so the
                // dialog appears centered without a visible window.
                final JFrame fr = new JFrame();
                fr.pack();
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                fr.setBounds(screen.width / 2, screen.height / 2, 0, 0);
                // The absolute path of an empty File is the current working directory, which is
                // placed into the error text along with the first stack frame.
                File f = new File("");
                String errorMsg = Messages.getMessage(
                        "Main.env.initialization.error",
                        e.getLocalizedMessage(),
                        f.getAbsolutePath(), e.getStackTrace()[0]);
                ViewUtils.logAndShowError(LOGGER, fr, errorMsg, e);
            ((Main) getInstance(Main.class)).exit();
        }
        if (MiscUtils.isWindows()) {
            //use the application temp dir for JNA instead of the JVM tmp dir
            System.setProperty("jna.tmpdir",
                    Environment.getApplicationTempDirPath());
        }
        // Logged to the syslog only at debug level, and it names the user who is starting the
        // application.
        if (Environment.getSyslogger().isDebugEnabled()) {
            Environment.getSyslogger().debug(
                "Asperascp starting for user: " + Environment.getUserName());
        }
        // Only at debug level: installs the EDT-checking repaint manager, then logs every process
        // environment variable and every system property as "key = value" lines.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Native splash screen: " + SplashWindow
                .isNativeSplashScreen());
            startThreadChecking();
            LOGGER.debug("===== Process Environment =====");
            Map<String, String> env = System.getenv();
            for (String key : env.keySet()) {
                LOGGER.debug(key + " = " + env.get(key));
            }
            LOGGER.debug("===== Java System Properties =====");
            Properties properties = System.getProperties();
            for (Object key : properties.keySet()) {
                LOGGER.debug(key + " = " + properties.get(key));
            }
        }
        // The arguments are joined with " | ". For example, {"-t", "a"} is logged as "-t | a".
        LOGGER.debug("Program Arguments: "
                        + PrintUtils.stringFromArray(args, " | "));
        // Hands control to the framework, which then calls initialize, startup and ready. The
        // splash is disposed only after launch returns.
        launch(Main.class, args);
        SplashWindow.disposeSplash();
    }

    /**
     * Checks usage of threads.
     */
    private static void startThreadChecking() {
        // Subclasses the global repaint manager to intercept the two entry points Swing uses when
        // a component is repainted or revalidated, so that calls made off the event dispatch
        // thread can be seen.
        class CheckRepaintOnEDT extends RepaintManager {

            @Override
            public void addDirtyRegion(final JComponent component,
                    final int x, final int y, final int w, final int h) {
                checkThreadViolations(component);
                super.addDirtyRegion(component, x, y, w, h);
            }

            @Override
            public synchronized void addInvalidComponent(
                    final JComponent component) {
                checkThreadViolations(component);
                super.addInvalidComponent(component);
            }

            /**
             * Reacts only when the caller is not on the EDT and the component is showing. If any
             * frame in the current stack is a method named "repaint", the call is ignored. A
             * warning with the stack is logged only when the ui.debug system property is true.
             */
            private void checkThreadViolations(final JComponent c) {
                if (!SwingUtilities.isEventDispatchThread() && c.isShowing()) {
                    // Created only to capture the current call stack. It is never thrown.
                    Exception exception = new Exception();
                    for (StackTraceElement st : exception.getStackTrace()) {
                        if ("repaint".equals(st.getMethodName())) {
                            return;
                        }
                    }
                    if (Boolean.getBoolean(ASPERASCP_UI_DEBUG)) {
                        LOGGER.warn(
                                "GUI code not executed on the EDT",
                                exception);
                    } else {

                        return;
                    }
                }
            }
        }

        // Replaces the repaint manager for every component in the process, not just this window.
        RepaintManager.setCurrentManager(new CheckRepaintOnEDT());
    }

    @Override
    protected ApplicationContext createApplicationContext() {
        // Swaps in a context whose resource manager loads the application's own bundles.
        return new ScpApplicationContext();
    }

    /**
     * The non-specific resource management.
     */
    static class ScpApplicationContext extends ApplicationContext {
        @Override
        protected ResourceManager createResourceManager() {
            return new ScpResourceManager(this);
        }
    }

    /**
     * Resource manager specific to the application.
     */
    static class ScpResourceManager extends ResourceManager {

        ScpResourceManager(final ApplicationContext pContext) {
            super(pContext);
        }

        @Override
        protected List<String> getClassBundleNames(final Class pCls) {
            // For classes outside org.jdesktop, the bundle named after the class's package comes
            // first, so its keys are found before the framework's default per-class bundles.
            // Framework classes get only the defaults.
            List<String> result = new ArrayList<String>();
            if (!pCls.getName().startsWith("org.jdesktop")) {
                result.add(solrafen.frameworks.ui.res
                    .ResourceManager.bundleNameForPackage(pCls));
            }
            result.addAll(super.getClassBundleNames(pCls));
            // At trace level, logs the final ordered bundle list for the class.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Main" + ".ge"
                        + "tC" + "lass"
                        + "Bun" + "dle"
                        + "Name" + "s: " + result);
            }
            return result;
        }

        protected ResourceMap createResourceMap(
                final ClassLoader pClassLoader,
                final ResourceMap pParent, final List<String> pBundleNames) {
            // Every resource map this manager builds is an ScpResourceMap, so all of its bundle
            // loading goes through ResourceBundleLoader.
            return new ScpResourceMap(pParent, pClassLoader, pBundleNames);
        }
    }

    /**
     * App-specific resource map.
     */
    static class ScpResourceMap extends ResourceMap {

        ScpResourceMap(final ResourceMap pParent,
                final ClassLoader pClassLoader,
                final List<String> pBundleNames) {
            super(pParent, pClassLoader, pBundleNames);
        }

        @Override
        protected ResourceBundle getBundle(final String pBundleName,
                final Locale pLocale, final ClassLoader pLoader) {
            // Bundles are loaded through ResourceBundleLoader instead of the standard
            // ResourceBundle lookup.
            return ResourceBundleLoader.loadResourceBundle(pBundleName,
                    pLocale, pLoader);
        }
    }

    /**
     * Base class for application actions, adds globalization code,
     * specific for file based properties
     */
    private abstract static class MainAction extends AbstractAction {
        /**
         * Display properties come from resource keys named "Main.<name>.Action.*". For example,
         * the name "manual" reads "Main.manual.Action.text", "Main.manual.Action.icon" and so on.
         */
        MainAction(final String pActionName,
                final ResourceMap pResourceMap) {
            super(pActionName);
            initActionProperties(pActionName, pResourceMap, "Main."
                + pActionName);
        }

        /**
         * Each key is optional. Text, mnemonic, index, accelerator and icons are put only when
         * found. Short description, long description and command are put even when the lookup
         * returns null.
         */
        private void initActionProperties(final String pActionName,
                final ResourceMap pResourceMap, final String pBaseName) {
            boolean iconOrNameSpecified = false;
            // MnemonicText.configure parses the text for a mnemonic marker and sets the action's
            // name and mnemonic from it.
            String text = pResourceMap.getString(pBaseName + ".Action.text");
            if (text != null) {
                MnemonicText.configure(this, text);
                iconOrNameSpecified = true;
            }
            Integer mnemonic = pResourceMap.getKeyCode(pBaseName
                + ".Action.mnemonic");
            if (mnemonic != null) {
                putValue(Action.MNEMONIC_KEY, mnemonic);
            }
            Integer index = pResourceMap.getInteger(pBaseName
                + ".Action.displayedMnemonicIndex");
            if (index != null) {
                putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY,
                        index);
            }
            KeyStroke key = pResourceMap.getKeyStroke(pBaseName
                + ".Action.accelerator");
            if (key != null) {
                putValue(Action.ACCELERATOR_KEY, key);
            }
            // A plain icon fills both the small and the large slot. The smallIcon and largeIcon
            // keys are read afterwards, so when present they override it.
            Icon icon = pResourceMap.getIcon(pBaseName
                + ".Action.icon");
            if (icon != null) {
                putValue(Action.SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
                iconOrNameSpecified = true;
            }
            Icon smallIcon = pResourceMap.getIcon(pBaseName
                + ".Action.smallIcon");
            if (smallIcon != null) {
                putValue(Action.SMALL_ICON, smallIcon);
                iconOrNameSpecified = true;
            }
            Icon largeIcon = pResourceMap.getIcon(pBaseName
                + ".Action.largeIcon");
            if (largeIcon != null) {
                putValue(Action.LARGE_ICON_KEY, largeIcon);
                iconOrNameSpecified = true;
            }
            // The short description, used as the tooltip, passes through stripHtmlForMacMenu
            // before being stored.
            putValue(
                    Action.SHORT_DESCRIPTION,
                    CalsalorAction.stripHtmlForMacMenu(pResourceMap
                            .getString(pBaseName
                                + ".Action.shortDescription")));
            putValue(Action.LONG_DESCRIPTION, pResourceMap
                .getString(pBaseName + ".Action.longDescription"));
            putValue(Action.ACTION_COMMAND_KEY, pResourceMap
                .getString(pBaseName + ".Action.command"));
            // Falls back to the raw action name only when neither text nor any icon was found. For
            // example, with no keys for "view-logs" the menu shows "view-logs".
            if (!iconOrNameSpecified) {
                putValue(Action.NAME, pActionName);
            }
        }
    }

    /**
     * The panel that holds the two file choosers and the connection button
     * panel.
     * @return The panel that holds the two file choosers and the connection
     *         button panel.
     */
    public ChoosersViewPanel getChoosersViewPanel() {
        // Null until startup has created the panel.
        return choosersViewPanel;
    }

    /**
     * activity details button pressed?
     * @param e ActionEvent
     */
    private void handleActivityButtonActionPerformed(final ActionEvent e) {
        // The watch folder view is hidden first, so the split pane is back in place before its top
        // card switches to the activity panel. The card key is the name set in startup.
        hideValdelin();
        ((CardLayout) contentPanel.getLayout()).
            show(contentPanel, activityViewPanel.getName());
    }

    /**
     * separate hide function, because activity Details view button can be
     * pressed also by keyboard shortcut, used by transferview button and
     * valdelin button to hide valdelin view.
     */
    private void hideValdelin() {
        // Does nothing when no watch folder controller exists, which is the client case. The swap
        // happens only when the controller's view reports that it is visible.
        if (mWfController == null) { return; }
        if (mWfController.getView().isVisible()) {
            toolBarContainerPanel.remove(mWfController.getView());
            toolBarContainerPanel.add(mTransferSplitPane,
                    BorderLayout.CENTER);
            toolBarContainerPanel.revalidate();
            toolBarContainerPanel.repaint();
        }
    }

    /**
     * watch folders button pressed?
     */
    private void handleValdelinButtonActionPerformed() {
        // The controller and its button are created only when the environment is not a client, so
        // both can be null here.
        if (mWfController == null || valdelinViewButton == null) {
            return;
        }
        // When the button is selected, its view replaces the split pane in the center, and
        // ensureFirstDisplay is called every time this happens. Deselecting it restores the split
        // pane through hideValdelin.
        if (valdelinViewButton.isSelected()) {
            toolBarContainerPanel.remove(mTransferSplitPane);
            toolBarContainerPanel.add(mWfController.getView(),
                    BorderLayout.CENTER);
            mWfController.ensureFirstDisplay();
        } else {
            hideValdelin();
        }
        // Swapping BorderLayout children needs a revalidate and repaint, or the old component
        // stays painted.
        toolBarContainerPanel.revalidate();
        toolBarContainerPanel.repaint();
    }

    /**
     * Event handler for the exitListener, fired when the application wants
     * to close.
     * @param e The exit event.
     *
     * @return Whether the application can exit.
     */
    private boolean handleCanExit(final EventObject e) {
        // Scans all jobs. An unfinished MyXferJob whose status is not SCHEDULED counts as active.
        // Any job whose isScheduled() is true counts as scheduled.
        boolean active = false;
        boolean scheduled = false;

        for (Job job : Context.getXferManager().getJobs()) {
            if (job.isFinished()) {
                continue;
            } else if (job.getStatus() != Job.Status.SCHEDULED) {
                // Only MyXferJob instances set active. Other job types in a running state do not
                // cause an exit prompt.
                if (job instanceof MyXferJob) {
                    if (LOGGER.isDebugEnabled()) {
                        MyXferJob mxf = (MyXferJob) job;
                        LOGGER.debug("  job: " + mxf.getStatus() + ", name: "
                                + mxf.getName() + ", to: "
                                + mxf.getDestFileString());
                    }
                    active = true;
                }
            }
            if (job.isScheduled()) {
                scheduled = true;
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("handleCanExit - jobs: "
                + Context.getXferManager().getJobs().size()
                + ", active: " + active
                + ", scheduled: " + scheduled);
        }
        String message = null;

        // The three combinations choose the message key. If there are neither active nor scheduled
        // jobs, the message stays null and exit is allowed without a prompt.
        if (active && !scheduled) {
            message = Messages.getString("Main"
                    + ".exit.confirm.param.active-transfers");
        } else if (!active && scheduled) {
            message = Messages.getString("Main.exit"
                    + ".confirm.param.scheduled-transfers");
        } else if (active && scheduled) {
            message = Messages.getString("Main.exit.confirm."
                    + "param.active-and-scheduled-transfers");
        }
        if (message == null) { return true; }
        // The Windows session-end check passes the END_WIN_SESSION sentinel, compared by identity.
        // In that case no dialog is shown, and exit is refused whenever transfers exist.
        if (e == END_WIN_SESSION) { return false; }
        message = Messages.getMessage(
                "Main.exit.confirm.with-param.question",
                message);
        // The chosen text is placed into the question. Only YES allows the exit; NO or closing the
        // dialog blocks it.
        return JOptionPane.showConfirmDialog(getMainFrame(), message,
                Messages.getString("Main.exit.confirm.question"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                == JOptionPane.YES_OPTION;
    }

    /**
     * Handles a double-click in a job row of the job panel.
     * @param e The job panel event.
     */
    private void handleJobDoubleClicked(final JobPanel.JobPanelEvent e) {
        // Reuses the view-details action with a synthetic event, using id 0 and the details
        // button's command. That action clicks detailsViewButton.
        viewDetailsAction.actionPerformed(new ActionEvent(e.getSource(), 0,
                detailsViewButton.getActionCommand()));
    }

    /**
     * Handles a job selection change in the job panel.
     * @param e The job panel event.
     */
    private void handleJobSelectionChanged(final JobPanel.JobPanelEvent e) {
        // With hot folders enabled, the activity view follows only selection events from the panel
        // whose tab is showing. For example, an event from hotFolderPanel while the transfers tab
        // is selected is ignored. With hot folders disabled, every event passes.
        if (Environment.isHotFoldersEnabled()
                && (tabbedPane.getSelectedComponent() != jobPanel
                || e.getSource() != jobPanel)
                && (tabbedPane.getSelectedComponent() != hotFolderPanel
                || e.getSource() != hotFolderPanel)) {
            return;
        }
        activityViewPanel.setJob(e.getSelectedJob());
    }

    /**
     * The action that opens the manual.
     * @param pEvent The ActionEvent.
     */
    private void handleManualActionPerformed(final ActionEvent pEvent) {
        // When no manual path is found, an error dialog is shown and no open is attempted.
        String manualPath = Environment.getManualFilePath();
        if (manualPath == null) {
            LOGGER.error("Could not find manual: " + manualPath);
            JOptionPane.showMessageDialog(getMainFrame(),
                Messages.getString("Main.manual-not-found.error"),
                Messages.getString("Main.error.dialog.title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // Failures from the open helper are logged and shown with their localized message.
            // They do not propagate.
            OpenFileHelper.openFile(manualPath);
        } catch (Exception e) {
            ViewUtils.logAndShowError(LOGGER,
                    getMainFrame(),
                    Messages.getMessage(
                            "Main.manual.open.error",
                            e.getLocalizedMessage()),
                            e);
        }
    }

    /**
     * event handler for the server configuration button
     * @param e : Action Event.
     */
    private void handleServerActionPerformed(final ActionEvent e) {
        // The dialog is created on first use and reused after that. Group visibility is set from
        // the license only at creation, so later license changes do not affect an existing dialog.
        if (serverConfDialog == null) {
            serverConfDialog = ServerConfDialog.construct(
                    getMainFrame(), false);
            serverConfDialog.setGroupsVisible(
                    Environment.getLicense().isGroupConf());
        }
        serverConfDialog.setVisible(true);
    }

    /**
     * Event handler for the troubleshoot option.
     * @param e : Action Event.
     */
    private void handleTroubleshootActionPerformed(final ActionEvent e) {
        // A new dialog is built each time, parented to whichever window is currently active.
        TroubleshootConfigDialog dialog =
            TroubleshootConfigDialog.construct(ViewUtils.getActiveWindow());
        dialog.setVisible(true);
    }

    /**
     * tab in tabbed pane changed
     * @param e ChangeEvent
     */
    private void handleTabbedPaneStateChanged(final ChangeEvent e) {
        // On a tab switch, the activity view shows the selected job of the newly shown tab. Any
        // tab other than jobPanel is treated as the hot folder tab.
        JTabbedPane pane = (JTabbedPane) e.getSource();
        if (pane.getSelectedComponent() == jobPanel) {
            activityViewPanel.setJob(jobPanel.getSelectedJob());
        } else {
            activityViewPanel.setJob(hotFolderPanel.getSelectedJob());
        }
    }

    /**
     * Opens the user log.
     * @param e ActionEvent
     */
    private void handleViewLogActionPerformed(final ActionEvent e) {
        try {
            // Open failures are logged and shown, and the application keeps running.
            OpenFileHelper.openFile(Environment.getUserLogFilePath());
        } catch (Exception ex) {
            ViewUtils.logAndShowError(LOGGER,
                    getMainFrame(),
                    Messages.getMessage(
                            "Main.log.open.error",
                            ex.getLocalizedMessage()),
                            ex);
        }
    }

    /**
     * The file chooser button pressed?
     * @param e ActionEvent
     */
    private void handleXferButtonActionPerformed(final ActionEvent e) {
        // Like the activity button: the watch folder view is hidden first, then the top card
        // switches to the file choosers.
        hideValdelin();
        ((CardLayout) contentPanel.getLayout()).
            show(contentPanel, choosersViewPanel.getName());
    }

    /**
     * Runs at the end of startup, once every panel and button exists and after initialize has
     * built the actions. It connects models, listeners and the menu, installs the exit check, and
     * shows the frame.
     */
    private void init() {
        // A license with zero accounts means a client installation. The server button is hidden
        // for clients, and appMenu.setClient receives the negation of isClient.
        final boolean isClient = Environment.getLicense().getAccounts() == 0;
        // The server action is enabled only when the configuration is writable, regardless of
        // client status.
        serverAction.setEnabled(Environment.isConfiguratorWritable());
        serverButton.setVisible(!isClient);
        activityViewPanel.setConfiguration(Context.getUiConf());
        // fileSelectionChanged is intentionally empty. Only chooser switches update the menu.
        choosersViewPanel.addChooserSelectionListener(
                new ChoosersViewPanel.ChoosersListener() {

            public void fileSelectionChanged(
                    final ChoosersViewPanel.ChoosersEvent pEvent) {
            }

            public void chooserChanged(
                    final ChoosersViewPanel.ChoosersEvent pEvent) {
                // The menu gets the opposite side's advanced transfer action. The left chooser
                // gets "advXferRight", and the right chooser gets "advXferLeft".
                appMenu.handleChooserChanged(
                    pEvent.getSelected(),
                    pEvent.isLeftChooser()
                    ? actionMap.get("advXferRight")
                        : actionMap.get("advXferLeft"));
            }
        });
        choosersViewPanel.setPeerManager(Context.getPeerManager());
        // Both handlers are registered on the shared event bus and unregistered in shutdownHelper.
        Context.getEventBus().register(mConnectorEventHandler);
        Context.getEventBus().register(mPeerManagerEventHandler);
        jobPanel.setXferManager(Context.getXferManager());
        // Both panels use the same pair of handlers. handleJobSelectionChanged decides which
        // panel's events count.
        jobPanel.addJobPanelListener(new JobPanel.JobPanelListener() {
            public void jobDoubleClicked(final JobPanel.JobPanelEvent e) {
                handleJobDoubleClicked(e);
            }

            public void jobSelectionChanged(
                    final JobPanel.JobPanelEvent e) {
                handleJobSelectionChanged(e);
            }
        });
        jobPanel.setViewDetailsAction(viewDetailsAction);

        hotFolderPanel.setXferManager(Context.getXferManager());
        hotFolderPanel.addJobPanelListener(new JobPanel.JobPanelListener() {
            public void jobDoubleClicked(final JobPanel.JobPanelEvent e) {
                handleJobDoubleClicked(e);
            }

            public void jobSelectionChanged(final JobPanel.JobPanelEvent e) {
                handleJobSelectionChanged(e);
            }
        });
        hotFolderPanel.setNewAction(actionMap.get("newHotFolder"));
        hotFolderPanel.setRefreshAction(
                Context.getRefreshHotFolderStatsAction());
        hotFolderPanel.setViewDetailsAction(viewDetailsAction);
        JFrame mainFrame = getMainFrame();
        // Sets the first title now, which needs choosersViewPanel, and the event handlers keep it
        // current afterwards.
        updateAppTitle();
        appMenu = new AppMenu(actionMap);
        mainFrame.setJMenuBar(appMenu);
        // The menu's exit goes through exit(EventObject), so the exit listener and handleCanExit
        // can veto it.
        appMenu.addExitListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                exit(new EventObject(getMainFrame()));
            }
        });
        appMenu.setViewLogAction(viewLogAction);
        appMenu.setHelpManualAction(manualAction);
        mTroubleshootAction.setEnabled(Environment.isConfiguratorWritable());
        appMenu.setHelpTroubleshootAction(mTroubleshootAction);
        appMenu.setClient(!isClient);
        // The initial menu state assumes the left chooser is selected, matching the right-side
        // action used in the chooser listener.
        appMenu.handleChooserChanged(choosersViewPanel.getLeftChooser(),
                actionMap.get("advXferRight"));
        // Registers handleCanExit as the framework's exit veto. willExit has nothing to do.
        addExitListener(new Application.ExitListener() {
            public boolean canExit(final EventObject e) {
                return handleCanExit(e);
            }
            public void willExit(final EventObject e) {
            }
        });
        // Puts the toolbar container into the main frame and displays it.
        show(toolBarContainerPanel);
        /*
         * initialize logoff handler once the main frame is shown.
         */
        try {
            // Installed only after the frame is shown, because the handler is given the main
            // frame. The returned handler is discarded, and any failure is logged without stopping
            // start-up.
            initializeLogoffHandler();
        } catch (Throwable t) {
            LOGGER.error("Unable to initialize the "
                    + "logoff handler: " + t);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Stack trace for: " + t, t);
            }
        }
    }

    @Override
    protected void initialize(final String[] args) {
        LOGGER.debug("initialize()");
        if (Environment.getSyslogger().isDebugEnabled()) {
            Environment.getSyslogger().debug(
                    "Asperascp (" + this.hashCode() 
                    + ")" + " initializing for "
                    + "user: " + Environment.getUserName());
        }
        // The shutdown hook is skipped when ui.debug is set. When installed, it returns early if a
        // normal shutdown already set mExiting. Otherwise it runs shutdownHelper(true), which ends
        // by halting the JVM.
        if (!Boolean.getBoolean(ASPERASCP_UI_DEBUG)) {
            Runtime.getRuntime().addShutdownHook(
                    new Thread(new Runnable() {
                        public void run() {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Running shut-down hook...");
                            }
                            if (mExiting) {
                                return;
                            }
                            LOGGER.info("Operating system"
                                    + " shutdown detected. Exiting...");
                            shutdownHelper(true);
                        }
                    }, "asperascp-exiter-th"));
        }
        // The license check is skipped in test mode.
        try {
            /*
             * Check if license valid, if not, open license settings
             * dialog
             */
            if (!Environment.getLicense().isValid()
                    && !Environment.isTestMode()) {
                // Without write rights the user cannot fix the license, so an error is shown and
                // the application exits. The return stops the rest of initialize.
                if (!Environment.isConfiguratorWritable()) {
                    String msg = Messages.getString("Main."
                            + "license.invali"
                            + "d.no-right.er"
                            + "ror");
                    ViewUtils.logAndShowError(LOGGER, getMainFrame(), msg);
                    exit();
                    return;
                } else {
                // Sets a window icon before the modal license dialog opens. startup later sets the
                // full icon list.
                getMainFrame().setIconImage(Toolkit.getDefaultToolkit()
                        .getImage(getClass().getResource("/app16.png")));
                LicenseDialog licenseDialog =
                    new LicenseDialog(getMainFrame(), true);
                licenseDialog.setLicense(Environment.getLicense());
                licenseDialog.setNewMode(true);
                licenseDialog.setVisible(true);
                // Cancelling the license dialog exits the application before Context is
                // initialized.
                if (licenseDialog.isCancel()) {
                    exit();
                    return;
                }
                }
            }
            // The proxy system property is cleared before Context.init runs.
            System.clearProperty("java.net.useSystemProxies");
            try {
                // A failure is logged here and rethrown to the outer catch, which shows it and
                // exits.
                Context.init(getMainFrame());
            } catch (Exception ex) {
                LOGGER.error("Error while "
                        + "initializing context, application may not run "
                        + "as expected: " + ex.getLocalizedMessage(), ex);
                throw ex;
            }

            // Copies every action from the Actions object's map into the application-wide action
            // map, one key at a time, so the shared actions can be found there.
            Actions actions = new Actions(this);
            // Merge the common actions into the application action map
            ApplicationActionMap actionsAap = getContext()
                .getActionMap(actions);
            ApplicationActionMap aap = getContext()
                .getActionMap();
            for (Object key : actionsAap.allKeys()) {
                aap.put(key, actionsAap.get(key));
            }
            // This map is used later for lookups by key, such as "advXferRight", "newHotFolder"
            // and "showConnectionsDialog".
            actionMap = getContext().getActionMap(this);
            ResourceMap resMap = getContext().getResourceMap();
            // Each action reads its display properties from "Main.<name>.Action.*" in the
            // application resource map, through MainAction.
            manualAction = new MainAction("manual", resMap) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    handleManualActionPerformed(e);
                }
            };
            serverAction = new MainAction("server-conf", resMap) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    handleServerActionPerformed(e);
                }
            };
            mTroubleshootAction = new MainAction("troubleshoot", resMap) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    handleTroubleshootActionPerformed(e);
                }
            };
            viewDetailsAction = new MainAction("view-details", resMap) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Clicks the toggle button rather than switching cards directly, so the
                    // button's selection and the shown card stay in step.
                    detailsViewButton.doClick();
                }
            };
            viewLogAction = new MainAction("view-logs", resMap) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    handleViewLogActionPerformed(e);
                }
            };
            //call mac launch handler AFTER we loaded all the i18n
            //parameters for the actions..
            MacEventHandler macEventHandler = new MacEventHandler(actions);
            // Registered only after all actions exist, because the handler is given the Actions
            // object.
            macEventHandler.registerForMacOSXEvents();
        } catch (Throwable t) {
            // Any failure during initialization, including a rethrown Context error, shows a
            // dialog and exits.
            logAndExit(Messages.getString("Main.initialize.error"), t);
        }
    }

    /**
     * Initialize logoff handler on Windows.
     * @return EndWindowsSessionHandler or null
     */
    private EndWindowsSessionHandler initializeLogoffHandler() {
        // Installed only on Windows, and only when the property that disables it is not set.
        // Otherwise the method returns null.
        if (MiscUtils.isWindows() && ! Boolean
                .getBoolean(ASPERASCP_NO_WIN_SESSION_HANDLER)) {
            EndWindowsSessionHandler.EndWindowsSessionListener logoff =
                new EndWindowsSessionHandler.EndWindowsSessionListener() {
                public void logOffCancelled() {
                    // A cancelled logoff takes the normal exit path, so the exit prompts still
                    // apply.
                    exit(new EventObject(this));
                }

                public void exitApplication() {
                    // The session is ending, so the hook-style shutdown runs. Transfers are
                    // stopped and the JVM halts, but the configuration files are not saved.
                    shutdownHelper(true);
                }

                public void errorOccurred(final Throwable pTh) {
                    LOGGER.error("Windows session listener"
                            + " error: " + pTh);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Stack trace for: " + pTh, pTh);
                    }
                }

                public boolean canExit() {
                    // Uses the sentinel event so handleCanExit answers without opening a dialog.
                    // The answer is false whenever transfers are active or scheduled.
                    return handleCanExit(END_WIN_SESSION);
                }
            };
            return new EndWindowsSessionHandler(getMainFrame(), logoff);
        }
        return null;
    }

    private void logAndExit(final String p_Message, 
                final Throwable t) {
        // The summary is the localized message, or the full stack trace when there is none. It is
        // formatted together with the caller's message, and then the printed stack trace is
        // appended as UTF-8 text.
        String err = t.getLocalizedMessage();
        if (err == null) {
            err = ExceptionUtils.getFullStackTrace(t);
        }
        err = Messages.getMessage("Main.log-and-exit.error", p_Message, err);
        if (t != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos, true, "UTF-8");
                t.printStackTrace(ps);
                err += "\n\nException:\n"
                        + new String(baos.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        Object errMsg = err;
        // Text over 120 characters is shown in a wrapped, read-only text area inside a 700x450
        // scroll pane. Shorter text is shown as a plain string. With the stack trace appended, the
        // text is usually long.
        int maxLen = 120;
        if (err.length() > maxLen) {
            JTextArea ta = new JTextArea();
            ta.setLineWrap(true);
            ta.setText(err);
            ta.setEditable(false);
            JScrollPane pane = new JScrollPane(ta,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            pane.setPreferredSize(new Dimension(700, 450));
            errMsg = pane;
        }
        JOptionPane.showMessageDialog(getMainFrame(), 
                    errMsg,
                    Messages.getString(
                            "Main.error.dialog.title"),
                    JOptionPane.ERROR_MESSAGE);
        // The text is logged after the dialog closes, and then the application exits.
        LOGGER.error(err, t);
        exit();
    }

    @Override
    protected void ready() {
        LOGGER.debug("ready()");
        // Logged to the syslog at info level, with this instance's hash code and the user name.
        if (Environment.getSyslogger().isInfoEnabled()) {
            Environment.getSyslogger().info(
                    "Asperascp (" + this.hashCode() 
                    + ")" + " started for user: "
                    + Environment.getUserName());
        }
        // The framework's ready runs first. Then the saved job orders are loaded and submitted. A
        // failure is logged and shown, but the application keeps running.
        super.ready();
        try {
            Context.getXferManager().loadAndSubmitJobOrders();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            ViewUtils.logAndShowError(LOGGER, getMainFrame(),
                    Messages.getString("Main.transfers.load.error"));
        }
        // A frame under 50 pixels tall is packed to its preferred 960x720 size and centered on the
        // screen.
        if (getMainFrame().getSize().height < 50) {
            getMainFrame().pack();
            getMainFrame().setLocationRelativeTo(null);
        }
        QaInstrumentation.ensureNamedFields(this, true);

    }

    //delegates to the app-specific shutdown
    @Override
    protected void shutdown() {
        // The framework's shutdown goes through the full save path.
        shutdownHelper(false);
    }

    /**
     * App specific shutdown.
     * @param pShutdownHook : true if shutdown called by shutdown hook
     */
    private void shutdownHelper(final boolean pShutdownHook) {
        System.out.println("Shutting down ..");
        // Set first, so a shutdown hook that fires later returns without running a second
        // shutdown.
        mExiting = true;
        // When Context was never initialized, there is nothing to save. The framework shutdown
        // still runs on the normal path.
        if (!Context.isInitialized()) {
            if (!pShutdownHook) {
                super.shutdown();
            }
            return;
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("asperascp shutting down ..");
        }
        if (Environment.getSyslogger().isInfoEnabled()) {
            Environment.getSyslogger().info(
                    "Asperascp (" + this.hashCode() 
                    + ")" + " shutting down for user: "
                    + Environment.getUserName());
        }
        Context.getEventBus().unregister(mConnectorEventHandler);
        Context.getEventBus().unregister(mPeerManagerEventHandler);

        // Only on the normal path: the left chooser's current directory is saved, and the
        // connected peer is updated when the right chooser has a connector.
        if (choosersViewPanel != null && !pShutdownHook) {
            Context.getUiConf().setLastLocalDirectory(
                    choosersViewPanel
                .getLeftChooser().getCurrentDirectory().getPath());
            IConnector c =
                choosersViewPanel.getRightChooser().getConnector();
            if (c != null) {
                Context.getPeerManager().updatePeer(
                        choosersViewPanel.getConnPanel()
                    .getConnectorPeer(false));
            }
        }
        /*
          * Stop running and retrying transfers
          */
        for (Job job : Context.getXferManager().getJobs()) {
            // Stops only MyXferJob instances in the RUNNING or RETRYING state. Scheduled and
            // finished jobs are left as they are.
            if (job.getStatus() == Job.Status.RETRYING
                        || job.getStatus() == Job.Status.RUNNING) {
                if (job instanceof MyXferJob) {
                    Context.getXferManager().stopJob(job);
                }
            }
        }
        // Peers are updated on both paths.
        Context.getPeerManager().updatePeers();
        // On the normal path, the hot folder settings, the shared and user configurations and the
        // job orders are saved before the framework shutdown. On the hook path, halt(0) ends the
        // JVM immediately, without running the other shutdown hooks.
        if (!pShutdownHook) {
            Helpers.saveHotFolderConf();
            Context.saveConf(
                    Context.ConfE.SHARED,
                    getMainFrame());
            Context.saveConf(
                    Context.ConfE.USER,
                    getMainFrame());
            Helpers.saveXferJobOrders(getMainFrame());
            super.shutdown();
        } else {
            LOGGER.info("Forcing Java runtime to halt");
            Runtime.getRuntime().halt(0);
        }
    }

    @Override
    protected void startup() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("asperascp startup...");
        }
        try {
            // Window icons are set everywhere except Mac.
            if (!MiscUtils.isMac()) {
                LinkedList<Image> iconList =
                    new LinkedList<Image>();
                iconList.add(Toolkit.getDefaultToolkit().
                        getImage(getClass().getResource("/app16.png")));
                iconList.add(Toolkit.getDefaultToolkit().
                        getImage(getClass().getResource("/app24.png")));
                iconList.add(Toolkit.getDefaultToolkit().
                        getImage(getClass().getResource("/app32.png")));
                iconList.add(Toolkit.getDefaultToolkit().
                        getImage(getClass().getResource("/app48.png")));
                iconList.add(Toolkit.getDefaultToolkit().
                        getImage(getClass().getResource("/app128.png")));
                final Image icon256 =
                    Toolkit.getDefaultToolkit().
                        getImage(getClass().getResource("/app256.png"));
                iconList.add(icon256);
                // setIconImages is looked up by reflection. If the call fails, only the 256-pixel
                // icon is set.
                try {
                    //setIconImages NOT
                    //available before Java 6
                    getMainFrame().getClass()
                        .getMethod("setIconImages", List.class).
                                    invoke(getMainFrame(), iconList);
                } catch (Exception e) {
                    LOGGER.debug("setIconImages failed (Java 6 required): "
                            + e.getLocalizedMessage());
                    //add only this one, if setIconImages is
                    //not available
                    getMainFrame().setIconImage(icon256);
                }
            }
            //Remember windows classic state
            sWindowsClassicLAF = isWindowsClassicLAF();
            // Sets the frame's preferred size to 960x720. ready packs the frame to this size when
            // it comes up too small.
            getMainFrame().setPreferredSize(new Dimension(960, 720));
            //create valdelin tool
            if (!Environment.isClient()) {
                // The watch folder controller exists only for non-client environments. The null
                // checks in the view handlers depend on this.
                mWfController = new WfController(
                        getMainFrame(),
                        Context.getXferManager().getFaspManager());
            }
            // tool bar panel creation
            toolBarContainerPanel = new JPanel();
            // The toolbar sits in the north. The center holds either the split pane or the watch
            // folder view, and the button handlers swap between them.
            toolBarContainerPanel.setLayout(new BorderLayout());

            // The button group keeps the view toggle buttons mutually exclusive.
            ButtonGroup buttonGroup = new ButtonGroup();

            // tool bar
            JToolBar toolBar = new JToolBar();
            toolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH,
                        Borders.createEmptyBorder(
                                LookAndFeel.RELATED_MARGIN)));
            toolBar.setFloatable(false);
            toolBarContainerPanel.add(toolBar, BorderLayout.NORTH);

            /* Transfers view button */
            JToggleButton xferViewButton = new AsToolbarToggleButton();
            xferViewButton.setName("transferViewButton");
            xferViewButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    handleXferButtonActionPerformed(e);
                }
            });
            // The transfers button starts selected, which matches the choosers card that
            // CardLayout shows first.
            xferViewButton.setSelected(true);
            xferViewButton.setText(
                    Messages.getString("Main.xfer-view.button"));
            xferViewButton.setToolTipText(Messages.getString(
                                "Main"
                                + ".xfer-view"
                                + ".tooltip"));
            // Every toolbar button gets the same small font with the text under the icon.
            applyToolbarButtonStyle(xferViewButton);
            toolBar.add(xferViewButton);
            buttonGroup.add(xferViewButton);
            /* Details view button */
            detailsViewButton = new AsToolbarToggleButton();
            detailsViewButton.setName("detailsViewButton");
            detailsViewButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    handleActivityButtonActionPerformed(e);
                }
            });
            detailsViewButton.setText(
                    Messages.getString("Main.details-view.button"));
            detailsViewButton.setToolTipText(
                Messages.getString("Main.details-view.tooltip"));
            applyToolbarButtonStyle(detailsViewButton);
            toolBar.add(detailsViewButton);
            buttonGroup.add(detailsViewButton);
            /* Watch folders view button */
            if (!Environment.isClient()) {
                valdelinViewButton = new AsToolbarToggleButton();
                valdelinViewButton.setName("valdelinViewButton");
                valdelinViewButton.addActionListener(
                    new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        handleValdelinButtonActionPerformed();
                    }
                });
                valdelinViewButton.setText(
                    Messages.getString("Main"
                        + ".wat"
                        + "ch"
                        + "fol"
                        + "der"
                        + "s-"
                        + "vie"
                        + "w."
                        + "but"
                        + "ton"));
                valdelinViewButton.setToolTipText(
                    Messages.getString("Main"
                        + ".wat"
                        + "ch"
                        + "fol"
                        + "der"
                        + "s-"
                        + "vie"
                        + "w.t"
                        + "oolt"
                        + "ip"));
                applyToolbarButtonStyle(valdelinViewButton);
                toolBar.add(valdelinViewButton);
                buttonGroup.add(valdelinViewButton);
            }

            // Horizontal glue pushes the following buttons to the right end of the toolbar.
            toolBar.add(Box.createHorizontalGlue());

            /* Connections button */
            JButton connectionsButton = new AsToolbarButton();
            connectionsButton.setName("connectionsButton");
            // The action is set before the text, so the explicit text replaces the name taken from
            // the action.
            connectionsButton.setAction(actionMap.get("showConnectionsDialog"));
            connectionsButton.setText(
                Messages.getString("Main.connections.button"));
            applyToolbarButtonStyle(connectionsButton);
            toolBar.add(connectionsButton);

            /* Server button */
            serverButton = new AsToolbarButton();
            serverButton.setName("serverButton");
            // Uses the action built in initialize, so startup depends on initialize having
            // completed.
            serverButton.setAction(serverAction);
            serverButton.setText(Messages.getString("Main"
                    + ".ser"
                    + "ver"
                    + "-co"
                    + "nfi"
                    + "gura"
                    + "tion"
                                + ".but"
            + "to"
            + "n"));
            applyToolbarButtonStyle(serverButton);
            toolBar.add(serverButton);

            /* Preferences button */
            JButton preferencesButton = new AsToolbarButton();
            preferencesButton.setName("preferencesButton");
            // The preferences action is looked up in Context's action map by its action class.
            preferencesButton.setAction(Context.getActionMap().get(
                Context.ShowPrefDialogAction.class));
            preferencesButton.setText(
                Messages.getString(
                    "Main"
                    + ".pr"
                    + "ef"
                    + "er"
                    + "en"
                    + "ce"
                    + "s.b"
                    + "utt"
                    + "on"));
            applyToolbarButtonStyle(preferencesButton);
            toolBar.add(preferencesButton);

            // Split pane that contains file choosers and jobs panel
            mTransferSplitPane = new BorderlessDividerSplitPane();
            // The top pane gets 66% of any extra height. For example, 300 extra pixels go roughly
            // 198 to the choosers or activity view and 102 to the job list.
            mTransferSplitPane.setResizeWeight(0.66);
            mTransferSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            mTransferSplitPane.setName("splitPane");
            mTransferSplitPane.setBorder(Borders.createEmptyBorder(
                        LookAndFeel.MARGIN));
            mTransferSplitPane.setDividerSize(LookAndFeel.MARGIN);
            toolBarContainerPanel.add(mTransferSplitPane, BorderLayout.CENTER);

            // Panel that changes the view of its content when either button
            // is clicked
            contentPanel = new JPanel();
            // Cards are keyed by component name. The first card added, the choosers, is shown
            // initially.
            contentPanel.setLayout(new CardLayout());

            mTransferSplitPane.setLeftComponent(contentPanel);

            // Choosers view panel
            choosersViewPanel = new ChoosersViewPanel();
            choosersViewPanel.setName("choosersPanel");
            contentPanel.add(choosersViewPanel,
                choosersViewPanel.getName());
            // Activity details view panel
            activityViewPanel = new ActivityViewPanel();
            activityViewPanel.setName("tabActivityDetailsPanel");
            contentPanel.add(activityViewPanel,
                activityViewPanel.getName());

            // The tab listener keeps the activity view in step with the selected tab's job.
            tabbedPane = new JTabbedPane();
            tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(final ChangeEvent e) {
                    handleTabbedPaneStateChanged(e);
                }
            });
            jobPanel = new JobPanel();
            tabbedPane.addTab(Messages.getString("Main.transfers.tab"),
                null, jobPanel, null);
            hotFolderPanel = new HotFolderPanel();
            tabbedPane.addTab(Messages.getString("Main.hot-folders.tab"),
                null, hotFolderPanel, null);
            // Without hot folders, jobPanel is placed directly and the tabbed pane is not shown.
            mTransferSplitPane.setRightComponent(
                    Environment.isHotFoldersEnabled() ? tabbedPane : jobPanel);
            // init runs only after every field it uses has been created above.
            init();
            // At trace level only: logs the resource map's bundle names and keys, and tries one
            // sample key lookup. A lookup error is logged and does not stop start-up.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Dumping "
                        + "resourc" + "e ma"
                        + "p -");
                ResourceMap rm = getContext().getResourceManager()
                            .getResourceMap();
                LOGGER.trace(
                        "All b"
                        + "undl"
                        + "e na"
                        + "mes: "
                        + rm.getBundleNames());
                LOGGER.trace(
                        "Al"
                        + "l k"
                        + "ey"
                        + "s: "
                        + rm.keySet());
                String key = "con"
                    + "nect"
                    + "ions"
                    + "Button.i"
                    + "con";
                try {
                    Object r = rm.getObject(key, Object.class);
                    LOGGER.trace(
                            "F"
                            + "or "
                            + "key"
                            + " <"
                            + key + "> "
                            + "fou"
                            + "nd"
                            + ":" + " " + r);
                } catch (Throwable t) {
                    LOGGER.error("While retr"
                            + "iev"
                            + "ing "
                            + "res"
                            + "our"
                            + "ce" 
                            + ": " + key, t);
                }
            }
        } catch (Throwable t) {
            // Any failure while building the window shows an error dialog and exits.
            logAndExit(Messages.getString("Main.failed-to-launch.error"), t);
        }
    }

    /**
     * sets style of toolbar buttons.
     * @param b button to change style for
     */
    private static void applyToolbarButtonStyle(final AbstractButton b) {
        // Uses the small font and places the text centered below the icon.
        b.setFont(LF.SMALL_FONT);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    /**
     * Volatile because the shutdown hook reads it on its own thread, while shutdownHelper sets it
     * on the thread running the shutdown.
     */
    private volatile boolean mExiting;

    /**
     * Updates the title of the application.
     */
    private void updateAppTitle() {
        // When the connection panel has a current peer, the title combines that peer's display
        // name with the product name through a formatted message. Otherwise the title is the
        // product name alone.
        Peer peer = choosersViewPanel.getConnPanel()
            .getConnectorPeer(false);
        String title;
        if (peer != null) {
            title = Messages.getMessage("Main.main-frame.title",
                    peer.getDisplayName(),
                    Environment.getProductInfo().getName());
        } else {
            title = Environment.getProductInfo().getName();
        }
        getMainFrame().setTitle(title);
    }
}
