/*
 * Marks objects that can check their own state; validate() signals a problem by throwing.
 */
package com.valrinex.common.utils;

public interface Validateable {
    void validate() throws RuntimeException;
}
