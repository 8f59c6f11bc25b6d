/*
 * Declares a field annotation kept at runtime, so reflection can read its single string value.
 */
package resources;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@interface DirectoryPermissions {
    String SHARED_DIRECTORY = "775";
    String value();
}
