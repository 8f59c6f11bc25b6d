/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.dev), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.dev;

import java.awt.Component;
import java.lang.reflect.Constructor;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Development helper: shows components on their own, as {@link ComponentTester} does, optionally
 * making them on the event dispatch thread.
 */
public final class ComponentTester2 {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentTester2.class);

    private ComponentTester2() {
    }

    /**
     * Shows the component and waits until it is showing.
     * @param pComponent a window, dialog or any other component
     * @throws Exception when it cannot be shown
     */
    public static void launch(final Component pComponent) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ComponentTester.show(pComponent);
            }
        });
    }

    /**
     * Shows each of the components on the event dispatch thread.
     * @param pComponents windows, dialogs or other components
     */
    public static void launchOnUiThread(final Object... pComponents) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Object component : pComponents) {
                    ComponentTester.show((Component) component);
                }
            }
        });
    }

    /**
     * Makes a component with its no-argument constructor on the event dispatch thread and shows
     * it.
     * @param pClass the component class
     */
    public static void launchOnUiThread(final Class<? extends Component> pClass) {
        launchOnUiThread(pClass, new Class<?>[0], new Object[0]);
    }

    /**
     * Makes a component with the given constructor on the event dispatch thread and shows it.
     * @param pClass the component class
     * @param pParameterTypes the constructor's parameter types
     * @param pArgs the constructor's arguments
     */
    public static void launchOnUiThread(final Class<? extends Component> pClass,
            final Class<?>[] pParameterTypes, final Object[] pArgs) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Constructor<? extends Component> ctor = pClass.getDeclaredConstructor(pParameterTypes);
                    ctor.setAccessible(true);
                    ComponentTester.show(ctor.newInstance(pArgs));
                } catch (Exception e) {
                    LOGGER.error("Cannot make " + pClass.getName(), e);
                }
            }
        });
    }
}
