/*
 * Stand-in for the web engine's AllowOrDeny (org.mozilla.geckoview): the answer to a load request.
 */
package org.mozilla.geckoview;

public enum AllowOrDeny {
  ALLOW,
  DENY
}
