/*
 * Stand-in for the web engine's GeckoRuntime (org.mozilla.geckoview). It loads no engine: it holds
 * the extension and storage controllers the meeting engine asks for, and a shutdown delegate that
 * is never called because nothing runs.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {

  /** Told when the runtime shuts down. */
  public interface Delegate {
    void onShutdown();
  }

  private final WebExtensionController extensions = new WebExtensionController();
  private final StorageController storage = new StorageController();
  private Delegate delegate;

  private GeckoRuntime() {
  }

  public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
    return new GeckoRuntime();
  }

  public WebExtensionController getWebExtensionController() {
    return extensions;
  }

  public StorageController getStorageController() {
    return storage;
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
}
