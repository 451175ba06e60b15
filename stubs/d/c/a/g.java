// Stand-in for the rating-dialog library the app calls under obfuscated names: the library is
// not served by any registry here; this is a working rating dialog built in code from the
// builder's settings (rate in the store, or send feedback for a low rating).
package d.c.a;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.helper.admob.aoa.StoreActions;

public class g extends Dialog {
    public interface FeedbackListener {
        void onFeedback(String feedbackText);
    }

    private g(Context context, c_2 b) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        root.addView(text(context, b.title));
        root.addView(text(context, b.description));
        if (b.daysLeft > 0) {
            root.addView(text(context, "Days left: " + b.daysLeft));
        }

        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (b.starColor != 0) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(context.getColor(b.starColor)));
        }
        root.addView(ratingBar);

        LinearLayout ratingButtons = new LinearLayout(context);
        Button negative = button(context, b.negativeLabel, b.buttonColor);
        Button positive = button(context, b.positiveLabel, b.buttonColor);
        ratingButtons.addView(negative);
        ratingButtons.addView(positive);
        root.addView(ratingButtons);

        LinearLayout feedbackForm = new LinearLayout(context);
        feedbackForm.setOrientation(LinearLayout.VERTICAL);
        feedbackForm.setVisibility(View.GONE);
        feedbackForm.addView(text(context, b.feedbackTitle));
        EditText feedbackText = new EditText(context);
        feedbackForm.addView(feedbackText);
        LinearLayout feedbackButtons = new LinearLayout(context);
        Button cancel = button(context, b.cancelLabel, b.buttonColor);
        Button submit = button(context, b.submitLabel, b.buttonColor);
        feedbackButtons.addView(cancel);
        feedbackButtons.addView(submit);
        feedbackForm.addView(feedbackButtons);
        root.addView(feedbackForm);

        negative.setOnClickListener(v -> dismiss());
        positive.setOnClickListener(v -> {
            float rating = ratingBar.getRating();
            if (rating >= b.threshold) {
                StoreActions.rateApp(context, context.getPackageName());
                dismiss();
            } else if (rating > 0) {
                ratingBar.setVisibility(View.GONE);
                ratingButtons.setVisibility(View.GONE);
                feedbackForm.setVisibility(View.VISIBLE);
            }
        });
        cancel.setOnClickListener(v -> dismiss());
        submit.setOnClickListener(v -> {
            if (b.feedbackListener != null) {
                b.feedbackListener.onFeedback(feedbackText.getText().toString());
            }
            dismiss();
        });
        setContentView(root);
    }

    private static TextView text(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        return view;
    }

    private static Button button(Context context, String label, int colorRes) {
        Button button = new Button(context);
        button.setText(label);
        if (colorRes != 0) {
            button.setTextColor(context.getColor(colorRes));
        }
        return button;
    }

    public static class c_2 {
        private final Context context;
        private float threshold;
        private String title;
        private String description;
        private String positiveLabel;
        private String negativeLabel;
        private int daysLeft;
        private String feedbackTitle;
        private String submitLabel;
        private String cancelLabel;
        private int starColor;
        private int buttonColor;
        private FeedbackListener feedbackListener;

        public c_2(Context context) {
            this.context = context;
        }

        public c_2 L(float threshold) { this.threshold = threshold; return this; }
        public c_2 M(String title) { this.title = title; return this; }
        public c_2 D(String description) { this.description = description; return this; }
        public c_2 B(String label) { this.positiveLabel = label; return this; }
        public c_2 H(String label) { this.negativeLabel = label; return this; }
        public c_2 K(int daysLeft) { this.daysLeft = daysLeft; return this; }
        public c_2 F(String title) { this.feedbackTitle = title; return this; }
        public c_2 C(String label) { this.submitLabel = label; return this; }
        public c_2 A(String label) { this.cancelLabel = label; return this; }
        public c_2 J(int colorRes) { this.starColor = colorRes; return this; }
        public c_2 I(int colorRes) { this.buttonColor = colorRes; return this; }
        public c_2 G(FeedbackListener listener) { this.feedbackListener = listener; return this; }

        public g z() {
            return new g(context, this);
        }
    }
}
