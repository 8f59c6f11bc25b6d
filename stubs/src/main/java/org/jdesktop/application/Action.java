/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method as an action. {@link ApplicationContext#getActionMap(Object)}
 * turns each marked method into a Swing action named after the method, whose texts, mnemonic,
 * accelerator and icons come from the keys {@code <method>.Action.*} of the class's resource map.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
}
