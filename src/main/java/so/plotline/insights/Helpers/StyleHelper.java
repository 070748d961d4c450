/*
 * Holds the survey's look as process-wide static state and builds tinted or reshaped drawables
 * from it. loadStyles reads a JSON style object: it keeps hex colour strings in the colour fields,
 * replaces the StudyStyle objects and overwrites the four-entry spacing arrays in place, and all
 * of these keep their values until the next load. Most drawable builders load a shape resource,
 * mutate it so other users of that resource are unaffected, and override its stroke, fill or
 * corner radius. resolveColor turns a stored colour string, or a colour resource when the string
 * is null, into an int for them. The tint helpers apply one colour to progress bars and check
 * boxes in every state.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Models.StudyStyle;
import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensionUtils;

public class StyleHelper {
    /**
     * COLORS
     */
    public static String backgroundColor;
    /**
     * Like backgroundColor above, each colour field stays null until loadStyles sees its key with
     * a #RRGGBB or #AARRGGBB value, so readers need a fallback such as the colour resource in
     * resolveColor.
     */
    public static String titleColor;
    public static String descriptionColor;
    public static String optionTextColor;
    public static String optionBackgroundColor;
    public static String optionBorderColor;
    public static String buttonTextColor;
    public static String buttonBackgroundColor;
    public static String progressValueColor;
    public static String progressBackgroundColor;
    public static String disabledButtonTextColor;
    public static String disabledButtonBackgroundColor;
    public static String asteriskColor;


    /**
     * STYLES
     */
    public static StudyStyle optionStyle = new StudyStyle();
    /**
     * Each style is replaced whole, not merged, when loadStyles finds its study...Style key;
     * optionStyle then takes any empty fill and text colour from the flat colour fields.
     */
    public static StudyStyle titleStyle = new StudyStyle();
    public static StudyStyle descriptionStyle = new StudyStyle();
    public static StudyStyle buttonStyle = new StudyStyle();
    /**
     * Both stay 0 until a loaded style sets them.
     */
    public static int backgroundRadius;
    public static int buttonWidth;
    /**
     * Every spacing array has four entries holding defaults that loadStyles overwrites index by
     * index. Because these are shared static arrays, a change to any element is seen by every
     * later reader.
     */
    public static float[] buttonMargin = new float[]{20, 0, 0, 0};
    public static float[] buttonPadding = new float[]{10, 25, 10, 25};
    public static float[] optionMargin = new float[]{12, 0, 0, 0};
    public static float[] optionPadding = new float[]{6, 0, 6, 6};
    public static float[] titleMargin = new float[]{0, 0, 0, 0};
    public static float[] descriptionMargin = new float[]{5, 0, 8, 0};
    public static float[] progressMargin = new float[]{20, 60, 10, 60};
    public static float[] backgroundPadding = new float[]{24, 20, 20, 20};
    public static float[] contentMargin = new float[]{0, 0, 20, 0};
    public static float[] closeButtonMargin = new float[]{4, 4, 0, 0};


    public static boolean isHexColor(String color) {
        if (color == null) return false;
        // Accepts only '#' followed by exactly 6 or 8 hex digits in either case, so "#fff", a
        // colour name or a missing '#' is rejected.
        return Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$")
                      .matcher(color)
                      .matches();
    }

    public static int parseHexAlpha(String color) {
        // A value that is not a hex colour, null included, reports alpha 0.
        if (!isHexColor(color)) return 0;
        // Six digits carry no alpha, so the colour counts as fully opaque.
        if (color.length() != 9) return 255; // #RRGGBB
        // With eight digits the first pair is the alpha, e.g. "#80FF0000" gives 0x80 = 128.
        return Integer.parseInt(color.substring(1, 3), 16);
    }

    /**
     * Same as createStyledDrawable with no radius override, so the resource's own corner radius
     * stays. strokeColor and solidColor pass through unchanged and are applied as color
     * values.
     */
    public static Drawable createBorderedDrawable(
            Context context,
            int drawableRes,
            int strokeColor,
            int strokeWidthDp,
            int solidColor
    ) {
        // Passing null for the radius is what keeps the resource's own corners.
        return createStyledDrawable(
                context,
                drawableRes,
                strokeColor,
                strokeWidthDp,
                solidColor,
                null
        );
    }

    /**
     * The resource must be a GradientDrawable, or the cast throws. It is mutated first, so cells
     * styled from one resource keep their own colours. If it loads as null, a blank
     * GradientDrawable without stroke or fill is returned, and only the radius is applied. A null
     * cornerRadiusDp keeps the existing radius.
     */
    public static Drawable createStyledDrawable(Context context, int drawableRes, int strokeColor, int strokeWidthDp, int solidColor, Integer cornerRadiusDp
    ) {
        Drawable baseDrawable = AppCompatResources.getDrawable(context, drawableRes);
        // applyDimension returns pixels as a float and the int cast truncates them, e.g. 1dp at
        // density 2.75 gives 2.75 and then 2px.
        int strokeWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthDp,
                context.getResources().getDisplayMetrics()
        );
        GradientDrawable gradientDrawable;
        if (baseDrawable != null) {
            // mutate gives this instance its own state, so the stroke and fill set below don't
            // recolour other views using the same resource; a resource that is not a
            // GradientDrawable throws ClassCastException here.
            gradientDrawable = (GradientDrawable) baseDrawable.mutate();

            // override stroke, solid color, and optionally corner radius
            gradientDrawable.setStroke(strokeWidthPx, strokeColor);
            // The fill replaces any colour or gradient the resource defined.
            gradientDrawable.setColor(solidColor);
        } else {
            // Fallback: create GradientDrawable programmatically
            gradientDrawable = new GradientDrawable();

        }

        // Set corner radius if provided
        if (cornerRadiusDp != null) {
            // The radius goes through DimensionUtils.toPx, unlike the stroke width, which uses the
            // context's display metrics.
            gradientDrawable.setCornerRadius(DimensionUtils.toPx(cornerRadiusDp));
        }
        return gradientDrawable;

    }

    /**
     * The resource must load as a LayerDrawable with layers inner_circle and outer_circle, and the
     * outer layer must be a GradientDrawable for the stroke cast below.
     */
    public static Drawable createRadioDrawable(Context context, int drawableRes, int color) {
        // Load the drawable resource
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(context, drawableRes);

        // Get the inner and outer circle drawables
        Drawable innerCircle = layerDrawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outerCircle = layerDrawable.findDrawableByLayerId(R.id.outer_circle);

        // Tint the inner circle and stroke the outer circle
        if (innerCircle != null && outerCircle != null) {
            // SRC_IN keeps the inner circle's shape and alpha but replaces its colour. The outer
            // stroke width of 2 is raw pixels, because setStroke takes px, so it is not scaled by
            // density. If either layer id is absent, neither layer is changed.
            innerCircle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ((GradientDrawable) outerCircle).setStroke(2, color);
        }

        return layerDrawable;
    }

    public static void setProgressTint(ProgressBar progressBar, int color) {
        // A single-colour list gives the same tint in every state.
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        progressBar.setProgressTintList(colorStateList);
    }

    /**
     * Changes only the corner radius, on a mutated copy as in createStyledDrawable. Stroke and
     * fill stay as the resource defines them, and a null radius returns the shape unchanged.
     */
    public static Drawable createCornerDrawable(Context context, int drawableRes, Integer cornerRadiusDp
    ) {
        Drawable baseDrawable = AppCompatResources.getDrawable(context, drawableRes);
        GradientDrawable gradientDrawable;

        if (baseDrawable != null) {
            // The same cast rule as createStyledDrawable applies: a non-gradient resource throws
            // ClassCastException.
            gradientDrawable = (GradientDrawable) baseDrawable.mutate();
        } else {
            gradientDrawable = new GradientDrawable();
        }

        // Set corner radius if provided
        if (cornerRadiusDp != null) {
            gradientDrawable.setCornerRadius(DimensionUtils.toPx(cornerRadiusDp));
        }
        return gradientDrawable;
    }

    /**
     * Like createStyledDrawable, this one edits a mutated copy of the resource's constant state.
     * Setting fill, radius and stroke here does not alter other drawables loaded from the same
     * resource. Radius and stroke width are dp, converted to px and truncated; a null radius keeps the
     * resource's own, as in the other builders (the study button style may have none).
     */
    public static Drawable createSolidDrawable(Context context, int baseDrawableRes, Integer cornerRadius, int fillColor, int strokeWidth, int strokeColor
    ) {
        Drawable original = AppCompatResources.getDrawable(context, baseDrawableRes);
        Drawable baseDrawable = original.getConstantState().newDrawable().mutate();

        GradientDrawable gradientDrawable = new GradientDrawable();

        if (baseDrawable != null) {
            // Fill and stroke are always set on the copy, so the resource's own fill and stroke
            // never show through; only the radius is optional.
            gradientDrawable = (GradientDrawable) baseDrawable;
            // Override fill color, corner radius and stroke on the mutated copy
            gradientDrawable.setColor(fillColor);
            if (cornerRadius != null) gradientDrawable.setCornerRadius((int) DimensionUtils.toPx(cornerRadius));
            gradientDrawable.setStroke(
                    (int) DimensionUtils.toPx(strokeWidth),
                    strokeColor
            );
        } else {
            gradientDrawable = new GradientDrawable();
        }

        return gradientDrawable;
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);

        // A null resource gives a blank GradientDrawable, so callers always receive a non-null
        // drawable.
        if (drawable != null) {
            Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, color);
            return drawable;
        }
        return new GradientDrawable();
    }

    /**
     * Sets only the stroke, on a mutated copy. Fill and radius come from the resource, and the
     * stroke width follows the same dp-to-px truncation as createStyledDrawable.
     */
    public static Drawable createStrokedDrawable(Context context, int baseDrawableRes, int strokeColor, int strokeWidthDp
    ) {
        Drawable baseDrawable = AppCompatResources.getDrawable(context, baseDrawableRes);
        int strokeWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthDp,
                context.getResources().getDisplayMetrics()
        );
        GradientDrawable gradientDrawable;

        if (baseDrawable != null) {
            gradientDrawable = (GradientDrawable) baseDrawable.mutate();
            // Width and colour are both replaced, so a width of 0dp leaves no visible border from
            // the resource.
            gradientDrawable.setStroke(strokeWidthPx, strokeColor);
        } else {
            gradientDrawable = new GradientDrawable();
        }
        return gradientDrawable;
    }

    public static void setProgressBackgroundTint(ProgressBar progressBar, int color) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        progressBar.setProgressBackgroundTintList(colorStateList);
        // SRC is switched on only when a progressBackground colour has been loaded. In that case
        // the tint colour replaces the track's pixels outright, alpha included, instead of being
        // blended with them; otherwise the default tint mode stays.
        if (progressBackgroundColor != null)
            progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
    }


    public static void tintCheckBox(CheckBox checkBox, int color) {
        // The two entries give unchecked and checked the same colour, so the box keeps one tint
        // whatever its state.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}   // checked
                },
                new int[]{color, color}
        );
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
    }

    /**
     * A non-null string is passed to Color.parseColor as it is, so it may be a hex string or a
     * colour name parseColor knows, and an unparsable one throws IllegalArgumentException.
     */
    public static int resolveColor(Context context, String colorString, int colorRes) {
        String colorHex = colorString;
        if (colorHex == null) {
            int themeColor = ContextCompat.getColor(context, colorRes);
            // %08x writes the resource's ARGB int as eight lowercase hex digits, e.g. 0xFF6200EE
            // becomes "#ff6200ee", which parseColor reads back to the same int.
            colorHex = String.format("#%08x", themeColor); // Use ARGB format
        }
        return Color.parseColor(colorHex);
    }

    /**
     * This is an instance method but writes only static fields, so every reader sees the result.
     * It runs in two passes: the first copies flat colour keys and the second builds styles and
     * spacing. The option-style fallback in the second pass reads colours set by the first, so the
     * passes must stay in this order.
     */
    public void loadStyles(JSONObject style) {
        Iterator<String> keys = style.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // getString throws for a null value. The error is printed and only that key is
                // skipped, and the loop carries on with the next key.
                String value = style.getString(key);
                // Values that are not hex colours, including the nested style objects and arrays
                // read later, fall through untouched. A known key with a non-hex value leaves its
                // field as before. Keys are matched exactly, case included, and unknown ones are
                // ignored.
                if (isHexColor(value))
                    switch (key) {
                        case "background":
                            backgroundColor = value;
                            break;

                        case "title":
                            titleColor = value;
                            break;

                        case "description":
                            descriptionColor = value;
                            break;

                        case "optionText":
                            optionTextColor = value;
                            break;

                        case "optionBackground":
                            optionBackgroundColor = value;
                            break;

                        case "optionBorder":
                            optionBorderColor = value;
                            break;

                        case "buttonText":
                            buttonTextColor = value;
                            break;

                        case "buttonBackground":
                            buttonBackgroundColor = value;
                            break;

                        case "progressValue":
                            progressValueColor = value;
                            break;

                        case "progressBackground":
                            progressBackgroundColor = value;
                            break;

                        case "disabledButtonText":
                            disabledButtonTextColor = value;
                            break;

                        case "disabledButtonBackground":
                            disabledButtonBackgroundColor = value;
                            break;

                        case "asteriskColor":
                            asteriskColor = value;
                            break;
                    }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // One try covers all the remaining steps, so the first exception, e.g. a malformed nested
        // style object, skips every step after it, while the assignments made before it stay.
        try {
            if (style.has("studyTitleStyle")) {
                titleStyle = new StudyStyle(style.getJSONObject("studyTitleStyle"));
            }
            if (style.has("studyDescriptionStyle")) {
                descriptionStyle = new StudyStyle(style.getJSONObject("studyDescriptionStyle"));
            }
            if (style.has("studyOptionStyle")) {
                optionStyle = new StudyStyle(style.getJSONObject("studyOptionStyle"));
            }
            // These fallbacks only fill gaps: a colour given inside studyOptionStyle wins over the
            // flat optionBackground and optionText values from the first pass.
            if (optionStyle == null || optionStyle.backgroundColor.isEmpty()) {
                optionStyle.backgroundColor = optionBackgroundColor;
            }
            if (optionStyle.textColor.isEmpty()) {
                optionStyle.textColor = optionTextColor;
            }
            if (style.has("studyButtonStyle")) {
                // Unlike the option style, the button style gets no fallback from the flat
                // buttonBackground or buttonText colours.
                buttonStyle = new StudyStyle(style.getJSONObject("studyButtonStyle"));
            }

            // A missing key keeps the previous value, as for the colours and spacing arrays.
            backgroundRadius = style.optInt("backgroundRadius", backgroundRadius);
            buttonWidth = style.optInt("buttonWidth", buttonWidth);

            // Entries are written by index into the shared array. A shorter JSON array leaves the
            // later defaults, e.g. [30, 5] turns {20, 0, 0, 0} into {30, 5, 0, 0}. More than four
            // entries throws ArrayIndexOutOfBoundsException, which the catch below reports, and
            // the keys after it are not read.
            if (style.has("buttonMargin")) {
                JSONArray marginArray = style.getJSONArray("buttonMargin");
                for (int i = 0; i < marginArray.length(); i++) {
                    buttonMargin[i] = (float) marginArray.getDouble(i);
                }
            }

            if (style.has("buttonPadding")) {
                JSONArray paddingArray = style.getJSONArray("buttonPadding");
                for (int i = 0; i < paddingArray.length(); i++) {
                    buttonPadding[i] = (float) paddingArray.getDouble(i);
                }
            }

            // This block and every spacing block after it follow the buttonMargin rule; each value
            // is read with getDouble and narrowed to float.
            if (style.has("optionMargin")) {
                JSONArray paddingArray = style.getJSONArray("optionMargin");
                for (int i = 0; i < paddingArray.length(); i++) {
                    optionMargin[i] = (float) paddingArray.getDouble(i);
                }
            }

            if (style.has("optionPadding")) {
                JSONArray paddingArray = style.getJSONArray("optionPadding");
                for (int i = 0; i < paddingArray.length(); i++) {
                    optionPadding[i] = (float) paddingArray.getDouble(i);
                }
            }

            if (style.has("descriptionMargin")) {
                JSONArray paddingArray = style.getJSONArray("descriptionMargin");
                for (int i = 0; i < paddingArray.length(); i++) {
                    descriptionMargin[i] = (float) paddingArray.getDouble(i);
                }
            }
            if (style.has("titleMargin")) {
                JSONArray paddingArray = style.getJSONArray("titleMargin");
                for (int i = 0; i < paddingArray.length(); i++) {
                    titleMargin[i] = (float) paddingArray.getDouble(i);
                }
            }

            if (style.has("progressMargin")) {
                JSONArray paddingArray = style.getJSONArray("progressMargin");
                for (int i = 0; i < paddingArray.length(); i++) {
                    progressMargin[i] = (float) paddingArray.getDouble(i);
                }
            }

            if (style.has("backgroundPadding")) {
                JSONArray paddingArray = style.getJSONArray("backgroundPadding");
                for (int i = 0; i < paddingArray.length(); i++) {
                    backgroundPadding[i] = (float) paddingArray.getDouble(i);
                }
            }

            if (style.has("contentMargin")) {
                JSONArray paddingArray = style.getJSONArray("contentMargin");
                for (int i = 0; i < paddingArray.length(); i++) {
                    contentMargin[i] = (float) paddingArray.getDouble(i);
                }
            }

            if (style.has("closeButtonMargin")) {
                JSONArray paddingArray = style.getJSONArray("closeButtonMargin");
                for (int i = 0; i < paddingArray.length(); i++) {
                    closeButtonMargin[i] = (float) paddingArray.getDouble(i);
                }
            }


        } catch (Exception e) {
            // A failure is only printed, so the caller can't tell a partly applied style from a
            // complete one.
            e.printStackTrace();
        }
    }


}
