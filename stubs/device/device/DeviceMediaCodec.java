// Stand-in for a device's MediaCodec (host configuration for Robolectric, test scope): Robolectric's codec gives
// no input surface, so createInputSurface() gives one backed by a SurfaceTexture.
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        // Gives a surface in any codec state; Android throws IllegalStateException outside the
        // Configured state.
        return new Surface(new SurfaceTexture(0));
    }
}
