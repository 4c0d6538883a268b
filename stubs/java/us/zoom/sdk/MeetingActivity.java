package us.zoom.sdk;

// Stand-in for the video-meeting SDK's MeetingActivity (us.zoom.sdk, not served here): the meeting screen that an
// app may subclass. Its view is a full-screen FrameLayout holding the tip layer (R.id.tipLayer) that overlays sit
// beside; when it finishes, the SDK is told the meeting window is gone.

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrozo.videobox.ptapp.PTAppAPI4SDKSinkUI;

import us.zoom.videomeetings.R;

public class MeetingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        View tipLayer = new FrameLayout(this);
        tipLayer.setId(R.id.tipLayer);
        root.addView(tipLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            PTAppAPI4SDKSinkUI.getInstance().notifyVideoConfInstanceDestroyed();
        }
    }
}
