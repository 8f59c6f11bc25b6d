/*
 * Holds one error message string, settable only from this package, and renders itself as JSON.
 */
package com.valrinex.ats.client.model;

import com.valrinex.common.utils.Json;

public class NodeError {

  private String mError;

  NodeError() {
  }

  public String getError() {
    return mError;
  }

  void setError(final String pError) {
    mError = pError;
  }

  @Override
  public String toString() {
    return Json.toString(this);
  }
}
