package us.zoom.sdk;

// Stand-in for the video-meeting SDK's SSLCertVerificationHandlerImpl (us.zoom.sdk, not served here): the
// certificate event handed to a NetworkConnectionListener.

import com.belrozo.videobox.ptapp.VerifyCertEvent;

public class SSLCertVerificationHandlerImpl {

    private final VerifyCertEvent event;

    public SSLCertVerificationHandlerImpl(VerifyCertEvent event) {
        this.event = event;
    }
}
