package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What a controller needs of its extension context: the activity and a way to send events to AIR.
 */
public interface IExtensionContext
{

    Activity getActivity ();

    /**
     * Sends an event to AIR with the given code and data.
     */
    void dispatchEvent ( String code, String data );

}
