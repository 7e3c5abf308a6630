/*
 * Shows a small dialog that records one spoken phrase with Android's SpeechRecognizer and passes
 * the recognized text to a callback. onCreate styles the view and starts listening at once, and
 * the microphone button restarts listening. Each start destroys the previous recognizer, builds a
 * recognition intent for Romanian and arms a 3-second timer that stops that recognizer.
 * Recognition events come back through the RecognitionListener methods: partial results update the
 * label, errors show a message, and a final result goes to the callback before the dialog
 * dismisses itself.
 */
package com.raltarex.voicerecognition;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnerix.Debug;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The dialog registers itself as the listener on each recognizer it creates.
 */
public class VoiceRecognizerDialog extends Dialog implements RecognitionListener {
    // in manifest android.permission.RECORD_AUDIO
    private final Activity activity;
    /**
     * Holds the current recognizer. It is replaced on every start and is checked by the stop timer
     * to tell current from stale.
     */
    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;
    private TextView tvLabel;
    private ImageView btnMicrophone;
    /**
     * Set by onError and never cleared. While it is null, the delayed "..." label may still
     * appear.
     */
    private String errorMessage;
    /**
     * May be null, in which case a final result only dismisses the dialog.
     */
    private VoiceRecognizerInterface voiceRecognizerInterface;
    private int backGroundColor;

    public VoiceRecognizerDialog(Context context, Activity activity, VoiceRecognizerInterface voiceRecognizerInterface) {
        super(context);
        this.activity = activity;
        this.voiceRecognizerInterface = voiceRecognizerInterface;
    }

    /**
     * Releases the current recognizer before closing, so no callbacks reach a dismissed dialog.
     */
    @Override
    public void dismiss() {
        if (mSpeechRecognizer != null){
            mSpeechRecognizer.destroy();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.speech_dialog);

        // Makes the window background transparent so that only the themed container shape shows.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        ThemeUtil.setBackgroundColorForDrawableShapeToPrimary(findViewById(R.id.llContainer));

        btnMicrophone = findViewById(R.id.btnMicrophone);
        // Tints the microphone icon with the theme accent color.
        btnMicrophone.setColorFilter(Common.getFormatter(getContext()).getPreferences().getThemeAccentColor(), PorterDuff.Mode.SRC_ATOP);
        tvLabel = findViewById(R.id.tvLabel);
        setTextViewAppearance(tvLabel);

        final Context context = getContext();
        btnMicrophone.setOnClickListener(view -> startListening(context, false));
        // Listening begins as soon as the dialog is created. The first start uses the
        // delayed-label mode.
        startListening(context, true);
    }

    /**
     * goColor touches views, so this posts it to the activity's UI thread.
     */
    private void runGoColorOnUiThread(){
        activity.runOnUiThread(this::goColor);
    }

    /**
     * Copies the decor view's solid color onto the container's shape, then makes the decor
     * transparent. The cast needs the container's background to be a GradientDrawable.
     */
    private void goColor(){
        backGroundColor = getWindow().getDecorView().getSolidColor();
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        LinearLayout llContainer = findViewById(R.id.llContainer);
        GradientDrawable drawable = (GradientDrawable) llContainer.getBackground();
        drawable.setColor(backGroundColor);
    }

    private void setTextViewAppearance(TextView textView){
        // Text is drawn 2 units larger than the user's preferred font size.
        textView.setTextSize(Common.getFormatter(getContext()).getPreferences().getFontSize() + 2);
        textView.setTypeface(Common.getFormatter(getContext()).getPreferences().getFontFamilyTypeface());
    }

    /**
     * The request code passed with the RECORD_AUDIO permission request.
     */
    public static final int MY_PERMISSIONS_RECORD_AUDIO = 3;

    private boolean hasAudioPermission(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only shows the permission label and asks the system. Listening does not restart here, so the
     * user taps the microphone again once permission is granted.
     */
    private void askAudioPermissions(Context context, Activity activity){
        if (hasAudioPermission(context)){
            return;
        }

        tvLabel.setText(getContext().getResources().getString(R.string.search_word_voice_permission));
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                MY_PERMISSIONS_RECORD_AUDIO);
    }

    /**
     * Logs the version of the Google search app and how many languages its recognizer reports.
     * Results arrive through an ordered broadcast, and the count is read from the result extras.
     */
    private void getSupportedLanguagesDebug(){
        PackageManager packageManager = getContext().getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo: packageInfos){
            if (packageInfo.packageName.contains("com.google.android.googlequicksearchbox")){
                Debug.d(packageInfo.packageName + ", " + packageInfo.versionName);
            }
        }

        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        detailsIntent.setPackage("com.google.android.googlequicksearchbox");
        getContext().sendOrderedBroadcast(
                detailsIntent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle results = getResultExtras(true);
                        if (results != null) {
                            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)){
                                Debug.d("onReceive: EXTRA_SUPPORTED_LANGUAGES present");
                                ArrayList<String> supportedLanguages =
                                        results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                                Debug.d("onReceive: EXTRA_SUPPORTED_LANGUAGES size: " + supportedLanguages.size());
                            } else {
                                Debug.d("onReceive: missing EXTRA_SUPPORTED_LANGUAGES");
                            }
                        } else {
                            Debug.d("onReceive: Bundle null");
                        }
                    }
                },
                null,
                1234,
                null,
                null);

    }

    /**
     * @param context
     * @param initialStart - if true, the "..." label is shown after a short delay, unless an error arrived first
     */
    private void startListening(Context context, boolean initialStart){
        // Stops and destroys the old recognizer first, so only one recognizer is active at a time.
        if (mSpeechRecognizer != null){
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.destroy();
        }

        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Specify language in which the speech should be translated. "en-US", "en_US", "en", "fr-FR".
        String language = new Locale("ro", "RO").getLanguage();
        Debug.d("language: " + language);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,language);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,language);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        mSpeechRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[] {
                language // put the same language for speech to text
        });
        // Optional text that shows up on the Speech input prompt.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "bla");
        // Partial results turn on onPartialResults, which shows text while the user speaks.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mSpeechRecognizerIntent.putExtra("calling_package", context.getPackageName());

        // Runtime permission applies only from Android M. Without it the method returns before a
        // listener is set or listening starts, so the new recognizer stays idle until the next
        // start or dismiss destroys it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasAudioPermission(getContext())){
                askAudioPermissions(getContext(), activity);
                return;
            }
        }

        mSpeechRecognizer.setRecognitionListener(this);
        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);

        // Only the first start from onCreate uses the 700 ms delay. It suppresses "..." if an
        // error has arrived by then.
        if (initialStart){
            // show "..." after a short delay, unless an error arrived first
            int holdTime = 700;
            new Handler().postDelayed(() -> activity.runOnUiThread(() -> {
                if (errorMessage == null){
                    tvLabel.setText("...");
                }
            }), holdTime);
        } else {
            tvLabel.setText("...");
        }

        // stop listening after a fixed time
        int listeningTime = 3000;
        // The timer only stops the recognizer it was posted for, if that one is still current.
        final SpeechRecognizer recognizer = mSpeechRecognizer;
        new Handler().postDelayed(() -> activity.runOnUiThread(() -> {
            if (mSpeechRecognizer == recognizer){
                recognizer.stopListening();
            }
        }), listeningTime);
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float v) {

    }

    @Override
    public void onBufferReceived(byte[] bytes) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    /**
     * @param errorCode SpeechRecognizer error code
     */
    @Override
    public void onError(int errorCode) {
        Debug.d("onError(int errorCode) " + errorCode);
        switch(errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "ERROR_NETWORK_TIMEOUT";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "ERROR_NETWORK";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "ERROR_AUDIO";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "ERROR_SERVER";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "ERROR_CLIENT";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "ERROR_SPEECH_TIMEOUT";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "ERROR_NO_MATCH";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "ERROR_RECOGNIZER_BUSY";
                break;
            default:
                errorMessage = "(" + errorCode + ")";
                break;
        }

        // 7 = no match, 9 = insufficient permissions
        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH){
            tvLabel.setText(getContext().getResources().getString(R.string.search_word_voice_try_again));
        } else if (errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS){
            tvLabel.setText(getContext().getResources().getString(R.string.search_word_voice_permission));
        } else {
            // Any error other than no-match or missing permission shows its name in a fixed
            // message that suggests checking the internet connection.
            tvLabel.setText(MessageFormat.format("Exception: {0}. Internet?", errorMessage));
        }
        mSpeechRecognizer.stopListening();
    }

    @Override
    public void onResults(Bundle bundle) {
        ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data == null){
            return;
        }
        if (data.size() == 0) {
            return;
        }
        String searchWord = data.get(0);
        tvLabel.setText(searchWord);
        if (voiceRecognizerInterface != null){
            voiceRecognizerInterface.spokenText(searchWord);
        }
        dismiss();
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data == null){
            return;
        }
        if (data.size() == 0){
            return;
        }
        String s = data.get(0);
        // Blank partial results are ignored, so the label keeps the last non-blank text.
        if (s != null && s.trim().length() > 0){
            tvLabel.setText(s);
        }
    }

    @Override
    public void onEvent(int i, Bundle bundle) {

    }
}
