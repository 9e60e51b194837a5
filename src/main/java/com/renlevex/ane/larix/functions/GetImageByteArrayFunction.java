/*
 * Compresses the image last stored by CaptureImageFunction to JPEG and writes the bytes into the
 * ActionScript ByteArray passed as the first argument.
 */
package com.renlevex.ane.larix.functions;

import android.graphics.Bitmap;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;
import com.renlevex.ane.larix.data.LarixEvent;
import com.renlevex.ane.larix.utils.AIR;

import java.io.ByteArrayOutputStream;

public class GetImageByteArrayFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        Bitmap bmp = StreamHelper.getInstance().getCapturedImage();
        // If no image has been captured, nothing is written and no event is sent, so the caller's
        // ByteArray stays as it was.
        if (bmp != null) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The JPEG quality is 85 on the 0 to 100 scale.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                final byte[] bytes = outputStream.toByteArray();
                final FREByteArray byteArray = (FREByteArray) freObjects[0];
                // The length is set before acquire, because a FREByteArray cannot be resized while
                // it is acquired and getBytes only exposes the current length.
                byteArray.setProperty("length", FREObject.newObject(bytes.length));
                byteArray.acquire();
                byteArray.getBytes().put(bytes);
                byteArray.release();
            } catch (Exception e) {
                e.printStackTrace();
                // Errors come back as a captureImage event with a message, not as a return value.
                AIR.dispatchEvent(LarixEvent.CAPTURE_IMAGE, "Error retrieving image bytes.");
            }
        }
        return null;
    }
}
