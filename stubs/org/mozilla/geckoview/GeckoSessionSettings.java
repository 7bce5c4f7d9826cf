/*
 * Stand-in for the web engine's GeckoSessionSettings (org.mozilla.geckoview): private mode, user
 * agent mode and viewport mode.
 */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {

  private final boolean privateMode;
  private int userAgentMode;
  private int viewportMode;

  GeckoSessionSettings(boolean privateMode) {
    this.privateMode = privateMode;
  }

  /**
   * Only kept here; in GeckoView the mode changes the session's user agent.
   */
  public void setUserAgentMode(int mode) {
    this.userAgentMode = mode;
  }

  public void setViewportMode(int mode) {
    this.viewportMode = mode;
  }

  public static final class Builder {
    private boolean privateMode;

    public Builder usePrivateMode(boolean flag) {
      this.privateMode = flag;
      return this;
    }

    public GeckoSessionSettings build() {
      return new GeckoSessionSettings(privateMode);
    }
  }
}
