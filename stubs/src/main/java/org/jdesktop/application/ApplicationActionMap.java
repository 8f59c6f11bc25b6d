/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The actions of the {@link Action} methods one class declares, each keyed by its method name and
 * calling that method on the actions object. An action's properties come from the class's
 * resource map: {@code <name>.Action.text} (with an {@code &} before the mnemonic letter),
 * {@code .mnemonic}, {@code .displayedMnemonicIndex}, {@code .accelerator}, {@code .icon},
 * {@code .smallIcon}, {@code .largeIcon}, {@code .shortDescription}, {@code .longDescription} and
 * {@code .command}; with neither text nor icon the action is labelled with its name.
 */
public class ApplicationActionMap extends ActionMap {

    private static final long serialVersionUID = 1L;

    /** The class whose methods this map holds. */
    private final Class<?> mActionsClass;

    /**
     * @param pActionsClass the class whose {@link Action} methods become actions
     * @param pActionsObject the object the actions call the methods on
     * @param pResourceMap the resources of the actions
     */
    ApplicationActionMap(final Class<?> pActionsClass, final Object pActionsObject,
            final ResourceMap pResourceMap) {
        mActionsClass = pActionsClass;
        for (Method method : pActionsClass.getDeclaredMethods()) {
            if (method.getAnnotation(Action.class) == null) {
                continue;
            }
            // Any parameter is refused here. The framework's @Action methods may also take
            // parameters such as the ActionEvent, which it fills in when the action runs.
            if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException("@Action method must take no argument: " + method);
            }
            put(method.getName(), new MethodAction(method, pActionsObject, pResourceMap));
        }
    }

    /**
     * @return the class whose methods this map holds
     */
    Class<?> getActionsClass() {
        return mActionsClass;
    }

    /** An action that calls an {@link Action} method. */
    private static final class MethodAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        /** The method called. */
        private final transient Method mMethod;

        /** The object the method is called on. */
        private final transient Object mTarget;

        MethodAction(final Method pMethod, final Object pTarget, final ResourceMap pResourceMap) {
            mMethod = pMethod;
            mTarget = pTarget;
            mMethod.setAccessible(true);
            configure(pMethod.getName(), pResourceMap);
        }

        /** Reads the action's properties from the keys {@code <name>.Action.*}. */
        private void configure(final String pName, final ResourceMap pResourceMap) {
            String base = pName + ".Action.";
            boolean labelled = false;
            String text = pResourceMap.getString(base + "text");
            if (text != null) {
                MnemonicText.configure(this, text);
                labelled = true;
            }
            Integer mnemonic = pResourceMap.getKeyCode(base + "mnemonic");
            if (mnemonic != null) {
                putValue(MNEMONIC_KEY, mnemonic);
            }
            Integer index = pResourceMap.getInteger(base + "displayedMnemonicIndex");
            if (index != null) {
                putValue(DISPLAYED_MNEMONIC_INDEX_KEY, index);
            }
            KeyStroke accelerator = pResourceMap.getKeyStroke(base + "accelerator");
            if (accelerator != null) {
                putValue(ACCELERATOR_KEY, accelerator);
            }
            Icon icon = pResourceMap.getIcon(base + "icon");
            if (icon != null) {
                putValue(SMALL_ICON, icon);
                putValue(LARGE_ICON_KEY, icon);
                labelled = true;
            }
            Icon smallIcon = pResourceMap.getIcon(base + "smallIcon");
            if (smallIcon != null) {
                putValue(SMALL_ICON, smallIcon);
                labelled = true;
            }
            Icon largeIcon = pResourceMap.getIcon(base + "largeIcon");
            if (largeIcon != null) {
                putValue(LARGE_ICON_KEY, largeIcon);
                labelled = true;
            }
            putValue(SHORT_DESCRIPTION, pResourceMap.getString(base + "shortDescription"));
            putValue(LONG_DESCRIPTION, pResourceMap.getString(base + "longDescription"));
            putValue(ACTION_COMMAND_KEY, pResourceMap.getString(base + "command"));
            if (!labelled) {
                putValue(NAME, pName);
            }
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            try {
                // The method's return value is dropped in this stub. In the framework, an @Action
                // method that returns a Task has that task run in the background.
                mMethod.invoke(mTarget);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException("@Action " + mMethod.getName() + " failed", cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("@Action " + mMethod.getName() + " failed", e);
            }
        }
    }
}
