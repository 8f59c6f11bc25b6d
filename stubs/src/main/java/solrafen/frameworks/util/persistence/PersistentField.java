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

/** Marks a field that is saved and loaded. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersistentField {

    /** The field's name in the keys; "" for one derived from the field name. */
    String customNameInSchema() default "";

    /** Whether this field identifies the object among others of its class. */
    boolean id() default false;

    /** Whether the field is written; a field that is not is only read. */
    boolean writable() default true;
}
