/*
 * Applies the StyleHelper colours, text styles, margins and paddings to the views of a question
 * screen, and fills its media area. Four-value spacing arrays are read as top, right, bottom, left
 * and reordered for Android's left, top, right, bottom setters. For video questions the media area
 * is sized first, then filled once the video has been measured in the background.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.Arrays;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StudyStyle;

/**
 * Applies the shared StyleHelper values to views. Sizes in the style arrays are converted to
 * pixels through DimensionUtils.toPx.
 */
public class ViewStyler {
    /**
     * The chosen style is cloned, so clearing its font name or option prefix leaves the shared
     * StyleHelper style unchanged. An unknown textType returns before anything is applied, not
     * even fallbackColor.
     */
    public static void applyTextStyle(TextView textView, String langKey, int fallbackColor, String textType) {
        StudyStyle style;
        switch (textType) {
            case "TEXT_TYPE_TITLE":
                style = StyleHelper.titleStyle.clone();
                break;
            case "TEXT_TYPE_DESCRIPTION":
                style = StyleHelper.descriptionStyle.clone();
                break;
            case "TEXT_TYPE_BUTTON_TEXT":
                style = StyleHelper.buttonStyle.clone();
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                style = StyleHelper.optionStyle.clone();
                style.textPrefix = "";
                break;
            default:
                return;
        }
        // The text takes fallbackColor, then the style (without its font name) when it asks for
        // a text colour, size, spacing or text styles.
        style.fontName = "";
        textView.setTextColor(fallbackColor);
        if (StyleHelper.isHexColor(style.textColor) || style.fontSize != null || style.letterSpacing != null || !style.textStyles.isEmpty()) {
            FlowViewBuilder.styleTextView(textView.getContext(), new FlowElement(), style, textView, langKey, false);
        }
    }

    /**
     * The container takes the element's width and height and a black background. Only when a
     * Lottie URL is set does the animation loop forever in a centred square whose side is
     * mediaUrls.size, both converted with toPx. With an empty URL, only the container is sized.
     */
    public static void sizeLottieLayout(Context context, LinearLayout lottieLayout, LottieAnimationView lottieAnimationView, QuestionModel questionModel) {
        ViewGroup.LayoutParams layoutParams = lottieLayout.getLayoutParams();
        layoutParams.width = (int)DimensionUtils.toPx(questionModel.element.width);
        layoutParams.height = (int)DimensionUtils.toPx(questionModel.element.height);
        lottieLayout.setBackgroundColor(Color.BLACK);
        lottieLayout.setLayoutParams(layoutParams);
        if (!questionModel.element.mediaUrls.lottieUrl.isEmpty()) {
            lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
            ImagePreloader.loadAnimation(context, lottieAnimationView, questionModel.element.mediaUrls.lottieUrl);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams((int)DimensionUtils.toPx(questionModel.element.mediaUrls.size), (int)DimensionUtils.toPx(questionModel.element.mediaUrls.size));
            layoutParams1.gravity = Gravity.CENTER;
            lottieAnimationView.setLayoutParams(layoutParams1);
            lottieAnimationView.playAnimation();
        }
    }

    /**
     * Non-video media are added at once, and margins are set only when a page view was built. For
     * a video, margins are set right away while the measuring runs in the background.
     */
    public static void showStoryMedia(Context context, LinearLayout mediaLayout, LottieAnimationView lottieAnimationView,
                                      QuestionModel questionModel) {
        if (questionModel == null || questionModel.element == null) {
            return;
        }
        if (questionModel.element.type.equals("VIDEO")) {
            ViewStyler.sizeLottieLayout(context, mediaLayout, lottieAnimationView, questionModel);
            // loadStoryMetadata writes the measured size or the failed flag into this element
            // before calling onComplete, so createPageView runs after them. It only reads the
            // list, so the fixed-size list from Arrays.asList is enough.
            FlowHelper.loadStoryMetadata(context, Arrays.asList(questionModel.element), new FlowHelper.Continuation() {
                @Override
                public void onComplete() {
                    View videoFrame = FlowViewBuilder.createPageView(context, questionModel);
                    if (videoFrame != null) {
                        // Hiding the animation and adding the frame are queued with post on their
                        // views, so they happen after this callback returns.
                        lottieAnimationView.post(() -> {
                            lottieAnimationView.setVisibility(View.GONE);
                        });
                        mediaLayout.post(() -> {
                            mediaLayout.addView(videoFrame);
                        });
                    }
                }
            });
            if (mediaLayout != null) {
                ViewStyler.setMargins(mediaLayout, StyleHelper.contentMargin);
            }
        } else {
            View videoFrame = FlowViewBuilder.createPageView(context, questionModel);
            if (videoFrame != null) {
                mediaLayout.addView(videoFrame);
                ViewStyler.setMargins(mediaLayout, StyleHelper.contentMargin);
            }
        }
    }

    /**
     * Required questions get a trailing '*' coloured from asteriskColor, with the colour resource
     * passed as fallback. The span starts at the title's length: the title "Age" gives "Age*" with
     * only index 3 coloured. If building the span throws, or the question is optional, the plain
     * title is returned.
     */
    public static CharSequence buildRequiredLabel(Context context, QuestionModel question) {
        if (question.required) {
            try {
                String appendedText = question.title + "*";
                // Colour the trailing '*'
                SpannableString spanText = new SpannableString(appendedText);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                        StyleHelper
                                .resolveColor(context, StyleHelper.asteriskColor,
                                        R.color.plotline_asterisk_color));
                spanText.setSpan(foregroundColorSpan, question.title.length(), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spanText;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return question.title;
    }

    /**
     * Each view is skipped when null. The button gets both margins and padding, the background
     * view only padding, and the others only margins.
     */
    public static void applyMargins(View backgroundPaddingView, View titleView, View descriptionView, View progressView, View buttonView,
                                    View crossButton, View content) {
        //Add Background Padding
        if (backgroundPaddingView != null) setPaddings(backgroundPaddingView, StyleHelper.backgroundPadding);

        //Add Title Margins
        if (titleView != null) setMargins(titleView, StyleHelper.titleMargin);

        //Add Description Margins
        if (descriptionView != null) setMargins(descriptionView, StyleHelper.descriptionMargin);

        //Add Progress margin
        if (progressView != null) setMargins(progressView, StyleHelper.progressMargin);

        //Add Button Margin, Padding
        if (buttonView != null) {
            setMargins(buttonView, StyleHelper.buttonMargin);
            setPaddings(buttonView, StyleHelper.buttonPadding);
        }

        //Add Cross Margins
        if (crossButton != null) {
            setMargins(crossButton, StyleHelper.closeButtonMargin);
        }

        if (content != null) {
            setMargins(content, StyleHelper.contentMargin);
        }
    }

    /**
     * The view is collapsed rather than made GONE: its height and margins are set to 0, so it
     * stays in the layout but takes no vertical space. Failures are printed and ignored.
     */
    public static void hideView(TextView textView) {
        try {
            textView.setHeight(0);
            ViewStyler.setMargins(textView, new float[]{0f, 0f, 0f, 0f});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Option margins always apply. Option padding applies only when globalAcrossDevice is false.
     */
    public static void applyButtonMargins(View rootView, boolean globalAcrossDevice) {
        if (rootView != null) {
            try {
                ViewStyler.setMargins(rootView, StyleHelper.optionMargin);
                if (!globalAcrossDevice) {
                    setPaddings(rootView, StyleHelper.optionPadding);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Indices 3, 0, 1, 2 turn top, right, bottom, left into Android's left, top, right, bottom
     * order. For example, {8, 16, 8, 4} becomes left 4, top 8, right 16, bottom 8 before toPx, and
     * each result is truncated to int. If the layout params are null or not MarginLayoutParams, or
     * the array has fewer than four values, the exception is printed and the margins stay as they
     * were.
     */
    public static void setMargins(View v, float[] margins) {
        //Margins are ordered top, right, bottom, left
        if (v != null) {
            try {
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                marginLayoutParams.setMargins(
                        (int)DimensionUtils.toPx(margins[3]),
                        (int)DimensionUtils.toPx(margins[0]),
                        (int)DimensionUtils.toPx(margins[1]),
                        (int)DimensionUtils.toPx(margins[2])
                );
                v.setLayoutParams(marginLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same top, right, bottom, left order as setMargins. There is no try block here, so
     * an array with fewer than four values throws to the caller.
     */
    public static void setPaddings(View view, float[] paddings) {
        if (view != null) {
            view.setPadding(
                    (int)DimensionUtils.toPx(paddings[3]),
                    (int)DimensionUtils.toPx(paddings[0]),
                    (int)DimensionUtils.toPx(paddings[1]),
                    (int)DimensionUtils.toPx(paddings[2])
            );
        }
    }

    /**
     * An empty title or description collapses its view through hideView. A null questionModel
     * changes nothing.
     */
    public static void hideEmptyText(QuestionModel questionModel, TextView titleView, TextView descriptionView) {
        if (questionModel != null) {
            if (questionModel.title.isEmpty()) {
                hideView(titleView);
            }
            if (questionModel.description.isEmpty()) {
                hideView(descriptionView);
            }
        }
    }

    /**
     * The button is enabled or disabled and coloured from StyleHelper, with each colour's resource
     * passed as fallback. When disabled, the disabled colours replace the normal ones. The
     * background is a solid drawable with the button style's corner radius.
     */
    public static void styleButton(TextView buttonView, Boolean enable) {
        buttonView.setEnabled(enable);
        int backgroundColor =
                StyleHelper
                        .resolveColor(buttonView.getContext(), StyleHelper.buttonBackgroundColor,
                                R.color.plotline_button_background);
        int textColor =
                StyleHelper
                        .resolveColor(buttonView.getContext(), StyleHelper.buttonTextColor,
                                R.color.plotline_button_text);
        if (!enable) { // apply disabled styling
            backgroundColor =
                    StyleHelper
                            .resolveColor(buttonView.getContext(),
                                    StyleHelper.disabledButtonBackgroundColor,
                                    R.color.plotline_disabled_button_background);
            textColor =
                    StyleHelper
                            .resolveColor(buttonView.getContext(),
                                    StyleHelper.disabledButtonTextColor,
                                    R.color.plotline_disabled_button_text);
        }
        buttonView.setBackground(StyleHelper
                .createSolidDrawable(buttonView.getContext(),
                        R.drawable.plotline_button_black,
                        StyleHelper.buttonStyle.cornerRadius, backgroundColor, 0, 0));
        buttonView.setTextColor(textColor);
    }

}
