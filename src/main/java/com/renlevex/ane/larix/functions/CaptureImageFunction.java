/*
 * Starts an asynchronous snapshot and receives its result as the snapshot callback. Each outcome
 * is reported through a captureImage event, and the bitmap is stored on StreamHelper for
 * GetImageByteArrayFunction to read.
 */
package com.renlevex.ane.larix.functions;

import android.graphics.Bitmap;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;
import com.renlevex.ane.larix.data.LarixEvent;
import com.renlevex.ane.larix.utils.AIR;
import com.dorsara.libstream.SnapshotWriter;

public class CaptureImageFunction extends BaseFunction implements SnapshotWriter.SnapshotCallback {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        if (!StreamHelper.getInstance().isCaptureImageSupported()) {
            // When capture is unsupported, the event carries an error message and no snapshot is
            // requested.
            AIR.dispatchEvent(LarixEvent.CAPTURE_IMAGE, "Image capture is not supported on this device.");
        } else {
            // Passing this object as the callback means the result arrives later in
            // onSnapshotTaken, so call returns before any image exists.
            StreamHelper.getInstance().captureImage(this);
        }
        return null;
    }

    @Override
    public void onSnapshotTaken(final Bitmap bmp) {
        AIR.log("Captured bitmap: " + bmp);
        // A null bitmap leaves any previously stored image unchanged and sends an error event
        // instead of the plain success event.
        if (bmp != null) {
            StreamHelper.getInstance().setCapturedImage(bmp);
            AIR.dispatchEvent(LarixEvent.CAPTURE_IMAGE);
        } else {
            AIR.dispatchEvent(LarixEvent.CAPTURE_IMAGE, "Failed to capture the image, null Bitmap returned.");
        }
    }

}
