package com.amazon.whisperplay.fling.media.controller.impl;

/*
 * Amazon Fling SDK package version
 */
public class AmazonFlingVersion {

    /** The version for the Amazon Fling SDK */
    protected static final String VERSION = "1.3.5";
}
