/*
 * Builds the thank-you screen shown after the last step. Colors come from the shared StyleHelper
 * settings, with the library's color resources as defaults, and the check icon is tinted with the
 * title color. Branding text is hidden on request. 1.5 seconds after construction, it calls the
 * listener with dismiss true.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.R;

public class ThankYouView extends LinearLayout {
    public ThankYouView(Context context, Integer step, String thankYouTitle, AnswerListener stepActionListener, Boolean hideBranding) {
        super(context);
        View.inflate(getContext(), R.layout.plotline_thank_you_layout, this);

        LinearLayout thankDialog = findViewById(R.id.thank_you_layout);
        // resolveColor falls back to the given color resource when the shared setting does not
        // give a color.
        int backGroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        thankDialog.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, backGroundColor));

        TextView textView = findViewById(R.id.thank_you_screen_text);
        int titleColor = StyleHelper.resolveColor(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        textView.setTextColor(titleColor);
        ViewStyler.applyTextStyle(textView, thankYouTitle, titleColor, "TEXT_TYPE_TITLE");
        textView.setText(thankYouTitle);
        ImageView imageView = findViewById(R.id.thank_you_imgv);
        Drawable check = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_check, titleColor);
        imageView.setImageDrawable(check);

        TextView brandView = findViewById(R.id.plotline);
        int descriptionColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        brandView.setTextColor(descriptionColor);
        if (hideBranding) {
            brandView.setVisibility(LinearLayout.GONE);
        }

        ViewStyler.applyMargins(thankDialog, null, null, null, null, null, null);

        // A Handler made with no arguments binds to the current thread's looper, so this view must
        // be built on a thread that has one, such as the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // All done - notify the listener
                stepActionListener.onAnswer("thankyou", step, true, null);
            }
        }, 1500L);
    }
}
