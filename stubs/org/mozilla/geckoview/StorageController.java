/*
 * Stand-in for the web engine's StorageController (org.mozilla.geckoview). The stand-in keeps no
 * site data, so clearing a domain completes at once.
 */
package org.mozilla.geckoview;

public final class StorageController {

  public GeckoResult<Void> clearDataFromBaseDomain(String baseDomain, long flags) {
    return GeckoResult.fromValue(null);
  }
}
