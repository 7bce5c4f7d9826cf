/*
 * Stand-in for the web engine's GeckoRuntimeSettings (org.mozilla.geckoview): only its builder.
 */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {

  public static final class Builder {
    public GeckoRuntimeSettings build() {
      return new GeckoRuntimeSettings();
    }
  }
}
