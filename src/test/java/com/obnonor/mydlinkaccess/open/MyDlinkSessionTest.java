package com.obnonor.mydlinkaccess.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import host.StandIns;

/** Cloud sign-in when the cloud cannot be reached (no cloud stand-in runs). */
@RunWith(RobolectricTestRunner.class)
public class MyDlinkSessionTest {

    @Test
    public void loginCallsBackWithAnErrorWhenTheCloudFails() throws Exception {
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        MyDlinkSession.getInstance().login(RuntimeEnvironment.getApplication(), null, StandIns.EMAIL, StandIns.PASSWORD,
                null, new MyDlinkSession.Callback() {
                    @Override
                    public void onResult(String errorMessage) {
                        results.add(String.valueOf(errorMessage));
                    }
                });

        assertEquals("Failed", results.poll(20, TimeUnit.SECONDS));
        assertNull(MyDlinkSession.getInstance().getToken());
    }
}
