package com.raltarex.voicerecognition;

/**
 * Callback that receives the recognized text from the voice dialog's final result.
 */
public interface VoiceRecognizerInterface {
    void spokenText(String spokenText);
}
