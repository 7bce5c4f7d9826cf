/*
 * Stand-in for the web engine's GeckoPreferenceController (org.mozilla.geckoview). The stand-in
 * engine renders nothing, so it only keeps the preferences it is given.
 */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public final class GeckoPreferenceController {

  private static final Map<String, Object> PREFS = new HashMap<>();

  private GeckoPreferenceController() {
  }

  /** Keeps [value] under [name]; [branch] is the engine's default (0) or user (1) branch. */
  public static synchronized GeckoResult<Void> setGeckoPref(String name, Object value, int branch) {
    PREFS.put(name, value);
    return GeckoResult.fromValue(null);
  }
}
