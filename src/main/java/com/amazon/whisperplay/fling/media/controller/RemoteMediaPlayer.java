package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.concurrent.Future;

/**
 * A media player found on another device. Every call runs asynchronously and returns a future;
 * a failed call completes the future with an exception.
 */
public interface RemoteMediaPlayer {

    /** A Future that can also tell a listener when it is done. */
    interface AsyncFuture<T> extends Future<T> {
        void getAsync(FutureListener<T> listener);
    }

    interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    String getName();

    String getUniqueIdentifier();

    AsyncFuture<Double> getVolume();

    AsyncFuture<Void> setVolume(double volume);

    AsyncFuture<Boolean> isMute();

    AsyncFuture<Void> setMute(boolean mute);

    AsyncFuture<Long> getPosition();

    AsyncFuture<Long> getDuration();

    AsyncFuture<MediaPlayerStatus> getStatus();

    AsyncFuture<Boolean> isMimeTypeSupported(String mimeType);

    AsyncFuture<Void> pause();

    AsyncFuture<Void> play();

    AsyncFuture<Void> stop();

    AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMs);

    AsyncFuture<Void> setMediaSource(String mediaLoc, String mediaTitle, boolean autoPlay, boolean playInBg);

    AsyncFuture<Void> setPlayerStyle(String styleJson);

    AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener);

    AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener);

    AsyncFuture<Void> setPositionUpdateInterval(long freqMs);

    AsyncFuture<Void> sendCommand(String command);

    AsyncFuture<MediaPlayerInfo> getMediaInfo();
}
