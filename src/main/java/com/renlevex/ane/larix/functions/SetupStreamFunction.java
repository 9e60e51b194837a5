/*
 * Builds a connection config from the first argument and stream settings from the second, then
 * initializes StreamHelper with the activity and sets up the stream. Both helper objects are
 * filled by reading named properties through FREObjectUtils. The mode and auth values are mapped
 * to library enums, with fallbacks for values that match nothing. The stream is only set up here;
 * StartStreamingFunction must be called afterwards to begin sending.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;
import com.renlevex.ane.larix.data.Rectangle;
import com.renlevex.ane.larix.data.StreamSettings;
import com.renlevex.ane.larix.utils.AIR;
import com.renlevex.ane.larix.utils.FREObjectUtils;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.Streamer;

public class SetupStreamFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        AIR.log("SetupStreamFunction");
        ConnectionConfig config = getConnectionConfig(freObjects[0]);
        AIR.log("Got config");
        StreamSettings settings = getSettings(freObjects[1]);

        // StreamHelper is initialized with the activity before setupStream, so the stream is set
        // up only once the helper has the activity.
        StreamHelper.getInstance().initialize(context.getActivity());
        StreamHelper.getInstance().setupStream(config, settings);

        return null;
    }

    /**
     * Copies each property of the ActionScript settings object into a new StreamSettings; the
     * previewFrameSize rectangle is read by getFrameSizeRectangle.
     */
    private StreamSettings getSettings(FREObject settingsFre) {
        StreamSettings settings = new StreamSettings();

        settings.setDefaultCamera(FREObjectUtils.getStringProperty(settingsFre, "defaultCamera"));
        settings.setFrameRate(FREObjectUtils.getFloatProperty(settingsFre, "frameRate"));
        settings.setKeyFrameInterval(FREObjectUtils.getIntProperty(settingsFre, "keyFrameInterval"));
        settings.setAudioSampleRate(FREObjectUtils.getIntProperty(settingsFre, "audioSampleRate"));
        settings.setAudioBitrate(FREObjectUtils.getIntProperty(settingsFre, "audioBitrate"));
        settings.setAudioChannels(FREObjectUtils.getIntProperty(settingsFre, "audioChannels"));
        settings.setVideoBitrate(FREObjectUtils.getIntProperty(settingsFre, "videoBitrate"));
        settings.setVideoFrameWidth(FREObjectUtils.getIntProperty(settingsFre, "videoFrameWidth"));
        settings.setVideoFrameHeight(FREObjectUtils.getIntProperty(settingsFre, "videoFrameHeight"));
        settings.setFrameSize(getFrameSizeRectangle(settingsFre));
        settings.setOrientation(FREObjectUtils.getStringProperty(settingsFre, "orientation"));

        return settings;
    }

    /**
     * Fills a ConnectionConfig with the uri, mode, auth and optional credentials.
     */
    private ConnectionConfig getConnectionConfig(FREObject infoFre) {
        ConnectionConfig config = new ConnectionConfig();
        config.uri = FREObjectUtils.getStringProperty(infoFre, "uri");
        config.mode = getMode(infoFre);
        config.auth = getAuth(infoFre);

        String username = FREObjectUtils.getStringProperty(infoFre, "username");
        String password = FREObjectUtils.getStringProperty(infoFre, "password");

        // An empty or null username or password is not assigned, so the config keeps whatever
        // value it was created with.
        if ((username != null) && (!username.isEmpty())) config.username = username;
        if ((password != null) && (!password.isEmpty())) config.password = password;

        return config;
    }

    /**
     * Maps the integer auth code: 0 gives DEFAULT, 1 gives LLNW, and any other value, for example
     * 2 or -1, gives PERISCOPE.
     */
    private Streamer.AUTH getAuth(FREObject infoFre) {
        int auth = FREObjectUtils.getIntProperty(infoFre, "auth");
        return (auth == 0) ? Streamer.AUTH.DEFAULT : ((auth == 1) ? Streamer.AUTH.LLNW : Streamer.AUTH.PERISCOPE);
    }

    /**
     * A null mode or "audioVideo" gives AUDIO_VIDEO and "audio" gives AUDIO_ONLY; any other
     * string, such as "video" or a misspelling, gives VIDEO_ONLY.
     */
    private Streamer.MODE getMode(FREObject infoFre) {
        String mode = FREObjectUtils.getStringProperty(infoFre, "mode");
        return ((mode == null) || mode.equals("audioVideo")) ?
                Streamer.MODE.AUDIO_VIDEO :
                (mode.equals("audio") ?
                    Streamer.MODE.AUDIO_ONLY : Streamer.MODE.VIDEO_ONLY)
                ;
    }

    /**
     * Reads the previewFrameSize object and builds a Rectangle from its x, y, width and height
     * properties.
     */
    private Rectangle getFrameSizeRectangle(FREObject settingsFre) {
        FREObject rectFre = null;
        try {
            rectFre = settingsFre.getProperty("previewFrameSize");
        } catch (Exception e) {
            e.printStackTrace();
            // If previewFrameSize cannot be read, a rectangle at 0,0 that is 100 by 100 is
            // returned and the four coordinate reads are skipped.
            return new Rectangle(0, 0, 100, 100);
        }

        float x = FREObjectUtils.getFloatProperty(rectFre, "x");
        float y = FREObjectUtils.getFloatProperty(rectFre, "y");
        float width = FREObjectUtils.getFloatProperty(rectFre, "width");
        float height = FREObjectUtils.getFloatProperty(rectFre, "height");

        AIR.log("Frame size: " + x + " " + y + " " + width + "x" + height);

        return new Rectangle(x, y, width, height);
    }
}
