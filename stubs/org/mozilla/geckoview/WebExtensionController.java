/*
 * Stand-in for the web engine's WebExtensionController (org.mozilla.geckoview). A built-in
 * extension is "installed" by naming it; nothing is read from the assets and no script runs.
 */
package org.mozilla.geckoview;

public final class WebExtensionController {

  public GeckoResult<WebExtension> ensureBuiltIn(String location, String id) {
    return GeckoResult.fromValue(new WebExtension(location, id));
  }

  public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension extension, boolean allowed) {
    extension.allowedInPrivateBrowsing = allowed;
    return GeckoResult.fromValue(extension);
  }
}
