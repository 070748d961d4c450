/*
 * Shows a campaign's rendered screen in a transparent dialog and sends touches that land on an
 * embedded web view straight to that view. create stores the campaign and action handler, builds
 * the screen view and passes it to showContent. showContent styles the container from the campaign
 * theme, adds the view and looks for the first web view inside it. The web view's screen rectangle
 * is measured in a posted call after layout, and dispatchTouchEvent checks each touch against that
 * rectangle. Cancelling the dialog reports the campaign id to the action handler.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.R;
import so.plotline.insights.DataRegistry;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.Campaign;

/********************************************************************
 * <p> Displays Modal Flow Views, forwarding touches to a contained web-view. </p>
 ********************************************************************/
public class ModalDialog extends Dialog {

    /**
     * Supplies the container colour and radius in showContent and the id reported on cancel;
     * showContent dismisses the dialog instead of showing content when this is null.
     */
    public Campaign message;
    public DataRegistry.ActionHandler listener;
    /**
     * First web view in the content, found depth-first; when it is null every touch takes the
     * dialog's normal dispatch path.
     */
    public WebView webView;
    /**
     * Web view rectangle in raw screen pixels, written by updateBounds once the view has been laid
     * out.
     */
    public RectF bounds;

    /**
     * Installed as the cancel listener by the constructor; the handler gets the campaign id, null
     * for the middle four arguments, false, then true.
     */
    private void onCancelled(DialogInterface dialogInterface) {
        DataRegistry.ActionHandler l;
        if (null != (l = listener)) {
            l.onAction(this.message.id, null, null, null, null, false, true);
        }
    }

    /********************************************************************
     * <p> Set the inner container's view </p>
     ********************************************************************/
    public void showContent(View view) {
        // The container belongs to the layout inflated in the constructor, so it can be found
        // here.
        LinearLayout llDialogContainer = this.findViewById(R.id.ll_dialog_layout);
        if (message != null) {
            if (StyleHelper.isHexColor(message.theme.container.backgroundColor)) llDialogContainer.setBackgroundColor(Color.parseColor(message.theme.container.backgroundColor));
            // A nonzero radius replaces the plain background set above with a rounded shape of the
            // same color. A radius of 0, or no hex color, keeps the background as it is.
            if (message.theme.container.borderRadius.intValue() != 0 && StyleHelper.isHexColor(message.theme.container.backgroundColor)) { // border-radius set
                // The radius is read as dp and converted to pixels, then used for both axes of all
                // four corners; for example, 12 fills all eight slots with the pixel value of 12
                // dp.
                final float rad = DimensionUtils.toPx(message.theme.container.borderRadius.intValue());
                final float[] radii = new float[]{rad, rad, rad, rad, rad, rad, rad, rad};
                final RoundRectShape rr = new RoundRectShape(radii, null, null);
                final ShapeDrawable rectShapeDrawable = new ShapeDrawable(rr);
                rectShapeDrawable.getPaint().setColor(Color.parseColor(message.theme.container.backgroundColor));
                llDialogContainer.setBackground(rectShapeDrawable);
            }
            llDialogContainer.addView(view);

            // The rectangle is measured in a posted call because before layout the web view's
            // width and height are still 0.
            this.webView = findWebView(view);
            if(this.webView != null) this.webView.post(this::updateBounds);
        } else {
            // With no campaign there is nothing to style, so the dialog is closed rather than
            // shown empty.
            closeDialog();
        }
    }

    public void setMessage(Campaign message){
        this.message = message;
    }

    public void setListener(DataRegistry.ActionHandler listener) {
        this.listener = listener;
    }

    /********************************************************************
     * <p> Build and return inAppDialog, null if not possible </p>
     ********************************************************************/
    public static ModalDialog create(Activity parentActivity, Campaign message, DataRegistry.ActionHandler actionHandler) {
        // The constructor inflates the layout and sets the cancel listener; the campaign is stored
        // before showContent needs its theme.
        ModalDialog modalDialog = new ModalDialog(parentActivity);

        modalDialog.setMessage(message);
        modalDialog.setListener(actionHandler);
        if (message != null && message.cancelMode.equals(-1)) modalDialog.setCancelable(false); // a mode of -1 makes the dialog non-cancelable

        //view from message
        View view = FlowViewBuilder.createScreenView(parentActivity, message, actionHandler);
        if (view == null) return null; // not possible to render
        else modalDialog.showContent(view);

        return modalDialog;
    }
    
    /**
     * Depth-first search in child index order that returns the first WebView it meets, which may
     * be the root itself; a null root or a tree with no web view gives null.
     */
    public static WebView findWebView(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                WebView found = findWebView(vg.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Screen coordinates match MotionEvent raw coordinates; a view at (40, 300) that is 1000×800
     * gives bounds from (40, 300) to (1040, 1100).
     */
    private void updateBounds() {
        try {
            int[] location = new int[2];
            webView.getLocationOnScreen(location);

            bounds = new RectF(
                    location[0],
                    location[1],
                    location[0] + webView.getWidth(),
                    location[1] + webView.getHeight()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure from dismiss is printed and swallowed, so callers can close the dialog without a
     * try block.
     */
    public void closeDialog() {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ModalDialog(Context context) {
        // The content view is set here so findViewById in showContent can find the container.
        super(context, R.style.plotline_dialog_transparent);
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.plotline_dialog_layout, null);

        setContentView(customView);
        setOnCancelListener(this::onCancelled);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        try{
            if (webView != null) {
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                if (bounds.contains(rawX, rawY)) {
                    // Touches inside the web view go straight to it and skip the dialog's own
                    // dispatch, moved into the web view's own coordinates.
                    MotionEvent local = MotionEvent.obtain(event);
                    // Only a copy is moved and recycled, and the original event is left alone; a
                    // raw touch at (140, 350) with bounds starting at (40, 300) reaches the web
                    // view at (100, 50).
                    local.setLocation(rawX - bounds.left, rawY - bounds.top);
                    boolean handled = webView.dispatchTouchEvent(local);
                    local.recycle();
                    return handled;
                }
            }
        } catch (Exception e) {
            // After any exception in forwarding, the touch goes on through the dialog's normal
            // dispatch below.
            e.printStackTrace();
        }
        return super.dispatchTouchEvent(event);
    }
}
