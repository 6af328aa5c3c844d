package hk.com.belvimex.dicts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A try, not a test (README): starts MainActivity as a device would and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTry {

    @Test
    public void withoutExpansionFiles() {
        start();
    }

    @Test
    public void withExpansionFiles() throws Exception {
        TestData.obbFiles();
        start();
    }

    private static void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== asks: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage() + " [OK]");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.grantStorage();
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        System.out.println("== screen");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static void print(View view, String indent) {
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof BottomNavigationView) {
            BottomNavigationView nav = (BottomNavigationView) view;
            for (int i = 0; i < nav.getMenu().size(); i++) text += " [" + nav.getMenu().getItem(i).getTitle() + (nav.getMenu().getItem(i).isChecked() ? "*" : "") + "]";
        }
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup && !(view instanceof BottomNavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
