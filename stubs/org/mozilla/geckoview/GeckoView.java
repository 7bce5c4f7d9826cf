/*
 * Stand-in for the web engine's GeckoView (org.mozilla.geckoview): a plain Android view that holds
 * a session. Nothing is rendered into it, so a captured frame is the view as drawn, blank.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GeckoView extends View {

  private GeckoSession session;

  public GeckoView(Context context) {
    super(context);
  }

  public void setSession(GeckoSession session) {
    this.session = session;
  }

  public GeckoSession releaseSession() {
    GeckoSession released = session;
    session = null;
    return released;
  }

  /** The view's current frame; an error while it has no size yet. */
  public GeckoResult<Bitmap> capturePixels() {
    if (getWidth() <= 0 || getHeight() <= 0) {
      return GeckoResult.fromException(new IllegalStateException("view has no size"));
    }
    Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    draw(new Canvas(frame));
    return GeckoResult.fromValue(frame);
  }
}
