// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.embedding.engine.renderer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

/** The engine's drawing surface; here the attached activity's content view stands for it. */
public final class FlutterRenderer {
    private final FlutterEngine engine;

    public FlutterRenderer(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * A bitmap of the attached activity's content view at its size, or null when no activity is attached or
     * the view has no size yet.
     */
    public Bitmap getBitmap() {
        Activity activity = engine.getActivity();
        if (activity == null) {
            return null;
        }
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content == null || content.getWidth() <= 0 || content.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        return bitmap;
    }
}
