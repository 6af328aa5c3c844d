/*
 * Turns a push message into a screen by passing the whole RemoteMessage to FirebaseAlertActivity
 * as its "message" extra.
 */
package hk.com.belvimex.dicts;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives the push messages that arrive while the app runs and shows each that has a notification in FirebaseAlertActivity. */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a notification part are dropped. The new-task flag is needed because
        // the start comes from a service, which has no task of its own.
        if (remoteMessage.getNotification() != null)
            startActivity(new Intent(this, FirebaseAlertActivity.class).putExtra("message", remoteMessage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
