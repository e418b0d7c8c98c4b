package com.amazon.whisperplay.fling.media.service;

/**
 * The media player that a receiver app supplies. Controllers on other devices reach it through the
 * hosted player service. A call that fails with IllegalArgumentException or IllegalStateException
 * reaches the controller as that kind of error; any other failure as an unknown one.
 */
public interface CustomMediaPlayer {

    enum PlayerSeekMode {
        Absolute, Relative
    }

    /** Receives the player's status changes, with the position in milliseconds. */
    interface StatusListener {
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    double getVolume() throws Exception;

    void setVolume(double volume) throws Exception;

    boolean isMute() throws Exception;

    void setMute(boolean mute) throws Exception;

    long getPosition() throws Exception;

    long getDuration() throws Exception;

    MediaPlayerStatus getStatus() throws Exception;

    boolean isMimeTypeSupported(String mimeType) throws Exception;

    void pause() throws Exception;

    void play() throws Exception;

    void stop() throws Exception;

    void seek(PlayerSeekMode mode, long positionMs) throws Exception;

    void setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBg) throws Exception;

    void setPlayerStyle(String styleJson) throws Exception;

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    void setPositionUpdateInterval(long freqMs) throws Exception;

    void sendCommand(String command) throws Exception;

    MediaPlayerInfo getMediaInfo() throws Exception;
}
