package com.belrozo.videobox.ptapp;

// Stand-in for the video-meeting SDK's internal VerifyCertEvent (renamed com.belrozo.videobox, not served here):
// a server certificate the user is asked to trust.

import java.security.cert.X509Certificate;

public class VerifyCertEvent {

    public X509Certificate cert_item_;
}
