/*
 * The renderer states passed to RendererListener's video and audio callbacks.
 */
package com.dorsara.libsldp;

enum RENDER_STATE {
    INITIALIZED,
    STARTED,
    FAILED
}
