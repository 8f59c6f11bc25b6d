/*
 * Builds and holds the application's shared state in static fields and hands it out through static
 * getters, so the windowed and headless runs go through the same setup. init must run first. It
 * loads the UI configuration, creates the preference objects through a Guice injector, and builds
 * the mailer, template list, key pair list, peer manager, transfer manager, subscription manager
 * and, when enabled, the hot folder manager, in that order. Listeners on templates and key pairs
 * refuse deletion or unsharing while peers or hot folders use them, and rewrite the hot folder
 * configuration after related changes. Preference actions reload, edit and save both configuration
 * files.
 */
package calsalor;

import solrafen.faspmanager.Environment;
import solrafen.faspmanager.Session;
import solrafen.frameworks.ui.res.MessagesUtils;
import solrafen.frameworks.ui.swing.SwingEventBus;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.AsResult;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.persistence.PersistentClass;

import com.google.inject.Guice;
import com.google.inject.Injector;

import connection.ConnectionProvider;
import connection.ConnectionProviderImpl;
import connection.Peer;
import connection.PeerManager;
import connection.ats.AtsSubscriptionManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import keys.KeyPair;
import keys.KeyPairList;
import keys.KeyPairListDialog;
import keys.KeyPairListDialogAction;

import mail.Mailer;
import mail.Template;
import mail.TemplateList;

import model.Configuration;

import org.jdesktop.application.Application;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.AdminPref;
import pref.AdminPrefDialog;
import pref.PrefModule;
import pref.UserPref;
import pref.UserPrefDAO;
import pref.UserPrefDialog;

import proxy.Proxy;

import remote.Connector;

import resources.LF;

import xfer.HotFolderManager;
import xfer.MyHotFolderJob;
import xfer.XferManager;
import xfer.view.HotFolderDialog;

/**
 * Holds application state and full context (including static AS objects). Acts
 * as a service locator, initialization handler and provider of global state.<br>
 * Allows the non-GUI variant of the application to use the same setup procedure
 * as the GUI run of the application.
 */
public final class Context {
    /**
     * Identifies which configuration file is meant: the shared one or the user one.
     */
    public static enum ConfE {
        /**
         * saveConf writes the shared file through saveProperties for SHARED and the user file
         * through saveUserProperties for USER.
         */
        SHARED, USER
    }

    /**
     * Registered on the UI configuration at the end of its first load in init. Errors from either
     * the shared or the user file lead to the same dialog, and change events are ignored.
     */
    private static class ConfListenerImpl implements Configuration.ConfListener {
        /**
         * The dialog owner comes from getMainFrame, which hands back a new unshown frame when no
         * main frame was given to init. In test mode the error is dropped without a dialog or log
         * entry.
         */
        private static void handleConfError(Configuration.ConfEvent pE) {
            if (!resources.Environment.isTestMode()) {
                JOptionPane.showMessageDialog(getMainFrame(), pE.getError(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        @Override
        public void confChanged(Configuration.ConfEvent pE) {}

        @Override
        public void confError(Configuration.ConfEvent pE) {
            handleConfError(pE);
        }

        @Override
        public void userConfChanged(Configuration.ConfEvent pE) {}

        @Override
        public void userConfError(Configuration.ConfEvent pE) {
            handleConfError(pE);
        }
    }

    /**
     * Attached to the key pair list model and to each key already present in init. It listens to
     * the vetoable properties willDelete and shared and the bound properties identity and exists;
     * these four names must match those registered in intervalAdded and init.
     */
    private static class KeyPairListener implements VetoableChangeListener, ListDataListener,
                                                PropertyChangeListener {
        @SuppressWarnings("rawtypes")
        @Override
        public void contentsChanged(ListDataEvent e) {}

        /**
         * Runs for any change of exists; the new value is not inspected. All four registrations
         * are removed first, so the key sends no further events here. The hot folder configuration
         * is then rewritten only if hot folders are still associated with the key.
         */
        private void handlePropertyChangeExists(PropertyChangeEvent evt) {
            KeyPair key = (KeyPair) evt.getSource();
            key.removeVetoableChangeListener("willDelete", this);
            key.removeVetoableChangeListener("shared", this);
            key.removePropertyChangeListener("identity", this);
            key.removePropertyChangeListener("exists", this);

            List<MyHotFolderJob> hfs = Helpers.getAssociatedHotFolders(key);

            if (hfs.size() > 0) {
                // the veto on deletion should normally prevent this case,
                // so it is logged
                LOGGER.warn("SSH keys deleted for two hot folders: " + PrintUtils.stringFromArray(hfs.toArray(), ", "));
                Helpers.saveHotFolderConf();
            }
        }

        /**
         * With no associated hot folder the renamed key causes no write; with one or more, the
         * whole hot folder configuration is saved once.
         */
        private void handlePropertyChangeIdentity(PropertyChangeEvent evt) {
            List<MyHotFolderJob> hfs = Helpers.getAssociatedHotFolders((KeyPair) evt.getSource());
            if (hfs.size() > 0) {
                Helpers.saveHotFolderConf();
            }
        }

        /**
         * Only a change away from shared is checked. The test is reference equality with
         * Boolean.TRUE, so any other new value goes on to the dependency check.
         */
        private void handleVetoableChangeShared(PropertyChangeEvent evt) throws PropertyVetoException {
            if (evt.getNewValue() == Boolean.TRUE) {
                return; // shared - everything is OK
            }

            KeyPair key = (KeyPair) evt.getSource();
            // Unsharing looks only at shared peers, while deletion below looks at all peers
            // associated with the key.
            List<Peer> assocPeers = Helpers.getAssociatedSharedPeers(key);
            List<MyHotFolderJob> assocHF = Helpers.getAssociatedHotFolders(key);
            if ((assocPeers.size() == 0) && (assocHF.size() == 0)) {
                return; // not shared and not in use - so everything is OK
            }
            // With one peer and one hot folder, the list holds two lines, peers first, which the
            // message key wraps together with the key identity.
            String message = Context.createListMessage(assocPeers, assocHF);
            message = Messages.getMessage("Context.ssh-key.unshare.in-use.error", key.getIdentity(), message);

            JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), message,
                    Messages.getString("Context.ssh-key.unshare.in-use.error.title"),
                    JOptionPane.ERROR_MESSAGE);

            // The exception goes back to the code firing the vetoable change, which is how the
            // unsharing is refused; for keys the user gets only an error, with no option to go
            // ahead.
            throw new PropertyVetoException("Dependencies prevented unsharing", evt);
        }

        /**
         * Only a new value of Boolean.FALSE, by reference, is let through at once; any other value
         * is treated as a pending deletion and checked for users.
         */
        private void handleVetoableChangeWillDelete(PropertyChangeEvent evt) throws PropertyVetoException {
            if (evt.getNewValue() == Boolean.FALSE) {
                       return; // not deleting - GUI should allow dialog op to proceed
            }

            KeyPair key = (KeyPair) evt.getSource();
            List<Peer> assocPeers = Helpers.getAssociatedPeers(key);
            List<MyHotFolderJob> assocHF = Helpers.getAssociatedHotFolders(key);
            if ((assocPeers.size() == 0) && (assocHF.size() == 0)) {
                return; // not in use - so everything is OK
            }
            String message = Context.createListMessage(assocPeers, assocHF);
            message = Messages.getMessage("Context.ssh-key.delete.in-use.error",
                                     key.getIdentity(), message);
            JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), message,
                    Messages.getString("Context.ssh-key.delete.in-use.error.title"),
                    JOptionPane.ERROR_MESSAGE);

            throw new PropertyVetoException("Dependencies prevented deletion", evt);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void intervalAdded(ListDataEvent e) {
            // Only the element at index0 gets listeners, so an event covering several added
            // elements wires just the first of them.
            ListModel<KeyPair> model = (ListModel) e.getSource();
            KeyPair key = model.getElementAt(e.getIndex0());
            key.addVetoableChangeListener("willDelete", this);
            key.addVetoableChangeListener("shared", this);
            key.addPropertyChangeListener("identity", this);
            key.addPropertyChangeListener("exists", this);
        }

        /**
         * Listeners are not detached here; that happens in the exists handler.
         */
        @SuppressWarnings("rawtypes")
        @Override
        public void intervalRemoved(ListDataEvent e) {}

        /**
         * Only identity and exists are registered as bound properties, so other names should not
         * arrive; with assertions disabled they are ignored.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("identity")) {
                handlePropertyChangeIdentity(evt);
            } else if (evt.getPropertyName().equals("exists")) {
                handlePropertyChangeExists(evt);
            } else {
                assert false : evt;
            }
        }

        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            if (evt.getPropertyName().equals("willDelete")) {
                handleVetoableChangeWillDelete(evt);
            } else if (evt.getPropertyName().equals("shared")) {
                handleVetoableChangeShared(evt);
            } else {
                assert false : evt;
            }
        }
    }

    /**
     * Registered on the user preferences in init. Whichever of the two cap properties changes, the
     * current value is read back from the preferences, not from the event, and pushed to the
     * transfer manager; all other properties are ignored.
     */
    private static class PrefListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            if (pEvt.getPropertyName().equals("concurrentDownCap")) {
                Context.xferManager.setConcurrentDownCap(Context.sUserPref.getConcurrentDownCap());
            } else if (pEvt.getPropertyName().equals("concurrentUpCap")) {
                Context.xferManager.setConcurrentUpCap(Context.sUserPref.getConcurrentUpCap());
            }
        }
    }

    /**
     * Reloads the configuration, refreshes the admin dialog and shows it. After setVisible returns
     * it saves the user preferences, then the user and shared files, and then commits the
     * configuration.
     */
    public static class ShowAdminPrefDialogAction extends CalsalorAction {
        public ShowAdminPrefDialogAction() {
            super(Context.class.getSimpleName(), "show-admin-pref", ADMIN_ICON);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            try {
                // A failed reload is only logged; the dialog still opens with the values already
                // in memory.
                Context.uiConf.load();
            } catch (IOException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            Context.sAdminPrefDialog.refreshModel();
            Context.sAdminPrefDialog.setVisible(true);
            Context.sUserPrefDAO.save(Context.sUserPref); // keep any old user
                                                          // prefs.

            saveConf(ConfE.USER, null);
            // Both saves pass a null parent, so any warning or error dialog is owned by the active
            // window.
            saveConf(ConfE.SHARED, null);
            getUiConf().commit();
        }
    }

    /**
     * Same reload, show and save sequence as the admin action, but the user preferences are not
     * saved through the DAO here. In headless runs the dialog field stays null.
     */
    public static class ShowPrefDialogAction extends CalsalorAction {
        /** Creates a new instance of ShowPrefDialogAction */
        public ShowPrefDialogAction() {
            super(Context.class.getSimpleName(), "show-pref");
            putValue(Action.MNEMONIC_KEY, new Integer(java.awt.event.KeyEvent.VK_P));
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            try {
                Context.uiConf.load();
            } catch (IOException e1) {
                LOGGER.error(e1.getLocalizedMessage(), e1);
            }
            Context.sUserPrefDialog.refreshModel();
            Context.sUserPrefDialog.setVisible(true);

            saveConf(ConfE.USER, null);
            saveConf(ConfE.SHARED, null);
            getUiConf().commit();
        }
    }

    /**
     * Listener for all template events occurring in calsalor.<br>
     * Dependent objects:
     * <ol>
     * <li> peers marked to use the template</li>
     * <li> hot folders marked to use the template</li>
     * <li> shared state of the template</li>
     * </ol>
     */
    private static class TemplateListener
                                implements VetoableChangeListener, ListDataListener, PropertyChangeListener {
        /** Does nothing. */
        @SuppressWarnings("rawtypes")
        @Override
        public void contentsChanged(ListDataEvent e) {}

        /**
         * Removes any remaining associations between the deleted template and
         * hot folders and sets the default template.
         *
         * @param evt
         *            Property change event.
         */
        private void handlePropertyChangeExists(PropertyChangeEvent evt) {
            // All five registrations made in intervalAdded or init are removed, so a removed
            // template sends no more events here.
            Template template = (Template) evt.getSource();
            template.removeVetoableChangeListener("willDelete", this);
            template.removeVetoableChangeListener("shared", this);
            template.removePropertyChangeListener("exists", this);
            template.removePropertyChangeListener("name", this);
            template.removePropertyChangeListener("shared", this);

            List<MyHotFolderJob> hfs = Helpers.getAssociatedHotFolders(template);
            for (MyHotFolderJob hf : hfs) {
                // Each associated hot folder falls back to the list's default template; the
                // configuration is written once after the loop and only if at least one folder
                // changed.
                hf.setMailTemplate(Context.getTemplateList().getDefaultTemplate());
            }
            if (hfs.size() > 0) {
                Helpers.saveHotFolderConf();
            }
        }

        /**
         * Saves the hot folder configuration if hot folders use the renamed
         * template.
         *
         * @param evt
         *            Property change event.
         */
        private void handlePropertyChangeName(PropertyChangeEvent evt) {
            List<MyHotFolderJob> hfs = Helpers.getAssociatedHotFolders((Template) evt.getSource());
            if (hfs.size() > 0) {
                Helpers.saveHotFolderConf();
            }
        }

        /**
         * Resets the template of the associated hot folders to the default one
         * when the template is unshared.
         *
         * @param evt
         *            Property change event.
         */
        private void handlePropertyChangeShared(PropertyChangeEvent evt) {
            // Runs after the vetoable shared check has passed. Only hot folders are reset to the
            // default template here; associated peers are not changed by this listener.
            if (evt.getNewValue() == Boolean.TRUE) {
                return; // shared - everything is OK
            }

            List<MyHotFolderJob> hfs = Helpers.getAssociatedHotFolders((Template) evt.getSource());
            for (MyHotFolderJob hf : hfs) {
                hf.setMailTemplate(Context.getTemplateList().getDefaultTemplate());
            }
            if (hfs.size() > 0) {
                Helpers.saveHotFolderConf();
            }
        }

        /**
         * Requests confirmation from the user before unsharing an in-use
         * template.
         *
         * @param evt
         *            Vetoable change event.
         *
         * @throws PropertyVetoException
         *             if the user cancels the unsharing
         */
        private void handleVetoableChangeShared(PropertyChangeEvent evt) throws PropertyVetoException {
            if (evt.getNewValue() == Boolean.TRUE) {
                return; // shared - everything is OK
            }

            Template template = (Template) evt.getSource();
            // Unsharing is checked against shared peers only, deletion against all associated
            // peers.
            List<Peer> assocPeers = Helpers.getAssociatedSharedPeers(template);
            List<MyHotFolderJob> assocHF = Helpers.getAssociatedHotFolders(template);
            if ((assocPeers.size() == 0) && (assocHF.size() == 0)) {
                return; // not shared and not in use - so everything is OK
            }
            String message = Context.createListMessage(assocPeers, assocHF);

            String confirmQuestion = getConfirmationMessage(false, assocPeers, assocHF);

            message = Messages.getMessage("Context.template.unshare.in-use.confirm.message",
                    template.getName(), message, confirmQuestion);

            // Any answer other than Yes, including closing the dialog, vetoes the unsharing. The
            // dialog has a null parent, so Swing picks its default owner.
            if (JOptionPane.showConfirmDialog(null, message,
                    Messages.getString("Context.template.unshare.in-use.confirm.title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                throw new PropertyVetoException("User canceled unsharing", evt);
            }
        }

        /**
         * Returns the confirmation question for a template that is in use by
         * peers and/or hot folders.
         *
         * @param pDelete
         *            Indicates if the user is about to delete a template.
         * @param assocPeers
         *            a list of peers that use the template
         * @param assocHF
         *            a list of hot folders that use the template
         *
         * @return the question
         */
        private String getConfirmationMessage(boolean pDelete, List<Peer> assocPeers,
                                                List<MyHotFolderJob> assocHF) {
            // The key prefix is built from the action, e.g.
            // Context.template.delete.in-use.confirm.question. for a deletion.
            String prefix;
            {
                String internal = pDelete ? "delete." : "unshare.";
                prefix = "Context.template." + internal + "in-use.confirm.question.";
            }
            String confirmQuestion;
            int count = assocPeers.size() + assocHF.size();

            // This first choice survives only when more than one item is in use and both peers and
            // hot folders are present; the branches below otherwise replace it.
            confirmQuestion = (count > 1)
                              ? Messages.getString(prefix + "multiple")
                              : Messages.getString(prefix + "single");

            // Traces: two peers and no hot folders give multiple.connection; one peer and one hot
            // folder keep multiple; no peers and one hot folder give single.hot-folder. Callers
            // return before this when both lists are empty.
            if (count > 1) {
                if (assocPeers.size() == 0) {
                    confirmQuestion = Messages.getString(prefix + "multiple.hot-folder");
                }
                if (assocHF.size() == 0) {
                    confirmQuestion = Messages.getString(prefix + "multiple.connection");
                }
            } else {
                confirmQuestion = (assocPeers.size() > 0)
                                  ? Messages.getString(prefix + "single.connection")
                                  : Messages.getString(prefix + "single.hot-folder");
            }
            return confirmQuestion;
        }

        /**
         * Requests confirmation from the user before deleting an in-use
         * template.
         *
         * @param evt
         *            Vetoable change event.
         *
         * @throws PropertyVetoException
         *             if the user cancels the deletion
         */
        private void handleVetoableChangeWillDelete(PropertyChangeEvent evt) throws PropertyVetoException {
            // Only Boolean.FALSE, by reference, skips the check; any other value is treated as a
            // pending deletion.
            if (evt.getNewValue() == Boolean.FALSE) {
              return; // not deleting - GUI should allow dialog op to proceed
            }

            Template template = (Template) evt.getSource();
            // Deletion is checked against every associated peer, not only shared ones.
            List<Peer> assocPeers = Helpers.getAssociatedPeers(template);
            List<MyHotFolderJob> assocHF = Helpers.getAssociatedHotFolders(template);
            if ((assocPeers.size() == 0) && (assocHF.size() == 0)) {
                return; // not in use - so everything is OK
            }
            String message = Context.createListMessage(assocPeers, assocHF);
            String confirmQuestion = getConfirmationMessage(true, assocPeers, assocHF);

            message = Messages.getMessage("Context.template.delete.in-use.confirm.message",
                    template.getName(), message, confirmQuestion);

            // Declining or closing the dialog vetoes; choosing Yes lets the deletion go ahead, and
            // the exists handler then moves hot folders to the default template.
            if (JOptionPane.showConfirmDialog(null, message,
                    Messages.getString("confirm.deletion.dialog.title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                throw new PropertyVetoException("User canceled deletion", evt);
            }
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            @SuppressWarnings("unchecked")
            ListModel<Template> model = (ListModel<Template>) e.getSource();
            // As with key pairs, only the element at index0 is wired, and the five names must
            // match those used in init.
            Template template = model.getElementAt(e.getIndex0());
            template.addVetoableChangeListener("willDelete", this);
            template.addVetoableChangeListener("shared", this);
            template.addPropertyChangeListener("exists", this);
            template.addPropertyChangeListener("name", this);
            template.addPropertyChangeListener("shared", this);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void intervalRemoved(ListDataEvent e) {}

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("exists")) {
                handlePropertyChangeExists(evt);
            } else if (evt.getPropertyName().equals("name")) {
                handlePropertyChangeName(evt);
            } else if (evt.getPropertyName().equals("shared")) {
                handlePropertyChangeShared(evt);
            } else {
                // exists, name and shared are the only registered bound properties; with
                // assertions disabled other names are ignored.
                assert false : evt;
            }
        }

        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            if (evt.getPropertyName().equals("willDelete")) {
                handleVetoableChangeWillDelete(evt);
            } else if (evt.getPropertyName().equals("shared")) {
                handleVetoableChangeShared(evt);
            } else {
                assert false : evt;
            }
        }
    }

    public static final String VERSION_2_7_6 = "2.7.6";
    public static final String VERSION_3_6_1 = "3.6.1";
    public static final String VERSION_3_8_0 = "3.8.0";

    private static final ImageIcon ADMIN_ICON = new ImageIcon(ClassLoader.getSystemResource("adminLocked.png"));

    private static HotFolderDialog hotFolderDialog;

    private static HotFolderManager hotFolderManager;

    /**
     * Set only as the last step of init. Since the field is volatile, a thread that reads true
     * also sees the static fields assigned before it.
     */
    private static volatile boolean initialized = false;
    private static KeyPairListener keyPairListener;
    private static final Logger LOGGER = LoggerFactory.getLogger(Context.class);
    private static Mailer mailer;
    private static PeerManager peerManager;

    private static AtsSubscriptionManager sAtsSubscriptionManager;

    private static final ActionMap sActionMap = new ActionMap();
    private static AdminPref sAdminPref;
    private static AdminPrefDialog sAdminPrefDialog;

    /**
     * Created at class load, so it is usable before init runs.
     */
    private static SwingEventBus sEventBus = new SwingEventBus("scpapp_event_bus");
    private static KeyPairList sKeyPairList;
    private static JFrame sMainFrame;

    private static Injector sPrefInjector;
    private static PrefModule sPrefModule;
    private static UserPref sUserPref;
    private static UserPrefDAO sUserPrefDAO;
    private static UserPrefDialog sUserPrefDialog;

    private static TemplateList templateList;
    private static TemplateListener templateListener;

    private static Configuration uiConf;

    private static Action updateStatsAction;

    private static XferManager xferManager;

    /**
     * Lists peers first, then hot folders, one formatted line each, which MessagesUtils joins into
     * one text. Used by both listeners for their dialog messages.
     */
    private static String createListMessage(List<Peer> assocPeers, List<MyHotFolderJob> assocHF) {
        ArrayList<String> errors = new ArrayList<String>();
        for (Peer peer : assocPeers) {
            errors.add(Messages.getMessage("Context.used-by.connections.list", peer.getDisplayName()));
        }
        for (MyHotFolderJob hf : assocHF) {
            errors.add(Messages.getMessage("Context.used-by.hot-folders.list", hf.getName()));
        }
        return MessagesUtils.getMessage(errors);
    }

    /**
     * Sleeps on a new thread for pDelay milliseconds, then runs the refresh action on the Swing
     * event thread. The action is disabled while a stats command is pending, so a request arriving
     * then is dropped. If the sleep is interrupted, the error is logged and the refresh still
     * runs.
     */
    public static void doRefreshHotFolderStatsAction(final Object pActionSource, final long pDelay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(pDelay);
                } catch (InterruptedException e) {
                    LOGGER.error(e.getLocalizedMessage());
                    e.printStackTrace();
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Action action = getRefreshHotFolderStatsAction();
                        if (action.isEnabled()) {
                            action.actionPerformed(new ActionEvent(pActionSource,
                                    ActionEvent.ACTION_PERFORMED, "refreshHotFolderStats"));
                        }
                    }
                });
            }
        }).start();
    }

    private static void fatalError(String error, Exception e) {
        ViewUtils.logAndShowError(LOGGER, getMainFrame(), error, e);
        ((Main) Application.getInstance(Main.class)).exit();
    }

    public static ActionMap getActionMap() {
        return sActionMap;
    }

    public static AdminPref getAdminPrefs() {
        return sAdminPref;
    }

    /**
     * Gets the ConnectionProvider for this application, as held by the peer
     * manager.
     *
     * @return the connection provider.
     */
    public static ConnectionProvider getConnectionProvider() {
        return peerManager.getConnectionProvider();
    }

    public static SwingEventBus getEventBus() {
        return sEventBus;
    }

    /**
     * Created on first call with the main frame as owner and reused afterwards.
     */
    static HotFolderDialog getHotFolderDialog() {
        if (hotFolderDialog == null) {
            hotFolderDialog = HotFolderDialog.getInstance(getMainFrame(), true);
        }
        return hotFolderDialog;
    }

    public static HotFolderManager getHotFolderManager() {
        return hotFolderManager;
    }

    public static KeyPairList getKeyPairList() {
        return sKeyPairList;
    }

    static Mailer getMailer() {
        return mailer;
    }

    /**
     * Without a main frame, such as after init(null), each call logs a warning and returns a new
     * unshown frame carrying the application icon, used only as a dialog owner.
     */
    static JFrame getMainFrame() {
        if (sMainFrame != null) {
            return sMainFrame;
        }
        LOGGER.warn("Main frame not found");
        JFrame frame = new JFrame();
        frame.setIconImage(new ImageIcon(ClassLoader.getSystemResource("app16.png")).getImage());
        return frame;
    }

    /** Returns the manager of all configured peers for the application. */
    public static PeerManager getPeerManager() {
        return peerManager;
    }

    /** Returns the manager of all subscriptions for the application. */
    public static AtsSubscriptionManager getAtsSubscriptionManager() {
        return sAtsSubscriptionManager;
    }

    /**
     * Created on first use and then shared, so its enabled state works as the busy flag for stats
     * requests.
     */
    static Action getRefreshHotFolderStatsAction() {
        if (updateStatsAction == null) {
            updateStatsAction = new CalsalorAction(Context.class.getSimpleName(), "refresh") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    handleUpdateStatsActionPerformed();
                }
            };
        }
        return updateStatsAction;
    }

    public static TemplateList getTemplateList() {
        return templateList;
    }

    public static Configuration getUiConf() {
        return uiConf;
    }

    public static UserPref getUserPrefs() {
        return sUserPref;
    }

    static XferManager getXferManager() {
        return xferManager;
    }

    /**
     * The action is disabled before the command is sent so repeat triggers are ignored. If
     * sendCommand returns false, it is enabled again at once; otherwise the state listener enables
     * it when the worker is done.
     */
    private static void handleUpdateStatsActionPerformed() {
        updateStatsAction.setEnabled(false);
        if (!getHotFolderManager().sendCommand(HotFolderManager.Command.WRITE_STATS, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    handleUpdateStatsPropertyChange(e);
                }
            })) {
            updateStatsAction.setEnabled(true);
        }
    }

    /**
     * Reacts only to a SwingWorker state change to DONE. Since the worker is finished, get does
     * not block. Element 1 of the result holds error text, and a dialog appears only when it is
     * non-empty. Failures from get are only logged.
     */
    private static void handleUpdateStatsPropertyChange(PropertyChangeEvent e) {
        if ("state".equals(e.getPropertyName())) {
            if (e.getNewValue() == SwingWorker.StateValue.DONE) {
                updateStatsAction.setEnabled(true);
                if (e.getSource() instanceof HotFolderManager.CommandResponseWorker) {
                    try {
                        String[] result = (String[]) ((HotFolderManager.CommandResponseWorker) e.getSource()).get();
                        if (result[1].length() > 0) {
                            JOptionPane.showMessageDialog(((Main) Application.getInstance(Main.class)).getMainFrame(),
                                    result[1], Messages.getString("Context.hot-folder-stats.reading.error"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (ExecutionException ex) {
                        LOGGER.error(ex.getLocalizedMessage(), ex);
                    } catch (InterruptedException ex) {
                        LOGGER.error(ex.getLocalizedMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * Headless entry point: no main frame, so getMainFrame falls back to unshown frames for
     * dialogs.
     */
    public static void init() {
        init(null);
    }

    public static void init(JFrame pMainFrame) {
        LOGGER.debug("init()");
        // Stored first so that getMainFrame, used by fatalError and the configuration listener
        // during the rest of init, can return it.
        sMainFrame = pMainFrame;
        LF.initialize();
        Session.setMaxRateHistoryPoints(4000);
        if (MiscUtils.isWindows()) {
            Environment.setUnicodeSupportOn(true);
        }
        Environment.setPortFilePath(resources.Environment.getPortFilePath());
        Environment.setFasp2ScpPath(resources.Environment.getAscpBinaryPath());

        String userUiConfFilePath = resources.Environment.getUserUiConfFilePath();
        String uiConfFilePath = resources.Environment.getUiConfFilePath();

        // Both the shared and the user file paths are given; a failed load is fatal.
        uiConf = new Configuration(uiConfFilePath, userUiConfFilePath, resources.Environment.getLicense());
        try {
            uiConf.load();
        } catch (IOException e) {
            fatalError(Messages.getMessage("Context.configuration-files.reading.error",
                    e.getLocalizedMessage()), e);
        }
        // Added after the first load, so this listener only sees later events.
        uiConf.addConfigurationListener(new ConfListenerImpl());
        Connector.setEnableSshFallbackPort(uiConf.isEnableSshFallbackPort());

        // setup DI objects
        sPrefModule = new PrefModule(pMainFrame, true, uiConf);
        // The preference scope is entered before the injector is created and left in finally, so
        // it is closed even if creating an instance throws.
        sPrefModule.enterScope();
        sPrefInjector = Guice.createInjector(sPrefModule);
        try {
            sUserPrefDAO = sPrefInjector.getInstance(UserPrefDAO.class);
            sAdminPref = sPrefInjector.getInstance(AdminPref.class);
            sUserPref = sPrefInjector.getInstance(UserPref.class);
            // Boolean.getBoolean is true only when the system property java.awt.headless is the
            // string true; in that case both dialog fields stay null.
            if (!Boolean.getBoolean("java.awt.headless")) {
                sAdminPrefDialog = sPrefInjector.getInstance(AdminPrefDialog.class);
                sUserPrefDialog = sPrefInjector.getInstance(UserPrefDialog.class);
            }
        } finally {
            sPrefModule.exitScope();
        }
        // Registered before the transfer manager exists; the listener reads the transfer manager
        // field each time it fires.
        sUserPref.addPropertyChangeListener(new PrefListener());

        // init mailing
        mailer = new Mailer(sUserPref.getMailConf());

        templateList = new TemplateList(resources.Environment.getMailTemplateDirPath(),
                    resources.Environment.getUserMailTemplateDirPath());
        // The default template is set for peers before any peer is loaded.
        Peer.setDefaultTemplate(templateList.getDefaultTemplate());

        // setup template listeners
        templateListener = new TemplateListener();
        // The list listener covers templates added later; templates already in the list get the
        // same five registrations in the loop, since no interval event arrives for them.
        templateList.getListModel().addListDataListener(templateListener);
        for (int i = 0; i < templateList.getSize(); i++) {
            Template template = templateList.get(i);
            template.addVetoableChangeListener("willDelete", templateListener);
            template.addVetoableChangeListener("shared", templateListener);
            template.addPropertyChangeListener("exists", templateListener);
            template.addPropertyChangeListener("name", templateListener);
            template.addPropertyChangeListener("shared", templateListener);
        }

        sKeyPairList = new KeyPairList(resources.Environment.getSshKeyDirPath(),
                resources.Environment.getUserSshKeyDirPath());

        // setup key listeners
        keyPairListener = new KeyPairListener();
        // Same two-step wiring for key pairs: the list listener for later additions, the loop for
        // those already loaded.
        sKeyPairList.getListModel().addListDataListener(keyPairListener);
        for (int i = 0; i < sKeyPairList.getSize(); i++) {
            KeyPair keyPair = sKeyPairList.get(i);
            keyPair.addVetoableChangeListener("willDelete", keyPairListener);
            keyPair.addVetoableChangeListener("shared", keyPairListener);
            keyPair.addPropertyChangeListener("identity", keyPairListener);
            keyPair.addPropertyChangeListener("exists", keyPairListener);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading peers..");
        }
        peerManager = new PeerManager(new ConnectionProviderImpl(),
                                        uiConf.getProperties(), uiConf.getUserProperties());
        // An older configuration file is imported once. It is renamed with a .bak suffix whether
        // or not the import succeeded, so it is not read again on the next start; the result of
        // renameTo is not checked.
        File oldConfFile = new File(resources.Environment.getOldUiConfFilePath());
        if (oldConfFile.isFile() && oldConfFile.canRead()) {
            try {
                peerManager.importPeersFromOlderVersion(oldConfFile);
            } catch (IOException e) {
                ViewUtils.logAndShowError(LOGGER, pMainFrame, Messages.getMessage(
                        "Context.connections.importing-old.error", e.getLocalizedMessage()), e);
            }
            oldConfFile.renameTo(new File(oldConfFile.getPath() + ".bak"));
        }
        // Linking runs after the import, so imported peers are linked to templates and key pairs
        // too.
        peerManager.linkTemplates(templateList);
        peerManager.linkKeyPairs(sKeyPairList);

        try {
            xferManager = new XferManager(peerManager, templateList, mailer);
        } catch (Exception e) {
            fatalError(e.getLocalizedMessage(), e);
        }

        // load subscriptions
        try {
            sAtsSubscriptionManager = new AtsSubscriptionManager(
                                uiConf.getProperties(), uiConf.getUserProperties());
        } catch (Exception e) {
            fatalError(e.getLocalizedMessage(), e);
        }

        // Both caps start from the stored preferences; PrefListener keeps them current afterwards.
        // The job limits are static and come from the configuration.
        xferManager.setConcurrentDownCap(sUserPref.getConcurrentDownCap());
        xferManager.setConcurrentUpCap(sUserPref.getConcurrentUpCap());
        XferManager.setMaxMyJobs(uiConf.getMaxMyJobs());
        XferManager.setMaxOthersJobs(uiConf.getMaxOthersJobs());

        if (resources.Environment.isHotFoldersEnabled()) {
            try {
                // The extra configuration listener saves the hot folder configuration whenever a
                // dirty key contains the proxy schema name.
                hotFolderManager = new HotFolderManager(peerManager, xferManager, mailer);

                // auto save conf on proxy configuration changes
                getUiConf().addConfigurationListener(new ConfigurationListener());
            } catch (Exception e) {
                fatalError(Messages.getMessage(
                        "Context.hot-folder-configuration.loading.error",
                        resources.Environment.getHotFolderConfFilePath(), e.getLocalizedMessage()), e);
            }

            // readConf returns an error text or null. The stats refresh is scheduled with no delay
            // in either case. When headless, an error aborts init with an exception before
            // initialized is set; with a window, the error is shown and setup continues.
            String error = hotFolderManager.readConf();
            doRefreshHotFolderStatsAction(hotFolderManager, 0);
            if (error != null) {
                if (Boolean.getBoolean("java.awt.headless")) {
                    throw new IllegalStateException(error);
                }
                ViewUtils.logAndShowError(LOGGER, pMainFrame, error);
            }
            hotFolderManager.linkTemplates(templateList, false);
        }

        KeyPairListDialogAction keyPairListDialogAction = new KeyPairListDialogAction();
        keyPairListDialogAction.setKeyList(sKeyPairList);
        // Each action is stored under its own class as the key, so callers look it up by class.
        sActionMap.put(KeyPairListDialogAction.class, keyPairListDialogAction);
        ShowPrefDialogAction showPrefDialogAction = new ShowPrefDialogAction();
        sActionMap.put(ShowPrefDialogAction.class, showPrefDialogAction);
        ShowAdminPrefDialogAction showAdminPrefDialogAction = new ShowAdminPrefDialogAction();
        sActionMap.put(ShowAdminPrefDialogAction.class, showAdminPrefDialogAction);
        // The admin action is disabled if either the UI configuration or the configurator cannot
        // be written.
        if (!resources.Environment.isUiConfWritable() || !resources.Environment.isConfiguratorWritable()) {
            showAdminPrefDialogAction.setEnabled(false);
        }

        // write back both configuration files
        saveConf(ConfE.SHARED, pMainFrame);
        saveConf(ConfE.USER, pMainFrame);
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Saves the shared or the user configuration file. Warnings from saving are
     * shown in a dialog; errors are shown, or only logged when headless.
     * 
     * @param pLocation indicates which conf file is to be saved. 
     * @param pParent the window that will serve as a parent for any dialogs popped on behalf of this operation.
     * 
     */
	public static void saveConf(ConfE pLocation, Component pParent) {
        // AsResult entries are warnings: any entry leads to one warning dialog showing all message
        // texts, with the active window as owner when pParent is null. Since the enum has only two
        // values, the else branch is reached only for null, where toString throws a
        // NullPointerException that the catch handles like any save error.
        try {
        	AsResult result;
            if (pLocation == ConfE.USER) {
            		result = getUiConf().saveUserProperties();
            } else if (pLocation == ConfE.SHARED) {
            		result = getUiConf().saveProperties();
            } else {
            		throw new IllegalArgumentException(pLocation.toString());
            }
            if (result.size() > 0) {
            	    JOptionPane.showMessageDialog(pParent == null
                                          ? ViewUtils.getActiveWindow()
                                          : pParent, 
                                          result.getMessagesText(),
                                          Messages.getString("Context.warning.dialog.title"),
                                          JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception e) {
            // The message includes the exception text only when it is non-null; otherwise a
            // generic message is used. Headless runs only log it.
            String msg = ((e.getLocalizedMessage() != null)
                            ? Messages.getMessage("Context.configuration-file.save.error.with-message",
                                    e.getLocalizedMessage())
                                                      : Messages.getString("Context.configuration-file.save.error"));
            if (!Boolean.getBoolean("java.awt.headless")) {
                ViewUtils.logAndShowError(LOGGER, pParent == null
                                                    ? ViewUtils.getActiveWindow() : pParent, msg, e);
            } else {
                LOGGER.error(msg, e);
            }
        }
    }

    public static KeyPairListDialog showSshKeysDialog() {
        // A new dialog is built on each call, owned by the active window and bound to the shared
        // key pair list; it is returned after setVisible returns.
        KeyPairListDialog result = KeyPairListDialog.construct(ViewUtils.getActiveWindow(), true, getKeyPairList());
        result.setVisible(true);
        return result;
    }

    /**
     * Registered in init only when hot folders are enabled. Changes to the shared or the user file
     * rewrite the hot folder configuration at most once per event; errors are ignored here, since
     * ConfListenerImpl shows them.
     */
    private static class ConfigurationListener implements Configuration.ConfListener {
        /**
         * Read from the PersistentClass annotation on Proxy when each listener instance is
         * created.
         */
        private final String PROXY_PREFIX = Proxy.class.getAnnotation(PersistentClass.class)
                                                         .customNameInSchema();

        @Override
        public void confChanged(Configuration.ConfEvent pE) {
            handleConfChanged(pE);
        }

        @Override
        public void confError(Configuration.ConfEvent pE) {}

        private void handleConfChanged(Configuration.ConfEvent pE) {
            for (String key : pE.getDirtyKeys()) {
                // A substring match on the key is enough; after the first match the loop stops, so
                // several dirty proxy keys still cause one save.
                if (key.contains(PROXY_PREFIX)) {
                    Helpers.saveHotFolderConf();
                    break;
                }
            }
        }

        @Override
        public void userConfChanged(Configuration.ConfEvent pE) {
            handleConfChanged(pE);
        }

        @Override
        public void userConfError(Configuration.ConfEvent pE) {}
    }
}
