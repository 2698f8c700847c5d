package co.mitera.mydlinkaccess;

import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import java.lang.reflect.Field;

/**
 * The app as each test starts it. Robolectric keeps static fields from one test to the next,
 * where a device would start a new process; the session singleton is cleared so that
 * MyApplication.onCreate can initialize it again.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = MyDlinkSession.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
