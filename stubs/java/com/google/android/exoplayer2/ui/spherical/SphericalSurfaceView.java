package com.google.android.exoplayer2.ui.spherical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for ExoPlayer 2.10's ui.spherical.SphericalSurfaceView: the surface a 360-degree video is drawn on,
 * with its stereo mode (0 mono, 1 top-bottom, 2 left-right). The stand-in player draws no video, so the view
 * stays blank.
 */
public class SphericalSurfaceView extends SurfaceView {

    private int defaultStereoMode;

    public SphericalSurfaceView(Context context) {
        super(context);
    }

    public SphericalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultStereoMode(int stereoMode) {
        defaultStereoMode = stereoMode;
    }
}
