// Stand-in for a device's SurfaceView (host configuration for Robolectric, test scope): its holder has a real
// Surface, and it calls surfaceCreated and surfaceChanged when attached and surfaceDestroyed when detached.
package device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {

    /** A holder whose surface is backed by a SurfaceTexture. */
    public static class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            // Null before attach and after detach, and a new object on each attach; a real
            // SurfaceView holder always returns the same Surface.
            return surface;
        }
    }

    @RealObject
    private SurfaceView realView;

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        holder.surface = new Surface(new SurfaceTexture(0));
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, holder.getRequestedFormat(), realView.getWidth(), realView.getHeight());
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
        if (holder.surface != null) {
            holder.surface.release();
            holder.surface = null;
        }
    }
}
