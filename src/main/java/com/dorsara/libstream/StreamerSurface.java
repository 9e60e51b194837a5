package com.dorsara.libstream;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures video with camera2 into the preview surface and the video encoder's input surface, and
 * moves the encoder's output into the StreamBuffer.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StreamerSurface extends Streamer {
    private static final String TAG = "StreamerSurface";

    private HandlerThread mCameraThread;
    private Handler mCameraHandler;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private Thread mVideoOutput;

    StreamerSurface(int maxBufferItems) {
        super(maxBufferItems);
    }

    @Override
    public void startVideoCapture(final Surface previewSurface, boolean frontCamera) {
        if (mVideoEncoder == null || mCameraThread != null) {
            return;
        }
        mCameraThread = new HandlerThread("camera");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
        startVideoOutput();
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = findCamera(manager, frontCamera ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK);
            if (cameraId == null) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no such camera");
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCamera = camera;
                    startSession(previewSurface);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    notifyCaptureState(mListener, true, CAPTURE_STATE.FAILED);
                }
            }, mCameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "can't open camera: " + e);
            notifyCaptureState(mListener, true, CAPTURE_STATE.FAILED);
        }
    }

    private static String findCamera(CameraManager manager, int facing) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) {
                return id;
            }
        }
        return null;
    }

    /**
     * One repeating request that draws into the preview and the encoder's input surface.
     */
    private void startSession(Surface previewSurface) {
        final List<Surface> targets = new ArrayList<>();
        if (previewSurface != null) {
            targets.add(previewSurface);
        }
        targets.add(mVideoEncoder.getInputSurface());
        // A stop on another thread may clear mCamera meanwhile; a closed camera throws IllegalStateException.
        final CameraDevice camera = mCamera;
        try {
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    try {
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        for (Surface target : targets) {
                            request.addTarget(target);
                        }
                        session.setRepeatingRequest(request.build(), null, mCameraHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "can't start capture: " + e);
                        notifyCaptureState(mListener, true, CAPTURE_STATE.FAILED);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    notifyCaptureState(mListener, true, CAPTURE_STATE.FAILED);
                }
            }, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "can't create capture session: " + e);
            notifyCaptureState(mListener, true, CAPTURE_STATE.FAILED);
        }
    }

    private void startVideoOutput() {
        // Capture counts as started once the encoder gives its config.
        final EncoderOutput output = new EncoderOutput(mVideoEncoder.getEncoder(), mStreamBuffer, Frame.FrameType.VIDEO,
                new Runnable() {
                    @Override
                    public void run() {
                        notifyCaptureState(mListener, true, CAPTURE_STATE.STARTED);
                    }
                });
        mVideoOutput = new Thread("video output") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        output.drain(10_000);
                        sleep(5);
                    }
                } catch (InterruptedException | IllegalStateException e) {
                    Log.d(TAG, "video output ends: " + e);
                }
            }
        };
        mVideoOutput.start();
    }

    @Override
    public void stopVideoCapture() {
        if (mCameraThread == null) {
            return;
        }
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        mCameraThread.quitSafely();
        mCameraThread = null;
        mVideoOutput.interrupt();
        try {
            mVideoOutput.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mVideoOutput = null;
        notifyCaptureState(mListener, true, CAPTURE_STATE.STOPPED);
    }
}
