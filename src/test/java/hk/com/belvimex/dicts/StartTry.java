/*
 * Starts the app with and without expansion files, then prints the view tree and any alert dialog
 * still showing, with no assertions; the output is meant to be read. start does the printing, and
 * print walks the tree recursively, indenting one step per level.
 */
package hk.com.belvimex.dicts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
        SQLiteDatabase[] files = TestData.obbFiles();
        // One property row goes into oalecd9__properties before both files are closed.
        files[0].execSQL("INSERT INTO oalecd9__properties(name, value) VALUES ('idoffset', 0)");
        for (SQLiteDatabase file : files) file.close();
        start();
    }

    private static void start() {
        MainActivity activity = TestData.start();
        // Two seconds of real time for work on other threads, then an idle to run what they
        // posted.
        try { Thread.sleep(2000); } catch (InterruptedException e) { }
        ShadowLooper.idleMainLooper();
        System.out.println("== screen");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        // getShownDialogs lists every dialog ever shown, so only the ones still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("== dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
    }

    private static void print(View view, String indent) {
        // getId is positive only for views with a resource id; View.NO_ID is -1 and has no entry
        // name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof BottomNavigationView) {
            BottomNavigationView nav = (BottomNavigationView) view;
            // The menu titles are printed in place of the navigation's inner views, with * marking
            // the checked item.
            for (int i = 0; i < nav.getMenu().size(); i++) text += " [" + nav.getMenu().getItem(i).getTitle() + (nav.getMenu().getItem(i).isChecked() ? "*" : "") + "]";
        }
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // The navigation isn't descended into, since its items are already printed.
        if (view instanceof ViewGroup && !(view instanceof BottomNavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
