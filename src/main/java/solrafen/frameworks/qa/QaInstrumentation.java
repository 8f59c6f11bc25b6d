/*
 * When the enabled system property is "true" at class load, walks the fields of an Application or
 * a Swing container by reflection and gives every Component field without a name a generated
 * dotted name. The name is built from a prefix, the declaring class's simple name and the field
 * name. Each public ensureNamedFields call creates a fresh instance whose two maps live for that
 * one walk. One map records visited containers by identity hash so a container reached again is
 * skipped; the other maps every name to its Widget so clashes across containers are logged.
 * doEnsureNamedFields names one container's fields, prints them through notifyQAFor, then
 * optionally recurses into container fields and container arrays.
 */
package solrafen.frameworks.qa;

import solrafen.frameworks.ui.view.PreferencesDialogTab;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JButton;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instrument your application for QA by naming its Swing components.
 * Instrumentation is enabled with the JVM property:
 * 
 * -Daspera.frameworks.qa.intrumentation.enabled=true
 * 
 * An optional QA script can be given with the property
 * solrafen.frameworks.qa.intrumentation.script.
 */
public class QaInstrumentation {

    // ===========================================================
    // Inner Classes
    // ===========================================================

    static class Widget implements Comparable<Widget> {

        /**
         * A Widget is a snapshot of one named component; mContainerClass is the class whose field
         * held it, and mHardCodedName is true when the name existed before this walk.
         */
        private final Class<?> mContainerClass;
        private final Class<?> mClass;
        private final boolean mHardCodedName;
        private final String mWidgetName;
        /**
         * Identity hash of the component, shown in toString and used in ensureComponentIsNamed to
         * tell distinct objects apart; it is not part of equals, hashCode or compareTo.
         */
        private final int mIdentity;

        Widget(boolean pHardCodedName, String pWidgetName, Class<?> pClass, Class<?> pContainerClass, int pId) {
            mHardCodedName = pHardCodedName;
            mWidgetName = pWidgetName;
            mClass = pClass;
            mContainerClass = pContainerClass;
            mIdentity = pId;
        }

        @Override
        public boolean equals(Object pObject) {
            if (pObject == this) {
                return true;
            }
            if (pObject instanceof Widget) {
                Widget w = (Widget) pObject;
                // mWidgetName is never null here, because both constructor call sites pass a
                // non-null name ("" stands in for a missing container name).
                return mClass == w.mClass && mContainerClass == w.mContainerClass && mHardCodedName == w.mHardCodedName && mWidgetName.equals(w.mWidgetName);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, so equal Widgets hash alike; mIdentity stays
            // out.
            int result = mClass.hashCode();
            result = result * 37 + mContainerClass.hashCode();
            result = result * 37 + (mHardCodedName ? 1 : 0);
            result = result * 37 + mWidgetName.hashCode();
            return result;
        }

        @Override
        public int compareTo(Widget pWidget) {
            if (equals(pWidget)) {
                return 0;
            }
            // Order is by name, then generated names before hard-coded ones, then class name, then
            // container class name. For example, two "LoginPanel.ok" entries sort with the
            // generated one first, because the hard-coded side yields 1. A TreeSet uses this
            // order, so an add that compares as 0 is rejected.
            int result = mWidgetName.compareTo(pWidget.mWidgetName);
            if (result == 0) {
                result = pWidget.mHardCodedName == mHardCodedName ? 0 : (mHardCodedName ? 1 : -1);
                if (result == 0) {
                    result = mClass.getName().compareTo(pWidget.mClass.getName());
                    if (result == 0) {
                        result = mContainerClass.getName().compareTo(pWidget.mContainerClass.getName());
                    }
                }
            }
            return result;
        }

        private String formatedName() {
            StringBuilder sb = new StringBuilder();
            if (mWidgetName != null) {
                sb.append(mWidgetName);
            }
            // Pads with spaces to FORMATTED_NAME_LENGTH so the class names in report lines line
            // up; longer names are not cut.
            while (sb.length() < FORMATTED_NAME_LENGTH) {
                sb.append(' ');
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Produces, for example, "x okButton<spaces> javax.swing.JButton@1234", where 'x'
            // marks a hard-coded name and '-' a generated one.
            sb.append(mHardCodedName ? 'x' : '-').append(' ').append(formatedName()).append(" " + mClass.getName()).append('@').append(mIdentity);
            return sb.toString();
        }

        /**
         * @return the containerClass
         */
        Class<?> getContainerClass() {
            return mContainerClass;
        }
    }

    // ===========================================================
    // Constants
    // ===========================================================

    private static final Logger LOGGER = LoggerFactory.getLogger(QaInstrumentation.class);

    /**
     * Boolean.getBoolean is true only when the property is "true", ignoring case; it is read once
     * at class initialization, so later changes have no effect.
     */
    private static final boolean QA_INSTRUMENTATION_ON = Boolean.getBoolean("solrafen.frameworks.qa.intrumentation.enabled");
    private static final String QA_INSTRUMENTATION_ON_PROP = "solrafen.frameworks.qa.intrumentation.enabled";

    private static final String QA_INSTRUMENTATION_SCRIPT = System.getProperty("solrafen.frameworks.qa.intrumentation.script");
    private static final String QA_INSTRUMENTATION_SCRIPT_PROP = "solrafen.frameworks.qa.intrumentation.script";

    /**
     * EXCLUDED_NAMES holds class-name prefixes; INCLUDED_NAMES holds exact class names that are
     * exempt from them. Both are filled only by the static block, and only when instrumentation is
     * enabled.
     */
    private static final Set<String> EXCLUDED_NAMES = new HashSet<String>();
    private static final Set<String> INCLUDED_NAMES = new HashSet<String>();

    private static final int FORMATTED_NAME_LENGTH = 70;
    /**
     * Spaces added to the report indentation per nesting level.
     */
    private static final int INDENT_LENGTH = 2;

    // ===========================================================
    // Fields
    // ===========================================================

    private final HashMap<Integer, Object> mComps;

    /**
     * Name to the most recent Widget recorded under it, shared across the whole walk so a clash
     * between different containers can be detected.
     */
    private final HashMap<String, Widget> mNamedWidgets;

    // ===========================================================
    // Constructors
    // ===========================================================

    static {
        
        // Runs once per class load; a missing script file only produces a warning.
        if (QA_INSTRUMENTATION_ON) {
            String s = QA_INSTRUMENTATION_SCRIPT == null ? "No " : "";
            String msg = QA_INSTRUMENTATION_SCRIPT == null ? "" : '=' + QA_INSTRUMENTATION_SCRIPT;
            LOGGER.info(s + "QA script provided (property " + QA_INSTRUMENTATION_SCRIPT_PROP + msg + ").");
            if (QA_INSTRUMENTATION_SCRIPT != null) {
                File f = new File(QA_INSTRUMENTATION_SCRIPT);
                if (!f.exists()) {
                    LOGGER.warn("QA script not found. Looking for: " + f.getAbsolutePath() + ". Property: " + QA_INSTRUMENTATION_SCRIPT_PROP + '='
                            + System.getProperty(QA_INSTRUMENTATION_SCRIPT_PROP) + ").");
                }
            }
            // The "java." and "javax." prefixes exclude every JDK class. The superclass walks
            // therefore stop at the first JDK class, and JDK component internals are never
            // reflected into. JTabbedPane is the one JDK class still walked.
            EXCLUDED_NAMES.add("java.");
            EXCLUDED_NAMES.add("javax.");
            EXCLUDED_NAMES.add("solrafen.frameworks.ui.view.GlassWrapperPanel");
            EXCLUDED_NAMES.add("solrafen.frameworks.ui.view.GlassPane");
            EXCLUDED_NAMES.add("solrafen.frameworks.ui.validation.IconFeedbackPanel");

            INCLUDED_NAMES.add("javax.swing.JTabbedPane");
        }
    }

    private QaInstrumentation() {
        mComps = new HashMap<Integer, Object>();
        mNamedWidgets = new HashMap<String, Widget>();
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private static boolean isNullOrEmpty(String pVal) {
        return pVal == null || pVal.length() == 0;
    }

    static boolean excludedFromInstrumentation(Class<?> pClzz) {
        // A class is excluded when it is not container-like, or when its name starts with an
        // excluded prefix and is not exactly listed in INCLUDED_NAMES. javax.swing.JPanel is
        // excluded; javax.swing.JTabbedPane is not.
        if (!isContainer(pClzz)) {
            return true;
        }
        String clName = pClzz.getName();
        for (String excluded : EXCLUDED_NAMES) {
            if (clName.startsWith(excluded) && !INCLUDED_NAMES.contains(clName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the component as the container's simple class name + "." + pName, unless it already has a name.
     */
    public static void ensureNamedComponent(Container pContainer, Component pComponent, String pName) {
        // Any non-null name, even an empty one, counts as named here, whereas
        // ensureComponentIsNamed treats an empty name as missing. Neither this method nor
        // ensureNamedButton checks the enabled flag.
        if (pComponent.getName() != null) {
            return;
        }
        // For example, container LoginPanel and pName "ok" give "LoginPanel.ok".
        String fullName = pContainer.getClass().getSimpleName() + '.' + pName;
        pComponent.setName(fullName);
        LOGGER.info("Named component: " + fullName);
    }

    public static void ensureNamedButton(Container pContainer, JButton pButton, Action pAction) {
        // Uses the Action's runtime simple class name; an anonymous Action class has an empty
        // simple name, which yields just the container name and a dot.
        ensureNamedComponent(pContainer, pButton, pAction.getClass().getSimpleName());
    }

    public static void ensureNamedFields(Application pApp, boolean pRecursively) {
        if (!QA_INSTRUMENTATION_ON || pApp == null) {
            return;
        }
        String target = pApp.getClass().getSimpleName();
        LOGGER.info("Starting QaInstrumentation for : " + target);
        // One instance serves all fields, so a container referenced from two fields is walked
        // once.
        QaInstrumentation qa = new QaInstrumentation();
        try {
            report(">>" + pApp, 0);

            List<Field> fields = new ArrayList<Field>();
            Class<?> clzz = pApp.getClass();
            fields.addAll(Arrays.asList(clzz.getDeclaredFields()));
            Class<?> supCl = clzz;
            // The loop stops at the first superclass that is not container-like or is excluded by
            // name. For an application class that is not itself a Container, this is its direct
            // superclass, so only its own declared fields are read.
            while (!excludedFromInstrumentation((supCl = supCl.getSuperclass()))) {
                fields.addAll(Arrays.asList(supCl.getDeclaredFields()));
            }
            for (Field f : fields) {
                f.setAccessible(true);
                Object o = f.get(pApp);
                // The container held in the field is not named itself; only its fields are,
                // prefixed with the application's simple name, such as
                // "MyApp.LoginPanel.okButton". A container whose class is excluded, such as a
                // plain JFrame, is skipped entirely.
                if (o instanceof Container) {
                    qa.doEnsureNamedFields(target, o, pRecursively, INDENT_LENGTH);
                }
            }
            report("<<" + pApp, 0);
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Failed in ensureFieldNames for: " + pApp, e);
            }
        } finally {
            LOGGER.info("End QaInstrumentation for : " + target);
        }
    }

    public static void ensureNamedFields(Container pContainer, boolean pRecursively) {
        if (!QA_INSTRUMENTATION_ON || pContainer == null) {
            return;
        }
        String target = pContainer.getClass().getSimpleName();
        LOGGER.info("Starting QaInstrumentation for : " + target + ", with name: " + getContainerName(pContainer));
        try {
            QaInstrumentation qa = new QaInstrumentation();
            // Starts with no prefix at indent 0; doEnsureNamedFields catches its own exceptions.
            qa.doEnsureNamedFields(null, pContainer, pRecursively, 0);
        } finally {
            LOGGER.info("End QaInstrumentation for : " + target);
        }
    }

    private void ensureComponentIsNamed(String pPrefix, Class<?> pContainerClass, String pFieldName, SortedSet<Widget> pWidgetsSet, Object pComp) {
        if (!(pComp instanceof Component)) {
            return;
        }
        // Turns prefix "MyApp" into "MyApp." so the generated name becomes, for example,
        // "MyApp.LoginPanel.okButton". Hard-coded names are kept as they are, without the prefix.
        pPrefix = isNullOrEmpty(pPrefix) ? "" : pPrefix + '.';
        String name = ((Component) pComp).getName();
        boolean hardCoded = !isNullOrEmpty(name);
        if (!hardCoded) {
            name = pPrefix + pContainerClass.getSimpleName() + '.' + pFieldName;
            ((Component) pComp).setName(name);
        }
        Widget w = new Widget(hardCoded, name, pComp.getClass(), pContainerClass, System.identityHashCode(pComp));
        // Fails when this container's set already holds a Widget with the same name, flag, class
        // and container class.
        boolean added = pWidgetsSet.add(w);
        if (!added) {
            LOGGER.warn("The following widget was already \n    named:    " + w);
        }
        // The map keeps the newest Widget. The warning fires only when the earlier entry is a
        // different object under the same name; the same component reached again does not warn.
        Widget existing = mNamedWidgets.put(name, w);
        if (existing != null && !existing.equals(w) && existing.mIdentity != w.mIdentity) {
            LOGGER.warn("While naming components for [" + pContainerClass + "] a widget with name: [" + name + "] was already found in ["
                    + existing.getContainerClass() + "]");
        }
    }

    private static boolean isContainer(Class<?> pContClzz) {
        if (Container.class.isAssignableFrom(pContClzz)) {
            return true;
        }
        // PreferencesDialogTab is treated as a container even though the shown checks do not
        // require it to be an AWT Container.
        if (PreferencesDialogTab.class.isAssignableFrom(pContClzz)) {
            return true;
        }
        return false;
    }

    private static boolean isContainer(Object pContainer) {
        if (pContainer == null) {
            return false;
        } else if (pContainer instanceof Container) {
            return true;
        } else if (pContainer instanceof PreferencesDialogTab) {
            return true;
        }
        return false;
    }

    private static String getContainerName(Object pContainer) {
        // A Dialog reports its simple class name instead of getName(); a Container's getName() may
        // be null. Anything that is not container-like throws, but callers pass only objects that
        // passed isContainer.
        if (pContainer instanceof Dialog) {
            return pContainer.getClass().getSimpleName();
        } else if (pContainer instanceof Container) {
            return ((Container) pContainer).getName();
        } else if (pContainer instanceof PreferencesDialogTab) {
            return ((PreferencesDialogTab) pContainer).getName();
        }
        throw new IllegalArgumentException("Unexpected container: " + pContainer);
    }

    /**
     * Names the component fields of the container and, if requested, of its nested containers.
     */
    void doEnsureNamedFields(String pPrefix, Object pContainer, boolean pRecursively, int pIndent) {
        // Also guards direct package-level callers.
        if (!QA_INSTRUMENTATION_ON || !isContainer(pContainer)) {
            return;
        }
        // The mark is set before the try block, so excluded or failing containers are remembered
        // and not retried.
        if (mComps.get(System.identityHashCode(pContainer)) != null) {
            return;
        }
        mComps.put(System.identityHashCode(pContainer), pContainer);
        try {
            Class<?> clzz = pContainer.getClass();
            if (excludedFromInstrumentation(clzz)) {
                return;
            }
            String containerName = getContainerName(pContainer);
            // The container's own Widget serves only for the ">>" and "<<" report lines.
            Widget current = new Widget(!isNullOrEmpty(containerName), containerName == null ? "" : containerName, clzz, clzz, System.identityHashCode(pContainer));
            report(">>" + current, pIndent);

            // Name all the components
            SortedSet<Widget> widgets = new TreeSet<Widget>();
            List<Field> fields = new ArrayList<Field>();
            // Collects this class's fields plus those of its non-excluded superclasses, so a
            // subclass of a custom panel also names the inherited fields.
            fields.addAll(Arrays.asList(clzz.getDeclaredFields()));
            Class<?> supCl = clzz;
            while (!excludedFromInstrumentation((supCl = supCl.getSuperclass()))) {
                fields.addAll(Arrays.asList(supCl.getDeclaredFields()));
            }
            for (Field f : fields) {
                f.setAccessible(true);
                Object o = f.get(pContainer);
                // Only Component fields are named; a PreferencesDialogTab field is not named here,
                // but it is recursed into below.
                if (o instanceof Component) {
                    ensureComponentIsNamed(pPrefix, clzz, f.getName(), widgets, o);
                }
            }
            notifyQAFor(clzz, widgets, pIndent);
            // Recursively look for sub components
            if (pRecursively) {
                String prefix = null;
                //If this container was named as a widget, use that name.
                if (!isNullOrEmpty(containerName)) {
                    // Naming happens before recursion, so a child container named by its parent is
                    // found here. For example, LoginDialog names its field panel
                    // "LoginDialog.panel". Inside panel that name becomes the prefix, so its
                    // okButton becomes "LoginDialog.panel.MyPanel.okButton".
                    Widget w = mNamedWidgets.get(containerName);
                    if (w != null) {
                        prefix = w.mWidgetName;
                    }
                }
                //If not then check if we can come up with a name:
                if (prefix == null) {
                    // Fallback: prefix "A" with container name "B" gives "A.B"; no prefix gives
                    // "B"; no name keeps the parent's prefix.
                    prefix = isNullOrEmpty(pPrefix) ? "" : pPrefix;
                    if (!isNullOrEmpty(containerName)) {
                        if (prefix.length() == 0) {
                            prefix = containerName;
                        } else {
                            prefix = prefix + '.' + containerName;
                        }

                    }
                }
                for (Field f : fields) {
                    f.setAccessible(true);
                    Object o = f.get(pContainer);
                    if (o == null) {
                        continue;
                    }
                    if (isContainer(o)) {
                        // Nested walks are always recursive, whatever the top-level call asked.
                        doEnsureNamedFields(prefix, o, true, pIndent + INDENT_LENGTH);
                    } else if (o.getClass().isArray()) {
                        Class<?> clArr = o.getClass().getComponentType();
                        // Only arrays whose element type is Container or a subtype are walked.
                        // Null elements return at once through isContainer, and arrays of
                        // PreferencesDialogTab are not walked.
                        if (Container.class.isAssignableFrom(clArr)) {
                            Container[] containers = (Container[]) o;
                            for (Container c : containers) {
                                doEnsureNamedFields(prefix, c, true, pIndent + INDENT_LENGTH);
                            }
                        }
                    }
                }
            }
            report("<<" + current, pIndent);
        } catch (Exception e) {
            // A reflection failure ends this container's walk, and the closing "<<" line is then
            // not printed. Names already set stay in place.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Failure in ensureFieldNames for " + pContainer.getClass() + ": " + e, e);
            }
        }
    }

    /**
     * Writes to standard output rather than the logger, so the tree appears even when logging is
     * off.
     */
    private static void report(Object pMsg, int pIndent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pIndent; i++) {
            sb.append(' ');
        }
        sb.append(pMsg);
        System.out.println(sb.toString());
    }

    static void notifyQAFor(Class<?> pContainerClass, SortedSet<Widget> pWidgets, int pIndent) {
        // An empty set prints nothing. Otherwise the Widgets are listed in compareTo order between
        // a header line and a closing line.
        if (pWidgets == null || pWidgets.size() == 0) {
            return;
        }
        report("    ==> Container: " + pContainerClass, pIndent);
        for (Widget name : pWidgets) {
            report("  " + name, pIndent);
        }
        report("    ==", pIndent);
        if (isNullOrEmpty(QA_INSTRUMENTATION_SCRIPT)) {
            return;
        }
        new File(QA_INSTRUMENTATION_SCRIPT);
    }
}
