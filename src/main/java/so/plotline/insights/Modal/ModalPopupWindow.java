package so.plotline.insights.Modal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.ModalConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * A full-screen popup that shows one centred image and can close itself after a configured delay.
 */
public class ModalPopupWindow extends PopupWindow {
    public View rootView; // The popup window's content view
    public Context context; // Context, set via the constructor
    public final ModalConfig config;
    public Handler handler;

    public ModalPopupWindow(ModalConfig config) {
        // The popup is bound to the resumed activity, while its content and anchor come from the
        // active activity.
        super(Plotline.getInstance().getResumedActivity());
        this.config = config;

        handler = new Handler(Looper.getMainLooper());
        context = Track.getActiveActivity(null);

        setupContent(context);
    }

    public void show() {
        try {
            // With no active activity nothing is shown, and no auto-dismiss is scheduled.
            if (context == null) return;

            // Anchoring to the decor root centres the popup over the whole window.
            View decorView = ((Activity) context).getWindow().getDecorView();
            View rootView = decorView.getRootView();

            showAtLocation(rootView, Gravity.CENTER, 0, 0);

            // The timer starts only once the popup is actually showing.
            scheduleAutoDismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is final because the constructor calls it, so a subclass cannot change it before its
     * own fields exist.
     */
    public final void setupContent(Context context) {
    if (context == null) return;

    try {
        rootView = new FrameLayout(context); // root view

        // Set background color from config.backgroundColor
        rootView.setBackgroundColor(Color.parseColor(config.backgroundColor)); // Apply background color

        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(rootView);

        // Set popup dimensions to fullscreen
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  // Fullscreen width
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT); // Fullscreen height
        setFocusable(true);
        setOutsideTouchable(false); // Prevent dismissal when clicking outside
        setClippingEnabled(false); // Disable clipping

        // Create ImageView to show image
        ImageView imageView = new ImageView(context);
        // The parsed image width is used directly as layout width, so negative results act as
        // MATCH_PARENT or WRAP_CONTENT.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                (int) DimensionUtils.toPx(config.imageWidth),  // width from config.imageWidth
                ViewGroup.LayoutParams.WRAP_CONTENT,        // height set to wrap_content
                Gravity.CENTER)                             // Center the image
        );

        // Load image using DimensionUtils (centered)
        DimensionUtils.loadImage(config.imageUrl, context, imageView);
        ((FrameLayout) rootView).addView(imageView);

        // Animate the entire popup view (fade only)
        rootView.setAlpha(0f);
        rootView.animate()
                .alpha(1f)
                .setDuration(200) // Fade duration
                .start();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

    public final void scheduleAutoDismiss() {
        try {
            // A delay of zero or less means the popup stays until it is dismissed some other way.
            if (config.autoDismissDelay > 0) {
                // Dismiss the popup after the specified delay.
                handler.postDelayed(this::closeModal, config.autoDismissDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeModal() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Every dismissal is posted to the main thread, so it may be requested from any thread.
        // Errors, for example from an already detached window, are logged there.
        new Handler(Looper.getMainLooper()).post(this::dismissOnMainThread);
    }

    private void dismissOnMainThread() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
