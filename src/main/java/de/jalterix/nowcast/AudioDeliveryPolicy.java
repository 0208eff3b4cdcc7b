package de.jalterix.nowcast;

import android.app.NotificationManager;
import android.media.AudioManager;

/** Keeps the decision for audible delivery in one place. */
public final class AudioDeliveryPolicy {
    private AudioDeliveryPolicy() {}

    /** Audio is only allowed when every condition of the request is met. */
    public static boolean allowed(
            boolean notificationsEnabled,
            int channelImportance,
            int interruptionFilter,
            int ringerMode,
            int alarmVolume,
            boolean monitoringEnabled
    ) {
        // Every argument must pass; channel importance below default, any other interruption filter
        // or ringer mode, or zero alarm volume all deny audio.
        return notificationsEnabled
                && monitoringEnabled
                && channelImportance >= NotificationManager.IMPORTANCE_DEFAULT && interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL && ringerMode == AudioManager.RINGER_MODE_NORMAL
                && alarmVolume > 0;
    }
}
