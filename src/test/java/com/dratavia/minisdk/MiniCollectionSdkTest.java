/*
 * Checks MiniCollectionSdk against SystemBuriedService under Robolectric. Each test resets the SDK
 * singleton, registers the service's binder for its component name, drives the SDK, and then idles
 * the main looper so the service's Handler records what arrived. The tests pin down the what code
 * and Bundle keys of each message kind. They also cover the dropping of events until data info is
 * set, the service is bound and a launch is sent, and the behaviour of exit, reconnects and the
 * bind callback. ready, only and assertNothingSent share service.received, clearing or consuming
 * it, so each check sees only messages from the steps since the last one.
 */
package com.dratavia.minisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.android.systembury.SystemBuriedService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiniCollectionSdkTest {

    /**
     * Binds to exactly this package and class name are answered with the binder registered in
     * setUp.
     */
    private static final ComponentName COMPONENT = new ComponentName("com.android.systembury",
            "com.android.systembury.SystemBuriedService");

    private Application app;
    private SystemBuriedService service;
    private IBinder binder;
    private MiniCollectionSdk sdk;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test; each test starts with a new one on its own Application.
        Field instance = MiniCollectionSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        app = RuntimeEnvironment.getApplication();
        // The binder is kept in a field so a test can later hand it to the connection again to
        // simulate a reconnect.
        service = Robolectric.setupService(SystemBuriedService.class);
        binder = service.onBind(new Intent().setComponent(COMPONENT));
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, binder);
        sdk = MiniCollectionSdk.getInstance(app);
    }

    private static void idle() {
        // The service connection callbacks, the service Handler and any callback Handler all run
        // on the main looper, so nothing is recorded until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds and launches as an app does, then forgets the launch message. */
    private void ready(String appid) {
        sdk.setDataInfo("com.example.game", "1.2.0", "game");
        sdk.bindService();
        // The bind must complete before the launch, since a launch made while unbound is dropped.
        idle();
        sdk.didFinishLaunched(appid, "secret");
        idle();
        // Discards the launch message (what 0), so the next only() call sees just the message
        // under test.
        service.received.clear();
    }

    /** The only message received since the last check, with the given code. */
    private Bundle only(int what) {
        idle();
        // Exactly one message is expected, so a duplicate or extra send fails here.
        assertEquals(1, service.received.size());
        // Removing the message empties received again, so only() can be called for the next action
        // without clearing.
        Message msg = service.received.remove(0);
        assertEquals(what, msg.what);
        return (Bundle) msg.obj;
    }

    private void assertNothingSent() {
        idle();
        assertEquals(0, service.received.size());
    }

    private static void assertNow(String seconds) {
        // Times arrive as whole seconds in a String. With now = 1000, the window accepts 995
        // through 1000 and rejects a future 1001.
        long now = System.currentTimeMillis() / 1000L;
        long sent = Long.parseLong(seconds);
        assertTrue(sent + " is not now (" + now + ")", sent <= now && sent >= now - 5);
    }

    private List<Integer> handlerMessages() {
        List<Integer> arg1s = new ArrayList<>();
        // Only messages with what 101 are kept, and their arg1 is recorded. Because the Handler
        // uses the main looper, they too arrive only on idle().
        sdk.setCallback(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 101) {
                    arg1s.add(msg.arg1);
                }
            }
        });
        return arg1s;
    }

    // Job 1
    @Test
    public void bindTellsTheHandlerAndTheListener() {
        List<Integer> arg1s = handlerMessages();
        int[] bound = {0};
        sdk.setOnBindChangedListener(() -> bound[0]++);
        sdk.bindService();
        idle();
        // One bind gives exactly one what-101 message, with arg1 equal to 1.
        assertEquals(List.of(1), arg1s);
        assertEquals(1, bound[0]);
    }

    // Job 2
    @Test
    public void launchSendsTheAppAndDataInfo() {
        sdk.setDataInfo("com.example.game", "1.2.0", "game");
        sdk.bindService();
        idle();
        sdk.didFinishLaunched("app1", "secret1");
        // The launch is what 0 and uses the key app_id, while later events use appid.
        Bundle data = only(0);
        assertEquals("app1", data.getString("app_id"));
        assertEquals("secret1", data.getString("app_secret"));
        assertNow(data.getString("launch_time"));
        assertEquals("com.example.game", data.getString("Package_name"));
        assertEquals("1.2.0", data.getString("App_version"));
        assertEquals("game", data.getString("apptype"));
        // user_id is present as an empty string rather than missing.
        assertEquals("", data.getString("user_id"));
    }

    // Job 3
    @Test
    public void backgroundAndForeground() {
        ready("app1");
        sdk.didEnterBackground();
        // Background is what 9 and foreground is what 10, and both carry only appid and a time.
        Bundle data = only(9);
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("time"));
        sdk.willEnterForeground();
        data = only(10);
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("time"));
    }

    // Job 4
    @Test
    public void levelStartAndOver() {
        ready("app1");
        sdk.levelStart("s1");
        Bundle data = only(4);
        assertEquals("s1", data.getString("stageid"));
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("stagestarttime"));
        sdk.levelOver("s1", true);
        data = only(5);
        assertEquals("s1", data.getString("stageid"));
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("stageendtime"));
        assertTrue(data.getBoolean("isSuccess"));
        sdk.levelOver("s1", false);
        // The default of true makes this fail if isSuccess were missing, not only if it were true.
        assertFalse(only(5).getBoolean("isSuccess", true));
    }

    // Job 5
    @Test
    public void pageStartAndEnd() {
        ready("app1");
        sdk.startPage("menu");
        Bundle data = only(2);
        assertEquals("menu", data.getString("pagename"));
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("pagestartTime"));
        sdk.endPage("menu");
        data = only(3);
        assertEquals("menu", data.getString("pagename"));
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("pageendTime"));
    }

    // Job 6
    @Test
    public void customEvent() {
        ready("app1");
        sdk.catchEvent("e1", "buy", "coins=10");
        Bundle data = only(6);
        assertEquals("e1", data.getString("eventid"));
        assertEquals("buy", data.getString("eventname"));
        assertEquals("coins=10", data.getString("eventparam"));
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("eventtime"));
    }

    // Job 7
    @Test
    public void slsInfo() {
        ready("app1");
        sdk.addSLSInfo("{\"a\":1}");
        // Code 1001 carries appid and the JSON unchanged, and no time key is checked.
        Bundle data = only(1001);
        assertEquals("app1", data.getString("appid"));
        assertEquals("{\"a\":1}", data.getString("strjson"));
    }

    // Job 8
    @Test
    public void storeInfo() {
        ready("app1");
        sdk.recordStoreInfo("table1");
        Bundle data = only(7);
        assertEquals("table1", data.getString("store_table"));
        assertEquals("app1", data.getString("appid"));
        assertNow(data.getString("storetime"));
    }

    // Job 9
    @Test
    public void openInfo() {
        ready("app1");
        sdk.addOpenInfo("open1");
        Bundle data = only(8);
        assertEquals("open1", data.getString("opendata"));
        assertEquals("app1", data.getString("appid"));
        // Open info reuses the key storetime that store info also uses.
        assertNow(data.getString("storetime"));
    }

    // Job 10
    @Test
    public void extInfo() {
        ready("app1");
        sdk.addExtInfo("{\"b\":2}", "type1");
        Bundle data = only(19);
        assertEquals("{\"b\":2}", data.getString("json"));
        assertEquals("app1", data.getString("appid"));
        assertEquals("type1", data.getString("logType"));
        assertNow(data.getString("startTime"));
    }

    // Job 11
    @Test
    public void loadStartAndEnd() {
        ready("app1");
        // The arguments arrive in order as json, logType, packageName, startKey and startValue.
        sdk.startLoad("{}", "type1", "com.example.pkg", "k1", "v1");
        Bundle data = only(20);
        assertEquals("{}", data.getString("json"));
        assertEquals("type1", data.getString("logType"));
        assertEquals("app1", data.getString("appid"));
        assertEquals("com.example.pkg", data.getString("packageName"));
        assertEquals("k1", data.getString("startKey"));
        assertEquals("v1", data.getString("startValue"));
        sdk.endLoad("com.example.pkg", "k2", "v2");
        // End load is what 21 and carries only appid, packageName and the end pair.
        data = only(21);
        assertEquals("app1", data.getString("appid"));
        assertEquals("com.example.pkg", data.getString("packageName"));
        assertEquals("k2", data.getString("endKey"));
        assertEquals("v2", data.getString("endValue"));
    }

    // Job 12
    @Test
    public void appEnd() {
        ready("app1");
        sdk.endApp();
        Bundle data = only(1);
        assertEquals("app1", data.getString("app_id"));
        // The end-of-app message carries app_id, as the launch does, and must not also carry
        // appid.
        assertFalse(data.containsKey("appid"));
        assertNow(data.getString("endtime"));
    }

    // Job 13
    @Test
    public void exitDropsTheBindingAndLaterEvents() {
        ready("app1");
        sdk.exit();
        // Exit unbinds the single connection made in ready, and events after it send nothing.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        sdk.catchEvent("e1", "buy", "x");
        assertNothingSent();
    }

    @Test
    public void eventsAreDroppedUntilDataInfoBindAndLaunch() {
        sdk.bindService();
        idle();
        sdk.didFinishLaunched("app1", "secret");
        idle();
        // received is cleared whether or not the launch was sent without data info, so only the
        // page start is checked.
        service.received.clear();
        sdk.startPage("no data info");
        assertNothingSent();

        // A launch before the bind completes sends nothing and must be repeated.
        sdk.exit();
        sdk.setDataInfo("com.example.game", "1.2.0", "game");
        // This launch comes before bindService, and the bind that follows does not replay it, as
        // the next page start shows.
        sdk.didFinishLaunched("app1", "secret");
        sdk.startPage("not bound");
        assertNothingSent();
        sdk.bindService();
        idle();
        sdk.startPage("launch made before the bind");
        assertNothingSent();
        // Repeating the launch once bound sends it as what 0 and lets events through.
        sdk.didFinishLaunched("app1", "secret");
        only(0);
        sdk.startPage("ready");
        assertEquals("ready", only(2).getString("pagename"));
    }

    @Test
    public void eventsCarryTheLastAppId() {
        ready("app1");
        // A second launch is sent like the first and replaces app1 in later events.
        sdk.didFinishLaunched("app2", "secret2");
        only(0);
        sdk.endPage("menu");
        assertEquals("app2", only(3).getString("appid"));
    }

    @Test
    public void exitIsSafeUnboundAndARebindNeedsDataInfoAndLaunchAgain() {
        ready("app1");
        // unbindService throws, as Android does when nothing is bound; exit() still resets.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        sdk.exit();
        sdk.exit();
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
        sdk.bindService();
        idle();
        sdk.didFinishLaunched("app1", "secret");
        only(0);
        // Bind and launch work after exit, but events stay dropped until setDataInfo is called
        // again, so exit also clears the data info.
        sdk.levelStart("no data info since exit");
        assertNothingSent();
        sdk.setDataInfo("com.example.game", "1.2.0", "game");
        sdk.levelStart("ready");
        assertEquals("ready", only(4).getString("stageid"));
    }

    @Test
    public void afterAReconnectEventsFlowWithoutAnotherLaunch() {
        ready("app1");
        // Calling the SDK's own connection directly simulates the service dying and coming back
        // without a new bindService.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(COMPONENT);
        sdk.catchEvent("e1", "while disconnected", "x");
        assertNothingSent();
        // Handing back the same binder resumes sending without another didFinishLaunched.
        connection.onServiceConnected(COMPONENT, binder);
        sdk.catchEvent("e2", "reconnected", "x");
        assertEquals("reconnected", only(6).getString("eventname"));
    }

    @Test
    public void nullCallbackStopsTheHandlerMessageButNotTheListener() {
        List<Integer> arg1s = handlerMessages();
        // A null callback is accepted. The bind still calls the listener but posts nothing to the
        // earlier Handler, so arg1s stays empty.
        sdk.setCallback(null);
        int[] bound = {0};
        sdk.setOnBindChangedListener(() -> bound[0]++);
        sdk.bindService();
        idle();
        assertEquals(0, arg1s.size());
        assertEquals(1, bound[0]);
    }
}
