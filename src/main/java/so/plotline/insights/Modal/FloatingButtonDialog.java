package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.CallbackRegistry;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.R.id;
import so.plotline.insights.R.layout;
import so.plotline.insights.R.style;

/**
 * Draggable floating button shown over the host Activity, with a cancel action that ends
 * test-user mode.
 *
 * <p>Only one instance is held at a time; the last dragged position is remembered.</p>
 */
public class FloatingButtonDialog extends Dialog implements View.OnTouchListener {
    /**
     * A single instance is held statically. The position fields below are static too, so a new
     * instance created by show() can restore the last dragged position.
     */
    public static FloatingButtonDialog instance = null;

    public static float posX, posY;
    public static float touchStartRawX, touchStartRawY;
    public float touchDownX, touchDownY;
    public int screenWidth;
    public int screenHeight;
    /**
     * Set by every constructor call, so this always refers to the host of the most recently
     * created button.
     */
    public static Activity activity;
    public static int buttonHeight, buttonWidth;

    /** Returns whether a singleton instance is currently held. Does not check visibility. */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Show the floating button on {@code activityContext}. Dismisses any existing
     * instance first so only one button is alive at a time.
     *
     * @param activityContext host Activity context — must be an {@link Activity} (cast inside)
     * @return the new singleton instance
     */
    public static FloatingButtonDialog show(Context activityContext) {
        // The existing button is dismissed and dropped before a new one is created, so at most one
        // button is shown at a time.
        if (instance != null) {
            if (instance.isShowing()) {
                instance.dismiss();
            }
            instance = null;
        }
        return instance = new FloatingButtonDialog(activityContext);
    }

    public FloatingButtonDialog(Context context) {
        super(context, style.plotline_pip_transparent);

        // Make the window not focusable so pointer events outside of the dialog area
        // are sent to the windows behind it.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Throws ClassCastException if the context is not an Activity.
        activity = (Activity) context;

        buildView();
    }

    // this is where we should build our view to add.
    public final void buildView() {
        setupView();
    }

    public FrameLayout container;
    public LinearLayout captureButton;

    public final void setupView() {


        this.screenHeight = DimensionUtils.getScreenHeight(activity, 0);
        this.screenWidth = DimensionUtils.getScreenWidth(activity, 0);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        // The back key does not close the button; the cancel action dismisses it.
        this.setCancelable(false);

        // set the content view to the view - we do a little hack here to be able to find views in this dialog
        View view = inflater.inflate(layout.plotline_floating_button_layout, null);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        // sets width/height to wrap content
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        this.getWindow().setAttributes(params);

        container = new FrameLayout(this.getContext());
        container.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                (WindowManager.LayoutParams.WRAP_CONTENT)));

        WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
        windowParams.gravity = Gravity.NO_GRAVITY;

        this.getWindow().setAttributes(windowParams);
        this.getWindow().setLayout(view.getWidth(), view.getHeight());

        view.setOnTouchListener( this );
        container.addView(view);

        // The container has not been laid out yet, so these sizes read 0 at this point.
        buttonHeight = container.getHeight();
        buttonWidth = container.getWidth();

        this.setContentView(container);

        // default move to the middle vertically, left horizontally
        this.moveTo(0, (screenHeight / 2 - buttonHeight / 2));

        this.captureButton = view.findViewById(id.plotlinefloatingbutton_capture_button);

        TextView cancelButton = view.findViewById(id.plotlinefloatingbutton_cancel_button);
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracker and the test-user flag are cleared before listeners are notified, so
                // listeners see test-user mode already off.
                EventTracker.reset();
                Plotline.getInstance().setIsTestUser(false);

                CallbackRegistry.getInstance().notifyListeners();
                // The static instance is not cleared here, so hasInstance still returns true after
                // this dismiss.
                FloatingButtonDialog.this.dismiss();
            }
        });
    }

    public void moveTo(int x, int y) {
        WindowManager.LayoutParams windowParams = FloatingButtonDialog.this.getWindow().getAttributes();
        windowParams.x = x;
        windowParams.y = y;

        this.getWindow().setAttributes(windowParams);
    }

    public void resetPosition() {
        posX = 0;
        // For example, screenHeight 2000 and buttonHeight 100 give (2000 - 100) / 2 - 250 = 700.
        posY = (this.screenHeight - buttonHeight) / 2f - 250f;
        this.moveTo((int)posX, (int)posY);
    }

    public void restorePosition() {
        this.moveTo((int)posX, (int)posY);
    }

    /**
     * This searches only the container built in setupView, not the dialog's default content.
     */
    @Override
    public <T extends View> T findViewById(int id1) {
        return container.findViewById(id1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchStartRawX = event.getRawX();
            touchStartRawY = event.getRawY();

            touchDownX = touchStartRawX;
            touchDownY = touchStartRawY;

            return (true);
        } else if (action == MotionEvent.ACTION_MOVE) {

            // Deltas are measured from the last MOVE event, not from DOWN, because the start point
            // is advanced after each applied step.
            int moveX = (int) ((int) event.getRawX() - touchStartRawX);
            int moveY = (int) ((int) event.getRawY() - touchStartRawY);

            if (Math.abs(moveX) > 0 || Math.abs(moveY) > 0) {
                WindowManager.LayoutParams windowParams = FloatingButtonDialog.this.getWindow().getAttributes();
                windowParams.x += moveX;
                windowParams.y += moveY;

                this.getWindow().setAttributes(windowParams);

                // set the next measurement point
                touchStartRawX = (int) event.getRawX();
                touchStartRawY = (int) event.getRawY();

                posX = windowParams.x;
                posY = windowParams.y;
            }

            // "eat" the event - we dont want the underlying views getting any motion events!
            return (true);
        } else if (action == MotionEvent.ACTION_UP) {
            float touchEndX = event.getRawX();
            float touchEndY = event.getRawY();

            // if this is within 10 pixels of distance from the starting event fire the click event
            float diffX = touchEndX - touchDownX;
            float diffY = touchEndY - touchDownY;

            // Both axes must move strictly less than 10 px from the DOWN point. A 9 px drift
            // counts as a tap; 10 px does not.
            if (Math.abs(diffX) < (10) && Math.abs(diffY) < (10)) {
                return (container.performClick());
            }
            return (true);
        }
        // Other actions, such as ACTION_CANCEL, fall through to the dialog's own touch handling.
        return (super.onTouchEvent(event));
    }
}
