/*
 * Overrides measuring so that children are laid out in a box of the set ratio. Until a ratio is
 * set, it measures as a plain FrameLayout.
 */
package com.renlevex.ane.sldp.utils;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame that keeps the width-to-height ratio it is given, as large as fits in the space offered.
 */
public class AspectFrameLayout extends FrameLayout {

    private double _aspectRatio = -1.0;

    public AspectFrameLayout( Context context ) {
        super( context );
    }

    public void setAspectRatio( double aspectRatio ) {
        // Zero, negative and unchanged ratios are ignored, so a new layout is requested only when
        // the ratio really changes.
        if( aspectRatio > 0 && aspectRatio != _aspectRatio ) {
            _aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        if( _aspectRatio > 0 ) {
            int width = MeasureSpec.getSize( widthMeasureSpec );
            int height = MeasureSpec.getSize( heightMeasureSpec );
            // Offered 1920 by 1080 at ratio 4/3, 1920 > 1440, so the size becomes 1440 by 1080.
            // Offered 800 by 1000 at 16/9, the width stays 800 and the height becomes 450.
            if( width > height * _aspectRatio ) {
                width = (int) Math.round( height * _aspectRatio );
            } else {
                height = (int) Math.round( width / _aspectRatio );
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
            heightMeasureSpec = MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY );
        }
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

}
