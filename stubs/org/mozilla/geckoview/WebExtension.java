/*
 * Stand-in for the web engine's WebExtension (org.mozilla.geckoview): a built-in extension, the
 * ports its page script would open and the delegates that hear them. No script runs in the
 * stand-in, so no port ever connects.
 */
package org.mozilla.geckoview;

import org.json.JSONObject;

public class WebExtension {

  public final String location;
  public final String id;
  boolean allowedInPrivateBrowsing;

  WebExtension(String location, String id) {
    this.location = location;
    this.id = id;
  }

  /** Hears the ports a page script opens to the app. */
  public interface MessageDelegate {
    default void onConnect(Port port) {
    }
  }

  /** Hears one port's messages and its end. */
  public interface PortDelegate {
    default void onPortMessage(Object message, Port port) {
    }

    default void onDisconnect(Port port) {
    }
  }

  /** One open channel to a page script. */
  public static class Port {
    private PortDelegate delegate;

    public void postMessage(JSONObject message) {
    }

    public void setDelegate(PortDelegate delegate) {
      this.delegate = delegate;
    }
  }

  /** The extension side of one session. */
  public static final class SessionController {
    private MessageDelegate delegate;

    public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
      this.delegate = delegate;
    }
  }
}
