// Stand-in for the Play APK-expansion downloader library's DownloaderServiceMarshaller (a plain
// stand-in written for this project, not the vendor's code). The proxy sends each request as a
// message to the in-process service end (DownloaderService.Session).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE = 1;
    static final int MSG_REQUEST_CONTINUE = 2;
    static final int MSG_SET_FLAGS = 3;
    static final int MSG_CLIENT_UPDATED = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg, Messenger replyTo) {
                Message m = Message.obtain(null, what, arg, 0);
                m.replyTo = replyTo;
                try {
                    service.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void requestPauseDownload() { send(MSG_REQUEST_PAUSE, 0, null); }

            public void requestContinueDownload() { send(MSG_REQUEST_CONTINUE, 0, null); }

            public void setDownloadFlags(int flags) { send(MSG_SET_FLAGS, flags, null); }

            public void onClientUpdated(Messenger clientMessenger) { send(MSG_CLIENT_UPDATED, 0, clientMessenger); }
        };
    }
}
