/*
 * Holds a player's state and condition, which are fixed when it is built, plus a mute and a volume
 * that count only once set. Each setter also raises a flag, so readers and toString can tell an
 * unset value from a false or zero one.
 */
package com.amazon.whisperplay.fling.media.service;

/** A player's state and condition, with its mute and volume where they are known. */
public class MediaPlayerStatus {

    public enum MediaState {
        NoSource, PreparingMedia, ReadyToPlay, Playing, Paused, Seeking, Finished, Error
    }

    public enum MediaCondition {
        Good, WarningContent, WarningBandwidth, ErrorContent, ErrorChannel, ErrorUnknown
    }

    private final MediaState mState;
    private final MediaCondition mCondition;
    private boolean mMute;
    /**
     * Stays false until setMute is called, so a status that never carried mute is not read as
     * unmuted.
     */
    private boolean mMuteSet;
    private double mVolume;
    private boolean mVolumeSet;

    public MediaPlayerStatus(MediaState state, MediaCondition condition) {
        mState = state;
        mCondition = condition;
    }

    public MediaState getState() {
        return mState;
    }

    public MediaCondition getCondition() {
        return mCondition;
    }

    public void setMute(boolean mute) {
        mMute = mute;
        mMuteSet = true;
    }

    public boolean isMute() {
        return mMute;
    }

    public boolean isMuteSet() {
        return mMuteSet;
    }

    /**
     * An unset volume reads back as 0.0 from getVolume, so callers should check isVolumeSet first.
     */
    public void setVolume(double volume) {
        mVolume = volume;
        mVolumeSet = true;
    }

    public double getVolume() {
        return mVolume;
    }

    public boolean isVolumeSet() {
        return mVolumeSet;
    }

    @Override
    public String toString() {
        // Leaves out mute and volume unless set, e.g. state Playing, condition Good and volume 0.5
        // give "MediaPlayerStatus(Playing, Good, volume=0.5)".
        return "MediaPlayerStatus(" + mState + ", " + mCondition
                + (mMuteSet ? ", mute=" + mMute : "") + (mVolumeSet ? ", volume=" + mVolume : "") + ")";
    }
}
