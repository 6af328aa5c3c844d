// Stand-in for the Play APK-expansion downloader library's IStub (a plain stand-in written for
// this project, not the vendor's code): the client's end of the connection to the service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
