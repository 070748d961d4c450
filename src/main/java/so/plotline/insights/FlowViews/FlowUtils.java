package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;

import java.io.File;

import so.plotline.insights.Models.ViewPosition;

/**
 * Geometry of views on screen and resolution of media URLs.
 */
public class FlowUtils {

    /**
     * The cached local copy of url when there is one, else url itself.
     */
    public static String resolveUrl(Context context, String url) {
        String path = DimensionUtils.cachePath(context, url);
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return url;
    }

    /**
     * Whether bounds (px, window coordinates) lie wholly inside the activity's window, less the
     * insets in marginFilter: [top, right, bottom, left] in dp. A null or short marginFilter means
     * no insets. An empty rect is never inside.
     */
    public static boolean isInsideScreen(Activity activity, RectF bounds, JSONArray marginFilter) {
        if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return false;
        }
        float width;
        float height;
        View root = activity == null ? null : activity.getWindow().getDecorView();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            width = root.getWidth();
            height = root.getHeight();
        } else {
            width = DimensionUtils.getScreenWidth();
            height = DimensionUtils.getScreenHeight();
        }
        float top = 0, right = 0, bottom = 0, left = 0;
        if (marginFilter != null && marginFilter.length() >= 4) {
            top = DimensionUtils.toPx(marginFilter.optDouble(0, 0));
            right = DimensionUtils.toPx(marginFilter.optDouble(1, 0));
            bottom = DimensionUtils.toPx(marginFilter.optDouble(2, 0));
            left = DimensionUtils.toPx(marginFilter.optDouble(3, 0));
        }
        return bounds.left >= left && bounds.top >= top
                && bounds.right <= width - right && bounds.bottom <= height - bottom;
    }

    public static boolean isPositionInsideScreen(Activity activity, ViewPosition position, JSONArray marginFilter) {
        return position != null && isInsideScreen(activity, position.windowBounds, marginFilter);
    }

    /**
     * The view's rect in its window, in px.
     */
    public static RectF getViewBoundsInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The view's rect on the screen, in px.
     */
    public static RectF getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A rect in dp as px.
     */
    public static RectF getScaledRect(RectF rect) {
        if (rect == null) {
            return new RectF();
        }
        return new RectF(DimensionUtils.toPx(rect.left), DimensionUtils.toPx(rect.top),
                DimensionUtils.toPx(rect.right), DimensionUtils.toPx(rect.bottom));
    }
}
