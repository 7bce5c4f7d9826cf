/*
 * Captures a GeckoView's current frame as a Bitmap, and passes null to the callback for any other
 * view or when the capture fails.
 */
package com.alrerix.android.meeting;

import android.graphics.Bitmap;
import android.view.View;

import java.util.function.Consumer;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoView;

/** Foto del marco por Gecko. */
public final class GeckoPhoto {

  private GeckoPhoto() {
    super();
  }

  public static void capture(View view, Consumer<Bitmap> callback) {
    if (!(view instanceof GeckoView)) {
      callback.accept(null);
      return;
    }
    GeckoResult<Bitmap> result = ((GeckoView) view).capturePixels();
    result.accept(callback::accept, item -> callback.accept(null));
  }
}
