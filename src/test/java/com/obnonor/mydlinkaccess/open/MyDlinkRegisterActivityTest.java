/*
 * Signs up for a new account from the drawer under Robolectric, against a cloud host started for
 * each test that already has StandIns.EMAIL. register taps the account row and pauses the main
 * screen. It then fills MyDlinkRegisterActivity, submits it and returns the first dialog that
 * follows. One test follows a successful sign-up through the token's host, the drawer and the
 * sign-out prompt. The other checks the error shown for an e-mail already registered.
 */
package com.obnonor.mydlinkaccess.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.drarano.nas.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.MainActivity2;
import host.CloudStandIn;
import host.StandIns;
import host.StartHost;

/** Sign-up from the drawer's account row, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyDlinkRegisterActivityTest {

    private final CloudStandIn cloud = new CloudStandIn();
    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;

    @Before
    public void start() throws Exception {
        cloud.start();
        // This existing account is the duplicate that cloudErrorIsShown registers again.
        cloud.addAccount(StandIns.EMAIL, StandIns.PASSWORD);
        controller = Robolectric.buildActivity(MainActivity2.class, StartHost.launcher()).setup();
        activity = controller.get();
        StartHost.settle(activity.getWindow().getDecorView());
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /** Fills the form for Germany (api-eu.mydlink.com), registers, and returns the answer. */
    private AlertDialog register(String email) throws InterruptedException {
        Drawer.tap(activity, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Paused and stopped as Android does when the form covers the main screen, so that the
        // later restart brings it back the same way.
        controller.pause().stop();
        assertEquals(MyDlinkRegisterActivity.class.getName(), open.getComponent().getClassName());
        MyDlinkRegisterActivity form = Robolectric.buildActivity(MyDlinkRegisterActivity.class, open).setup().get();
        ((Spinner) form.findViewById(R.id.country)).setSelection(4);
        ((EditText) form.findViewById(R.id.edit_account)).setText(email);
        ((EditText) form.findViewById(R.id.edit_password)).setText("secret1");
        ((EditText) form.findViewById(R.id.edit_password_confirm)).setText("secret1");
        ((EditText) form.findViewById(R.id.edit_first_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.edit_last_name)).setText("Lee");
        form.findViewById(R.id.btn_register).performClick();
        // Drawer.next(null) waits for the first dialog that the registration shows.
        return Drawer.next(null);
    }

    private static String texts(Dialog dialog) {
        return StartHost.shownTexts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        AlertDialog answer = register("new@example.com");
        assertEquals("[Please verify your account, A verification mail was sent. Open it to activate the account., OK]",
                texts(answer));
        cloud.issueToken("new@example.com");
        // After sign-up the session already holds a token, and its host comes from the chosen
        // country.
        assertEquals("api-eu.mydlink.com", MyDlinkSession.getInstance().getToken().mHost);

        // OK is the dialog's neutral button; after it the main screen comes back through restart,
        // start and resume.
        answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        controller.restart().start().resume();
        StartHost.settle(activity.getWindow().getDecorView());
        // Child 0 of the drawer list is the account row, which now shows the new address.
        assertEquals("[new@example.com]", StartHost.shownTexts(Drawer.list(activity).getChildAt(0)).toString());
        Drawer.tap(activity, 0);
        // Tapping the signed-in row opens the sign-out prompt, the dialog that follows the
        // verification answer.
        assertEquals("[Sign out of mydlink?, Cancel, Confirm]", texts(Drawer.next(answer)));
    }

    @Test
    public void cloudErrorIsShown() throws Exception {
        assertEquals("[Sign-up failed, This email is already registered, OK]", texts(register(StandIns.EMAIL)));
        // A failed sign-up leaves the session with no token.
        assertNull(MyDlinkSession.getInstance().getToken());
    }
}
