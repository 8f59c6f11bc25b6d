package com.valrinex.common.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value is a secret (a password, a key, an access key secret). The value is
 * still written by {@link JsonProcessor}, so it reaches the API and the settings files, but
 * {@link Json#toStringSensitive(Object)} shows a fixed mask in its place, so logs never hold it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Sensitive {
}
