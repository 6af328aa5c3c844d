// Stand-in for the Play APK-expansion downloader library's download service base (a plain
// stand-in written for this project, not the vendor's code). It downloads nothing: its licence
// check always refuses. bind() opens an in-process connection (a Session) for a client messenger.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Concrete here, whereas the library's DownloaderService is abstract and needs a public key, salt
 * and alarm receiver from a subclass.
 */
public class DownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, whereas the library's service returns its messenger's binder; here
        // clients reach a Session only through bind().
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The store's licence check: there is no store here, so it always refuses. */
    static int checkLicence() {
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    static Messenger bind(Messenger client) {
        Session session = new Session(client);
        session.tell(checkLicence());
        return new Messenger(session);
    }

    /** The service end of one connection: records the requests and answers with a state. */
    static class Session extends Handler {
        Messenger client;
        boolean paused;
        int flags;

        Session(Messenger client) {
            super(Looper.getMainLooper());
            this.client = client;
        }

        void tell(int state) {
            try {
                client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                    paused = true;
                    tell(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                    paused = false;
                    tell(checkLicence());
                    break;
                case DownloaderServiceMarshaller.MSG_SET_FLAGS:
                    flags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    client = msg.replyTo;
                    break;
            }
        }
    }
}
