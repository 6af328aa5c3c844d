// Stand-in for the Play APK-expansion downloader library's Helpers (a plain stand-in written for
// this project, not the vendor's code): the state texts (this stand-in's own string resources) and
// the speed, time and size formatting the download screen shows.
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular;
            case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
            case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }

    /** Bytes per millisecond as KB/s (1 KB = 1024 bytes), two decimals: 2.048 gives "2.00". */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** Milliseconds as h:mm:ss from one hour up, else mm:ss: 3723000 gives "1:02:03". */
    public static String getTimeRemaining(long millis) {
        long s = millis / 1000;
        if (s >= 3600) {
            // The library shows hours and minutes without seconds above an hour; this keeps
            // seconds and does not wrap hours at 24.
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** Bytes done and total as "x MB / y MB" (1 MB = 1048576 bytes), two decimals. */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2f MB / %.2f MB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
