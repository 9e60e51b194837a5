/*
 * Event-type strings that the native functions pass to AIR.dispatchEvent to report setup,
 * streaming, image capture and camera-switch results.
 */
package com.renlevex.ane.larix.data;

public class LarixEvent {

    public static final String STREAM_SETUP = "streamSetup";
    public static final String STREAM_START = "streamStart";
    public static final String STREAM_STOP = "streamStop";

    public static final String CAPTURE_IMAGE = "captureImage";
    public static final String SWITCH_CAMERA = "switchCamera";

}
