/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util.persistence), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.util.persistence;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that older versions saved and this one only reads once, to migrate it: it is no
 * longer written.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersistentFieldDeprecated {

    /** The field's name in the keys; "" for one derived from the field name. */
    String customNameInSchema() default "";

    /** The version from which the field is no longer saved, e.g. "3.8.0". */
    String when();
}
