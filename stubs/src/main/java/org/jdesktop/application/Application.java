/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of a Swing application. {@link #launch(Class, String[])} creates the application on
 * the event dispatch thread and runs its life cycle there: {@link #initialize(String[])},
 * {@link #startup()}, then {@link #ready()} once the events queued so far have been handled.
 * {@link #exit(EventObject)} asks the exit listeners, calls {@link #shutdown()} and ends the VM.
 */
public abstract class Application {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

    /** Resource key naming the look and feel to install at launch ("system", "default" or a class). */
    private static final String LOOK_AND_FEEL_KEY = "Application.lookAndFeel";

    /** The application of this VM, null until one is created. */
    private static Application sApplication;

    /** Listeners asked before and told about the exit. */
    private final List<ExitListener> mExitListeners = new CopyOnWriteArrayList<ExitListener>();

    /** The context, created on first use through {@link #createApplicationContext()}. */
    private ApplicationContext mContext;

    /**
     * Asked by {@link Application#exit(EventObject)} whether the application may end, then told
     * that it will.
     */
    public interface ExitListener extends EventListener {

        /**
         * @param pEvent the event that asked for the exit, or null
         * @return false to keep the application running
         */
        boolean canExit(EventObject pEvent);

        /**
         * Called when every listener agreed, before {@link Application#shutdown()}.
         * @param pEvent the event that asked for the exit, or null
         */
        void willExit(EventObject pEvent);
    }

    /** Stands for the application while none has been created or launched. */
    private static final class NoApplication extends Application {
        @Override
        protected void startup() {
        }
    }

    /**
     * Creates the application of the given class and runs its life cycle on the event dispatch
     * thread; returns at once.
     * @param pApplicationClass the application class, with a no-argument constructor
     * @param pArgs the command line arguments, handed to {@link #initialize(String[])}
     */
    public static synchronized <T extends Application> void launch(final Class<T> pApplicationClass,
            final String[] pArgs) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Application application = create(pApplicationClass);
                    synchronized (Application.class) {
                        sApplication = application;
                    }
                    application.initialize(pArgs);
                    application.startup();
                    // ready() is queued right behind startup here. The framework's Application
                    // waits until the event queue has emptied before it calls ready(), so events
                    // that startup's own events queue later may still be pending when ready() runs
                    // in this stub.
                    application.waitForReady();
                } catch (Exception e) {
                    LOGGER.error("Application " + pApplicationClass.getName() + " failed to launch", e);
                    throw new Error("Application " + pApplicationClass.getName() + " failed to launch",
                            e);
                }
            }
        });
    }

    /**
     * The application of this VM. Before one is launched, a plain application without actions
     * stands for it, so that resource maps can be read.
     * @return the application, never null
     */
    public static synchronized Application getInstance() {
        // Before a launch, this stub hands back a placeholder application whose startup does
        // nothing. The framework's getInstance() instead throws IllegalStateException when no
        // application has been launched, outside design time.
        if (sApplication == null) {
            sApplication = new NoApplication();
        }
        return sApplication;
    }

    /**
     * The application of this VM, created from the given class when none has been launched.
     * @param pApplicationClass the expected application class
     * @return the application
     */
    public static synchronized <T extends Application> T getInstance(final Class<T> pApplicationClass) {
        if (sApplication == null || sApplication instanceof NoApplication) {
            try {
                sApplication = create(pApplicationClass);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + pApplicationClass.getName(), e);
            }
        }
        return pApplicationClass.cast(sApplication);
    }

    /**
     * Instantiates the class, makes its context and installs the look and feel its resources ask
     * for.
     */
    private static <T extends Application> T create(final Class<T> pApplicationClass)
            throws InstantiationException, IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        Constructor<T> ctor = pApplicationClass.getDeclaredConstructor();
        ctor.setAccessible(true);
        T application = ctor.newInstance();
        String lookAndFeel = application.getContext().getResourceMap().getString(LOOK_AND_FEEL_KEY);
        if (lookAndFeel == null || "system".equals(lookAndFeel)) {
            lookAndFeel = UIManager.getSystemLookAndFeelClassName();
        }
        if (!"default".equals(lookAndFeel)) {
            try {
                UIManager.setLookAndFeel(lookAndFeel);
            } catch (Exception e) {
                LOGGER.warn("Cannot install the look and feel " + lookAndFeel, e);
            }
        }
        return application;
    }

    /**
     * The context of this application: its resource maps and action maps.
     * @return the context
     */
    public final synchronized ApplicationContext getContext() {
        if (mContext == null) {
            mContext = createApplicationContext();
            mContext.setApplication(this);
        }
        return mContext;
    }

    /**
     * Makes the context of this application; subclasses return their own kind.
     * @return a new context
     */
    protected ApplicationContext createApplicationContext() {
        return new ApplicationContext();
    }

    /**
     * First step of the life cycle, on the event dispatch thread.
     * @param pArgs the command line arguments
     */
    protected void initialize(final String[] pArgs) {
    }

    /** Second step of the life cycle: builds and shows the user interface. */
    protected abstract void startup();

    /** Last step of the life cycle, once the events queued by startup have been handled. */
    protected void ready() {
    }

    /** Runs {@link #ready()} after the events queued so far. */
    private void waitForReady() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ready();
            }
        });
    }

    /** Called by {@link #exit(EventObject)} when the application ends. */
    protected void shutdown() {
    }

    /**
     * @param pListener asked before and told about the exit
     */
    public void addExitListener(final ExitListener pListener) {
        mExitListeners.add(pListener);
    }

    /** Same as {@code exit(null)}. */
    public void exit() {
        exit(null);
    }

    /**
     * Ends the application unless an exit listener refuses: tells the listeners, calls
     * {@link #shutdown()} and ends the VM. Runs on the event dispatch thread.
     * @param pEvent the event that asked for the exit, or null
     */
    public void exit(final EventObject pEvent) {
        Runnable doExit = new Runnable() {
            public void run() {
                for (ExitListener listener : mExitListeners) {
                    if (!listener.canExit(pEvent)) {
                        return;
                    }
                }
                try {
                    for (ExitListener listener : mExitListeners) {
                        try {
                            listener.willExit(pEvent);
                        } catch (Exception e) {
                            LOGGER.warn("Exit listener failed", e);
                        }
                    }
                    shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Unexpected error during shutdown", e);
                } finally {
                    end();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            doExit.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(doExit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                LOGGER.error("Exit failed", e.getCause());
            }
        }
    }

    /** Ends the VM. */
    private void end() {
        Runtime.getRuntime().exit(0);
    }
}
