/*
 * Stand-in for the pjsip binding's Android sound device (part of the device's native pjsip build):
 * it applies the speaker and microphone settings to the phone's AudioManager.
 */
package org.pjsip.android;

import android.content.Context;
import android.media.AudioManager;

public class AndroidSoundManager {
    public static boolean speakerOn = false;
    public static boolean isSetAudioMode = false;
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /** Opens the sound device for a call, with the speaker as speakerOn says. */
    public static void open() {
        if (!isSetAudioMode) {
            audio().setSpeakerphoneOn(speakerOn);
            isSetAudioMode = true;
        }
    }

    public static void setMicrophoneLevel(float level) {
        audio().setMicrophoneMute(level == 0.0f);
    }

    private static AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
