/*
 * Checks EndpointConnection.getConnectionOptions. A null map gives the default read and idle
 * timeouts and the channel value "FILTERED_CHANNELS". Each bad key and value pair in a table makes
 * it throw IllegalArgumentException.
 */
package com.amazon.whisperlink.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.util.ConnectionOptions;

import java.util.Collections;

import org.junit.Test;

/**
 * The connection options an app passes to EndpointConnection: defaults, and bad values refused.
 */
public class EndpointConnectionTest {

    @Test
    public void defaultsWhenAbsent() {
        ConnectionOptions options = EndpointConnection.getConnectionOptions(null);
        assertEquals(EndpointConnection.DEFAULT_READ_TIMEOUT, options.getReadTimeout());
        assertEquals(EndpointConnection.DEFAULT_IDLE_TIMEOUT, options.getIdleTimeout());
        // With no map, the channels fall back to the filtered set, not to every channel.
        assertEquals("FILTERED_CHANNELS", options.getCommunicationChannels());
        // -1 is the one negative idle timeout taken.
        assertEquals(-1, EndpointConnection.getConnectionOptions(
                Collections.singletonMap("IDLE_TIMEOUT", "-1")).getIdleTimeout());
    }

    @Test
    public void badValuesAreRefused() {
        // Each row is a single option name and its value: a timeout that is not a number, negative
        // timeouts other than the allowed idle -1, and an unknown channels value.
        String[][] bad = {
                {"CONNECT_TIMEOUT", "soon"}, {"CONNECT_TIMEOUT", "-5"}, {"READ_TIMEOUT", "-1"},
                {"IDLE_TIMEOUT", "-2"}, {"COMMUNICATION_CHANNELS", "any"}};
        for (String[] option : bad) {
            try {
                EndpointConnection.getConnectionOptions(Collections.singletonMap(option[0], option[1]));
                // Reached only if the bad value was accepted; the message names the pair that got
                // through.
                fail(option[0] + "=" + option[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
