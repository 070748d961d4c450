/*
 * Builds an Android view hierarchy from a tree of FlowElement nodes and walks the same tree to
 * gather what it needs ahead of time. buildNodeView dispatches on each node's type string and
 * recurses into children for containers, carousels, grids, horizontal scrolls and video overlays.
 * A null from any child aborts the enclosing subtree, so one unresolvable text or missing asset
 * drops the whole branch up to the caller. Every built view gets layout params first; the margin,
 * padding and size helpers then mutate those params using dp values from the node. Taps are
 * forwarded to the ActionHandler with the campaign id, and the collect methods gather image,
 * Lottie and text keys, video and web view nodes, and font specs.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import so.plotline.insights.R;
import so.plotline.insights.DataRegistry.ActionHandler;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.Stories.StoryCallback;
import so.plotline.insights.FlowViews.WebView.FlowWebView;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.AssetFontProvider;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ImagePreloader;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.TypefaceLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.GridConfig;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StudyStyle;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;

/**
 * Holds no state: every member is static, so views built for different campaigns share nothing
 * here except the singletons called into, such as ImagePreloader and the Plotline flow store.
 */
public class FlowViewBuilder {

    /**
     * Builds the root view of a campaign from campaign.root, with childOfFrame false so a root
     * CONTAINER gets LinearLayout params, and with dismissFlowOnAction true through
     * createNodeView.
     */
    public static View createScreenView(
            Context context,
            Campaign campaign,
            ActionHandler actionListener
    ) {
        FlowElement root = campaign.root;
        // Wrapping the caller's context in the plotline_modal theme makes every Material widget
        // created below inflate its defaults from that theme rather than from the host activity's
        // theme.
        Context screenContext = new ContextThemeWrapper(context, R.style.plotline_modal);
        return createNodeView(screenContext, root, campaign, actionListener, false);
    }

    /**
     * Returns null when the screen has no element or when it has a nextStep, so only terminal
     * screens with content get a view.
     */
    public static View createPageView(Context context, QuestionModel screen) {
        if (screen.element == null || screen.nextStep != null) return null;
        FlowElement root = screen.element;
        // A fresh Campaign and a null listener are passed, so every click handler built below
        // finds no listener and does nothing, and templates resolve against that fresh campaign's
        // attribute values.
        return createNodeView(context, root, new Campaign(), null, false);
    }

    /**
     * Entry point that fixes dismissFlowOnAction to true; buildGridLayout also goes through here,
     * so grid and horizontal-scroll cells use true whatever their parent was built with.
     */
    public static View createNodeView(
            Context context,
            FlowElement node,
            Campaign campaign,
            ActionHandler actionListener,
            boolean childOfFrame
    ) {
        return buildNodeView(context, node, campaign, actionListener, childOfFrame, true);
    }

    /**
     * Clamps a requested width to the screen width from DimensionUtils, compared as raw numbers
     * with no unit conversion here. Example: 500 on a screen reported as 400 returns 400. Zero and
     * -1 are never greater, so they pass through and keep their wrap or match-parent meaning in
     * applySizeConstraints. A null argument throws when unboxed for the comparison.
     */
    public static Float capToScreenWidth(Context context, Float flexWidth) {
        float width = DimensionUtils.getScreenWidth(context, 0);
        if (flexWidth > width) return width;
        return flexWidth;
    }

    /**
     * Same clamp as capToScreenWidth but against the screen height; 0 and -1 pass through
     * unchanged and a null argument throws on unboxing.
     */
    public static Float capToScreenHeight(Context context, Float flexHeight) {
        float height = DimensionUtils.getScreenHeight(context, 0);
        if (flexHeight > height) return height;
        return flexHeight;
    }

    /**
     * Returns null for an unknown type or whenever a node cannot be shown: unresolved
     * placeholders, empty Lottie content, hidden video, a grid with no columns or children, or any
     * child that returned null. dismissFlowOnAction is passed unchanged to recursive calls and
     * reaches the click handlers of TEXT-free leaf types; CONTAINER, LOTTIE and the close button
     * use fixed values instead.
     */
    public static View buildNodeView(
            Context context,
            FlowElement node,
            Campaign campaign,
            ActionHandler actionListener,
            boolean childOfFrame,
            boolean dismissFlowOnAction
    ) {

        View view = null;
        StudyStyle style = node.style;
        // The switch on a String throws if node.type is null; type strings must match these
        // upper-case labels exactly or fall to default and yield null.
        switch (node.type) {
            case "TEXT": {
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );
                // Params must be attached before applySizeConstraints, which writes into
                // getLayoutParams() and would find none otherwise.
                textView.setLayoutParams(layoutParamsLinear);
                
                // Width and height are clamped to the screen before conversion, so a node asking
                // for more than the screen's width is shown at screen width.
                applySizeConstraints(textView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                // A null here means a placeholder could not be filled from the campaign's
                // attributes; returning null drops this text and, through the parents' null
                // checks, every enclosing container.
                String finalString = resolveTemplate(node.content, campaign);
                if (finalString == null) {
                    return null;
                }
                // hiddenText false keeps the text visible while a custom font loads, so it first
                // draws in the default typeface.
                styleTextView(context, node, style, textView, finalString, false);

                // Apply margin and padding from the node
                applyLinearMargins(textView, layoutParamsLinear, node);

                view = textView;
                break;
            }
            case "BUTTON": {
                MaterialTextView button = new MaterialTextView(context);

                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );
                button.setLayoutParams(layoutParamsLinear);

                applySizeConstraints(button, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));
                
                String finalString = resolveTemplate(node.content, campaign);
                if (finalString == null) {
                    return null;
                }
                // With useCustomButton the whole styling is handed to Analytics.styleButton;
                // otherwise the button is styled exactly like plain text.
                if (style.useCustomButton) {
                    Analytics.styleButton(context, node, style, button, finalString);
                } else {
                    styleTextView(context, node, style, button, finalString, false);
                }

                applyLinearMargins(button, layoutParamsLinear, node);
                // Gravity is set on the params the button already holds, so it positions the
                // button within a parent LinearLayout across that parent's orientation.
                layoutParamsLinear.gravity = gravityFromName(node.alignment);

                // Both branches install a listener, so a button without an action still reports a
                // tap, with null type, target, screen and data, and the caller's
                // dismissFlowOnAction flag.
                if (node.action != null) {
                    button.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(
                                    campaign.id,
                                    node.action.type,
                                    node.action.target,
                                    node.action.screen,
                                    node.action.data,
                                    dismissFlowOnAction,
                                    false
                            );
                        }
                    });
                } else {
                    button.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(
                                    campaign.id,
                                    null,
                                    null,
                                    null,
                                    null,
                                    dismissFlowOnAction,
                                    false
                            );
                        }
                    });
                }
                view = button;
                break;
            }
            case "IMAGE": {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );
                layoutParamsLinear.gravity = gravityFromName(node.alignment);
                imageView.setLayoutParams(layoutParamsLinear);

                applyLinearMargins(imageView, layoutParamsLinear, node);

                applySizeConstraints(imageView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                // FIT_XY stretches the bitmap to the view's exact bounds without keeping its
                // aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // When a dimension is 0 it stays WRAP_CONTENT, and adjustViewBounds lets the view
                // size itself from the loaded image's proportions on that axis.
                if (node.width == 0 || node.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }
                if (StyleHelper.isHexColor(style.backgroundColor)){
                    imageView.setBackgroundColor(Color.parseColor(style.backgroundColor));
                }

                DimensionUtils.loadImage(node.content, context, imageView);

                // The listener reads node.action when tapped, so the node must carry a non-null
                // action; a target of "NONE" makes the tap do nothing.
                imageView.setOnClickListener(v -> {
                    if (actionListener != null && !Objects.equals(node.action.target, "NONE")) {
                        actionListener.onAction(
                                campaign.id,
                                node.action.type,
                                node.action.target,
                                node.action.screen,
                                node.action.data,
                                dismissFlowOnAction,
                                false
                        );
                    }
                });


                view = imageView;
                break;
            }
            case "CONTAINER": {
                // A MaterialCardView supplies the rounded corners, stroke and close button, while
                // the LinearLayout inside lays out the children.
                MaterialCardView cardWrapper = new MaterialCardView(context);
                LinearLayout linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                // Inside a video overlay the card sits in a FrameLayout and needs FrameLayout
                // params; elsewhere it sits in a LinearLayout and keeps the node's weight.
                ViewGroup.LayoutParams cardlayoutParamsLinear = null;
                if (!childOfFrame) {
                    cardlayoutParamsLinear = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            node.weight
                    );
                } else {
                    cardlayoutParamsLinear = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }


                // Padding and margin arrays are read in top, right, bottom, left order and
                // reordered for setPadding. Example: padding {8, 16, 8, 4} gives left 4, top 8,
                // right 16 and bottom 8 dp before toPx conversion.
                int paddingLeft = (int) DimensionUtils.toPx(node.padding[3]);
                int paddingTop = (int) DimensionUtils.toPx(node.padding[0]);
                int paddingRight = (int) DimensionUtils.toPx(node.padding[1]);
                int paddingBottom = (int) DimensionUtils.toPx(node.padding[2]);
                linearLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                linearLayout.setLayoutParams(layoutParamsLinear);

                //Orientation
                linearLayout.setOrientation(toOrientation(node.orientation));

                linearLayout.setGravity(gravityFromName(node.alignment));


                // Children always go into a LinearLayout, so they are built with childOfFrame
                // false; the first null child aborts the whole container.
                for (FlowElement child : node.children) {
                    View childView = buildNodeView(context, child, campaign, actionListener, false, dismissFlowOnAction);
                    if (childView == null) {
                        return null;
                    }

                    // Apply Weight
                    if (node.distribution.equals(FlowElement.DISTRIBUTION_WEIGHTED)) {
                        // This replaces the params the child built for itself, so its gravity, its
                        // own weight and its size constraints are discarded; only its margins are
                        // reapplied here. Size 0 along the orientation with weight 1 splits a row
                        // or a column into equal shares.
                        boolean vertical = linearLayout.getOrientation() == LinearLayout.VERTICAL;
                        LinearLayout.LayoutParams childLp = vertical
                                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f)
                                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        // Child margins use the same top, right, bottom, left order as
                        // applyLinearMargins, but the child's padding, already applied to its
                        // view, is left alone.
                        childLp.setMargins(
                                (int) DimensionUtils.toPx(child.margin[3]),
                                (int) DimensionUtils.toPx(child.margin[0]),
                                (int) DimensionUtils.toPx(child.margin[1]),
                                (int) DimensionUtils.toPx(child.margin[2])
                        );
                        childView.setLayoutParams(childLp);
                    }

                    linearLayout.addView(childView);
                }

                // Size constraints go on the inner layout, while -1 on the card's params below
                // lets the card itself fill its parent.
                applySizeConstraints(linearLayout, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                if (node.width == -1) {
                    cardlayoutParamsLinear.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (node.height == -1) {
                    cardlayoutParamsLinear.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // Any image key on the style switches to the layered layout below; without one the
                // plain LinearLayout is placed in the card.
                Boolean hasBackgroundImage = style.imageKeys().size() > 0;



                // Load background image
                if (hasBackgroundImage) {
                    // The background is drawn by the FrameLayout and the content is stacked above
                    // it; after the swap, the background colour and the card both attach to this
                    // outer container, not the inner layout.
                    LinearLayout containerLayout = new LinearLayout(context);

                    containerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT

                    ));

                    FrameLayout frame = new FrameLayout(context);
                    frame.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));

                    ImageView.ScaleType scaleType = DimensionUtils.backgroundScaleType(node.style);
                    // The node's own width and height are passed raw, including 0 and -1, so
                    // loadBackground receives the unclamped values.
                    DimensionUtils.loadBackground(context, frame, node.style.imageUrl, scaleType, node.style.imageType, node.width, node.height);
                    frame.addView(linearLayout); // Add your content over the background
                    containerLayout.addView(frame); // Add frame to container layout

                    // Replace linearLayout with containerLayout
                    linearLayout = containerLayout;
                }

                // Applies to whichever layout is outermost at this point, so with a background
                // image the colour sits behind the image frame.
                if (StyleHelper.isHexColor(style.backgroundColor)) {
                        linearLayout.setBackgroundColor(Color.parseColor(style.backgroundColor));
                }

                // Apply margin from the node to the card
                cardWrapper.setLayoutParams(cardlayoutParamsLinear);
                // A transparent card leaves the inner layout's colour or background image as the
                // only fill.
                cardWrapper.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                // Only LinearLayout params receive margins, so a container inside a video overlay
                // gets none.
                applyLayoutMargins(cardWrapper, cardlayoutParamsLinear, node);

                cardWrapper.addView(linearLayout);

                if (style.cornerRadius != null) {
                    cardWrapper.setRadius(DimensionUtils.toPx(style.cornerRadius));
                }

                if (style.strokeWidth != null) {
                    cardWrapper.setStrokeWidth((int) DimensionUtils.toPx(style.strokeWidth));
                }

                if (StyleHelper.isHexColor(style.strokeColor)) {
                    cardWrapper.setStrokeColor(Color.parseColor(style.strokeColor));
                }

                // Zero elevation removes the card's default shadow.
                cardWrapper.setCardElevation(0f);


                // Reference comparison with campaign.root means only the top-level container of a
                // closeable campaign gets the close icon, never a nested one.
                if (campaign != null && campaign.closeable && campaign.root == node) {
                    ImageView iconImage = new ImageView(context);
                    // Load the ic_close drawable from resources
                    int id = R.drawable.plotline_ic_close;
                    iconImage.setImageResource(id);

                    // Without a valid hex colour the untinted drawable set just above stays in
                    // place.
                    if (StyleHelper.isHexColor(campaign.closeColor)) {
                        Drawable drawable = StyleHelper.tintDrawable(context, id, Color.parseColor(campaign.closeColor));
                        iconImage.setImageDrawable(drawable);
                    }

                    iconImage.setAdjustViewBounds(true);
                    iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeButtonContainer = new MaterialCardView(context);

                    closeButtonContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                    closeButtonContainer.setRadius(360);

                    // The container is a square of closeSize plus padding on both sides. Example:
                    // closeSize 24 and closePadding 6 give a 36 dp square whose 6 dp content
                    // padding leaves 24 dp for the icon.
                    FrameLayout.LayoutParams paddingLayoutParams =
                            new FrameLayout.LayoutParams((int) DimensionUtils.toPx(campaign.closeSize + (campaign.closePadding*2)), (int) DimensionUtils.toPx(campaign.closeSize + (campaign.closePadding*2)));

                    closeButtonContainer.setContentPadding(
                            (int) DimensionUtils.toPx(campaign.closePadding),
                            (int) DimensionUtils.toPx(campaign.closePadding),
                            (int) DimensionUtils.toPx(campaign.closePadding),
                            (int) DimensionUtils.toPx(campaign.closePadding)
                    );

                    // Inside the card, which lays children out as a FrameLayout, END with no
                    // vertical gravity places the button in the top end corner over the content.
                    paddingLayoutParams.gravity = Gravity.END;
                    closeButtonContainer.setElevation(0f);
                    closeButtonContainer.setLayoutParams(paddingLayoutParams);

                    closeButtonContainer.addView(iconImage);
                    // The close tap always passes true for both trailing flags, while every other
                    // handler in this file passes false as the last one.
                    closeButtonContainer.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(
                                    campaign.id,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    true
                            );
                        }
                    });
                    // Added after the content so it draws on top and receives taps before the
                    // card's own listener.
                    cardWrapper.addView(closeButtonContainer);

                }


                // A card becomes clickable only when both type and target are non-empty, and it
                // always passes false for dismissal, ignoring dismissFlowOnAction; node.action and
                // its type and target must be non-null here.
                if (!node.action.type.isEmpty() && !node.action.target.isEmpty()) {
                    cardWrapper.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(
                                    campaign.id,
                                    node.action.type,
                                    node.action.target,
                                    node.action.screen,
                                    node.action.data,
                                    false,
                                    false
                            );
                        }
                    });
                }

                view = cardWrapper;
                break;
            }

            case "REWARD": {
                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );
                layoutParamsLinear.gravity = gravityFromName(node.alignment);
                // MediaPairView.create decides from the node whether a reward view can be built;
                // its null result does not end this case.
                View pairView = MediaPairView.create(context, node, campaign, actionListener);
                if (pairView != null) {
                    pairView.setLayoutParams(layoutParamsLinear);
                    applyLinearMargins(pairView, layoutParamsLinear, node);

                    applySizeConstraints(pairView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                    // The break sits inside the if, so only a successful reward view skips the
                    // Lottie case that follows.
                    view = pairView;
                    break;
                }
                // Without a reward view the node falls through to the Lottie rendering
            }

            case "LOTTIE": {
                // Null or empty content yields null, which also covers a REWARD node that fell
                // through without a reward view.
                if (node.content == null || node.content.isEmpty()) {
                    return null;
                }
                LottieAnimationView lottieView = new LottieAnimationView(context);
                try {
                    // The font delegate lets text layers in the animation resolve fonts from the
                    // app's assets; any failure is printed and the animation still renders.
                    if (node.animation != null && node.animation.useFontAssets) {
                        // Set a custom font provider
                        lottieView.setFontAssetDelegate(new AssetFontProvider(context.getAssets()));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // A composition cached under the same key used by collectLottieKeys is applied at
                // once; otherwise the animation is loaded into the view asynchronously.
                LottieComposition c = ImagePreloader.getInstance().getComposition(node.content);

                lottieView.setAdjustViewBounds(true);
                // Use preloaded animation if available
                if (c != null) {
                    lottieView.setComposition(c);
                } else {
                    ImagePreloader.loadAnimation(context, lottieView, node.content);
                }

                // The null check on the Boolean avoids unboxing a missing loop value; without
                // looping the default repeat count plays once.
                if (node.animation.loop != null && node.animation.loop) {
                    lottieView.setRepeatCount(LottieDrawable.INFINITE);
                }
                lottieView.setSpeed(node.animation.speed);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );

                lottieView.setLayoutParams(layoutParams);

                applySizeConstraints(lottieView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                applyLinearMargins(lottieView, layoutParams, node);

                layoutParams.gravity = gravityFromName(node.alignment);
                // Playback starts at build time, before the view is attached, so it is running
                // when the screen appears.
                lottieView.playAnimation();

                // Unlike buttons and images, a tapped animation always passes true for dismissal,
                // whatever dismissFlowOnAction the caller gave.
                lottieView.setOnClickListener(v -> {
                    if (actionListener != null && !Objects.equals(node.action.target, "NONE")) {
                        actionListener.onAction(
                                campaign.id,
                                node.action.type,
                                node.action.target,
                                node.action.screen,
                                node.action.data,
                                true,
                                false
                        );
                    }
                });


                view = lottieView;
                break;
            }

            case "VIDEO": {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );

                layoutParams.gravity = gravityFromName(node.alignment);

                // A hidden video yields null and removes its parent branch; node.media must be
                // non-null here.
                if (node.media.hidden) return null;

                View overlayView = null;
                if(node.children.size()>0){
                    // The overlay is built with childOfFrame true so a CONTAINER returns
                    // FrameLayout params; any other node type returns LinearLayout params, which
                    // are copied into FrameLayout params with the same size and margins.
                    overlayView = buildNodeView(context, node.children.get(0), campaign, actionListener,true, dismissFlowOnAction);
                    if (overlayView == null) {
                        return null;
                    }
                    // The FrameLayout.LayoutParams copy constructor taking MarginLayoutParams
                    // keeps the overlay's width, height and margins; the cast holds because every
                    // case that builds a view sets LinearLayout or FrameLayout params.
                    ViewGroup.LayoutParams overlayParams = overlayView.getLayoutParams();
                    FrameLayout.LayoutParams childLayoutParams = overlayParams instanceof FrameLayout.LayoutParams
                            ? (FrameLayout.LayoutParams) overlayParams
                            : new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) overlayParams);
                    // Gravity comes from the overlay node's alignment and positions it over the
                    // video frame, replacing whatever gravity it had in its LinearLayout params.
                    childLayoutParams.gravity = gravityFromName(node.children.get(0).alignment);
                    overlayView.setLayoutParams(childLayoutParams);
                }

                VideoOverlayView videoOverlayView =
                        new VideoOverlayView(
                                context,
                                node,
                                overlayView,
                                campaign,
                                new StoryCallback() {
                                    @Override
                                    public void onVideoWatched(String watchedSeconds) {
                                        // The active flow id and session id are read when playback
                                        // reports progress, not when the view is built, so they
                                        // reflect the flow running at that moment.
                                        String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                                        String sessionId = Plotline.getInstance().getFlowStore().sessionId;
                                        // The event is sent only when both the active flow id and
                                        // the campaign id are non-null and non-empty; a null
                                        // session id is passed through as is.
                                        if (flowId != null && !flowId.isEmpty() && campaign.id != null && !campaign.id.isEmpty()) {
                                            EventTracker.track(flowId, campaign.id, sessionId, "videoWatched",watchedSeconds, false, null, null, null);
                                        }
                                    }
                                },
                                actionListener
                        );

                videoOverlayView.setLayoutParams(layoutParams);


                applyLinearMargins(videoOverlayView, layoutParams, node);

                applySizeConstraints(videoOverlayView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                view = videoOverlayView;

                break;
            }

            case "SHAPEABLEIMAGE": {
                ShapeableImageView shapeableImageView = new ShapeableImageView(context);

                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );

                layoutParamsLinear.gravity = gravityFromName(node.alignment);

                shapeableImageView.setLayoutParams(layoutParamsLinear);

                applyLinearMargins(shapeableImageView, layoutParamsLinear, node);

                applySizeConstraints(shapeableImageView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                // withCornerSize applies one radius to all four corners of the image's shape.
                if (style.cornerRadius != null) {
                    shapeableImageView.setShapeAppearanceModel(
                            shapeableImageView.getShapeAppearanceModel()
                                    .withCornerSize(DimensionUtils.toPx(style.cornerRadius))
                    );
                }


               if (StyleHelper.isHexColor(style.backgroundColor)) {
                    shapeableImageView.setBackgroundColor(Color.parseColor(style.backgroundColor));
               }

                shapeableImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // As with plain images, a 0 dimension stays WRAP_CONTENT and adjustViewBounds
                // derives it from the image's proportions.
                if (node.width == 0 || node.height == 0) {
                    shapeableImageView.setAdjustViewBounds(true);
                }


                DimensionUtils.loadImage(node.content, context, shapeableImageView);

                view = shapeableImageView;

                break;

            }

            case "WEBVIEW": {
                // A web view preloaded onto the node is reused here, so it keeps whatever it
                // already loaded; only when none exists is a new one created.
                FlowWebView webView = node.webView;
                if (webView == null) {
                    DebugHelper.log("Webview not preloaded, creating new one");
                    webView = new FlowWebView(context, node);
                }
                // The listener is set on every build because a preloaded view may have been
                // created before any handler existed.
                webView.setActionListener(actionListener);
                webView.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );

                webView.setLayoutParams(layoutParams);

                applySizeConstraints(webView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                applyLinearMargins(webView, layoutParams, node);

                layoutParams.gravity = gravityFromName(node.alignment);


                view = webView;

                break;
            }

            case "CAROUSEL": {

                ArrayList<View> slides = new ArrayList<>();

                // All slides are built before the carousel, and one null slide drops the whole
                // carousel.
                for (int i=0; i<node.children.size(); i++){
                    View slide = buildNodeView(context, node.children.get(i), campaign, actionListener, false, dismissFlowOnAction);
                    if (slide==null){
                        return null;
                    }
                    slides.add(slide);
                }

                CarouselView carouselView = new CarouselView(
                        context,
                        node,
                        slides
                );

                LinearLayout.LayoutParams layoutParamsCarousel = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        node.weight
                );


                carouselView.setLayoutParams(layoutParamsCarousel);

                applyLinearMargins(carouselView, layoutParamsCarousel, node);

                applySizeConstraints(carouselView, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

                view = carouselView;
                break;

            }

            case "HORIZONTALSCROLL":
            case "GRID": {

                // Both types share the grid builder; the flag switches cells to fixed sizes and
                // keeps outer side margins on the first and last columns.
                LinearLayout containerLayout = buildGridLayout(context, campaign, node, actionListener, style, node.type.equals("HORIZONTALSCROLL"));
                if (containerLayout==null) return null;

                // GRID returns its card directly and skips the common return at the end of the
                // method.
                if (node.type.equals("GRID")){
                    MaterialCardView cardWrapper = new MaterialCardView(context);
                    // The card starts at MATCH_PARENT width, so a node width of -1 changes nothing
                    // for it; only a height of -1 makes a difference.
                    LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    cardWrapper.setLayoutParams(cardLayoutParams);
                    cardWrapper.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                    if (node.width == -1) {
                        cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if (node.height == -1) {
                        cardLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    applyLayoutMargins(cardWrapper, cardLayoutParams, node);
                    cardWrapper.addView(containerLayout);
                    cardWrapper.setCardElevation(0f);
                    return cardWrapper;
                } else {
                    // A horizontal scroll takes only the node's top and bottom margins; its side
                    // margins are applied by buildGridLayout to the first and last columns
                    // instead.
                    HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
                    horizontalScrollView.setHorizontalScrollBarEnabled(false);

                    LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    scrollViewParams.setMargins(
                            0,
                            (int) DimensionUtils.toPx(node.margin[0]),
                            0,
                            (int) DimensionUtils.toPx(node.margin[2])
                    );

                    if (node.width == -1) {
                        scrollViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if (node.height == -1) {
                        scrollViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    horizontalScrollView.setLayoutParams(scrollViewParams);
                    horizontalScrollView.addView(containerLayout);
                    return horizontalScrollView;
                }
            }

            default:
                return null;
        }
        return view;

    }

    /**
     * Lays children out row-major in horizontal rows stacked in a vertical layout. Returns null
     * when the node has no columns, no children or any child that builds to null. Example: 5
     * children in 3 columns give ceil(5 / 3) = 2 rows, the second holding two cells; no empty
     * placeholders are added, so those two weighted cells share the whole row.
     */
    public static LinearLayout buildGridLayout(
            Context context,
            Campaign campaign,
            FlowElement node,
            ActionHandler actionListener,
            StudyStyle style,
            Boolean horizontalScroll
    ) {

        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        GridConfig grid = node.grid;

        if (grid.columns > 0 && !node.children.isEmpty()) {
            int totalChildren = node.children.size();
            int columns = grid.columns;

            // The cast to double makes the division fractional before rounding up; integer
            // division would lose the partial last row.
            int rowCount = (int) Math.ceil((double) totalChildren / columns);

            int childIndex = 0;

            for (int row = 0; row < rowCount; row++) {
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                for (int col = 0; col < columns; col++) {
                    if (childIndex < totalChildren) {
                        FlowElement child = node.children.get(childIndex++);
                        // Cells go through createNodeView, so their buttons and images dismiss the
                        // flow on tap regardless of this grid's caller.
                        View childView = createNodeView(context, child, campaign, actionListener, false);
                        if (childView == null) {
                            return null;
                        }

                        // Weight 1 with WRAP_CONTENT width shares the row's spare width equally
                        // among the cells present in that row.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1f
                        );

                        // Set a fixed size of the card if horizontal scroll is enabled
                        if (horizontalScroll) {
                            // In scroll mode each cell must have at least one child; the first
                            // child's width and height, converted to pixels, become the cell's
                            // fixed size in place of the weighted params.
                            int fixedWidthPx = (int) DimensionUtils.toPx(child.children.get(0).width);
                            int fixedHeightPx = (int) DimensionUtils.toPx(child.children.get(0).height);

                            params = new LinearLayout.LayoutParams(
                                    fixedWidthPx,
                                    fixedHeightPx
                            );
                        }

                        // match parent for the FrameLayout nested inside the childView
                        if (childView instanceof ViewGroup) {
                            ViewGroup childViewGroup = (ViewGroup) childView;
                            if (childViewGroup.getChildCount() > 0) {
                                View nestedChildView = childViewGroup.getChildAt(0);
                                nestedChildView.setLayoutParams(new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                ));
                            }
                        }

                        // Apply margins
                        int leftMargin = (int) DimensionUtils.toPx(node.margin[3]);
                        // Rows after the first are separated by rowGap on top; the first row gets
                        // no top gap.
                        int topMargin = (row != 0) ? (int) DimensionUtils.toPx(grid.rowGap) : 0;
                        int rightMargin = (int) DimensionUtils.toPx(node.margin[1]);
                        int bottomMargin = 0;  // Keep bottom margin as 0

                        // Columns after the first are spaced by the column gap
                        int columnGapMargin = (col != 0) ? (int) DimensionUtils.toPx(grid.columnGap) : 0;

                        // Only a horizontal scroll keeps the node's outer margins on its first and last column
                        if (!horizontalScroll || col != 0) {
                            leftMargin = columnGapMargin;
                        }
                        if (!horizontalScroll || col != columns - 1) {
                            rightMargin = 0;
                        }

                        // Apply margins to the LayoutParams
                        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                        childView.setLayoutParams(params);
                        rowLayout.addView(childView);
                    }
                }

                // Add row to container
                containerLayout.addView(rowLayout);
            }

            // Set padding for the entire container
            containerLayout.setPadding(
                    (int) DimensionUtils.toPx(node.padding[3]),  // left
                    (int) DimensionUtils.toPx(node.padding[0]),  // top
                    (int) DimensionUtils.toPx(node.padding[1]),  // right
                    (int) DimensionUtils.toPx(node.padding[2])   // bottom
            );

            if (StyleHelper.isHexColor(style.backgroundColor)) {
                containerLayout.setBackgroundColor(Color.parseColor(style.backgroundColor));
            }

            // Size constraints override the MATCH_PARENT width set earlier only when the node
            // gives a positive width.
            applySizeConstraints(containerLayout, capToScreenWidth(context,node.width), capToScreenHeight(context,node.height));

            return containerLayout;
        }
        return null;
    }

    /**
     * Styles a TextView in place from the node's style and alignment and sets its text; callers in
     * this file always pass hiddenText false.
     */
    public static void styleTextView(
            Context context,
            FlowElement node,
            StudyStyle style,
            TextView textView,
            String finalString,
            Boolean hiddenText
    ) {
        // The rounded, stroked background is built only when all four values are present; with any
        // one missing the view keeps its default background.
        if (StyleHelper.isHexColor(style.backgroundColor) && style.strokeWidth != null && style.cornerRadius != null && StyleHelper.isHexColor(style.strokeColor)) {
            textView.setBackground(StyleHelper.createSolidDrawable(
                    context,
                    R.drawable.plotline_corner_radius,
                    style.cornerRadius,
                    Color.parseColor(style.backgroundColor),
                    style.strokeWidth,
                    Color.parseColor(style.strokeColor)
            ));
        }

        // A positive maxLines caps the text and ends the last line with an ellipsis; 0 or less
        // leaves the line count unlimited.
        if (style.maxLines > 0) {
            textView.setMaxLines(style.maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (style.fontSize != null) {
            // Font sizes are in scaled pixels, so they follow the user's system text size setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize);
        }
        if (StyleHelper.isHexColor(style.textColor)) {
            textView.setTextColor(Color.parseColor(style.textColor));
        }
        if (style.letterSpacing != null) {
            textView.setLetterSpacing(style.letterSpacing);
        }

        // Clears any all-caps transformation that a theme may apply to the view, so text shows in
        // its own case.
        textView.setAllCaps(false);

        textView.setGravity(gravityFromName(node.alignment));

        setStyledText(style.textStyles, textView, finalString);

        // When the font request is valid the typeface is loaded and applied in the callback; when
        // hiddenText is true the view stays invisible until then, and a null typeface leaves it
        // invisible.
        FontRequest fontSpec = new FontRequest(style);

        if (fontSpec.isValid()) {
            if (hiddenText) {
                textView.setVisibility(View.INVISIBLE);
            }
            TypefaceLoader.load(context, fontSpec, typeface -> {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                    textView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Returns the template unchanged when it contains no placeholders. Otherwise it fills them
     * from the campaign's attribute values, and a null from fillPlaceholders is passed back so the
     * caller drops the node; campaign must be non-null in that case.
     */
    public static String resolveTemplate(String templateString, Campaign campaign) {
        String result = templateString;
        List<String> placeholders = DimensionUtils.extractPlaceholders(templateString);
        if (placeholders.size() > 0) {
            result = DimensionUtils.fillPlaceholders(templateString, campaign.attributeValues);
            if (result == null) {
                return null;
            }
        }
        return result;
    }

    // ---------------- UTILITIES ---------------- //

    public static void setStyledText(List<String> textStyles, TextView textView, String text) {
        // The text is parsed as HTML by applyTextStyles, so markup or entities inside the content
        // are interpreted rather than shown literally.
        CharSequence result = applyTextStyles(textStyles, text);
        textView.setText(result);
    }


    /**
     * Wraps the text in HTML tags for BOLD, ITALIC, UNDERLINE and STRIKETHROUGH when they appear
     * in the list, and converts the result with Html.fromHtml. An empty list adds no tags but the
     * text still goes through the HTML parser; a null list throws on size().
     */
    public static CharSequence applyTextStyles(List<String> textStyles, String text) {
        StringBuilder startTags = new StringBuilder();
        StringBuilder endTags = new StringBuilder();
        for (int i = 0; i < textStyles.size(); i++) {
            if (textStyles.contains("BOLD")) {
                startTags.append("<b>");
                endTags.append("</b>");
            }
            if (textStyles.contains("ITALIC")) {
                startTags.append("<i>");
                endTags.append("</i>");
            }
            if (textStyles.contains("UNDERLINE")) {
                startTags.append("<u>");
                endTags.append("</u>");
            }
            if (textStyles.contains("STRIKETHROUGH")) {
                startTags.append("<s>");
                endTags.append("</s>");
            }
        }
        return Html.fromHtml(startTags + text + endTags);
    }


    /**
     * Maps alignment names to Gravity constants; any other string gives NO_GRAVITY, and a null
     * name throws in the String switch.
     */
    public static int gravityFromName(String name) {
        switch (name) {
            case "END":
                return Gravity.END;
            case "TOP":
                return Gravity.TOP;
            case "START":
                return Gravity.START;
            case "BOTTOM":
                return Gravity.BOTTOM;
            case "CENTER":
                return Gravity.CENTER;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * A positive value is converted from dp to pixels and set as the size; -1 becomes
     * MATCH_PARENT, and 0 or any other negative leaves the existing size, WRAP_CONTENT for every
     * caller here. The view must already have layout params. Example: width 120 becomes toPx(120),
     * height -1 fills the parent.
     */
    public static void applySizeConstraints(View view, float width, float height) {
        if (width > 0) view.getLayoutParams().width = (int) DimensionUtils.toPx(width);
        if (height > 0) view.getLayoutParams().height = (int) DimensionUtils.toPx(height);

        if (width == -1) view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (height == -1) view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Sets margins on the given params and padding on the view, both from top, right, bottom, left
     * arrays. Example: margin {4, 8, 12, 16} gives left 16, top 4, right 8 and bottom 12 dp before
     * toPx conversion.
     */
    public static void applyLinearMargins(View view, LinearLayout.LayoutParams layoutParamsLinear, FlowElement flowElement) {
        layoutParamsLinear.setMargins(
                (int) DimensionUtils.toPx(flowElement.margin[3]),
                (int) DimensionUtils.toPx(flowElement.margin[0]),
                (int) DimensionUtils.toPx(flowElement.margin[1]),
                (int) DimensionUtils.toPx(flowElement.margin[2])
        );

        int paddingLeft = (int) DimensionUtils.toPx(flowElement.padding[3]);
        int paddingTop = (int) DimensionUtils.toPx(flowElement.padding[0]);
        int paddingRight = (int) DimensionUtils.toPx(flowElement.padding[1]);
        int paddingBottom = (int) DimensionUtils.toPx(flowElement.padding[2]);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Margins only; padding is not touched, and params of any type other than
     * LinearLayout.LayoutParams, such as FrameLayout ones, are left unchanged.
     */
    public static void applyLayoutMargins(View view, ViewGroup.LayoutParams layoutParams, FlowElement flowElement) {
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParamsLinear = (LinearLayout.LayoutParams) layoutParams;
            layoutParamsLinear.setMargins(
                    (int) DimensionUtils.toPx(flowElement.margin[3]),
                    (int) DimensionUtils.toPx(flowElement.margin[0]),
                    (int) DimensionUtils.toPx(flowElement.margin[1]),
                    (int) DimensionUtils.toPx(flowElement.margin[2])
            );
        }
    }

    /**
     * Only "HORIZONTAL" gives a horizontal layout; every other string, including an empty one,
     * gives vertical, while null throws in the String switch.
     */
    public static int toOrientation(String orientation) {
        switch (orientation) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            default:
                return LinearLayout.VERTICAL;
        }
    }


    // ---------------- VIDEO UTILITIES ---------------- //

    public static VideoOverlayView findVideoView(View view) {
        // Depth-first search in child order that returns the first VideoOverlayView found, the
        // view itself included; with several videos only the first is returned.
        if (view == null) return null;
        if (view instanceof VideoOverlayView) return (VideoOverlayView) view;

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoOverlayView video = findVideoView(group.getChildAt(i));
                if (video != null) return video;
            }
        }
        return null;
    }

    // ---------------- MEDIA COLLECTION ---------------- //
    public static List<String> collectTextKeys(FlowElement node) {
        // Gathers placeholder names from TEXT and BUTTON content in pre-order across the subtree;
        // duplicates are kept.
        List<String> keys = new ArrayList<>();

        // Text placeholders
        if (node.type.equals("TEXT") || node.type.equals("BUTTON")) {
            keys.addAll(DimensionUtils.extractPlaceholders(node.content));
        }


        // Recursive children
        for (FlowElement child : node.children) {
            keys.addAll(collectTextKeys(child));
        }

        return keys;
    }

    /**
     * Image keys are gathered in pre-order. IMAGE and SHAPEABLEIMAGE content is added without a
     * null or empty check. A CONTAINER background URL is added only when its image type is
     * "IMAGE".
     */
    public static List<String> collectImageKeys(FlowElement node) {
        List<String> keys = new ArrayList<>();

        // Images
        if (node.type.equals("IMAGE") || node.type.equals("SHAPEABLEIMAGE")) {
            keys.add(node.content);
        }

        if (node.type.equals("CONTAINER") && node.style.imageKeys().size()>0 && Objects.equals(node.style.imageType, "IMAGE")) {
            keys.add(node.style.imageUrl);
        }


        // Each non-empty video media URL is added as its own key; subtitle and caption URLs are
        // each added as one string. subtitleUrls and captionUrls must be non-null because they are
        // checked without a null guard.
        if (node.type.equals("VIDEO")){
            if (node.media != null){
                if (node.media.posterUrl!= null && !node.media.posterUrl.isEmpty()){
                    keys.add(node.media.posterUrl);
                }
                if (node.media.videoUrl!= null && !node.media.videoUrl.isEmpty()){
                    keys.add(node.media.videoUrl);
                }
                if (node.media.thumbnailUrl!= null && !node.media.thumbnailUrl.isEmpty()){
                    keys.add(node.media.thumbnailUrl);
                }
                if (node.media.imageUrl!= null && !node.media.imageUrl.isEmpty()){
                    keys.add(node.media.imageUrl);
                }
                if (!node.media.subtitleUrls.isEmpty()){
                    keys.add(node.media.subtitleUrls);
                }
                if (!node.media.captionUrls.isEmpty()){
                    keys.add(node.media.captionUrls);
                }
            }
        }

        // Recursive children
        for (FlowElement child : node.children) {
            keys.addAll(collectImageKeys(child));
        }

        return keys;
    }

    /**
     * Lottie keys come from LOTTIE content and from CONTAINER backgrounds whose image type is
     * "LOTTIE"; the same keys are looked up in ImagePreloader when the animation view is built.
     */
    public static List<String> collectLottieKeys(FlowElement node) {
        List<String> keys = new ArrayList<>();

        // Lotties
        if (node.type.equals("LOTTIE")) {
            keys.add(node.content);
        }

        if (node.type.equals("CONTAINER") && node.style.imageKeys().size()>0 && Objects.equals(node.style.imageType, "LOTTIE")) {
            keys.add(node.style.imageUrl);
        }

        // Recursive children
        for (FlowElement child : node.children) {
            keys.addAll(collectLottieKeys(child));
        }

        return keys;
    }

    public static List<FlowElement> collectVideoNodes(FlowElement node) {
        List<FlowElement> videos = new ArrayList<>();
        // Only VIDEO nodes with both media and content are collected, so a video missing either is
        // skipped but its children are still searched.
        if (node.type.equals("VIDEO") && node.media!=null && node.content != null) {
            videos.add(node);
        }
        for (FlowElement child : node.children) {
            videos.addAll(collectVideoNodes(child));
        }
        return videos;
    }

    public static List<FlowElement> collectWebViewNodes(FlowElement node) {
        List<FlowElement> webViewNodes = new ArrayList<>();
        // Only web views flagged as preloaded are gathered; buildNodeView reuses node.webView when
        // one is present.
        if (node.type.equals("WEBVIEW") && node.preloaded) {
            webViewNodes.add(node);
        }
        for (FlowElement child : node.children) {
            webViewNodes.addAll(collectWebViewNodes(child));
        }
        return webViewNodes;
    }

    public static List<FontRequest> collectFontSpecs(FlowElement node) {
        List<FontRequest> fonts = new ArrayList<>();
        // A node without a style returns an empty list at once, so its children are not searched
        // for fonts either.
        if (node.style == null) return fonts;

        // Each styled node adds its own font spec when it is valid, so duplicates across nodes are
        // kept.
        FontRequest current = new FontRequest(node.style);

        if (current.isValid()) {
            fonts.add(current);
        }

        for (FlowElement child : node.children) {
            fonts.addAll(collectFontSpecs(child));
        }
        return fonts;
    }


}
