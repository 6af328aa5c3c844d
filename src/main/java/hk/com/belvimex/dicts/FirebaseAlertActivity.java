/*
 * Shows a push message as a dialog on top of an otherwise empty activity, which ends as soon as
 * the dialog is confirmed or cancelled.
 */
package hk.com.belvimex.dicts;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // The launching intent must carry a RemoteMessage under the "message" extra; the title and
        // body come from its notification payload.
        RemoteMessage remoteMessage = (RemoteMessage)extras.get("message");
        final String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        // 創建一個對話框
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(body);
        // Dismissing first closes the dialog before its activity finishes, so the dialog window is
        // not left attached to a destroyed activity.
        dialogBuilder.setPositiveButton(R.string.flash_ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // Back or a tap outside cancels the dialog; the activity finishes with it.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialogBuilder.show();

    }

}
