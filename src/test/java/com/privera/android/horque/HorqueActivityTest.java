/*
 * Drives HorqueActivity under Robolectric and checks engine calls through the lines logged under
 * the HorqueEngine tag, along with the store stub's lines, read back through ShadowLog. Each test
 * starts the activity and then triggers one of these: engine messages, HTTP requests, device
 * queries, purchases or the exit dialog. It idles the main looper so that queued handler messages
 * run, then compares the joined log lines with expected strings. The store stub keeps its result
 * codes in static fields, which are shared across tests and reset after each one.
 */
package com.privera.android.horque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import java.net.InetSocketAddress;
import java.util.StringJoiner;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HorqueActivityTest {
    private static final String ENGINE = "HorqueEngine";
    /**
     * Template for a cancelled purchase; %1$s takes the purchase's UUID.
     */
    private static final String CANCELED =
            "COMMERCE_PURCHASE_CANCELED [%1$s, false, false]|ANALYTIC_EVENT [iab_error, type, purchasing_cancelled, response, ]";

    @After
    public void resetStore() {
        // The stub holds these codes in static fields, so without this reset one test's changes
        // would carry into the next.
        MiCommplatform.loginResult = 0;
        MiCommplatform.payResult = -18003;
    }

    // The lines logged under tag from prefix on, joined by |
    private static String log(String tag, String prefix) {
        StringJoiner lines = new StringJoiner("|");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps only the messages that start with prefix and strips it, so "SendNativeMessage
            // X" under prefix "SendNativeMessage " gives "X"; an empty prefix keeps every line.
            if (item.msg.startsWith(prefix)) lines.add(item.msg.substring(prefix.length()));
        }
        return lines.toString();
    }

    private static void send(String what, Object... args) {
        NativeBindings.SendJavaMessage(what, args);
        // Idling runs whatever the call queued on the main looper before the test reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HorqueActivity start() {
        return Robolectric.buildActivity(HorqueActivity.class).setup().get();
    }

    // The README's start command runs this test
    @Test
    public void startsAndHandsTheEngineItsLifecycle() {
        ActivityController<HorqueActivity> controller =
                Robolectric.buildActivity(HorqueActivity.class, new Intent(null, Uri.parse("horque://gift"))).setup();
        HorqueActivity activity = controller.get();
        assertEquals("Init YOUR_MI_APP_ID", log("MiCommplatform", ""));
        assertEquals("1 1.0 horque://gift", NativeBindings.GetAppVersion() + " " + NativeBindings.GetAppVersionName()
                + " " + NativeBindings.GetDeepLinkString());
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Invokes surfaceChanged directly on every registered callback with a 640 by 480 size.
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(callback -> callback.surfaceChanged(view.getHolder(), 0, 640, 480));
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals("OnCreate|SetAssetManager|OnStart|OnResume|OnSurfaceChanged null 640 480|OnPause|OnStop|OnRestart|OnStart|"
                + "OnResume|OnPause|OnStop|OnDestroy", log(ENGINE, "").replaceAll(" \\S+@\\w+", ""));
        assertNull(HorqueActivity.GetActivity());
    }

    @Test
    public void engineMessagesReachTheStoreAndFlushDropsPendingOnes() {
        start();
        send("COMMERCE_CHECK_AVAILABLE");
        // This one is delayed by a second and then flushed, so the two-second idle runs nothing
        // and only the first send's answer is logged.
        HorqueActivity.SendMessage("COMMERCE_CHECK_AVAILABLE", 1000L);
        NativeBindings.FlushMessageHandler();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("COMMERCE_CHECK_AVAILABLE_COMPLETED [true]", log(ENGINE, "SendNativeMessage "));
    }

    private static void awaitEngine(String line) throws InterruptedException {
        // Polls up to 200 times at 50 ms, ten seconds in all, because the requests answer from
        // their own threads.
        for (int i = 0; i < 200 && !log(ENGINE, "").contains(line); i++) Thread.sleep(50);
        assertTrue(line, log(ENGINE, "").contains(line));
    }

    @Test
    public void httpRequestsBringTheAnswerToTheEngine() throws Exception {
        StringJoiner received = new StringJoiner("|");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Team") + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        NativeBindings.HTTPSendJSONRequest(1, url + "/ok", "text/json", "PUT", "hi".getBytes(), new String[] {"X-Team", "t1"});
        // No context serves /no, so the server answers 404 and the request completes with false.
        NativeBindings.HTTPSendJSONRequest(2, url + "/no", null, "GET", null, null);
        awaitEngine("HTTPPostComplete 1 true 200");
        awaitEngine("HTTPPostComplete 2 false 404");
        server.stop(0);
        assertEquals("PUT t1 hi", received.toString());
        // One line for request 1: its id, the body pong and the length 4.
        assertEquals("1 pong 4", log(ENGINE, "HTTPPostData "));
        // The server is already stopped, so the connection fails and the status stays at 0.
        NativeBindings.HTTPSendJSONRequest(3, url, null, "GET", null, null);
        awaitEngine("HTTPPostComplete 3 false 0");
    }

    @Test
    public void deviceQueriesAnswerWhatTheDeviceSays() {
        // The large qualifier puts the screen in the large size class, which IsTablet accepts.
        RuntimeEnvironment.setQualifiers("large");
        HorqueActivity activity = start();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, null));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 5000;
        memory.lowMemory = true;
        // The shadow hands back this snapshot, so availMem 5000 and lowMemory true reach the
        // activity's memory helpers.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertTrue(NativeBindings.isWifi() && NativeBindings.IsTablet() && NativeBindings.IsAvailableMemoryLow());
        assertEquals(5000L, (long) NativeBindings.GetAvailableMemory());
        assertEquals("0a35e149dbbb2d10d744bf675c7744b1", NativeBindings.GetMD5("\u00e8"));
    }

    // %1$s: the purchase's UUID, %2$s: its order id
    private static void assertPurchase(String store, String engine) {
        // Clearing first means the id lookups below see only this purchase's lines.
        ShadowLog.clear();
        send("COMMERCE_PURCHASE", "gems", "0.99", "Gems");
        // The UUID and the order id change on every run, so they are read back from the engine log
        // and put into both templates.
        Object[] ids = {log(ENGINE, "PostNativeResult "), log(ENGINE, "CreateOrderID ")};
        assertEquals(String.format(store, ids), log("MiCommplatform", ""));
        assertEquals(String.format(engine, ids), log(ENGINE, "SendNativeMessage "));
    }

    @Test
    public void purchaseSignsInOnceAndEndsAsTheStoreAnswers() {
        start();
        // With login code -18006 the store log shows only miLogin, and the purchase ends
        // cancelled.
        MiCommplatform.loginResult = -18006;
        assertPurchase("miLogin", CANCELED);
        MiCommplatform.loginResult = 0;
        // Login now succeeds but payResult still holds the default -18003, so miUniPay is reached
        // and the purchase is cancelled with an error event.
        assertPurchase("miLogin|miUniPay %2$s gems team-1 1",
                "COMMERCE_PURCHASE_CANCELED [%1$s, true, false]|ANALYTIC_EVENT [iab_error, type, billing_purchasing_error]");
        // The account stays signed in, so from here on no further miLogin line appears.
        MiCommplatform.payResult = -18004;
        assertPurchase("miUniPay %2$s gems team-1 1", CANCELED);
        MiCommplatform.payResult = 0;
        assertPurchase("miUniPay %2$s gems team-1 1", "COMMERCE_PURCHASE_COMPLETED [gems, %1$s, %2$s]");
    }

    @Test
    public void exitDialogMovesTheGameBackOnlyWhenConfirmed() {
        HorqueActivity activity = start();
        send("SHOWEXITDIALOG");
        // Cancelling the first dialog must leave the task in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        send("SHOWEXITDIALOG");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper before checking whether the task moved back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
