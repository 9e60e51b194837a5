/*
 * Encodes the controller's captured bitmap as JPEG at quality 85 and writes the bytes into the
 * ByteArray passed as the first argument, after setting its length to the byte count. Errors are
 * logged, and the function always returns null.
 */
package com.renlevex.ane.sldp.functions;

import android.graphics.Bitmap;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

import java.io.ByteArrayOutputStream;

/**
 * Writes the captured image as JPEG into the given ByteArray; leaves it as it is when there is none.
 */
public class GetImageByteArrayFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            Bitmap image = ( (SldpPlayerExtensionContext) context ).getController().getCapturedImage();
            if( image != null ) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                image.compress( Bitmap.CompressFormat.JPEG, 85, jpeg );
                byte[] bytes = jpeg.toByteArray();
                FREByteArray byteArray = (FREByteArray) args[0];
                // The length is set before acquire, because other FRE calls are not allowed while
                // the byte array is acquired.
                byteArray.setProperty( "length", FREObject.newObject( bytes.length ) );
                byteArray.acquire();
                byteArray.getBytes().put( bytes );
                byteArray.release();
            }
        } catch( Exception e ) {
            AIR.log( "GetImageByteArrayFunction: " + e );
        }
        return null;
    }

}
