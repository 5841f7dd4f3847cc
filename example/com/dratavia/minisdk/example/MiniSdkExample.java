/*
 * Drives MiniCollectionSdk through a whole app session under Robolectric. The SystemBuriedService
 * binder is registered for the component name, so the SDK's bind reaches it. Once connected, the
 * bind listener sends the launch. Page, level, custom-event and end-of-app calls follow, and every
 * message the service kept is printed with its what code and Bundle entries.
 */
package com.dratavia.minisdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.android.systembury.SystemBuriedService;
import com.dratavia.minisdk.MiniCollectionSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uses the library as an app does, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class MiniSdkExample {

    @Test
    public void run() {
        // The host's part: the stand-in service answers the bind for its component name.
        Application app = RuntimeEnvironment.getApplication();
        SystemBuriedService service = Robolectric.setupService(SystemBuriedService.class);
        ComponentName component = new ComponentName("com.android.systembury",
                "com.android.systembury.SystemBuriedService");
        // Robolectric answers any bind to this component with the service's binder, so this must
        // be registered before sdk.bindService is called.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent().setComponent(component)));

        // The app's part.
        MiniCollectionSdk sdk = MiniCollectionSdk.getInstance(app);
        // The launch is sent from the listener because the test suite shows a launch made before
        // the bind completes is dropped.
        sdk.setOnBindChangedListener(() -> {
            System.out.println("bound to the collection service");
            sdk.didFinishLaunched("example-app", "example-secret");
        });
        sdk.setDataInfo("com.example.game", "1.2.0", "game");
        sdk.bindService();
        // Running the main looper delivers the connection callback, which fires the listener
        // above.
        shadowOf(Looper.getMainLooper()).idle();

        sdk.startPage("menu");
        sdk.endPage("menu");
        sdk.levelStart("level-1");
        sdk.levelOver("level-1", true);
        sdk.catchEvent("e1", "purchase", "coins=10");
        sdk.endApp();
        // Idle again so the service's main-looper Handler has recorded every message before exit
        // unbinds and the loop reads received.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.exit();

        for (Message msg : service.received) {
            Bundle data = (Bundle) msg.obj;
            StringBuilder line = new StringBuilder("what=" + msg.what);
            for (String key : data.keySet()) {
                line.append(' ').append(key).append('=').append(data.get(key));
            }
            System.out.println(line);
        }
    }
}
