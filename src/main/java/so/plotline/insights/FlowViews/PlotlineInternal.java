/*
 * Keeps one lazily created shared instance that holds two replaceable callbacks: a position
 * callback that answers questions about element visibility, presence and position, and a
 * screenshot callback that copies the window into a bitmap. The default lookups first try a native
 * view through DataRegistry.findView. They then try Compose coordinates keyed by the current page
 * and the element id, and finally a WebView search through FlowSearch. Static setters swap either
 * callback on the shared instance. Static helpers find a visible DialogFragment, so that a
 * screenshot is copied from the dialog's window instead of the activity's.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.DataRegistry;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowSearch;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * {@link PlotlineInternal} is used for managing Plotline's internal view position and screenshot callbacks
 */
public class PlotlineInternal {

    /**
     * Created by the first getInstance() call.
     */
    public static PlotlineInternal instance;

    /**
     * Default position callback, replaceable through setPositionCallback.
     */
    public PlotlineViewPositionCallback viewPositionCallback = new PlotlineViewPositionCallback() {
        public boolean isElementVisible(Activity activity, String clientFragmentId, String clientElementId, JSONArray marginFilter, ClientElementSelector clientElementSelector) {
            View view = DataRegistry.findView(activity, clientFragmentId, clientElementId, clientElementSelector);

            // Check in compose coordinates
            if (view == null) {
                // The Compose lookup key is the pair of the current page and clientElementId. The
                // selector plays no part here.
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                    ComposeCoordinate coordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));

                    // Check that the coordinates were added more than 500ms ago
                    if (coordinate.timestamp < System.currentTimeMillis() - 500 &&
                            FlowUtils.isInsideScreen(activity, coordinate.bounds, marginFilter) && Analytics.matchesFragment(clientFragmentId, coordinate.clientFragmentId)) {
                        // Example: coordinates stored at 1000 ms pass the age test only once the
                        // clock reads 1501 ms or later. They must also lie inside the screen under
                        // marginFilter and belong to a matching fragment.
                        return true;
                    }
                }
                return false;
            }

            try {
                boolean isElementVisible = true;
                // When the accessibility check is off, the view counts as visible, and only the
                // margin and size tests below decide.
                if(Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()){
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(info);
                    isElementVisible = info.isVisibleToUser();
                    info.recycle();
                }

                DebugHelper.log("Element Visibility for elementID " + clientElementId + " is " + isElementVisible);

                if(isElementVisible) {
                    // The screen-bounds test runs only when a margin filter is given.
                    if (marginFilter != null) {
                        if (!FlowUtils.isPositionInsideScreen(activity, new ViewPosition(FlowUtils.getViewBoundsInWindow(view), FlowUtils.getViewBounds(view)).offset(0, 0), marginFilter)) {
                            DebugHelper.log("Element going out of screen with elementID " + clientElementId);
                            return false;
                        }
                    }

                    // A view that is laid out but has a zero width or height does not count as
                    // visible.
                    if (view.getWidth() == 0 || view.getHeight() == 0) {
                        return false;
                    }

                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception in any of the checks above counts as not visible.
            return false;
        }

        @Override
        public void areViewsPresent(Activity activity, List<ElementSearchObject> elements, PlotlineViewsPresenceListener viewPresenceListener) {
            List<ElementSearchObject> presentElements = new ArrayList<>();

            // Empty input reports an empty list at once, before any WebView search.
            if (elements.size() == 0) {
                viewPresenceListener.onViewsPresent(presentElements);
                return;
            }

            for (ElementSearchObject element : elements) {
                if (isElementVisible(activity, element.clientFragmentId, element.clientElementId, element.marginFilter, element.clientElementSelector)) {
                    presentElements.add(element);
                }
            }

            if (FlowSearch.isWebViewPresent()) {
                DebugHelper.log("Checking for elements in WebView");
                FlowSearch.IFlowSearchCallback callback = new FlowSearch.IFlowSearchCallback() {
                    @Override
                    public void onPositionsFound(JSONArray positions) {

                    }

                    @Override
                    public void onRectFound(RectF bounds) {

                    }

                    @Override
                    public void onElementsFound(List<ElementSearchObject> elements) {
                        DebugHelper.log("Found elements in Webview:" + elements.size());
                        // presentElements already holds the native and Compose matches, so the
                        // listener receives both groups together. The other two callbacks stay
                        // empty because this search reports only elements.
                        presentElements.addAll(elements);
                        viewPresenceListener.onViewsPresent(presentElements);
                    }
                };
                // The search receives every requested element, not only those that were unmatched
                // above.
                FlowSearch.searchWebViewForElements(elements, callback);
            } else {
                viewPresenceListener.onViewsPresent(presentElements);
            }
        }

        @Override
        public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener completeListener) {
            ScreenshotTask.capture(activity, elementList -> {
                try {
                    Map<Pair<String, String>, ComposeCoordinate> coordinates = Plotline.getInstance().getComposeCoordinates();
                    for (Pair<String, String> pairs : coordinates.keySet()) {
                        ComposeCoordinate coordinate = coordinates.get(pairs);
                        if (coordinate != null && pairs.first.equals(Plotline.getInstance().getCurrentPage()) && FlowUtils.isInsideScreen(activity, coordinate.bounds, null)) {
                            JSONObject obj = new JSONObject();
                            obj.put("clientElementId", pairs.second);
                            obj.put("clientFragmentId", coordinate.clientFragmentId);
                            obj.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(pairs.second));

                            JSONObject position = new JSONObject();
                            // The casts truncate. Example: bounds (10.7, 20.2, 110.9, 70.5) give x
                            // 10, y 20, width 100 from 100.2 and height 50 from 50.3.
                            position.put("x", (int) coordinate.bounds.left);
                            position.put("y", (int) coordinate.bounds.top);
                            position.put("width", (int) coordinate.bounds.width());
                            position.put("height", (int) coordinate.bounds.height());
                            obj.put("position", position);

                            elementList.put(obj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even if the Compose step threw, so the listener still receives whatever
                // entries were added before the failure.
                completeListener.onPositionsReady(elementList);
            });
        }

        @Override
        public View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector) {
            return DataRegistry.findView(activity, clientFragmentId, clientElementId, clientElementSelector);
        }

        @Override
        public void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener completeListener) {
            View view = DataRegistry.findView(activity, clientFragmentId, clientElementId, clientElementSelector);
            if (view == null) {
                // Check in compose coordinates
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                    ComposeCoordinate coordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));

                    // Check that the coordinates were added more than 500ms ago
                    if (coordinate != null && coordinate.timestamp < System.currentTimeMillis() - 500 &&
                            Analytics.matchesFragment(clientFragmentId, coordinate.clientFragmentId)) {
                        // Compose supplies a single rect, so the same bounds are passed as both
                        // arguments of ViewPosition.
                        ViewPosition position = new ViewPosition(coordinate.bounds, coordinate.bounds);
                        completeListener.onViewReady(position);
                        return;
                    }
                }
                if (FlowSearch.isWebViewPresent()) {
                    DebugHelper.log("Search all elements in WebView");
                    // The WebView is searched by fragment and element id only, so the selector is
                    // not used in this path.
                    FlowSearch.searchElementInWebView(clientFragmentId, clientElementId, new FlowSearch.IFlowSearchCallback() {
                        @Override
                        public void onElementsFound(List<ElementSearchObject> elements) {

                        }

                        @Override
                        public void onPositionsFound(JSONArray positions) {

                        }

                        @Override
                        public void onRectFound(RectF bounds) {
                            if (bounds == null) {
                                completeListener.onViewReady(null);
                                return;
                            }

                            // Add WebView location on top of the JS position
                            RectF posBounds = FlowUtils.getScaledRect(FlowSearch.getWebViewInfo().bounds);
                            // Example: JS bounds (10, 20, 60, 40) inside a WebView whose scaled
                            // origin is (0, 100) give the screen rect (10, 120, 60, 140).
                            RectF screenRect = new RectF(bounds.left + posBounds.left, bounds.top + posBounds.top,
                                    bounds.right + posBounds.left, bounds.bottom + posBounds.top);
                            completeListener.onViewReady(new ViewPosition(screenRect, screenRect));
                        }
                    });
                } else {
                    completeListener.onViewReady(null);
                }

                return;
            }

            // post() runs the check later on the view's UI thread, so the listener fires
            // asynchronously. The accessibility check always runs here, whatever the
            // shouldCheckAccessibilityNodeInfo setting is.
            view.post(() -> {
                boolean isVisible = false;
                try {
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(info);
                    isVisible = info.isVisibleToUser();
                    info.recycle();
                } catch (Exception e) {
                    // A failed check leaves isVisible false, so the listener receives null.
                    e.printStackTrace();
                }

                if (isVisible) {
                    completeListener.onViewReady(new ViewPosition(FlowUtils.getViewBoundsInWindow(view), FlowUtils.getViewBounds(view)));
                } else {
                    completeListener.onViewReady(null);
                }
            });
        }
    };

    /**
     * Default screenshot callback, replaceable through setScreenshotCallback. It passes null to
     * the bitmap callback when the copy fails.
     */
    public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        @Override
        public void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback screenshotBitmapCallback) {
            // When a visible native DialogFragment is found, the copy is taken from the dialog's
            // window, because its contents are drawn there rather than in the activity's window.
            DialogFragment foundFragment = findCurrentNativeFragment();

            View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            view = view.getRootView();
            // The root view must already be laid out with a nonzero size, since createBitmap
            // rejects zero dimensions and this line runs outside the try block.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

            int[] location = new int[2];
            // The view's location in its window gives the origin of the source rect that PixelCopy
            // reads.
            view.getLocationInWindow(location);

            Window window = activity.getWindow();
            if (foundFragment != null && foundFragment.getDialog() != null) {
                if (foundFragment.getDialog().getWindow() != null) {
                    window = foundFragment.getDialog().getWindow();
                }
            }

            try {
                // PixelCopy works asynchronously, and its result callback runs on the main looper
                // through the given Handler.
                PixelCopy.request(
                        window,
                        new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()),
                        bitmap,
                        copyResult -> {
                            if (copyResult == PixelCopy.SUCCESS) {
                                screenshotBitmapCallback.onBitmap(bitmap);
                            } else {
                                screenshotBitmapCallback.onBitmap(null);
                            }
                        },
                        new Handler(Looper.getMainLooper())
                );
            } catch (Exception e) {
                // If the request itself throws, null is passed on, as for a failed copy.
                screenshotBitmapCallback.onBitmap(null);
            }
        }
    };

    /**
     * Divides by display density, so the result is in dp, not pixels. Example: 144 px at density
     * 3.0 gives 48. Returns 0 when the platform has no such dimension resource.
     */
    public static int getNavigationBarHeight(Activity ctx) {
        Resources resources = ctx.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return (int) (resources.getDimensionPixelSize(id) / resources.getDisplayMetrics().density);
        }
        return 0;
    }

    /**
     * Depth-first search through child fragments that returns the first visible DialogFragment
     * with a view. It skips invisible or view-less fragments and, with them, their children.
     */
    public static DialogFragment findNativeFragment(Fragment fragment) {
        if (fragment == null || !fragment.isVisible() || fragment.getView() == null) {
            return null;
        }
        if (fragment instanceof DialogFragment) {
            return (DialogFragment) fragment;
        }

        if (fragment.getChildFragmentManager() == null) {
            return null;
        }

        for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
            DialogFragment found = findNativeFragment(f);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Searches only when the framework is "NATIVE", and accepts a dialog only if its view is a
     * ViewGroup. Any exception gives null.
     */
    public static DialogFragment findCurrentNativeFragment() {
        try {
            if (Plotline.getInstance().getFramework() == null || !Plotline.getInstance().getFramework().equals("NATIVE")) {
                //not native
                return null;
            }


            List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();

            for (Fragment fragment : fragments) {
                DialogFragment foundFragment = findNativeFragment(fragment);
                if (foundFragment != null && foundFragment.getView() instanceof ViewGroup) {
                    return foundFragment;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void replacePositionCallback(PlotlineViewPositionCallback positionCallback) {
        // Replaces the callback on this instance, so later getPositionCallback calls return the
        // new callback.
        viewPositionCallback = positionCallback;
    }

    public void replaceScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }

    public static PlotlineInternal getInstance() {
        // Lazy creation on first use: the constructor runs once, on the first call.
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    public static void setPositionCallback(PlotlineViewPositionCallback callback) {
        // Goes through getInstance(), so calling it before any other use creates the shared
        // instance first.
        PlotlineInternal.getInstance().replacePositionCallback(callback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        PlotlineInternal.getInstance().replaceScreenshotCallback(screenshotCallback);
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }

    public PlotlineViewPositionCallback getPositionCallback() {
        return viewPositionCallback;
    }
}
