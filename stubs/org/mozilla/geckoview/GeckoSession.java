/*
 * Stand-in for the web engine's GeckoSession (org.mozilla.geckoview). It keeps the delegates and
 * settings it is given and loads nothing: loadUri, goBack and stop only note the request, so no
 * page message ever reaches the meeting engine.
 */
package org.mozilla.geckoview;

import java.util.List;

public class GeckoSession {

  private final GeckoSessionSettings settings;
  private final WebExtension.SessionController extensions = new WebExtension.SessionController();
  private PermissionDelegate permissionDelegate;
  private NavigationDelegate navigationDelegate;
  private ContentDelegate contentDelegate;
  private GeckoRuntime runtime;
  private String uri;

  public GeckoSession(GeckoSessionSettings settings) {
    this.settings = settings;
  }

  public GeckoSessionSettings getSettings() {
    return settings;
  }

  public WebExtension.SessionController getWebExtensionController() {
    return extensions;
  }

  public void setPermissionDelegate(PermissionDelegate delegate) {
    this.permissionDelegate = delegate;
  }

  public void setNavigationDelegate(NavigationDelegate delegate) {
    this.navigationDelegate = delegate;
  }

  public void setContentDelegate(ContentDelegate delegate) {
    this.contentDelegate = delegate;
  }

  public void open(GeckoRuntime runtime) {
    this.runtime = runtime;
  }

  public boolean isOpen() {
    return runtime != null;
  }

  public void loadUri(String uri) {
    this.uri = uri;
  }

  public void goBack() {
  }

  public void stop() {
  }

  public void close() {
    runtime = null;
  }

  /** Answers to the page's permission requests. */
  public interface PermissionDelegate {

    /** One camera or microphone the page may use. */
    class MediaSource {
      public final String id;
      public final String name;

      public MediaSource(String id, String name) {
        this.id = id;
        this.name = name;
      }
    }

    /** A site permission such as notifications or autoplay. */
    class ContentPermission {
      public final String uri;
      public final int permission;

      public ContentPermission(String uri, int permission) {
        this.uri = uri;
        this.permission = permission;
      }
    }

    interface Callback {
      void grant();

      void reject();
    }

    interface MediaCallback {
      void grant(MediaSource video, MediaSource audio);

      void reject();
    }

    default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
      callback.reject();
    }

    default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                          MediaSource[] audio, MediaCallback callback) {
      callback.reject();
    }

    default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission) {
      return null;
    }
  }

  /** Answers to where the page goes. */
  public interface NavigationDelegate {

    /** One navigation the page asks for. */
    class LoadRequest {
      public final String uri;
      public final boolean hasUserGesture;

      public LoadRequest(String uri, boolean hasUserGesture) {
        this.uri = uri;
        this.hasUserGesture = hasUserGesture;
      }
    }

    default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
      return null;
    }

    default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
      return null;
    }

    default void onLocationChange(GeckoSession session, String url,
                                  List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
    }

    default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
      return null;
    }

    default void onCanGoBack(GeckoSession session, boolean canGoBack) {
    }
  }

  /** Told when the page's process ends. */
  public interface ContentDelegate {
    default void onCrash(GeckoSession session) {
    }

    default void onKill(GeckoSession session) {
    }
  }
}
