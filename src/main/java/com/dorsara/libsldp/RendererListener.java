package com.dorsara.libsldp;

import android.os.Handler;

/**
 * Hears the renderers' state changes, on the handler it gives.
 */
interface RendererListener {
    /**
     * State callbacks are delivered on this handler's thread.
     */
    Handler getHandler();

    void onVideoRenderStateChanged(RENDER_STATE state);

    void onAudioRenderStateChanged(RENDER_STATE state);
}
