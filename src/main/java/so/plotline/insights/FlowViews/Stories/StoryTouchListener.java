/*
 * Turns touches on a story slide into StoryNavigator calls on the fragment's listener. A
 * GestureDetector sees every event: a single tap moves a slide by which half of the media it hits,
 * horizontal flings change story, vertical flings close or run the slide's action, and a long
 * press pauses until the finger lifts.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class StoryTouchListener implements View.OnTouchListener {
    public final StoryFragment storyFragment;
    public GestureDetector gestureDetector;
    /**
     * Decides which view gives the width for taps and whether a video is paused or played.
     */
    public final String storyType;

    public StoryTouchListener(StoryFragment fragment, String slideType) {
        this.storyFragment = fragment;
        this.storyType = slideType;
        this.gestureDetector = new GestureDetector(fragment.getContext(), new StoryGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first; the resume check below then runs on each release,
        // including the one ending a long press.
        gestureDetector.onTouchEvent(event);

        if(event.getAction()==MotionEvent.ACTION_UP){
            if(storyFragment.paused) {
                storyFragment.listener.onResume();
                if(storyType != null && storyType.equals("VIDEO")) {
                    storyFragment.videoView.play();
                }
                storyFragment.paused = false;
            }
        }
        // Consumes every event, so the whole gesture reaches the detector.
        return true;
    }

    /**
     * Splits taps at half the media width: at 1080 px, a tap at x 700 goes forward and one at 400
     * goes back. For a type other than IMAGE or VIDEO the width stays 0, so a tap at any x above 0
     * goes forward.
     */
    public final void handleTouch(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            float mediaWidth = 0;
            if (storyType != null && storyType.equals("IMAGE")){
                mediaWidth = storyFragment.imageView.getWidth();
            } else if (storyType != null && storyType.equals("VIDEO")){
                mediaWidth = storyFragment.mediaContainer.getWidth();
            }
            float clickX = e.getX();

            if (clickX > mediaWidth / 2) {
                storyFragment.listener.nextSlide();
            } else {
                storyFragment.listener.previousSlide();
            }
        }
    }

    public class StoryGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true; 
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling is horizontal when its x distance beats its y distance and both the x
            // distance and x velocity exceed 100: dx -300, dy 40, vx -1200 gives the next story.
            // Otherwise a y distance and y velocity over 100 choose close (down) or the slide
            // action (up).
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                if (diffX > 0) {
                    rewindStoryTap();
                } else {
                    advanceStoryTap();
                }
                return true;
            }
            if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                if (diffY > 0) {
                    closeStory();
                } else {
                    tapAction();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            storyFragment.paused = true;
            if(storyType != null && storyType.equals("VIDEO")) {
                storyFragment.videoView.pause();
            }
            storyFragment.listener.onPause();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handleTouch(e);
            return super.onSingleTapUp(e);
        }
    }

    public final void advanceStoryTap() {
        storyFragment.listener.nextStory();
    }

    public final void rewindStoryTap() {
        storyFragment.listener.previousStory();
    }

    public final void tapAction() {
        storyFragment.listener.onActionClick();
    }

    public final void closeStory() {
        storyFragment.listener.onCloseRequested();
    }
}
