/*
 * Builds a checkbox-style option row for multi-choice questions. It inflates a layout, styles the
 * text and background from StyleHelper, and when an image URL is given loads it with Glide and
 * hides the checkbox. It keeps its own selected flag: a row click toggles it, a checkbox change
 * sets it, and each change restyles the row and calls the FinishListener.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.R;
import so.plotline.insights.Modal.QuestionView.FinishListener;

import com.bumptech.glide.request.RequestOptions;

public class MultiCorrectOptionView extends LinearLayout {

  public String optionId;
  public Boolean hasImage = false;
  public ImageView optionImage;
  public TextView optionText;
  public CheckBox checkbox;
  public LinearLayout optionLayout;
  public Boolean selected = false;
  public FinishListener listener;


  public MultiCorrectOptionView(Context context, String optionId, String optionCaption, String imageUrl, int imageHeight, FinishListener listener) {
    super(context);
    this.optionId = optionId;
    this.listener = listener;
    inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);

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

      // override with one size makes the request square, e.g. an imageHeight of 48 becomes a 48 dp
      // square in pixels, and the view's height is set to match.
      int imageSize = (int) DimensionUtils.toPx(imageHeight);
      int corner = (int) DimensionUtils.toPx(2.0f);
      RequestOptions requestOptions = new RequestOptions().override(imageSize).centerCrop();
      RoundedCorners cornerTransform = new RoundedCorners(corner);
      Glide.with(context).load(imageUrl).apply(requestOptions).transform(cornerTransform).into(optionImage);
      optionImage.getLayoutParams().height = imageSize;
      // With an image, selection shows only through the row background.
      checkbox.setVisibility(GONE);

    } else {
      optionImage.setVisibility(GONE);
    }

    // Replaces the background set by apply_style_options and, if a listener was given, calls
    // onFinish once during construction.
    setIsSelected(selected);
    optionLayout.setOnClickListener(this::toggle);
    // Set after the initial setIsSelected, so that first setChecked(false) cannot reach this
    // handler.
    checkbox.setOnCheckedChangeListener(this::onCheckedChanged);
    ViewStyler.applyButtonMargins(optionLayout, false);
  }


  /**
   * Sets a starting background; the constructor overwrites it right after through setIsSelected.
   */
  void apply_style_options() {
    if (optionLayout != null) {
      int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
      int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
      Integer corner = StyleHelper.optionStyle.cornerRadius;

      optionLayout.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_optionbg, textColor, 1, backgroundColor, corner));
    }
  }

  private void toggle(View v) {
    setIsSelected(! selected);
  }

  private void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    setIsSelected(isChecked);
  }

  public String getOptionId() {
    return optionId;
  }

  /**
   * Overrides View.isSelected to return this row's own flag, not the View's selected state.
   */
  @Override
  public boolean isSelected() {
    return selected;
  }

  /**
   * Row click and checkbox feed each other here: setChecked fires onCheckedChanged only on a real
   * change, which calls back with the same value, and the nested setChecked is then a no-op. So
   * one click runs this method twice and reaches onFinish twice.
   */
  public void setIsSelected(Boolean selected) {
    this.selected = selected;
    int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
    int borderColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
    int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
    int selectedBackground = StyleHelper.resolveColor(getContext(), StyleHelper.optionStyle.selectedBackgroundColor, R.color.plotline_option_background);
    Integer corner = StyleHelper.optionStyle.cornerRadius;
    int selectedTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionStyle.selectedTextColor, R.color.plotline_option_text);

    if (selected) {
      checkbox.setChecked(true);
      // The selected branch leaves the text color as it was; only the unselected branch sets it.
      optionLayout.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_optionbgselected, selectedTextColor, 1, selectedBackground, corner));
      StyleHelper.tintCheckBox(checkbox, textColor);

    } else {
      checkbox.setChecked(false);
      optionText.setTextColor(textColor);
      // The selected drawable passes selectedTextColor in the slot where this one passes
      // borderColor.
      optionLayout.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, backgroundColor, corner));
      StyleHelper.tintCheckBox(checkbox, textColor);
    }

    if (listener != null) {
      listener.onFinish();
    }
  }
}
