// Stands in for the Google Mobile Ads SDK: the video controller of a media content.
package com.google.android.gms.ads;

public class VideoController {
}
