package hk.com.belvimex.dicts;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that delivers the expansion files (declared in the manifest). Its base is the
 * downloader stand-in in stubs/, which needs nothing from it.
 */
public class MyOBBDownloadingService extends DownloaderService {
}
