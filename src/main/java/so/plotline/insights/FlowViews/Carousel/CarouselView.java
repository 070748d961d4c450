package so.plotline.insights.FlowViews.Carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.FlowElement;

/**
 * Shows already built slides side by side and scrolls through them horizontally, settling on the
 * slide nearest to where a swipe ends. A slide whose width is MATCH_PARENT is one page wide.
 */
public class CarouselView extends HorizontalScrollView {
    public final LinearLayout track;
    /**
     * The slides that were MATCH_PARENT wide when built; they are kept one page wide.
     */
    public final List<View> pageWideSlides = new ArrayList<>();

    public CarouselView(Context context, FlowElement node, ArrayList<View> slides) {
        super(context);
        setHorizontalScrollBarEnabled(false);

        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (View slide : slides) {
            ViewGroup.LayoutParams params = slide.getLayoutParams();
            if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                pageWideSlides.add(slide);
            }
            track.addView(slide);
        }
        addView(track);
    }

    /**
     * Gives MATCH_PARENT slides the width of one page once the carousel's own width is known.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int pageWidth = w - getPaddingLeft() - getPaddingRight();
        if (pageWidth <= 0 || w == oldw) {
            return;
        }
        post(() -> {
            for (View slide : pageWideSlides) {
                ViewGroup.LayoutParams params = slide.getLayoutParams();
                params.width = pageWidth;
                slide.setLayoutParams(params);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            snapToNearestSlide();
        }
        return handled;
    }

    /**
     * Scrolls so that the slide whose start is nearest to the current scroll position is at the
     * start of the carousel.
     */
    public void snapToNearestSlide() {
        if (track.getChildCount() == 0) {
            return;
        }
        int scrollX = getScrollX();
        int target = 0;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < track.getChildCount(); i++) {
            View child = track.getChildAt(i);
            int start = child.getLeft() - ((MarginLayoutParams) child.getLayoutParams()).leftMargin;
            int distance = Math.abs(start - scrollX);
            if (distance < best) {
                best = distance;
                target = start;
            }
        }
        smoothScrollTo(target, 0);
    }
}
