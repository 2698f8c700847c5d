package co.mitera.mydlinkaccess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import host.StartHost;

/** Test helpers: a tap on a drawer row, and the next dialog that asks the user something. */
public class Drawer {

    public static ListView list(MainActivity2 activity) {
        return (ListView) activity.mNavigationDrawerFragment.getView();
    }

    public static void tap(MainActivity2 activity, int row) {
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Waits for a dialog other than previous, passing over progress dialogs. */
    public static AlertDialog next(Dialog previous) throws InterruptedException {
        AlertDialog dialog;
        while ((dialog = StartHost.awaitDialog(previous)) instanceof ProgressDialog) {
            previous = dialog;
        }
        return dialog;
    }
}
