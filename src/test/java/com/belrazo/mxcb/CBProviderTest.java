/*
 * These tests drive the shared CBProvider: setUp obtains it and tearDown releases it, so each test
 * starts without init. The usual order is init, then start or join, then finishLoad, then a result
 * code from answer. A code of "0" finishes the call at once. A code of "-2" leaves the call open
 * until send delivers a bridge message of the same type with its own code. The listener records
 * events, and the tests compare them as whole lists.
 */
package com.belrazo.mxcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.belrazo.mxcb.CBProvider.ApiCallback;
import com.belrazo.mxcb.CBProvider.CBErrorCode;
import com.belrazo.mxcb.CBProvider.CBStatus;
import com.belrazo.mxcb.CBProvider.CBToolType;
import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The co-browse page belongs to the server; here the test plays its part through the WebView
 * shadow: it finishes the load, answers evaluateJavascript with a result code and sends JSON
 * messages to the "androidWebView" bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class CBProviderTest {

    /**
     * The page the provider must load for the serverHost in config(): https, that host and port,
     * then a fixed client path.
     */
    private static final String PAGE = "https://cb.example.com:8443/client/web/cb/cbwebview.html";

    /** Records what a call was answered with. */
    static class Answer implements ApiCallback {
        /**
         * Holds one entry per callback, either "OK" or the error's enum name, so an empty list
         * means the call is still waiting and two entries mean two answers.
         */
        final List<String> got = new ArrayList<>();
        public void onSuccess() { got.add("OK"); }
        public void onFailed(CBErrorCode errCode) { got.add(errCode.name()); }
    }

    /**
     * Filled by the listener in arrival order as short texts such as "status JOINED", so a whole
     * sequence can be checked with one assertEquals.
     */
    private final List<String> events = new ArrayList<>();
    private CBProvider provider;

    private final CBProvider.OnCBEventListener listener = new CBProvider.OnCBEventListener() {
        public void onCBStatusNotification(CBProvider cb, CBStatus status) { event("status " + status); }
        public void onCBOpenUrl(CBProvider cb) { event("openUrl"); }
        public void onCBSwitchTool(CBProvider cb, CBToolType toolId) { event("tool " + toolId); }
        public void onCBControllerNotification(CBProvider cb, String rosterId) { event("controller " + rosterId); }
        public void onCBErrorNotification(CBProvider cb, CBErrorCode error) { event("error " + error); }
        public void onCBConnectionNotification(CBProvider cb, boolean connected) { event("connection " + connected); }

        private void event(String text) {
            // Each listener callback checks that it runs on the main looper, so a page message
            // delivered on the bridge's own thread would fail the test.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(text);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh instance without init, because tearDown releases the previous
        // one; badInputAndWrongStateAreRefused relies on this.
        provider = CBProvider.getInstance(RuntimeEnvironment.getApplication(), listener);
    }

    @After
    public void tearDown() {
        CBProvider.releaseInstance();
    }

    /**
     * Every start and join uses this one session; the token value lets a test check that it
     * reaches the page but not the log.
     */
    private static MXCBConfConfig config() {
        MXCBConfConfig config = new MXCBConfConfig();
        // Host and port together; the page URL and the only origin allowed the camera and
        // microphone both come from this value.
        config.serverHost = "cb.example.com:8443";
        config.dsId = "ds9";
        config.tpConfig.meetId = "m1";
        config.tpConfig.rosterId = "r1";
        config.tpConfig.serverUrl = "https://tp.example.com";
        config.tpConfig.token = "secret-token";
        return config;
    }

    private ShadowWebView page() {
        // Callable only after init, since a provider without init returns a null WebView.
        return shadowOf(provider.getWebView());
    }

    private void finishLoad() {
        // Robolectric never loads pages, so the load is finished by hand through the provider's
        // own WebViewClient; start or join sends its page call only after this.
        page().getWebViewClient().onPageFinished(provider.getWebView(), page().getLastLoadedUrl());
    }

    private void answer(String code) {
        // Feeds the code to the callback of the latest evaluateJavascript, which is the result of
        // the last page function called; "0" gives OK, "-2" defers the result to a message, and
        // other codes map to CBErrorCode values.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue(code);
    }

    private void send(String json) {
        ((MXCBProvider.JSBridgeCallback) page().getJavascriptInterface("androidWebView")).asyncCallback(json);
        // The bridge hands messages to the main thread, so the looper is idled to deliver them
        // before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private Answer start() {
        Answer start = new Answer();
        // When the start is accepted the Answer comes back empty, since the page has not loaded; a
        // refusal is answered at once.
        provider.startCBConference(config(), new NetworkProxy(), "https://site.example.com/a", start);
        return start;
    }

    /** Starts a session and lets the page accept it. */
    private void started() {
        Answer start = start();
        finishLoad();
        answer("0");
        assertEquals(List.of("OK"), start.got);
    }

    @Test
    public void sharedProviderIsBuiltOnceAndReleasedWithItsPendingCalls() throws Exception {
        // While the instance is held, getInstance returns the same object even when given a null
        // listener.
        assertSame(provider, CBProvider.getInstance(RuntimeEnvironment.getApplication(), null));
        provider.init("Ann", 0);
        WebView webView = provider.getWebView();
        Answer assign = new Answer();
        provider.assignControl("r2", assign);
        // The callback is kept past release to act as a page result that arrives afterwards.
        ValueCallback<String> lateResult = shadowOf(webView).getLastEvaluatedJavascriptCallback();

        CBProvider.releaseInstance();
        lateResult.onReceiveValue("0");

        // Even though the late result is the success code, the call ends with INVALID_STATE alone,
        // answered only once.
        assertEquals(List.of("INVALID_STATE"), assign.got);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        CBProvider next = CBProvider.getInstance(RuntimeEnvironment.getApplication(), listener);
        assertNotSame(provider, next);
        // The new instance has no WebView until its own init runs.
        assertNull(next.getWebView());
    }

    @Test
    public void initBuildsTheWebViewWithItsBridge() {
        provider.init("Ann", 0);

        WebView webView = provider.getWebView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(page().getJavascriptInterface("androidWebView") instanceof MXCBProvider.JSBridgeCallback);
    }

    @Test
    public void startLoadsTheSessionPageThenCallsStartCB() {
        // The color 0x12AB34CD becomes "#AB34CD": the top byte is dropped and the low 24 bits are
        // written as six upper-case hex digits. The quotes in the name exercise the escaping.
        provider.init("Ann \"A\"", 0x12AB34CD);
        Answer start = new Answer();
        provider.startCBConference(config(), new NetworkProxy(), "https://site.example.com/a?b=\"c\"", start);

        assertEquals(PAGE, page().getLastLoadedUrl());
        // Nothing is evaluated while the page is still loading.
        assertNull(page().getLastEvaluatedJavascript());
        finishLoad();
        // Arguments run color, name, meetId, rosterId, serverUrl, token, then the site URL. The
        // quotes in the name, and the quotes and slashes in the site URL, arrive escaped.
        assertEquals("window.startCB(\"#AB34CD\", \"Ann \\\"A\\\"\", \"m1\", \"r1\", \"https://tp.example.com\", "
                + "\"secret-token\", \"https:\\/\\/site.example.com\\/a?b=\\\"c\\\"\");", page().getLastEvaluatedJavascript());
        answer("0");
        assertEquals(List.of("OK"), start.got);

        // The first entry under the provider's tag logs the start with the config's text, which
        // must not include the token.
        String log = ShadowLog.getLogsForTag("MXCBProvider").get(0).msg;
        assertTrue(log, log.startsWith("startCBConference config=MXCBConfConfig={tpConfig:TPConfig={[meetId=m1] "
                + "[rosterId=r1] [serverUrl=https://tp.example.com]}} {[dsId=ds9] [isStartCB=false]}"));
        assertFalse(log, log.contains("secret-token"));
    }

    @Test
    public void joinCallsJoinCBAndWaitsForThePagesMessage() {
        // The color 0x00FF00 checks zero padding: it must give "#00FF00", not "#FF00".
        provider.init("Bob", 0x00FF00);
        Answer join = new Answer();
        provider.joinCBConference(config(), new NetworkProxy(), join);

        assertEquals(PAGE, page().getLastLoadedUrl());
        finishLoad();
        // joinCB puts dsId between rosterId and serverUrl and takes no site URL.
        assertEquals("window.joinCB(\"#00FF00\", \"Bob\", \"m1\", \"r1\", \"ds9\", \"https://tp.example.com\", "
                + "\"secret-token\");", page().getLastEvaluatedJavascript());
        // A code of "-2" leaves the join unanswered; the joinCB message with code 0 then finishes
        // it and records the dsId.
        answer("-2");
        assertEquals(List.of(), join.got);
        send("{\"type\":\"joinCB\",\"code\":0}");
        assertEquals(List.of("OK"), join.got);
        assertEquals("ds9", provider.getDsId());
    }

    @Test
    public void stopCallsStopCBAndAllowsANewStart() {
        provider.init("Ann", 0);
        started();
        Answer stop = new Answer();
        provider.stopCBConference(stop);

        assertEquals("window.stopCB();", page().getLastEvaluatedJavascript());
        answer("0");
        assertEquals(List.of("OK"), stop.got);
        // After a successful stop the session is over, so a new start is accepted and left waiting
        // on the page instead of being refused.
        Answer again = start();
        assertEquals(List.of(), again.got);
    }

    @Test
    public void requestStopCallsRequestStopCBAndTakesThePagesAnswer() {
        provider.init("Ann", 0);
        started();
        Answer requestStop = new Answer();
        provider.requestStopCBConference(requestStop);

        assertEquals("window.requestStopCB();", page().getLastEvaluatedJavascript());
        answer("-2");
        // Code 207 in the requestStopCB message maps to STOP_CB_DENIED.
        send("{\"type\":\"requestStopCB\",\"code\":207}");
        assertEquals(List.of("STOP_CB_DENIED"), requestStop.got);

        // The same Answer is reused so both results show in order. A direct "0" ends the session,
        // since the start that follows is not refused.
        provider.requestStopCBConference(requestStop);
        answer("0");
        assertEquals(List.of("STOP_CB_DENIED", "OK"), requestStop.got);
        assertEquals(List.of(), start().got);
    }

    @Test
    public void openUrlCallsOpenCBWithTheQuotedUrl() {
        provider.init("Ann", 0);
        Answer open = new Answer();
        provider.openCBUrl("https://x.example.com/p?q=\"1\"", open);

        // The URL is escaped the same way as the site URL passed to startCB.
        assertEquals("window.openCB(\"https:\\/\\/x.example.com\\/p?q=\\\"1\\\"\");", page().getLastEvaluatedJavascript());
        answer("0");
        assertEquals(List.of("OK"), open.got);
    }

    @Test
    public void assignControlCallsAssignCBControlAndSetsTheController() {
        provider.init("Ann", 0);
        Answer assign = new Answer();
        provider.assignControl("r2", assign);

        assertEquals("window.assignCBControl(\"r2\");", page().getLastEvaluatedJavascript());
        // The controller changes only when the page reports success, so it stays empty while the
        // call is pending.
        assertEquals("", provider.getCBController());
        answer("0");
        assertEquals(List.of("OK"), assign.got);
        assertEquals("r2", provider.getCBController());
    }

    @Test
    public void selectToolCallsSelectCBTool() {
        provider.init("Ann", 0);
        Answer select = new Answer();
        provider.selectTool(CBToolType.ARROW, select);

        // The tool reaches the page as its enum name.
        assertEquals("window.selectCBTool(\"ARROW\");", page().getLastEvaluatedJavascript());
        answer("0");
        assertEquals(List.of("OK"), select.got);
    }

    @Test
    public void recordingSendsAJpegSnapshotEachSecondUntilStopped() {
        provider.init("Ann", 0);
        Answer start = new Answer();
        // Starting and stopping a recording answer synchronously, with no page round trip.
        provider.startRecording(start);
        assertEquals(List.of("OK"), start.got);
        ShadowLooper.idleMainLooper();
        // A view with zero size produces no snapshot, so nothing is evaluated even after the first
        // tick.
        assertNull("no snapshot before the view has a size", page().getLastEvaluatedJavascript());

        // Left and top stay 0, which gives a view 40 wide and 30 high.
        provider.getWebView().setRight(40);
        provider.getWebView().setBottom(30);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        String js = page().getLastEvaluatedJavascript();
        String prefix = "window.recordCB(\"data:image/jpeg;base64,";
        assertTrue(js, js.startsWith(prefix) && js.endsWith("\");"));
        // Strips the prefix and the three trailing characters of the call to leave only the base64
        // body.
        byte[] jpeg = Base64.decode(js.substring(prefix.length(), js.length() - 3), Base64.NO_WRAP);
        // Bytes 0xFF 0xD8 begin every JPEG stream, which confirms the data matches its image/jpeg
        // label.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        Object first = page().getLastEvaluatedJavascriptCallback();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Object second = page().getLastEvaluatedJavascriptCallback();
        // A new callback object after another second shows that a second snapshot was sent.
        assertNotSame(first, second);

        Answer stop = new Answer();
        provider.stopRecording(stop);
        assertEquals(List.of("OK"), stop.got);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // Three more seconds without a new evaluation show that the timer has stopped.
        assertSame(second, page().getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void pageEventsReachTheListenerOnTheMainThread() {
        provider.init("Ann", 0);
        started();
        MXCBProvider.JSBridgeCallback bridge = (MXCBProvider.JSBridgeCallback) page().getJavascriptInterface("androidWebView");
        // These calls go straight to the bridge rather than through send, so they wait until the
        // looper idles. This shows delivery moves to the main thread and keeps the order sent.
        bridge.asyncCallback("{\"type\":\"cbStatus\",\"status\":2}");
        bridge.asyncCallback("{\"type\":\"cbConnecting\"}");
        bridge.asyncCallback("{\"type\":\"cbConnected\"}");
        bridge.asyncCallback("{\"type\":\"cbError\",\"code\":208}");
        bridge.asyncCallback("{\"type\":\"cbOpenUrl\"}");
        bridge.asyncCallback("{\"type\":\"cbSwitchTool\",\"tool\":\"ERASER\"}");
        assertEquals(List.of(), events);

        ShadowLooper.idleMainLooper();
        // Each message gives exactly one event; status 2 maps to JOINED and code 208 maps to
        // INVALID_DSID.
        assertEquals(List.of("status JOINED", "connection true", "connection false", "error INVALID_DSID", "openUrl",
                "tool ERASER"), events);

        // Because r1 is the local rosterId from config, the WebView becomes focusable; with
        // another roster id as controller it is made unfocusable.
        send("{\"type\":\"cbControllerChanged\",\"rosterId\":\"r1\"}");
        assertEquals("controller r1", events.get(events.size() - 1));
        assertTrue(provider.getWebView().isFocusable());
        send("{\"type\":\"cbControllerChanged\",\"rosterId\":\"r2\"}");
        assertEquals("r2", provider.getCBController());
        assertFalse(provider.getWebView().isFocusable());
    }

    /** A permission request from the origin given by the URL, granted or denied. */
    private static class Request extends PermissionRequest {
        final Uri origin;
        String outcome = "none";
        Request(String origin) { this.origin = Uri.parse(origin); }
        public Uri getOrigin() { return origin; }
        /**
         * Both camera and microphone are requested, so "granted 2" means both were granted.
         */
        public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { outcome = "granted " + resources.length; }
        public void deny() { outcome = "denied"; }
    }

    private String permission(String origin) {
        Request request = new Request(origin);
        page().getWebChromeClient().onPermissionRequest(request);
        return request.outcome;
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOnlyToTheSessionPage() {
        provider.init("Ann", 0);
        // Before any start there is no session host, so even the matching origin is denied.
        assertEquals("denied", permission("https://cb.example.com:8443"));
        // Only the start call is needed; the page does not have to finish loading.
        start();

        // The host comparison ignores case, but scheme, host and port must all match serverHost; a
        // missing port, another host or plain http is denied.
        assertEquals("granted 2", permission("https://CB.example.com:8443"));
        assertEquals("denied", permission("https://cb.example.com"));
        assertEquals("denied", permission("https://other.example.com:8443"));
        assertEquals("denied", permission("http://cb.example.com:8443"));
    }

    @Test
    public void badInputAndWrongStateAreRefused() {
        Answer beforeInit = start();
        // A start before init is refused at once.
        assertEquals(List.of("INVALID_STATE"), beforeInit.got);

        provider.init("Ann", 0);
        MXCBConfConfig noHost = config();
        noHost.serverHost = "";
        Answer bad = new Answer();
        // An empty serverHost or an empty site URL is refused with INVALID_PARAM before anything
        // is loaded.
        provider.startCBConference(noHost, null, "https://site.example.com/a", bad);
        provider.startCBConference(config(), null, "", bad);
        assertEquals(List.of("INVALID_PARAM", "INVALID_PARAM"), bad.got);
        assertNull(page().getLastLoadedUrl());

        Answer start = start();
        Answer join = new Answer();
        // While a start is still pending, a join is refused.
        provider.joinCBConference(config(), null, join);
        assertEquals(List.of("INVALID_STATE"), join.got);
        finishLoad();
        answer("-2");
        assertEquals(List.of(), start.got);
        // The startCB message with code 0 completes the start that "-2" deferred.
        send("{\"type\":\"startCB\",\"code\":0}");
        assertEquals(List.of("OK"), start.got);
    }

    @Test
    public void anUnknownResultCodeBecomesUnknownError() {
        provider.init("Ann", 0);
        Answer open = new Answer();
        provider.openCBUrl("https://x.example.com", open);
        // A code with no mapping becomes UNKOWN_ERROR, spelled as the enum is.
        answer("4242");
        assertEquals(List.of("UNKOWN_ERROR"), open.got);
    }

    @Test
    public void aStartedSessionRefusesAnotherStartUntilItStops() {
        provider.init("Ann", 0);
        started();
        // While a session is started, another start is refused.
        assertEquals(List.of("INVALID_STATE"), start().got);

        Answer stop = new Answer();
        provider.stopCBConference(stop);
        answer("-2");
        // The stop is completed by its stopCB message, after which a start is accepted again.
        send("{\"type\":\"stopCB\",\"code\":0}");
        assertEquals(List.of("OK"), stop.got);
        Answer again = start();
        assertEquals(List.of(), again.got);
        assertEquals(PAGE, page().getLastLoadedUrl());
    }

    @Test
    public void aPendingAssignControlBlocksSelectToolUntilItsResult() {
        provider.init("Ann", 0);
        Answer assign = new Answer();
        provider.assignControl("r2", assign);
        Answer select = new Answer();
        provider.selectTool(CBToolType.PEN, select);
        // While assignControl waits for its result, selectTool fails at once with INVALID_STATE
        // and is not queued.
        assertEquals(List.of("INVALID_STATE"), select.got);

        answer("0");
        assertEquals(List.of("OK"), assign.got);
        // After the result arrives, the same request is sent to the page.
        provider.selectTool(CBToolType.PEN, select);
        assertEquals("window.selectCBTool(\"PEN\");", page().getLastEvaluatedJavascript());
    }
}
