/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util.persistence), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.util.persistence;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose {@link PersistentField}s are saved; its name in the saved keys. */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentClass {

    /** The class's name in the keys; "" for its simple name. */
    String customNameInSchema() default "";
}
