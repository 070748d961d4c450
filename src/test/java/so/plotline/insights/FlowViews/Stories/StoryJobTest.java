/*
 * Robolectric tests for the full-screen stories player, driven through Plotline.showStory,
 * thumbnail clicks and synthetic touches. Before each test a three-story STORIES widget is added
 * to the served dashboard, and after each test the dashboard is put back. Helpers do four jobs:
 * they read saved slide progress from the database on a background thread, keep only server
 * actions whose source is "story", fetch the latest dialog when it is a StoryDialog, and collect
 * slide fragments as their views are made. Network replies, progress saves and image loads finish
 * asynchronously, so checks wait with await. Main-looper idling runs pending UI work, and idleFor
 * moves the slide timer.
 */
package so.plotline.insights.FlowViews.Stories;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;
import static so.plotline.insights.WidgetJobTest.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import so.plotline.insights.Database.AttributeLoadTask;
import so.plotline.insights.Database.AttributeSaveTask;
import so.plotline.insights.Helpers.FlowHelper;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.R;

/** Job 8: stories open full screen from a thumbnail or Plotline.showStory, move with gestures and save progress. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobTest {

    /**
     * Replacing the MEDIA/ prefix with the test server's media path makes every slide and border
     * URL point at that server. Story c is the only one marked favourite, which the
     * thumbnail-order test relies on.
     */
    @Before
    public void addStoryRow() {
        // The player slides its window in; Robolectric's stand-in view animation cannot animate a window's root view.
        ShadowView.setUseRealViewAnimations(true);
        // c0's image and cv's video are missing, so those slides are skipped; a loaded image runs its duration (only as the clock moves) and moves on.
        addWidget("""
                {"widgetId":"w_row","widgetKey":"story_row","type":"STORIES","isRemote":true,"expiryMillis":86400000,
                 "storiesConfig":{"hasStories":true,"hasItemFilter":true,"config":{"thumbnailSize":64,"borderSize":68,
                  "showBorderImage":true,"unviewedBorderImageUrl":"MEDIA/placeholder.png","viewedBorderColor":"#00FF00"},"stories":[
                  {"id":"a","title":"A","slides":[{"id":"a1","type":"IMAGE","mediaUrl":"MEDIA/placeholder.png","duration":1000},
                    {"id":"a2","type":"IMAGE","mediaUrl":"MEDIA/placeholder.png","duration":1000,"element":{"type":"BUTTON","content":"See offers",
                     "buttonAction":{"type":"REDIRECT","payload":"standin://offers","text":"See offers","platform":"ANDROID"}}}]},
                  {"id":"b","title":"B","slides":[{"id":"b1","type":"IMAGE","mediaUrl":"MEDIA/placeholder.png","duration":1000},
                    {"id":"b2","type":"VIDEO","mediaUrl":"MEDIA/clip.m3u8","duration":3000}]},
                  {"id":"c","title":"C","isFavourite":true,"slides":[{"id":"c0","type":"IMAGE","mediaUrl":"MEDIA/none.png","duration":1000},
                    {"id":"cv","type":"VIDEO","mediaUrl":"MEDIA/none.mp4","duration":1000},
                    {"id":"c1","type":"IMAGE","mediaUrl":"MEDIA/placeholder.png","duration":1000}]}]}}
                """.replace("MEDIA/", server().url() + "media/"));
    }

    @After
    public void removeStoryRow() {
        // Real view animations are switched back off after each test, since they were switched on
        // before it, and putBackDashboard then undoes the story row added in addStoryRow.
        ShadowView.setUseRealViewAnimations(false);
        putBackDashboard();
    }

    /**
     * AttributeLoadTask reads the database, so it runs through bg, given a one-item list whose
     * WidgetItem holds only the story id; the result map's entry for that id is returned. Callers
     * compare with Integer.valueOf(n).equals(...), so a missing entry just fails the await check
     * instead of throwing.
     */
    static Integer progress(String storyId) {
        return bg(() -> new AttributeLoadTask(List.of(new WidgetItem(new JSONObject().put("id", storyId))), null).doInBackground()).get(storyId);
    }

    /**
     * Keeps only actions whose "source" is "story", so actions from other widgets for the same
     * user and action name are ignored.
     */
    static List<JsonObject> storyActions(String userId, String action) {
        return actions(userId, action).stream().filter(a -> "story".equals(a.get("source").getAsString())).collect(Collectors.toList());
    }

    /**
     * Yields null unless the most recently created dialog is a StoryDialog, so await conditions
     * can poll it before the player has opened.
     */
    static StoryDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof StoryDialog ? (StoryDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Pages are looked up by the fragment tag "f" plus the position. If the page has no fragment
     * yet, getView is called on null, which is why the gesture test waits for "f0" before
     * touching.
     */
    static View page(AppCompatActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Every slide fragment whose view gets made from now on. */
    static List<StoryFragment> madeFragments(AppCompatActivity activity) {
        // The callback is registered non-recursively, so only fragments held directly by the
        // activity's manager are recorded. The returned list fills later as views are created, so
        // it must be requested before the player opens the slides of interest; fragments made
        // earlier are not in it.
        List<StoryFragment> made = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof StoryFragment) made.add((StoryFragment) f);
            }
        }, false);
        return made;
    }

    /** A touch from (x1,y1) to (x2,y2) within 20 ms: a tap when both points are the same, else a fling. */
    static void touch(View v, float x1, float y1, float x2, float y2) {
        // All three events share down time t, with the move at t+10 and the up at t+20, giving a
        // 20 ms gesture whose move lies at the midpoint of the two points.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idling runs the tap or fling handling and the pager's page change, so callers can check
        // getCurrentItem right after.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads story_title from each thumbnail currently attached to the row, in child order, which
     * for this list matches display order.
     */
    static List<String> titles(RecyclerView row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            out.add(((TextView) row.getChildAt(i).findViewById(R.id.story_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void showStoryOpensPlayerOnSlideAndButtonActionIsSentAsClick() throws Exception {
        AppCompatActivity activity = initWithWidgets("st-show");
        // An identify whose reply updates only pro_banner leaves the stories in memory.
        long before = System.currentTimeMillis();
        Plotline.identify(new JSONObject().put("plan", "pro"));
        await("pro_banner updated", () -> Plotline.getInstance().getWidgetsData().stream()
                .anyMatch(w -> "pro_banner".equals(w.widgetKey) && w.updatedAt >= before));
        // a2 is the second and last slide of story a. That is why the show action must carry
        // isLastSlide true and the saved progress for a becomes 1, a2's index.
        Plotline.showStory(activity, "a", "a2");
        await("player", () -> dialog() != null && dialog().isShowing());
        StoryDialog dialog = dialog();
        assertEquals("a", dialog.getCurrentStory().id);
        assertEquals(1, dialog.viewPager.getCurrentItem());
        await("show sent", () -> storyActions("st-show", "show").stream().anyMatch(a ->
                "a2".equals(a.get("slideId").getAsString()) && a.get("isLastSlide").getAsBoolean()));
        await("progress saved", () -> Integer.valueOf(1).equals(progress("a")));

        // Clicking the slide's button runs its REDIRECT action. The test expects an activity
        // started with the payload as its data URI, the player closed, and one click action
        // carrying the story id, slide id and button text.
        findText(dialog.storyContainer, "See offers").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("standin://offers", open.getDataString());
        assertFalse(dialog.isShowing());
        await("click sent", () -> storyActions("st-show", "click").size() == 1);
        JsonObject click = storyActions("st-show", "click").get(0);
        assertEquals(Arrays.asList("a", "a2", "See offers"), Arrays.asList(click.get("storyId").getAsString(),
                click.get("slideId").getAsString(), click.get("text").getAsString()));
    }

    @Test
    public void thumbnailsOrderFavouritesUnviewedViewedAndReopeningResumes() throws Exception {
        AppCompatActivity activity = initWithWidgets("st-row");
        // Saving progress 1 for story a marks its last slide as seen before the row is built, so a
        // counts as viewed while b and c have none. The expected order C, B, A puts the favourite
        // c first, unviewed b next and viewed a last.
        bg(() -> new AttributeSaveTask("a", 1).doInBackground());
        PlotlineWidget widget = new PlotlineWidget(activity, "story_row");
        attach(activity, widget);
        await("ordered thumbnails", () -> widget.currentView instanceof StoriesView
                && titles((RecyclerView) widget.currentView).equals(Arrays.asList("C", "B", "A")));
        RecyclerView row = (RecyclerView) widget.currentView;
        // A thumbnail bound again for a viewed story shows its colour ring without the earlier border image.
        StoriesAdapter.StoryViewHolder holder = (StoriesAdapter.StoryViewHolder) row.getChildViewHolder(row.getChildAt(0));
        await("border image", () -> holder.border.getDrawable() != null);
        ((StoriesAdapter) row.getAdapter()).bindThumbnail(holder, false);
        assertNull(holder.border.getDrawable());

        // Child 1 is story b in the C, B, A order. With no saved progress it opens at position 0,
        // and progress 0 is saved once b1 shows.
        row.getChildAt(1).performClick();
        assertEquals("b", dialog().getCurrentStory().id);
        assertEquals(0, dialog().viewPager.getCurrentItem());
        await("b1 saved", () -> Integer.valueOf(0).equals(progress("b")));
        // Idling after the dismiss lets the dismissal and the row's progress reload run before the
        // next checks.
        dialog().dismiss();
        shadowOf(getMainLooper()).idle();

        // Reopening resumes after the last slide seen: b2, a video slide played by media3.
        List<StoryFragment> made = madeFragments(activity);
        // The second click waits until the adapter's progress map holds 0 for b, so the player
        // opens b at position 1, the slide after the last one seen.
        await("progress reloaded", () -> Integer.valueOf(0).equals(((StoriesAdapter) row.getAdapter()).progress.get("b")));
        row.getChildAt(1).performClick();
        assertEquals("b", dialog().getCurrentStory().id);
        assertEquals(1, dialog().viewPager.getCurrentItem());
        await("video set", () -> made.stream().anyMatch(f -> f.videoView != null && f.videoView.videoUri != null));
        // The fragment with a video view is taken as b2's, since b2 is the only video slide in
        // story b and the list only holds fragments made after the first dismiss.
        StoryFragment video = made.stream().filter(f -> f.videoView != null).findFirst().get();
        assertTrue(video.videoView.player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/clip.m3u8"));
        await("b2 shown", () -> storyActions("st-row", "show").stream().anyMatch(a -> "b2".equals(a.get("slideId").getAsString())));
    }

    @Test
    public void storyVideoCacheKeepsItsNewestFiles() throws Exception {
        // The loop creates 17 empty files, where file i gets modification time (i+1)×1,000,000 ms,
        // so 0.mp4 is the oldest and 16.mp4 the newest.
        AppCompatActivity activity = activity();
        File dir = new File(activity.getFilesDir(), "storyVideos");
        dir.mkdirs();
        for (int i = 0; i < 17; i++) {
            File f = new File(dir, i + ".mp4");
            f.createNewFile();
            f.setLastModified(1_000_000L * (i + 1));
        }
        new FlowHelper.VideoMetadataTask(activity, "video", null).trimStoryCache();
        // Trimming to 15 files means the two oldest are removed, so 16.mp4 must survive while
        // 1.mp4 (and 0.mp4) are gone.
        assertEquals(15, dir.list().length);
        assertTrue(new File(dir, "16.mp4").exists());
        assertFalse(new File(dir, "1.mp4").exists());
    }

    @Test
    public void gesturesMoveBetweenSlidesAndStoriesAndClose() throws Exception {
        AppCompatActivity activity = initSdk("st-touch");
        Plotline.showStory(activity, "a", "a1");
        await("player", () -> dialog() != null && dialog().isShowing()
                && activity.getSupportFragmentManager().findFragmentByTag("f0") != null);
        StoryDialog dialog = dialog();

        // A tap 10 px from the right edge of slide 0 moves to slide 1, and a tap at x = 10 on
        // slide 1 moves back to slide 0.
        float right = page(activity, 0).getWidth() - 10;
        touch(page(activity, 0), right, 200, right, 200);
        assertEquals(1, dialog.viewPager.getCurrentItem());
        touch(page(activity, 1), 10, 200, 10, 200);
        assertEquals(0, dialog.viewPager.getCurrentItem());
        // A fling from x = 300 to x = 50 moves to the next story, b, and the reverse fling returns
        // to a. The pager is looked up at position 0 again because each story opens on its first
        // slide.
        touch(page(activity, 0), 300, 200, 50, 200);
        assertEquals("b", dialog.getCurrentStory().id);
        touch(page(activity, 0), 50, 200, 300, 200);
        assertEquals("a", dialog.getCurrentStory().id);
        assertTrue(dialog.isShowing());
        // A downward fling from y = 100 to y = 400 closes the player.
        touch(page(activity, 0), 100, 100, 100, 400);
        assertFalse(dialog.isShowing());

        // Slides whose image or video fails are skipped. A loaded image runs for its duration;
        // after the last slide of the last story the player closes.
        List<StoryFragment> made = madeFragments(activity);
        Plotline.showStory(activity, "c", "c0");
        // With c0 and cv skipped, the pager must land on position 2, which is c1.
        await("c0 and cv skipped", () -> dialog().viewPager.getCurrentItem() == 2);
        await("c1 image", () -> made.stream().anyMatch(f -> f.imageView != null && f.imageView.getDrawable() != null));
        assertTrue(dialog().isShowing());
        // Moving the clock 1200 ms passes c1's 1000 ms duration with a 200 ms margin, and c is the
        // last story in the row.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(dialog().isShowing());
    }
}
