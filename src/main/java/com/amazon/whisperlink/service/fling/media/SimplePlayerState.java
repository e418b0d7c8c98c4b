/*
 * Maps the remote player's wire integers 0 to 7 to eight shared constants and back: getValue gives
 * the integer to write, findByValue turns a read integer into its constant, and findByName looks a
 * constant up by its exact upper-case name.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Playback state of a remote player, sent as an i32. The constructor is private, so these
 * eight constants are the only instances and compare by identity.
 */
public class SimplePlayerState implements TEnum, Serializable {

    public static final SimplePlayerState NO_MEDIA = new SimplePlayerState(0);

    public static final SimplePlayerState PREPARING_MEDIA = new SimplePlayerState(1);

    public static final SimplePlayerState READY_TO_PLAY = new SimplePlayerState(2);

    public static final SimplePlayerState PLAYING = new SimplePlayerState(3);

    public static final SimplePlayerState PAUSED = new SimplePlayerState(4);

    public static final SimplePlayerState SEEKING = new SimplePlayerState(5);

    public static final SimplePlayerState DONE = new SimplePlayerState(6);

    public static final SimplePlayerState ERROR = new SimplePlayerState(7);

    private final int value;

    private SimplePlayerState(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * An unlisted value gives null; callers treat that as ERROR.
     */
    public static SimplePlayerState findByValue(final int value) {
        // The cases mirror the constructor arguments above, so findByValue(x.getValue()) returns x
        // for every constant; for example 4 gives PAUSED, while 8 or -1 give null.
        switch (value) {
            case 0:
                return NO_MEDIA;
            case 1:
                return PREPARING_MEDIA;
            case 2:
                return READY_TO_PLAY;
            case 3:
                return PLAYING;
            case 4:
                return PAUSED;
            case 5:
                return SEEKING;
            case 6:
                return DONE;
            case 7:
                return ERROR;
            default:
                return null;
        }
    }

    /**
     * Matching is exact and case-sensitive through String.equals on the literal, so "playing"
     * gives null, and a null name fails every test and also gives null.
     */
    public static SimplePlayerState findByName(final String name) {
        if ("NO_MEDIA".equals(name)) {
            return NO_MEDIA;
        }
        if ("PREPARING_MEDIA".equals(name)) {
            return PREPARING_MEDIA;
        }
        if ("READY_TO_PLAY".equals(name)) {
            return READY_TO_PLAY;
        }
        if ("PLAYING".equals(name)) {
            return PLAYING;
        }
        if ("PAUSED".equals(name)) {
            return PAUSED;
        }
        if ("SEEKING".equals(name)) {
            return SEEKING;
        }
        if ("DONE".equals(name)) {
            return DONE;
        }
        if ("ERROR".equals(name)) {
            return ERROR;
        }

        return null;
    }
}
