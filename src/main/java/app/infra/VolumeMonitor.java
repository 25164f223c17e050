/*
 * Reports changes of the music stream's volume, as a percentage, to a single listener on a shared
 * instance. init stores the context, fetches the AudioManager and registers a receiver for the
 * volume-change broadcast. An atomic flag keeps register and unregister from running twice in a
 * row. The receiver holds the monitor weakly and calls the listener with getVolumePercent only for
 * broadcasts about the music stream. The volume getters and register need init to have run first.
 */
package app.infra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class VolumeMonitor {
    private Context context;
    private AudioManager audioManager;
    private VolumeReceiver receiver;

    private AtomicBoolean registered = new AtomicBoolean(false);
    private VolumeListener listener;

    public int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Multiplies before dividing so integer division keeps precision: volume 7 of 15 gives 700 /
     * 15 = 46, whereas dividing first would give 0.
     */
    public int getVolumePercent() {
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        current = current * 100;
        current = current / max;
        return current;
    }

    public void init(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        register();
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    public void register() {
        if(registered.compareAndSet(false, true)) {
            IntentFilter filter = new IntentFilter();
            // The receiver checks the same action string again, together with the stream type
            // extra.
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            receiver = new VolumeReceiver(this);
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        // The receiver field is kept here, and the next register replaces it with a new one. The
        // listener is dropped, so setListener must be called again after re-registering.
        if(receiver != null && registered.compareAndSet(true,false)) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }

    private static class VolumeReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registered receiver does not by itself keep the monitor reachable.
         */
        private WeakReference<VolumeMonitor> owner;

        public VolumeReceiver(VolumeMonitor owner) {
            this.owner = new WeakReference<>(owner);
        }

        private boolean isVolumeChange(Intent intent) {
            String action = intent.getAction();
            if("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                // Broadcasts without the stream type extra get -1 and are ignored.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if(streamType == AudioManager.STREAM_MUSIC) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(owner == null) {
                return;
            }
            VolumeMonitor monitor = owner.get();
            // The listener is checked before the intent, so with no listener the broadcast is
            // dropped without inspection.
            VolumeListener listener = monitor.listener;
            if(listener == null) {
                return;
            }
            boolean isVolumeChange = isVolumeChange(intent);
            if(isVolumeChange) {
                VolumeMonitor self = owner.get();
                if(self != null) {
                    // Delivers the percentage from getVolumePercent, not the raw stream volume
                    // index.
                    self.listener.onVolumeChanged(self.getVolumePercent());
                }
            }
        }
    }

    public interface VolumeListener {
        public void onVolumeChanged(int volume);
    }

    private VolumeMonitor() {
    }

    public static VolumeMonitor getInstance() {
        return VolumeMonitor.VolumeMonitorHolder.getInstance();
    }

    private static class VolumeMonitorHolder {
        private static VolumeMonitor instance = new VolumeMonitor();

        private static VolumeMonitor getInstance() {
            return instance;
        }
    }
}
