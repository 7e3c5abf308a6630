/*
 * Runs the written-feedback screen: the user types a complaint, sees a live count against a
 * 500-character figure, and taps send. Text under 12 characters after trimming is rejected on the
 * field. Otherwise it is posted as negative search feedback on a background thread, and the
 * outcome is shown as a toast posted back to the main thread. Pressing back with text in the box
 * asks for confirmation before the screen closes.
 */
package com.torrazo.feedback;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.util.UserNameUtil;
import com.google.android.material.button.MaterialButton;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Feedback extends AppCompatActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The formatter must be loaded from preferences first, because the theme and every font
        // size and typeface set below read from it.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        setContentView(R.layout.layout_feedback);

        TextView tvWarning = findViewById(R.id.tvFeedbackWarning);
        setTextViewAppearance(tvWarning);
        {
            // The layout's warning text is a MessageFormat pattern, and its {0} is filled with the
            // name from UserNameUtil.
            String name = UserNameUtil.dearNameOrFriend(this, global());
            String warning = tvWarning.getText().toString();
            warning = MessageFormat.format(warning, name);
            tvWarning.setText(warning);
        }
        tvWarning.setTextColor(ThemeUtil.getColorTextGrey());

        TextView tvTitle = findViewById(R.id.tvFeedbackTitle);
        tvTitle.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        TextView tvDescription = findViewById(R.id.tvFeedbackDescription);
        setTextViewAppearance(tvDescription);

        // Character counter: "{0}" typed of "{1}" allowed
        TextView tvFeedbackChars = findViewById(R.id.tvFeedbackChars);
        setTextViewAppearance(tvFeedbackChars);
        {
            String s = getString(R.string.feedback_chars);
            // Shows "0 of 500" before any typing; afterTextChanged repeats the 500 as its own
            // literal, so both must be changed together.
            int charTyped = 0, maxChars = 500;
            tvFeedbackChars.setText(MessageFormat.format(s, charTyped, maxChars));
        }

        EditText etFeedbackInput = findViewById(R.id.etFeedbackInput);
        setTextViewAppearance(etFeedbackInput);
        // Runs after setTextViewAppearance so it overrides that size, making the input one point
        // smaller than the other views.
        etFeedbackInput.setTextSize(Common.getFormatter(this).getPreferences().getFontSize() - 1);
        etFeedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = getString(R.string.feedback_chars);
                int currentLength = s.toString().length(), maxChar = 500;
                text = MessageFormat.format(text, currentLength, maxChar);
                tvFeedbackChars.setText(text);
            }
        });

        MaterialButton btnFeedbackSend = findViewById(R.id.btnFeedbackSend);
        ThemeUtil.setBackgroundTintList(btnFeedbackSend, ThemeUtil.getThemeAccentColor(this));
        setTextViewAppearance(btnFeedbackSend);
        btnFeedbackSend.setTextColor(ThemeUtil.getColorPrimary(this));

        // Keeps a reference to the activity for the anonymous Runnables below, where this would
        // mean the Runnable.
        final Feedback feedback = Feedback.this;
        btnFeedbackSend.setOnClickListener(v -> {
            String txt = etFeedbackInput.getText().toString().trim();
            // The check uses the trimmed text, so "  nice app  " counts as 8 characters and is
            // rejected with an error on the field, with nothing sent.
            if (txt.isEmpty() || txt.length() < 12) {
                etFeedbackInput.setError(getString(R.string.feedback_empty_dialog_content));
                return;
            }

            // Each tap creates its own single-thread executor so the blocking network call stays
            // off the main thread; shutdown right after execute lets the queued task finish and
            // then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(
                    new Runnable() {
                @Override
                public void run() {
                    // Reports the search feature with negative sentiment; the service catches its
                    // own exceptions and returns false instead of throwing.
                    boolean success = FeedbackService.sendFeedbackToServer_DoNotCallThisOnMainThread(feedback,
                            global(), RatingFeature.search,Sentiment.negative, txt.trim());

                    // Rula pe un thread random (nu pe mainThread)
                    if (success) {
                        // This code runs on the executor thread, so each toast is posted to the
                        // main looper to be shown.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(feedback, getString(R.string.feedback_sent), Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(feedback, getString(R.string.feedback_error_dialog_content), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Applies the font size and family from the formatter preferences; other views in this screen
     * share the same look through it.
     */
    private void setTextViewAppearance(TextView view) {
        view.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        view.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }

    @Override
    public void onBackPressed() {
        // Got some text before? Warn on dismiss
        EditText etFeedbackInput = findViewById(R.id.etFeedbackInput);
        // Uses the untrimmed length, so whitespace alone still counts as text and brings up the
        // confirmation dialog.
        if (etFeedbackInput.getText().length()==0) {
            super.onBackPressed();
            return;
        }

        AlertDialog alert = ThemeUtil.createAlertDialog(this);
        alert.setTitle(R.string.feedback_dismiss_input_title);
        alert.setMessage(getString(R.string.feedback_dismiss_input_content));

        alert.setCancelable(true);

        // The positive button discards the text and closes the screen; the negative one only
        // closes the dialog, keeping the typed text.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.global_dialog_dismiss), (dialog, whichButton) -> {
            alert.dismiss();
            finish();
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.global_dialog_cancel), (dialog, whichButton) -> alert.dismiss());
        alert.show();
    }
}
