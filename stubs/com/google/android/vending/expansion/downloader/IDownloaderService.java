// Stand-in for the Play APK-expansion downloader library's IDownloaderService (a plain stand-in
// written for this project, not the vendor's code). Only the members the app uses.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
