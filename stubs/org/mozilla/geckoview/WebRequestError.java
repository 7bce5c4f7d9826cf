/*
 * Stand-in for the web engine's WebRequestError (org.mozilla.geckoview): a load error's category
 * and code.
 */
package org.mozilla.geckoview;

public class WebRequestError extends Exception {

  public final int category;
  public final int code;

  public WebRequestError(int code, int category) {
    super("page load error " + code);
    this.code = code;
    this.category = category;
  }
}
