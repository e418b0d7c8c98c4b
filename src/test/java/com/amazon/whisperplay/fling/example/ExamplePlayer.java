/*
 * Models a media player's states behind the CustomMediaPlayer interface, with every field guarded
 * by the object's monitor. The transport calls (play, pause, stop, seek, setMediaSource) change
 * fields inside a synchronized block and then call notifyListeners. notifyListeners takes a
 * snapshot of status and position under the lock and calls each listener after releasing it.
 * Listeners sit in a copy-on-write list outside that lock. Until setMediaSource stores a non-null
 * source, getPosition, seek, play, pause and stop throw IllegalStateException.
 */
package com.amazon.whisperplay.fling.example;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example's player: it plays nothing, but keeps a player's state (source, state, position,
 * volume, mute), prints each call it gets, and tells its status listeners of every change of
 * state. Calls that make no sense in its state fail the way a player's do: IllegalStateException
 * (e.g. play without a source), IllegalArgumentException (e.g. a volume outside 0..1).
 */
public class ExamplePlayer implements CustomMediaPlayer {

    /**
     * Copy-on-write, so notifyListeners loops over a snapshot that a listener removing itself
     * mid-callback cannot disturb, and add and remove need no lock. Duplicates are kept: a
     * listener added twice here is called twice per change, and remove drops only its first copy.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
    private MediaState state = MediaState.NoSource;
    private String source;
    private String metadata;
    /**
     * In milliseconds, like the argument to seek; setMediaSource resets it to 0, and nothing
     * bounds it above.
     */
    private long position;
    private double volume = 0.5;
    private boolean mute;

    private static void print(String line) {
        System.out.println("receiver: " + line);
        // Flushing after each line lets a process that reads this output see the line at once,
        // even when stdout is buffered.
        System.out.flush();
    }

    @Override
    public synchronized double getVolume() {
        print("getVolume -> " + volume);
        return volume;
    }

    @Override
    public synchronized void setVolume(double volume) {
        print("setVolume(" + volume + ")");
        // Both ends pass: 0 and 1 are accepted, while 1.01 throws and leaves the volume unchanged.
        // The print comes before the check, so refused calls also appear in the output.
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("volume " + volume + " is outside 0..1");
        }
        this.volume = volume;
    }

    @Override
    public synchronized boolean isMute() {
        print("isMute -> " + mute);
        return mute;
    }

    @Override
    public synchronized void setMute(boolean mute) {
        print("setMute(" + mute + ")");
        this.mute = mute;
    }

    @Override
    public synchronized long getPosition() {
        print("getPosition -> " + position);
        if (source == null) {
            throw new IllegalStateException("no media source");
        }
        return position;
    }

    @Override
    public synchronized long getDuration() {
        print("getDuration");
        throw new IllegalStateException("the duration of " + source + " is not known");
    }

    @Override
    public synchronized MediaPlayerStatus getStatus() {
        MediaPlayerStatus status = status();
        print("getStatus -> " + status);
        return status;
    }

    @Override
    public boolean isMimeTypeSupported(String mimeType) {
        print("isMimeTypeSupported(" + mimeType + ")");
        // Case-sensitive prefix test: "video/mp4" and "audio/aac" pass, while "Video/mp4" and
        // "image/png" do not.
        return mimeType.startsWith("video/") || mimeType.startsWith("audio/");
    }

    @Override
    public void pause() {
        print("pause");
        // Only Playing can pause, so a second pause in a row throws because the state is then
        // Paused.
        changeState(MediaState.Playing, MediaState.Paused);
    }

    @Override
    public void play() {
        print("play");
        // Any state with a source can play, Finished included, and the position is not reset.
        changeState(null, MediaState.Playing);
    }

    @Override
    public void stop() {
        print("stop");
        changeState(null, MediaState.Finished);
    }

    @Override
    public void seek(PlayerSeekMode mode, long positionMs) {
        print("seek(" + mode + ", " + positionMs + ")");
        long target;
        synchronized (this) {
            if (source == null) {
                throw new IllegalStateException("no media source");
            }
            // Relative adds to the current position. At 30000, Relative -5000 gives 25000.
            // Relative -40000 gives -10000, which throws before position is written, so position
            // stays 30000. The state is not touched.
            target = mode == PlayerSeekMode.Absolute ? positionMs : position + positionMs;
            if (target < 0) {
                throw new IllegalArgumentException("position " + target + " is before the start");
            }
            position = target;
        }
        notifyListeners();
    }

    @Override
    public void setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBg) {
        print("setMediaSource(" + source + ", " + metadataJson + ", autoPlay=" + autoPlay + ")");
        synchronized (this) {
            this.source = source;
            this.metadata = metadataJson;
            this.position = 0;
            // Source, metadata, position and state change in one locked step, and one notification
            // follows.
            this.state = autoPlay ? MediaState.Playing : MediaState.ReadyToPlay;
        }
        notifyListeners();
    }

    @Override
    public void setPlayerStyle(String styleJson) {
        print("setPlayerStyle(" + styleJson + ")");
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        print("addStatusListener");
        listeners.add(listener);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        print("removeStatusListener");
        listeners.remove(listener);
    }

    @Override
    public void setPositionUpdateInterval(long freqMs) {
        print("setPositionUpdateInterval(" + freqMs + ")");
    }

    @Override
    public void sendCommand(String command) {
        print("sendCommand(" + command + ")");
    }

    @Override
    public synchronized MediaPlayerInfo getMediaInfo() {
        print("getMediaInfo -> " + source);
        return new MediaPlayerInfo(source, metadata, null);
    }

    /** Moves to the given state, if the player is in the required one (any with a source when null). */
    private void changeState(MediaState required, MediaState next) {
        synchronized (this) {
            if (source == null) {
                throw new IllegalStateException("no media source");
            }
            if (required != null && state != required) {
                throw new IllegalStateException("cannot go from " + state + " to " + next);
            }
            state = next;
        }
        notifyListeners();
    }

    /**
     * Synchronized so state, volume and mute are read together. notifyListeners calls it while
     * already holding the lock, which Java's reentrant monitors allow.
     */
    private synchronized MediaPlayerStatus status() {
        MediaPlayerStatus status = new MediaPlayerStatus(state, MediaCondition.Good);
        status.setVolume(volume);
        status.setMute(mute);
        return status;
    }

    private void notifyListeners() {
        MediaPlayerStatus status;
        long at;
        // Status and position are read under one lock so they describe the same moment; the
        // callbacks below run only after the lock is released.
        synchronized (this) {
            status = status();
            at = position;
        }
        for (StatusListener listener : listeners) {
            print("status -> " + status + " at " + at);
            listener.onStatusChange(status, at);
        }
    }
}
