package com.elsarix.core;

import android.content.Intent;

import com.adobe.air.AndroidActivityWrapper;

/**
 * Base for controllers that hear the activity's results through the AIR activity wrapper.
 */
public class ActivityStateListener
        implements AndroidActivityWrapper.ActivityResultCallback
{

    public ActivityStateListener ()
    {
    }


    /**
     * Ignores every result, so a subclass overrides only the results it needs.
     */
    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
    }


}
