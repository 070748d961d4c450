/*
 * Builds a radio-style option row for single-choice questions, styled from StyleHelper and, when
 * an image URL is given, showing a Glide-loaded image in place of the radio circle. A click draws
 * the selected state at once and calls the listener with the option id 500 ms later. Nothing here
 * returns the row to unselected; setState is public, so callers can reset it.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.R;

import com.bumptech.glide.request.RequestOptions;

public class SingleCorrectOptionView extends LinearLayout {

  public ImageView optionImage;
  public TextView optionText;
  /**
   * A TextView, not a CheckBox: its background drawable is the radio circle, filled or outlined.
   */
  public TextView checkbox;
  public LinearLayout optionLayout;
  public Boolean hasImage;

  public SingleCorrectOptionView(Context context, String optionId, String optionCaption,
                                 String imageUrl, int imageHeight, OptionSelectListener optionSelectListener) {
    super(context);
    inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);
    // imageUrl must be non-null; an empty string means a text-only option.
    hasImage = !imageUrl.isEmpty();
    checkbox = findViewById(R.id.checkbox);
    optionImage = findViewById(R.id.option_image);
    optionText = findViewById(R.id.option_text);
    optionLayout = findViewById(R.id.ll_option);
    optionText.setText(optionCaption);

    apply_style_options();

    int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);


    ViewStyler.applyTextStyle(optionText, optionCaption, textColor, "TEXT_TYPE_OPTION_TEXT");

    if (hasImage) {
      // A single override size makes the image square, and the view's height is set to the same
      // pixel value.
      int imageSize = (int) DimensionUtils.toPx(imageHeight);
      int corner = (int) DimensionUtils.toPx(2.0f);
      RequestOptions requestOptions = new RequestOptions().override(imageSize).centerCrop();

      RoundedCorners cornerTransform = new RoundedCorners(corner);
      Glide.with(context).load(imageUrl).apply(requestOptions).transform(cornerTransform).into(optionImage);

      optionImage.getLayoutParams().height = imageSize;
      checkbox.setVisibility(GONE);
    } else {
      optionImage.setVisibility(GONE);
    }

    setState("UNSELECTED");
    // optionSelectListener must be non-null, as the delayed callback calls it unchecked.
    optionLayout.setOnClickListener(v -> onOptionClicked(optionSelectListener, optionId, v));

    ViewStyler.applyButtonMargins(optionLayout, false);
  }


  void apply_style_options() {
    if (optionLayout != null) {
      int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
      int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
      Integer corner = StyleHelper.optionStyle.cornerRadius;

      optionLayout.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_optionbg, textColor, 1, backgroundColor, corner));
    }
  }


  /**
   * Only the exact, case-sensitive "SELECTED" gives the selected look; any other string,
   * "UNSELECTED" included, gives the unselected one.
   */
  public void setState(String state) {
    int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
    int borderColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
    int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);

    Integer corner = StyleHelper.optionStyle.cornerRadius;
    int selectedBackground = StyleHelper.resolveColor(getContext(), StyleHelper.optionStyle.selectedBackgroundColor, R.color.plotline_option_background);
    int selectedTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionStyle.selectedTextColor, R.color.plotline_option_text);

    if (state.equals("SELECTED")) {
      checkbox.setBackground(StyleHelper.createRadioDrawable(getContext(), R.drawable.plotline_circle_filled, textColor));
      optionLayout.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_optionbgselected, selectedTextColor, 1, selectedBackground, corner));

    } else {
      // Only this branch sets the text color; the selected branch keeps whatever color the text
      // already has.
      optionText.setTextColor(textColor);
      checkbox.setBackground(StyleHelper.createStrokedDrawable(getContext(), R.drawable.plotline_circle, textColor, 1));
      optionLayout.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, backgroundColor, corner));
    }
  }

  private void onOptionClicked(OptionSelectListener optionSelectListener, String optionId, View v) {
    setState("SELECTED");
    // The no-argument Handler posts to the looper of the current thread, the UI thread during a
    // click, so the filled state can be drawn before the listener runs. Each click posts its own
    // callback, so two clicks within 500 ms report the option twice.
    new Handler().postDelayed(() -> optionSelectListener.onSelected(optionId), 500);
  }

  public interface OptionSelectListener {
    void onSelected(String optionId);
  }
}
