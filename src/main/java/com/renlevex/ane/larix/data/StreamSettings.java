/*
 * Holds stream and preview settings read from the ActionScript settings object by
 * SetupStreamFunction.getSettings, which then hands them to StreamHelper.setupStream. Every setter
 * stores its value as given, with no range checks or conversion, so any validation is up to the
 * code reading these values.
 */
package com.renlevex.ane.larix.data;

public class StreamSettings {

    private String defaultCamera;
    /**
     * Frames per second, kept as a float so fractional rates are stored without truncation.
     */
    private float frameRate;
    private int keyFrameInterval;
    private int audioSampleRate;
    private int audioBitrate;
    private int audioChannels;
    private int videoBitrate;
    private int videoFrameWidth;
    private int videoFrameHeight;
    /**
     * Preview rectangle taken from the previewFrameSize property; if reading that property throws,
     * it falls back to 0,0 at 100 by 100.
     */
    private Rectangle frameSize;
    /**
     * Orientation string, stored as passed from ActionScript and not checked against any fixed set
     * of values.
     */
    private String orientation;

    public String getDefaultCamera() {
        return defaultCamera;
    }

    public void setDefaultCamera(String defaultCamera) {
        this.defaultCamera = defaultCamera;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitRate) {
        this.audioBitrate = audioBitRate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitRate) {
        this.videoBitrate = videoBitRate;
    }

    public int getVideoFrameWidth() {
        return videoFrameWidth;
    }

    public void setVideoFrameWidth(int videoResolutionWidth) {
        this.videoFrameWidth = videoResolutionWidth;
    }

    public int getVideoFrameHeight() {
        return videoFrameHeight;
    }

    public void setVideoFrameHeight(int videoFrameHeight) {
        this.videoFrameHeight = videoFrameHeight;
    }

    public Rectangle getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(Rectangle frameSize) {
        this.frameSize = frameSize;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
