// Stand-in for zxing's Android-client class com.google.zxing.client.android.BeepManager, which is
// not served at the zxing core 1.7 level: written from ScanCameraFragment's calls. It plays a short
// beep through ToneGenerator and vibrates briefly (the app needs android.permission.VIBRATE).
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public final class BeepManager {
    private static final int BEEP_MILLIS = 150;
    private static final long VIBRATE_MILLIS = 200L;

    private final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void playBeepSoundAndVibrate() {
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
                ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
        // Released once the beep is over; releasing at once would cut it off.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                tone.release();
            }
        }, BEEP_MILLIS * 2);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }
}
