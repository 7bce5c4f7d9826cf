/*
 * Hosts a meeting web page in a GeckoView session on one shared Gecko runtime, and bridges it to a
 * MeetingEngine.Listener through a built-in web extension's message ports. The constructor builds
 * the session, installs permission, navigation and content delegates, then installs the extension
 * asynchronously. Until that finishes, open only stores the URL in waiting, and the URL is loaded
 * once the message delegate is set. Page messages flow from ports to the MediaHold and the
 * listener, and command sends JSON back to every connected port. destroy raises the destroyed flag
 * that the callbacks check, and static helpers warm the runtime early or clear stored site data.
 */
package com.alrerix.android.meeting;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.alrerix.android.diagnostics.TechLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoPreferenceController;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.StorageController;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

/** Motor de reunion sobre Gecko. */
public final class GeckoMeetingEngine
    implements com.alrerix.android.meeting.MeetingEngine {

  /**
   * Extension id passed with the asset location to ensureBuiltIn, both here and in warm.
   */
  private static final String pager =
      "meeting@alrerix.com";

  /**
   * Location in the APK assets of the built-in extension's files.
   */
  private static final String app =
      "resource://android/assets/meeting/";

  /**
   * Sign-in host: in kept-account mode, reaching it sends the account message, and new windows to
   * it open in this session.
   */
  private static final String sign =
      "accounts.google.com";

  /**
   * Milliseconds destroy waits after releasing the view before it closes the session.
   */
  private static final long grace = 600L;

  /**
   * Process-wide runtime created by runtime(); its shutdown delegate resets it to null, so the
   * next call builds a new one.
   */
  private static GeckoRuntime runtime;

  /**
   * Set when warm starts and cleared if the extension install fails, so a later warm call retries.
   */
  private static boolean warmed;

  private final GeckoView geckoView;

  private final GeckoSession session;

  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Ports opened by the page script: added in onConnect, removed on disconnect, cleared by
   * destroy.
   */
  private final List<WebExtension.Port> ports = new ArrayList<>();

  private final MeetingEngine.Listener listener;

  private final com.alrerix.android.meeting.PageLayout layout;

  /**
   * Receives each page message through heard and defers media grants through ask, using a
   * main-thread scheduler and routing its steps to told; destroy drops it first.
   */
  private final MediaHold hold = new MediaHold(2000L, () -> {
    return Long.valueOf(SystemClock.elapsedRealtime());
  }, (delay, task) -> {
    main.postDelayed(task::invoke, delay);
    return Unit.INSTANCE;
  }, step -> {
    told(step, "");
    return Unit.INSTANCE;
  });

  /**
   * URL requested before the extension was ready; only the latest is kept, and it is loaded and
   * cleared once ready.
   */
  private String waiting;

  private boolean ready;

  /**
   * Checked at the start of the callbacks, so events arriving after destroy do nothing.
   */
  private volatile boolean destroyed;

  private boolean canGoBack;

  public GeckoMeetingEngine(final Activity activity,
                            com.alrerix.android.meeting.PageLayout pageLayout,
                            MeetingEngine.Listener listener) {
    super();
    this.listener = listener;
    this.layout = pageLayout;
    // The runtime must exist before session.open below; this creates it if warm never ran.
    runtime(activity);
    this.geckoView = new GeckoView(activity);
    GeckoMeetingEngine self = this;
    boolean keepAccount = layout.getKeepsAccount();
    // Without a kept account the session is private, so cookies and sign-ins do not persist.
    GeckoSessionSettings sessionSettings = new GeckoSessionSettings.Builder()
        .usePrivateMode(!keepAccount)
        .build();
    this.session = new GeckoSession(sessionSettings);
    GeckoSessionSettings settings = this.session.getSettings();
    settings.setUserAgentMode(this.layout.getDesktopAgent() ? 1 : 0);
    // Viewport mode 1 only for a desktop agent outside a phone window: desktop true and phone
    // false gives 1, while desktop true and phone true gives 0.
    boolean fitWidth = this.layout.getDesktopAgent() && !this.layout.getPhoneWindow();
    settings.setViewportMode(fitWidth ? 1 : 0);
    session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
        @Override
          public void onAndroidPermissionsRequest(GeckoSession geckoSession,
                                                                 String[] permissions,
                                                                 GeckoSession.PermissionDelegate.Callback callback) {
          // A null list is granted; one missing Android permission rejects the whole request.
          if (permissions != null) {
            for (String permission : permissions) {
              if (!MeetingEngines.granted(activity, permission)) {
                callback.reject();
                return;
              }
            }
          }
          callback.grant();
        }

        @Override
          public void onMediaPermissionRequest(GeckoSession geckoSession,
                                                                String uri,
                                                                GeckoSession.PermissionDelegate.MediaSource[] video,
                                                                GeckoSession.PermissionDelegate.MediaSource[] audio,
                                                                GeckoSession.PermissionDelegate.MediaCallback callback) {
          // Trace: an allowed host with audio only and the mic granted is allowed; a video request
          // needs the camera and is then allowed even without the mic, in which case no audio
          // source is granted.
          boolean hasVideo = video != null && video.length > 0;
          boolean hasAudio = audio != null && audio.length > 0;
          boolean hasCamera = MeetingEngines.granted(activity, "android.permission.CAMERA");
          boolean hasMic = MeetingEngines.granted(activity, "android.permission.RECORD_AUDIO");
          String asked = Uri.parse(uri).getHost();
          boolean allowed = false;
          if (MeetingLink.hostAllowed(asked) && (!hasVideo || hasCamera)) {
            allowed = hasVideo || hasMic;
          }
          if (!allowed) {
            callback.reject();
          }
          else {
            // The grant is deferred through the hold, and it rejects if the engine was destroyed
            // in the meantime.
            hold.ask(hasVideo, () -> {
              if (destroyed) {
                callback.reject();
                return Unit.INSTANCE;
              }
              // The camera is chosen by front(); the first audio source is passed only when audio
              // was asked and the mic is granted.
              callback.grant(hasVideo ? front(video) : null, hasAudio && hasMic ? audio[0] : null);
              return Unit.INSTANCE;
            }, () -> {
              callback.reject();
              return Unit.INSTANCE;
            });
          }
          // Logged when the decision is made, even though the actual grant may come later.
          told("page asked for camera or microphone", "video=" + (hasVideo ? 1 : 0) + " audio=" + (hasAudio ? 1 : 0) + " given=" + (!allowed ? 0 : 1));
        }

        @Override
          public GeckoResult<Integer> onContentPermissionRequest(GeckoSession geckoSession,
                                                                 GeckoSession.PermissionDelegate.ContentPermission contentPermission) {
          int typeOf = contentPermission.permission;
          int verdict = typeOf == 5 || typeOf == 4 ? 1 : 2;
          return GeckoResult.fromValue(Integer.valueOf(verdict));
        }
      });
    session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
        @Override
          public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession geckoSession,
                                                                             GeckoSession.NavigationDelegate.LoadRequest loadRequest) {
          Uri uri = Uri.parse(loadRequest.uri);
          String uriScheme = uri.getScheme();
          // A null scheme becomes an empty string, which falls through to the non-web deny branch
          // below.
          String safeScheme = uriScheme == null ? "" : uriScheme.toLowerCase(Locale.ROOT);
          // In-page schemes load without any host check.
          if (safeScheme.equals("about") || safeScheme.equals("data") || safeScheme.equals("blob")) {
            return GeckoResult.allow();
          }
          // Any other scheme, such as one that would hand off to another app, is denied.
          if (!safeScheme.equals("http") && !safeScheme.equals("https")) {
            GeckoMeetingEngine.this.told("page kept from leaving to another app", "");
            return GeckoResult.deny();
          }
          if (MeetingLink.hostAllowed(uri.getHost())) {
            return GeckoResult.allow();
          }
          GeckoMeetingEngine.this.told("page kept from leaving to another site", "touch=" + (loadRequest.hasUserGesture ? 1 : 0) + " site=" + EntryTrail.site(loadRequest.uri));
          // Only navigations the user touched are forwarded to the listener as an external link;
          // scripted redirects are simply denied.
          if (loadRequest.hasUserGesture) {
            listener.message(MeetingEngines.externalLink(loadRequest.uri));
          }
          return GeckoResult.deny();
        }

        @Override
          public GeckoResult<String> onLoadError(GeckoSession geckoSession, String str, WebRequestError webRequestError) {
          GeckoMeetingEngine.this.told("page load failed", "category=" + webRequestError.category + " code=" + webRequestError.code + " site=" + EntryTrail.site(str));
          // Returning null supplies no custom error page.
          return null;
        }

        @Override
          public void onLocationChange(GeckoSession geckoSession, String str, List<GeckoSession.PermissionDelegate.ContentPermission> list, Boolean bool) {
          if (GeckoMeetingEngine.this.destroyed) {
                        return;
                    }
          EntryTrail.pageMoved(str);
          if (keepAccount) {
            String loaded = Uri.parse(str).getHost();
            // In kept-account mode, landing on the sign-in host sends the listener the fixed
            // account message.
            if (GeckoMeetingEngine.sign.equalsIgnoreCase(loaded)) {
              listener.message("{\"k\":\"acct\"}");
            }
          }
        }

        @Override
          public GeckoResult<GeckoSession> onNewSession(GeckoSession geckoSession, String str2) {
          String asked = Uri.parse(str2).getHost();
          // The window is opened in place only in kept-account mode, while
          // MeetAccountTrial.inMeeting is false, and for the sign-in host. Returning null means no
          // separate session is ever created.
          boolean wanted = keepAccount && !MeetAccountTrial.inMeeting && GeckoMeetingEngine.sign.equalsIgnoreCase(asked);
          GeckoMeetingEngine.this.told("page asked for a new window", "site=" + EntryTrail.site(str2) + " opened_here=" + (wanted ? 1 : 0));
          if (!wanted || GeckoMeetingEngine.this.destroyed) {
                        return null;
                    }
          GeckoMeetingEngine.this.session.loadUri(str2);
          return null;
        }

        @Override
          public void onCanGoBack(GeckoSession geckoSession, boolean bool) {
          GeckoMeetingEngine.this.canGoBack = bool;
        }
      });
    session.setContentDelegate(new GeckoSession.ContentDelegate() {
        @Override
          public void onCrash(GeckoSession geckoSession) {
          // Crash and kill both go through fell, which logs and reports gone unless the engine is
          // destroyed.
          self.fell("page process crashed");
        }

        @Override
          public void onKill(GeckoSession geckoSession) {
          self.fell("page process killed by the system");
        }
      });
    // The session must be open on the runtime before the view is given it.
    session.open(runtime);
    geckoView.setSession(session);
    // Installs the extension if needed and lets it run in private sessions, then registers the
    // message delegate under the native app name "wa".
    runtime.getWebExtensionController().ensureBuiltIn(app, pager)
        .then(extension -> runtime.getWebExtensionController().setAllowedInPrivateBrowsing(extension, true))
        .accept(extension -> {
    WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
        @Override
          public void onConnect(WebExtension.Port port) {
          // Ports connecting after destroy are neither tracked nor given a delegate.
          if (!GeckoMeetingEngine.this.destroyed) {
            GeckoMeetingEngine.this.ports.add(port);
            port.setDelegate(new WebExtension.PortDelegate() {
                @Override
                  public void onPortMessage(Object obj, WebExtension.Port port2) {
                  if (obj != null && !GeckoMeetingEngine.this.destroyed) {
                    // Each message is passed to the hold first, then to the listener as a string.
                    GeckoMeetingEngine.this.hold.heard(obj.toString());
                    listener.message(obj.toString());
                  }
                }

                @Override
                  public void onDisconnect(WebExtension.Port port2) {
                  GeckoMeetingEngine.this.ports.remove(port2);
                }
              });
            // The layout CSS is sent once to each new port as {"c":"css","v":...}; a failure is
            // only logged.
            if (!layout.getCss().isEmpty()) {
              try {
                port.postMessage(new JSONObject().put("c", "css").put("v", layout.getCss()));
              }
              catch (Exception exc) {
                TechLog.INSTANCE.w("meeting", "page style not sent", exc);
              }
            }
            GeckoMeetingEngine.this.told("page script connected", "");
          }
        }
      };
    session.getWebExtensionController().setMessageDelegate(extension, messageDelegate, "wa");
    // Ready is set only after the delegate is registered, so the page script's connection is
    // handled before the first load.
    this.ready = true;
    told("page extension ready", "waiting=" + (this.waiting == null ? 0 : 1));
    if (this.waiting != null && !this.destroyed) {
      session.loadUri(this.waiting);
    }
    this.waiting = null;
    }, item -> {
      // If the install fails, ready stays false, a stored URL is never loaded, and the listener is
      // told the engine is gone.
      TechLog.INSTANCE.e("meeting", "meeting extension not installed", item);
      if (!destroyed) {
        listener.gone();
      }
    });
  }

  /**
   * Logging is suppressed once destroyed.
   */
  private void told(String detail, String extra) {
    if (!destroyed) {
      EntryTrail.engine(detail, extra);
    }
  }

  private void fell(String reason) {
    if (!destroyed) {
      TechLog.INSTANCE.w("meeting", reason, null);
      listener.gone();
    }
  }

  /**
   * Expects a non-empty array, which the hasVideo check ensures. Returns the first source whose
   * name contains "front" in any case, or else the first one.
   */
  private static GeckoSession.PermissionDelegate.MediaSource front(GeckoSession.PermissionDelegate.MediaSource[] mediaSourceArr) {
    for (GeckoSession.PermissionDelegate.MediaSource mediaSource : mediaSourceArr) {
      String n = mediaSource.name;
      if (n != null && n.toLowerCase(Locale.ROOT).contains("front")) {
        return mediaSource;
      }
    }
    return mediaSourceArr[0];
  }

  /**
   * Work runs at most once at a time; the elapsed milliseconds are logged on success.
   */
  public static void warm(Context context) {
    if (warmed) {
      return;
    }
    warmed = true;
    long started = SystemClock.elapsedRealtime();
    final GeckoRuntime geckoRuntime = runtime(context);
    geckoRuntime.getWebExtensionController().ensureBuiltIn(app, pager)
        .then(extension -> {
     return geckoRuntime.getWebExtensionController().setAllowedInPrivateBrowsing(extension, true);
   }).accept(extension -> {
     long ms = SystemClock.elapsedRealtime() - started;
     TechLog.INSTANCE.i("meeting", "page engine warmed ms=" + ms);
   }, item -> {
      warmed = false;
      TechLog.INSTANCE.w("meeting", "page engine not warmed", item);
    });
  }

  public static void clearSites(Context context) {
    // Clears the three fixed base domains without a completion callback.
    clearDomains(context, new String[]{"zoom.us", "zoom.com", "google.com"}, null);
  }

  /**
   * Each domain decrements pending on success or failure, and the call that reaches zero posts
   * after to the main thread. With three domains, after runs once, after the third result.
   */
  public static void clearDomains(Context context, String[] domains, Runnable after) {
    final Handler handler = new Handler(Looper.getMainLooper());
    final AtomicInteger pending = new AtomicInteger(domains.length);
    final Runnable runnable = () -> {
      if (pending.decrementAndGet() == 0 && after != null) {
        handler.post(after);
      }
    };
    // With no domains no result callback would ever fire, so after is posted here instead.
    if (domains.length == 0 && after != null) {
      handler.post(after);
    }
    StorageController storageController = runtime(context).getStorageController();
    for (String str : domains) {
      String domain = str;
      storageController.clearDataFromBaseDomain(domain, 512L).accept(x -> {
        runnable.run();
      }, item ->  {
          TechLog.INSTANCE.w("meeting", "meeting site data not cleared: " + domain, item);
          runnable.run();
        });
    }
  }

  /**
   * The runtime is built on the application context, so it is not tied to one activity's lifetime;
   * the preferences below are applied each time a runtime is created.
   */
  private static GeckoRuntime runtime(Context context) {
    GeckoRuntime current = runtime;
    if (current != null) {
      return current;
    }
    GeckoRuntimeSettings build = new GeckoRuntimeSettings.Builder().build();
    GeckoRuntime create = GeckoRuntime.create(context.getApplicationContext(), build);
    runtime = create;
    // Clearing the field on shutdown makes the next call create a fresh runtime.
    create.setDelegate(() -> {
    TechLog.INSTANCE.e("meeting", "page engine shut down", null);
    runtime = null;
  });
        GeckoPreferenceController.setGeckoPref("dom.serviceWorkers.enabled", Boolean.FALSE, 0);
    GeckoPreferenceController.setGeckoPref("formhelper.autozoom", Boolean.FALSE, 0);
    GeckoPreferenceController.setGeckoPref("media.autoplay.default", 0, 0);
    GeckoPreferenceController.setGeckoPref("media.autoplay.blocking_policy", 0, 0);
    GeckoPreferenceController.setGeckoPref("media.autoplay.block-webaudio", Boolean.FALSE, 0);
    cameraPref("media.navigator.video.default_resize_mode", 0);
    // Default camera capture size is 960 by 720.
    cameraPref("media.navigator.video.default_width", 960);
    cameraPref("media.navigator.video.default_height", 720);
    return runtime;
  }

  private static void cameraPref(String name, int value) {
    // A failed camera setting is logged and never thrown.
    GeckoPreferenceController.setGeckoPref(name, Integer.valueOf(value), 1).exceptionally(error -> {
      TechLog.INSTANCE.w("meeting", "camera setting not applied: " + name, error);
      return null;
    });
  }

  @Override
  public View getView() {
    return this.geckoView;
  }

  @Override
  public void open(String url) {
    if (!this.ready) {
      this.waiting = url;
    }
    else {
      this.session.loadUri(url);
    }
  }

  @Override
  public boolean goBack() {
    // Returns false when there is no history or the engine is destroyed, leaving back handling to
    // the caller.
    if (!this.canGoBack || this.destroyed) {
      return false;
    }
    this.session.goBack();
    return true;
  }

  @Override
  public void command(JSONObject obj) {
    if (!this.destroyed) {
      // Iterates a copy, so the port list may change while messages are posted.
      ArrayList<WebExtension.Port> snapshot = new ArrayList<>(this.ports);
      for (WebExtension.Port port : snapshot) {
        port.postMessage(obj);
      }
    }
  }

  @Override
  public void destroy() {
    // The hold is dropped and destroyed is raised first, so late callbacks stop before the session
    // is stopped, blanked and released; release errors are only logged.
    this.hold.drop();
    this.destroyed = true;
    this.waiting = null;
    this.ports.clear();
    try {
      this.session.stop();
      this.session.loadUri("about:blank");
      this.geckoView.releaseSession();
    }
    catch (RuntimeException e) {
      TechLog.INSTANCE.e("meeting", "page not released", e);
    }
    // The close is delayed by grace after the release, and a failure is logged.
    new Handler(Looper.getMainLooper()).postDelayed(() ->  {
      try {
        session.close();
      }
      catch (RuntimeException error) {
        TechLog.INSTANCE.e("meeting", "page not closed", error);
      }
    }, grace);
  }
}
