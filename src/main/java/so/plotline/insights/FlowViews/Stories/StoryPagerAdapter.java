/*
 * Gives ViewPager2 one StoryFragment per slide. Each fragment is handed the shared config and
 * navigator, and reports video progress to EventTracker under this story's id and the slide's id.
 */
package so.plotline.insights.FlowViews.Stories;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import so.plotline.insights.Models.SlideModel;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Network.EventTracker;

/**
 * One StoryFragment per slide of a story. Video progress of a slide is reported as a
 * "videoWatched" story action.
 */
public class StoryPagerAdapter extends FragmentStateAdapter {
    public final List<SlideModel> slides;
    public final StoryConfig config;
    public final StoryNavigator navigator;
    public final WidgetItem story;

    public StoryPagerAdapter(FragmentActivity activity, List<SlideModel> slides, StoryConfig config,
                             StoryNavigator navigator, WidgetItem story) {
        super(activity);
        this.slides = slides;
        this.config = config;
        this.navigator = navigator;
        this.story = story;
    }

    @Override
    public Fragment createFragment(int position) {
        SlideModel slide = slides.get(position);
        // With 3 slides, only position 2 gives true; the flag is sent with every progress event of
        // that slide.
        boolean isLastSlide = position == slides.size() - 1;
        // The lambda captures this slide and its position's flag, so each fragment reports under
        // its own slide id.
        StoryFragment fragment = StoryFragment.newInstance(slide, watched ->
                EventTracker.trackEvent(story.id, slide.id, "videoWatched", watched, isLastSlide));
        fragment.setStoryConfig(config);
        fragment.setListener(navigator);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // createFragment only asks for positions below this count, which keeps slides.get in
        // range.
        return slides.size();
    }
}
