package com.dorsara.libstream;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

/**
 * Takes a picture of a SurfaceView with PixelCopy (API 24 and up) and hands it to the callback;
 * the callback gets null when the copy fails.
 */
@TargetApi(Build.VERSION_CODES.N)
public class SnapshotWriter {

    public interface SnapshotCallback {
        void onSnapshotTaken(Bitmap bitmap);
    }

    private final SurfaceView mView;
    private final SnapshotCallback mCallback;
    private final Handler mHandler;

    public SnapshotWriter(SurfaceView view, SnapshotCallback callback, Handler handler) {
        mView = view;
        mCallback = callback;
        mHandler = handler;
    }

    public void write() {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(mView.getWidth(), 1), Math.max(mView.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        PixelCopy.request(mView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int result) {
                mCallback.onSnapshotTaken(result == PixelCopy.SUCCESS ? bitmap : null);
            }
        }, mHandler);
    }
}
