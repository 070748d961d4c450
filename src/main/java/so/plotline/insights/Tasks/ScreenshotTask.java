/*
 * Gathers the on-screen positions of identified views and uploads a screenshot along with those
 * positions. The static capture walks the content view, or the current native fragment's view, and
 * builds one JSON object per view that has an element id, a non-zero size and user visibility.
 * When flow search is enabled it appends scaled flow positions before handing the array to the
 * listener. A task instance crops the given bitmap to the screen size and saves it as a PNG in a
 * background step. It then uploads the file and, with the key from the response, sends the page,
 * size, elements and orientation; onPostExecute finally runs the callback and toasts the status
 * string.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.navigation.fragment.NavHostFragment;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.FlowUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowSearch;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Network.InitDataCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    public Activity activity;
    public ScreenshotCallback callback;
    /**
     * Replaced by a cropped copy in doInBackground when the bitmap is at least screen-sized.
     */
    public Bitmap screenshot;
    /**
     * Every task uses the same file name, so each save overwrites the previous screenshot.
     */
    public String filePath;
    public JSONArray elements;
    /**
     * Read once in the constructor and used both for cropping and for the sent metadata.
     */
    public int height, width;
    /**
     * Taken at construction, so it names the page current when the task was built, not when the
     * upload answers.
     */
    public String page;
    /**
     * Only a landscape configuration changes this; any other orientation value is sent as
     * PORTRAIT.
     */
    public String orientation = "PORTRAIT";

    /**
     * Runs on every result string, including both failure messages.
     */
    public interface ScreenshotCallback{
        void onDone();
    }

    public static void capture(final Activity activity, final PlotlineScreenshotPositionsCompleteListener listener){
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        Fragment topFragment = PlotlineInternal.findCurrentNativeFragment();
        // Non-zero only when a top fragment exists; it is then added to every native y, so a
        // window y of 200 with a height of 48 is sent as 248.
        int navigationBarHeight = 0;
        if(topFragment != null){
            rootView = (ViewGroup) topFragment.getView();
            navigationBarHeight = PlotlineInternal.getNavigationBarHeight(activity);
        }
        JSONArray array = new JSONArray();

        List<Pair<String, RectF>> viewRects = new ArrayList<>();
        //Rects of overlapping fragments; views found to overlap them are skipped below
        if(Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            viewRects.addAll(Analytics.getOverlappingRects());
        }

        // Only the root's children and their subtrees are scanned; the root view itself is never
        // added.
        for(int j = 0; j < rootView.getChildCount(); j++) {
            ArrayList<View> all = collectViews(rootView.getChildAt(j));
            for(int i = 0; i < all.size(); i++) {
                View view = all.get(i);
                //if there's an id, pull it out. If not, skip.
                String id = Analytics.getElementId(view);
                if (id == null) {
                    continue;
                }
                int[] loc = new int[2];
                // Coordinates are relative to the window, not to the root view.
                view.getLocationInWindow(loc);

                String fragName = "";
                JSONObject obj = new JSONObject();
                try {
                    if(id.contains("plotlinefloatingbutton")){
                        continue;
                    }
                    //Without a top level fragment, use the visible fragment that holds this view
                    if(Plotline.getInstance().getFramework().equals("NATIVE") && topFragment == null) {
                        try {
                            List<Fragment> allFrags = Analytics.getVisibleFragments();
                            for (Fragment f : allFrags) {
                                if (f instanceof NavHostFragment) {
                                    f = ((NavHostFragment) f).getChildFragmentManager().getPrimaryNavigationFragment();
                                }
                                if (f != null && f.isVisible() && f.getView() != null && Analytics.findMatchingView(activity, f.getView(), id) != null && Analytics.findMatchingView(activity, f.getView(), id) == view) {
                                    fragName = f.getClass().getSimpleName();
                                }
                            }
                        } catch (Exception e) {
                            // On failure fragName stays empty and the view is still reported.
                            e.printStackTrace();
                        }
                    } else {
                        // Under any framework other than NATIVE, fragName stays empty.
                        if (Plotline.getInstance().getFramework().equals("NATIVE") && topFragment != null) {
                            fragName = topFragment.getClass().getSimpleName();
                        }
                    }

                    obj.put("clientElementId", id);
                    obj.put("clientFragmentId", fragName);
                    if(view instanceof PlotlineWidget){
                        obj.put("isWidget", true);
                    } else {
                        obj.put("isWidget", false);
                    }
                    JSONObject position = new JSONObject();
                    position.put("x", loc[0]);
                    position.put("y", loc[1] + navigationBarHeight);
                    position.put("width", view.getWidth());
                    position.put("height", view.getHeight());
                    obj.put("position", position);
                    // The object is fully built before this check, but zero-sized views are
                    // dropped without being added.
                    if (view.getHeight() == 0 || view.getWidth() == 0){
                        continue;
                    }

                    // The node is recycled on both branches, so it is not reused once the
                    // visibility check is done.
                    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(node);
                    if (node.isVisibleToUser()) {
                        node.recycle();
                        if(Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                            DebugHelper.log("[Overlapping Fragment] Is Overlapping Fragment " + id + ", " + fragName);
                            // The overlap test runs only for visible views and uses rects
                            // collected once before the loop.
                            if(Analytics.isOverlapping(view, fragName, viewRects)) {
                                continue;
                            }
                        }

                        array.put(obj);
                    } else {
                        node.recycle();
                    }
                } catch(Exception ignored){
                    continue;
                }
            }


        }

        // In this branch the listener is called from the search callback, with the native
        // positions first and the flow positions appended after them.
        if(FlowSearch.isEnabled()){
            FlowSearch.search(new FlowSearch.IFlowSearchCallback() {
                @Override
                public void onRectFound(RectF viewCurrentRect) {

                }

                @Override
                public void onElementsFound(List<ElementSearchObject> found) {

                }

                @Override
                public void onPositionsFound(JSONArray elements) {
                    //scale pos and bounds
                    if(elements != null) {
                        for (int i = 0; i < elements.length(); i++) {
                            try {
                                // Recomputed for every element from the current web view bounds.
                                RectF flowBounds = FlowUtils.getScaledRect(FlowSearch.getWebViewInfo().bounds);
                                JSONObject pos = elements.getJSONObject(i).getJSONObject("position");
                                int x = pos.getInt("x");
                                int y = pos.getInt("y");
                                // Positions are scaled and then offset by the web view's top-left:
                                // if scale(10) gives 30 and the left edge is 100, x becomes 130.
                                pos.put("x", (int) (DimensionUtils.scale(x) + flowBounds.left));
                                pos.put("y", (int) (DimensionUtils.scale(y) + flowBounds.top));
                                // Width and height are scaled only, with no offset.
                                pos.put("width", (int) DimensionUtils.scale(elements.getJSONObject(i).getJSONObject("position").getInt("width")));
                                pos.put("height", (int) DimensionUtils.scale(elements.getJSONObject(i).getJSONObject("position").getInt("height")));
                                elements.getJSONObject(i).put("position", pos);
                                array.put(elements.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Called even when elements is null, in which case only the native positions
                    // are delivered.
                    listener.onPositionsReady(array);
                }
            });
        } else {
            listener.onPositionsReady(array);
        }

    }

    /**
     * The view, then the views of each child's subtree in order.
     */
    public static ArrayList<View> collectViews(View view){
        // Pre-order depth-first: a group A with children B (holding C) and D yields [A, B, C, D].
        ArrayList<View> all = new ArrayList<>();
        all.add(view);
        if (!(view instanceof ViewGroup)) {
            return all;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            all.addAll(collectViews(child));
        }
        return all;
    }



    public ScreenshotTask(Activity activity, ScreenshotCallback callback, Bitmap bmp, JSONArray elements){
        this.activity = activity;
        this.callback = callback;
        this.elements = elements;
        // The file goes in the app's private files directory.
        this.filePath = activity.getFilesDir() + "/lumcsbtjdersaxql.png";
        height = DimensionUtils.getScreenHeight(activity, 0);
        width = DimensionUtils.getScreenWidth(activity, 0);
        page = Plotline.getInstance().getCurrentPage();
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientation = "LANDSCAPE";
        }
        this.screenshot = bmp;
    }

    @Override
    public String doInBackground(Void... voids) {
        // Returns before any file write; onPostExecute still runs the callback and shows this
        // message.
        if(screenshot == null) return "Screenshot Capture Failed";
        // Crops only when the bitmap is at least the screen size in both dimensions, keeping the
        // top-left region: a 1080x2400 bitmap on a 1080x2340 screen keeps its top 2340 rows;
        // smaller bitmaps are saved as they are.
        if(screenshot.getHeight() >= height && screenshot.getWidth() >= width) {
            screenshot = Bitmap.createBitmap(screenshot, 0, 0, width, height);
        }

        File screenshotFile = new File(filePath);
        // Try-with-resources closes the stream even when compress or flush throws.
        try (FileOutputStream fos = new FileOutputStream(screenshotFile)) {
            // PNG is lossless, so Android ignores the quality value of 85.
            screenshot.compress(Bitmap.CompressFormat.PNG,85,fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "Screenshot Save Failed";
        }
        // The success string below is returned no matter how the upload turns out; it reflects
        // only the file write.
        EventTracker.uploadScreenshot(page, filePath, new InitDataCallback() {
            @Override public void onResult(JSONObject response) {
                try {
                    // If the response has no key, the JSONException is logged and no screenshot
                    // data is sent.
                    EventTracker.sendScreenshotData(response.getString("key"), page, height, width, elements, orientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        // The callback runs before the toast, so a failing toast cannot stop it.
        callback.onDone();
        try {
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
