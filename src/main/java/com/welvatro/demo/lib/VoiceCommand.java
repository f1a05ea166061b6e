package com.welvatro.demo.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.welvatro.util.Log;

import java.util.ArrayList;

/**
 * Spoken commands through Android's SpeechRecognizer, heard only while a face is present. A
 * result counts when the voice stayed at or above minRms dB for minRmsMs in all, and the
 * recogniser's confidence is at least minConfPct percent; it is handed to the callback on the main
 * thread, and listening goes on.
 */
public class VoiceCommand implements RecognitionListener {
    private static final String LOG_ID = "VoiceCommand";

    public interface Callback {
        void onVoiceCommand(String command);
    }

    private Activity activity;
    private SpeechRecognizer recognizer;
    private double minRms;
    private int minRmsMs;
    private int minConfPct;
    private Callback callback;
    private boolean facePresent;
    private boolean listening;
    private long loudMs;
    private long lastRmsTime;

    public void init(Activity activity, double minRms, int minRmsMs, int minConfPct, Callback callback) {
        this.activity = activity;
        this.minRms = minRms;
        this.minRmsMs = minRmsMs;
        this.minConfPct = minConfPct;
        this.callback = callback;
        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(this);
        } else {
            Log.w(LOG_ID, "Speech recognition is not available");
        }
    }

    public void setFacePresent(boolean present) {
        facePresent = present;
    }

    public void startListening() {
        if (recognizer == null || !facePresent || listening)
            return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        loudMs = 0;
        lastRmsTime = 0;
        listening = true;
        recognizer.startListening(intent);
    }

    public void stopListening() {
        listening = false;
        if (recognizer != null)
            recognizer.cancel();
    }

    public void destroy() {
        stopListening();
        if (recognizer != null)
            recognizer.destroy();
        recognizer = null;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        long now = SystemClock.elapsedRealtime();
        if (rmsdB >= minRms && lastRmsTime > 0)
            loudMs += now - lastRmsTime;
        lastRmsTime = now;
    }

    @Override
    public void onResults(Bundle results) {
        listening = false;
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        if (loudMs >= minRmsMs && texts != null) {
            for (int i = 0; i < texts.size(); i++) {
                if (scores != null && i < scores.length && scores[i] * 100 >= minConfPct) {
                    final String command = texts.get(i);
                    Log.i(LOG_ID, "Voice command: " + command);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVoiceCommand(command);
                        }
                    });
                    break;
                }
            }
        }
        startListening();
    }

    @Override
    public void onError(int error) {
        Log.d(LOG_ID, "onError(" + error + ")");
        listening = false;
        startListening();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
