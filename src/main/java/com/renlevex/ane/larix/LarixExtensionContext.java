/*
 * Acts as the AIR context of the Larix streaming extension. getFunctions gives AIR the table from
 * ActionScript names to the FREFunction objects that handle them. dispose releases the shared
 * StreamHelper. StreamHelper is a process-wide singleton, so disposing any context tears down the
 * stream, preview and streamer it holds, whichever context set them up.
 */
package com.renlevex.ane.larix;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.renlevex.ane.larix.functions.CaptureImageFunction;
import com.renlevex.ane.larix.functions.GetImageByteArrayFunction;
import com.renlevex.ane.larix.functions.IsImageCaptureSupportedFunction;
import com.renlevex.ane.larix.functions.IsSupportedFunction;
import com.renlevex.ane.larix.functions.SetLogEnabledFunction;
import com.renlevex.ane.larix.functions.SetPreviewPositionFunction;
import com.renlevex.ane.larix.functions.SetSilenceFunction;
import com.renlevex.ane.larix.functions.SetupStreamFunction;
import com.renlevex.ane.larix.functions.ShowPreviewOnTopFunction;
import com.renlevex.ane.larix.functions.StartStreamingFunction;
import com.renlevex.ane.larix.functions.StopStreamingFunction;
import com.renlevex.ane.larix.functions.SwitchCameraFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the ActionScript function names to the extension's functions.
 */
public class LarixExtensionContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Each call builds a new map with new function objects. The keys are the exact strings
        // ActionScript passes, so renaming one here breaks that call from ActionScript.
        Map<String, FREFunction> functions = new HashMap<>();
        functions.put("isSupported", new IsSupportedFunction());
        functions.put("setLogEnabled", new SetLogEnabledFunction());
        functions.put("setupStream", new SetupStreamFunction());
        functions.put("startStreaming", new StartStreamingFunction());
        functions.put("stopStreaming", new StopStreamingFunction());
        functions.put("setPreviewPosition", new SetPreviewPositionFunction());
        functions.put("showPreviewOnTop", new ShowPreviewOnTopFunction());
        functions.put("setSilence", new SetSilenceFunction());
        functions.put("captureImage", new CaptureImageFunction());
        functions.put("getImageByteArray", new GetImageByteArrayFunction());
        functions.put("isImageCaptureSupported", new IsImageCaptureSupportedFunction());
        functions.put("switchCamera", new SwitchCameraFunction());
        return functions;
    }

    @Override
    public void dispose() {
        // release drops the streamer, the connection and the preview. It leaves the activity, the
        // settings and the captured image in place.
        StreamHelper.getInstance().release();
    }
}
