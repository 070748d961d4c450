/*
 * Builds flow screens from campaign JSON with FlowViewBuilder.createScreenView, shows them in a
 * Robolectric activity, waits for layout and walks the view tree to check the view each node type
 * becomes. The action callback stores all seven arguments of each call as a list, so tests compare
 * whole calls in click order. Media URLs point at the test server's media path, and the last test
 * checks that HlsVideoView keeps its shared cache when one of two videos ends.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.activity;
import static so.plotline.insights.SdkTestSupport.await;
import static so.plotline.insights.SdkTestSupport.findText;
import static so.plotline.insights.SdkTestSupport.server;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.media3.datasource.cache.SimpleCache;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.WebView.FlowWebView;
import so.plotline.insights.Models.Campaign;

/** Issue 8: a flow screen with every node type is built from campaign JSON and laid out. */
@RunWith(RobolectricTestRunner.class)
public class FlowViewBuilderTest {

    @Test
    public void buildsEachNodeTypeOfACampaignScreen() throws Exception {
        String media = server().url() + "media/";
        // The text template puts its argument after "T", so "ext" makes "Text" and "1" makes "T1";
        // #FF0000 reads back as Color.RED.
        String text = "{\"type\":\"TEXT\",\"content\":\"T%s\",\"style\":{\"textColor\":\"#FF0000\",\"fontSize\":18}}";
        JSONObject step = new JSONObject("{\"id\":\"s1\",\"flowId\":\"f1\",\"type\":\"MODAL\",\"closeable\":true,\"closeSize\":16,"
                + "\"root\":{\"type\":\"CONTAINER\",\"orientation\":\"VERTICAL\",\"width\":-1,\"children\":["
                + String.format(text, "ext") + ","
                + "{\"type\":\"BUTTON\",\"content\":\"Go\",\"action\":{\"type\":\"Go\",\"target\":\"NEXT\",\"screen\":\"\",\"data\":\"ANDROID\"}},"
                + "{\"type\":\"IMAGE\",\"content\":\"" + media + "placeholder.png\",\"width\":48,\"height\":48},"
                + "{\"type\":\"LOTTIE\",\"content\":\"" + media + "shape.json\",\"width\":64,\"height\":64,\"animation\":{\"loop\":true}},"
                + "{\"type\":\"VIDEO\",\"content\":\"" + media + "clip.m3u8\",\"width\":160,\"height\":90},"
                + "{\"type\":\"WEBVIEW\",\"content\":\"<p>page</p>\",\"width\":-1,\"height\":100},"
                + "{\"type\":\"CAROUSEL\",\"children\":[" + String.format(text, "1") + "," + String.format(text, "2") + "]},"
                + "{\"type\":\"GRID\",\"grid\":{\"columns\":2},\"children\":["
                + String.format(text, "a") + "," + String.format(text, "b") + "," + String.format(text, "c") + "]}"
                + "]}}");
        Campaign campaign = new Campaign(step);
        List<List<Object>> actions = new ArrayList<>();
        AppCompatActivity activity = activity();

        // The lambda's arguments are, in order, step id, action type, target, screen name, data,
        // dismiss and close flags.
        View screen = FlowViewBuilder.createScreenView(activity, campaign,
                (id, type, target, screenName, data, dismiss, isClose) ->
                        actions.add(Arrays.asList(id, type, target, screenName, data, dismiss, isClose)));
        assertNotNull(screen);
        activity.setContentView(screen);
        // Sizes and laid-out children are only known after the first layout pass.
        await("layout", () -> screen.getWidth() > 0);

        // CONTAINER: a card holding the children in order, then the close button.
        MaterialCardView card = (MaterialCardView) screen;
        LinearLayout column = (LinearLayout) card.getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        // Eight children, one per node in the root's children array, in the same order.
        assertEquals(8, column.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.getLayoutParams().width);

        TextView textView = (TextView) column.getChildAt(0);
        assertEquals("Text", textView.getText().toString());
        assertEquals(Color.RED, textView.getCurrentTextColor());

        TextView button = (TextView) column.getChildAt(1);
        assertEquals("Go", button.getText().toString());
        button.performClick();
        // A NEXT button reports its step id and action fields, with dismiss true and isClose
        // false.
        assertEquals(Arrays.asList("s1", "Go", "NEXT", "", "ANDROID", true, false), actions.get(0));

        ImageView image = (ImageView) column.getChildAt(2);
        // The 48 dp width is converted to pixels and truncated to int, matching the layout params.
        assertEquals((int) DimensionUtils.toPx(48), image.getLayoutParams().width);
        assertTrue(column.getChildAt(3) instanceof LottieAnimationView);
        VideoOverlayView video = (VideoOverlayView) column.getChildAt(4);
        assertNotNull(video.player);
        assertTrue(column.getChildAt(5) instanceof FlowWebView);

        CarouselView carousel = (CarouselView) column.getChildAt(6);
        assertEquals(Arrays.asList("T1", "T2"), texts(carousel));

        // GRID: 3 cells in rows of 2.
        ViewGroup grid = (ViewGroup) ((ViewGroup) column.getChildAt(7)).getChildAt(0);
        assertEquals(2, grid.getChildCount());
        assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        // texts walks depth first, so cells come back row by row.
        assertEquals(Arrays.asList("Ta", "Tb", "Tc"), texts(grid));

        // The close button follows the content column inside the card and reports null action
        // fields with both flags true.
        card.getChildAt(1).performClick();
        assertEquals(Arrays.asList("s1", null, null, null, null, true, true), actions.get(1));
    }

    @Test
    public void videoOverlayOfAnyNodeTypeAndWeightedColumnChildrenShow() throws Exception {
        // A WEIGHTED vertical column with a video whose own children become its overlay.
        JSONObject step = new JSONObject("{\"id\":\"s2\",\"type\":\"MODAL\",\"root\":{\"type\":\"CONTAINER\","
                + "\"orientation\":\"VERTICAL\",\"distribution\":\"WEIGHTED\",\"width\":-1,\"children\":["
                + "{\"type\":\"VIDEO\",\"content\":\"" + server().url() + "media/clip.m3u8\",\"children\":["
                + "{\"type\":\"TEXT\",\"content\":\"Over\",\"alignment\":\"BOTTOM\"}]},"
                + "{\"type\":\"TEXT\",\"content\":\"Below\"}]}}");
        AppCompatActivity activity = activity();
        View screen = FlowViewBuilder.createScreenView(activity, new Campaign(step), (id, type, target, s, d, dismiss, close) -> {});
        assertNotNull(screen);
        activity.setContentView(screen);
        await("layout", () -> screen.getWidth() > 0);

        // A text overlay on a video sits in the video's frame at its own alignment.
        LinearLayout column = (LinearLayout) ((ViewGroup) screen).getChildAt(0);
        // overlayView is the view built from the video's single TEXT child.
        View over = ((VideoOverlayView) column.getChildAt(0)).overlayView;
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) over.getLayoutParams()).gravity);
        // A weighted column shares its height, so its children keep their width.
        assertTrue(findText(screen, "Below").getWidth() > 0);
    }

    @Test
    public void videoCacheStaysOpenWhileAnotherVideoStillStreams() {
        AppCompatActivity activity = activity();
        // Two videos share one cache; only the first is torn down below.
        HlsVideoView gone = new HlsVideoView(activity, null, false, false, null);
        HlsVideoView playing = new HlsVideoView(activity, null, false, false, null);
        SimpleCache cache = HlsVideoView.obtainCache(activity);
        // assertSame checks that the surface teardown of one video leaves the same shared cache in
        // place while the other video still exists.
        gone.onSurfaceTextureDestroyed(null);
        assertSame(cache, HlsVideoView.sharedCache);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view may be checked as both a TextView and a ViewGroup, so the two tests are separate
        // ifs and each ViewGroup's children are visited in order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
