/*
 * Empty marker interface implemented by credential types such as GoogleCredentials.
 */
package com.valrinex.ats.api.model.v1.ak;

public interface Credentials {

}
