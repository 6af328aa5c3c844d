// Stand-in for the Play APK-expansion downloader library's DownloaderClientMarshaller (a plain
// stand-in written for this project, not the vendor's code). There is no store here: a download is
// required unless the expansion-file folder already holds a main and a patch file, and a connecting client is told the state the licence check leaves it in
// (always refused: STATE_FAILED_UNLICENSED). Everything stays in this process, on the main looper.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    static final int MSG_ON_DOWNLOAD_STATE_CHANGED = 10;

    /** Returns 0 when a main and a patch file are in place; otherwise starts the service and returns 2, "download required". */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        boolean main = false, patch = false;
        // The library decides from its download database and licence state; here any file named
        // main.* plus any named patch.* in the obb folders is enough.
        for (File dir : context.getObbDirs()) {
            String[] names = dir == null ? null : dir.list();
            for (int i = 0; names != null && i < names.length; i++) {
                main |= names[i].startsWith("main.");
                patch |= names[i].startsWith("patch.");
            }
        }
        if (main && patch) return 0;
        context.startService(new Intent(context, serviceClass));
        return 2;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        return new IStub() {
            private Messenger service;
            // Messages from the service end reach the client only while it is connected.
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    if (service != null && msg.what == MSG_ON_DOWNLOAD_STATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                    return true;
                }
            }));

            public Messenger getMessenger() { return messenger; }

            // Ignores the Context and the serviceClass, connecting in-process and calling
            // onServiceConnected at once, whereas the library binds to the service.
            public void connect(Context c) {
                if (service == null) {
                    service = DownloaderService.bind(messenger);
                }
                client.onServiceConnected(service);
            }

            public void disconnect(Context c) { service = null; }
        };
    }
}
