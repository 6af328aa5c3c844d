// Stand-in for the Play APK-expansion downloader library's DownloadProgressInfo (a plain stand-in
// written for this project, not the vendor's code).
package com.google.android.vending.expansion.downloader;

/**
 * Unlike the library's class: not Parcelable, no four-value constructor.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;     // bytes
    public long mOverallProgress;  // bytes
    public long mTimeRemaining;    // milliseconds
    public float mCurrentSpeed;    // bytes per millisecond
}
