/*
 * Holds camera focus, white-balance, antibanding, exposure-compensation and focus-distance
 * settings. The defaults are continuous video focus, auto white balance and antibanding off.
 */
package com.dorsara.libstream;

import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

// Camera2 modes are used on API 21+, the *16 strings on the legacy Camera API
public class FocusMode {
    public int focusMode;
    public String focusMode16 = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

    public int awbMode;
    public String awbMode16 = Camera.Parameters.WHITE_BALANCE_AUTO;

    public int antibandingMode;
    public String antibandingMode16 = Camera.Parameters.ANTIBANDING_OFF;

    public int exposureCompensation;
    public float focusDistance;


    public FocusMode() {
        // Camera2 constants are assigned only on Lollipop and later. Below that, the int fields
        // stay 0 and the string fields apply.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
            antibandingMode = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF;
        }
    }
}
