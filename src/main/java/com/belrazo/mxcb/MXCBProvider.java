/*
 * Runs a collaborative-browsing session inside a WebView and reports results through ApiCallback
 * objects and an OnCBEventListener. init builds the WebView, turns on JavaScript and exposes a
 * bridge object to the page. Starting or joining loads a fixed page on the configured server host,
 * and when that page finishes loading the pending call is issued as a window.startCB or
 * window.joinCB JavaScript call. Each operation keeps its callback in its own field while it is
 * pending, and most operations refuse to begin while any of those fields is set. A result arrives
 * either as the value returned by evaluateJavascript or later as a JSON message the page posts
 * through JSBridgeCallback onto the main thread; whichever path handles it first clears the field,
 * so a later path finds nothing pending.
 */
package com.belrazo.mxcb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MXCBProvider extends CBProvider {
    private static final String TAG = MXCBProvider.class.getSimpleName();
    /**
     * Set to null by cleanup, after which no new WebView can be built until init runs again.
     */
    private Context   mContext;
    /**
     * Null until init and again after cleanup; every public operation checks it and fails with
     * INVALID_STATE while it is null.
     */
    private WebView   mWebView;
    /**
     * Set by startCBConference or joinCBConference and read later in onPageFinished,
     * isConferenceOrigin, checkToSetFocusable and getDsId; cleanup leaves it in place.
     */
    private MXCBConfConfig mCBConfig;
    /**
     * A non-null value means a start is pending; it is cleared by the evaluateJavascript result,
     * by a startCB bridge message or by clearCBPendingApiCallbacks.
     */
    private ApiCallback mStartCBCallback;
    /**
     * A non-null value means a join is pending; it is cleared in the same ways as the start
     * callback, but through the joinCB message type.
     */
    private ApiCallback mJoinCBCallback;
    private ApiCallback mStopCBCallback;
    private ApiCallback mRequestStopCBCallback;
    private Handler mHandler;
    /**
     * One self-rescheduling task shared by startRecording and stopRecording, so that repeated
     * starts never run two capture chains.
     */
    private Runnable mRecordRunnable;
    /**
     * Passed as the last argument to window.startCB; join does not use it.
     */
    private String mCBUrl;
    /**
     * An ARGB int; only its low 24 bits reach the page as a hex colour.
     */
    private int    mBrandColor;
    private String mName;
    private OnCBEventListener mCBProviderCallback;
    private JSBridgeCallback   mJSBridgeCallback;
    private CBProvider.ApiCallback mAssignControlCallback;
    private CBProvider.ApiCallback mSelectToolCallback;
    /**
     * Becomes true only when a start completes with NO_ERROR. It becomes false when a start fails,
     * when a stop or request-stop succeeds, and in cleanup. Only startCBConference reads it.
     */
    private Boolean mCBStarted;
    /**
     * Holds the roster id of the current controller. startCBConference seeds it with the local
     * roster id, and a successful assignControl or a cbControllerChanged message replaces it; it
     * is empty until then.
     */
    private String mCBController;

    /**
     * Sends the text to the server-side trace log under this class's tag; every diagnostic in this
     * class goes through here.
     */
    private void outputServerClientLog(String s) {
        MXTracer.outputServerLog(TAG , s);
    }

    /**
     * Writes to the native trace log at Info level, unlike outputServerClientLog, which goes to
     * the server log.
     */
    private void outputClientLog(String s) {
        MXTracer.outputNativeLog(TAG , MXLogLevel.Info , s);
    }

    /**
     * The constructor creates no WebView, so init must run before any operation; until then each
     * operation fails with INVALID_STATE.
     */
    public MXCBProvider(Context context , OnCBEventListener callback) {
        this.mContext = context;
        this.mWebView = null;
        mCBStarted = false;
        this.mCBController = "";
        this.mCBProviderCallback = callback;
    }

    /**
     * Stores the display name and brand colour that onPageFinished later passes to the page, then
     * builds a fresh WebView.
     */
    @Override
    public void init(String name , int brandColor) {
        this.mName = name;
        this.mBrandColor = brandColor;
        this.initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        this.mWebView = new WebView(mContext);
        // Remote debugging of page content is turned on only for debuggable app builds on API 19
        // and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        //setting
        WebSettings settings = this.mWebView.getSettings();
        // JavaScript is required because every operation is carried out by calling window
        // functions on the loaded page; DOM storage is turned on for the page's own use.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        this.mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // Passing true also clears on-disk cache files, so the conference page is fetched again
        // instead of being served stale.
        this.mWebView.clearCache(true);
        //set js callback
        this.mJSBridgeCallback = new JSBridgeCallback(this);
        // The page reaches JSBridgeCallback as window.androidWebView and reports asynchronous
        // results by calling asyncCallback with a JSON string.
        this.mWebView.addJavascriptInterface(this.mJSBridgeCallback , "androidWebView");
        // PermissionRequest exists only from API 21, so below that no chrome client is installed
        // and page permission prompts are not handled here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setWebChromeClient(new WebChromeClient(){
                // Grants every requested resource, such as camera or microphone, but only to an
                // origin that isConferenceOrigin accepts; any other origin is denied and logged.
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    if (isConferenceOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        outputServerClientLog("permission request denied for origin " + request.getOrigin());
                        request.deny();
                    }
                }
            });
        }
        this.mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("webview" , "onPageStarted");
            }

            // Fires for every page load, not only the one started by start or join; when neither a
            // start nor a join is pending, nothing is sent to the page.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("webview" , "onPageFinished");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The mask drops the alpha byte before formatting, so 0xFF3366CC becomes
                    // "#3366CC", and a negative int still yields six digits.
                    String colorHex = String.format("#%06X", 0xFFFFFF & mBrandColor);
                    colorHex = "\"" + colorHex + "\"";
                    // JSONObject.quote escapes quotes and backslashes in the name; a null name is
                    // turned into the text "null" by String.valueOf before quoting.
                    String username = JSONObject.quote(String.valueOf(mName));
                    // These values are made into JavaScript string literals by wrapping them in
                    // double quotes.
                    String meetId = "\"" + mCBConfig.tpConfig.meetId + "\"";
                    String rosterId = "\"" + mCBConfig.tpConfig.rosterId + "\"";
                    String serverURL = "\"" + mCBConfig.tpConfig.serverUrl + "\"";
                    String token = "\"" + mCBConfig.tpConfig.token + "\"";
                    // Start and join exclude each other through the pending checks in their entry
                    // points, so at most one of the two branches below builds the script.
                    String startJS = null;
                    if (mStartCBCallback != null) {
                        String cbURL = JSONObject.quote(String.valueOf(mCBUrl));
                        startJS = "window.startCB(" +
                                colorHex + ", " +
                                username + ", " +
                                meetId + ", " +
                                rosterId + ", " +
                                serverURL + ", " +
                                token + ", "+
                                cbURL +
                                ");";
                    }
                    if (mJoinCBCallback != null) {
                        // Only a join passes the dsId from the config, and it comes before the
                        // server URL in the argument order, unlike the start call.
                        String dsId = "\"" + mCBConfig.dsId + "\"";
                        startJS = "window.joinCB(" +
                                colorHex + ", " +
                                username + ", " +
                                meetId + ", " +
                                rosterId + ", " +
                                dsId + ", " +
                                serverURL + ", " +
                                token +
                                ");";
                    }

                    if (startJS == null) {
                        return;
                    }
                    // evaluateJavascript hands back the JSON-serialised return value of the page
                    // function. A numeric code such as 0 arrives as the text "0". A function that
                    // returns nothing yields the text null, which fails parsing below and leaves
                    // the callback pending for the bridge message.
                    mWebView.evaluateJavascript(startJS,
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String error) {
                                    if (error == null) {
                                        return;
                                    }
                                    // On a parse failure this path returns without touching any
                                    // callback, so the start or join stays pending until
                                    // checkJSCallback receives the startCB or joinCB message, or
                                    // until cleanup.
                                    CBErrorCode ecode = CBErrorCode.UNKOWN_ERROR;
                                    try {
                                        ecode = CBErrorCode.valueOf(Integer.parseInt(error));
                                    } catch (NumberFormatException e) {
                                        Log.e("webview","parse error code error");
                                        return;
                                    }
                                    // PENDING_CALL means the page will report the final code later
                                    // through the bridge, so the callback is kept.
                                    if (ecode == CBErrorCode.PENDING_CALL) {
                                        return;
                                    }
                                    // The field is cleared before the callback runs, so a bridge
                                    // message for the same call finds nothing pending. Only a
                                    // start updates mCBStarted here.
                                    ApiCallback callback = null;
                                    if (mStartCBCallback != null) {
                                        callback = mStartCBCallback;
                                        mStartCBCallback = null;
                                        mCBStarted = ecode == CBErrorCode.NO_ERROR;
                                    }
                                    if (mJoinCBCallback != null) {
                                        callback = mJoinCBCallback;
                                        mJoinCBCallback = null;
                                    }
                                    if (ecode == CBErrorCode.NO_ERROR) {
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailed(ecode);
                                        }
                                    }
                                }
                            }
                    );
                }else{
                    // Without evaluateJavascript, which needs API 19, neither call can be issued,
                    // so whichever of start or join is pending fails with INVALID_PARAM even
                    // though the page has loaded.
                    outputServerClientLog("start/joinCBConference failed with android SDK doesn't support webview executeJavascript");
                    if(mStartCBCallback != null)
                    {
                        mStartCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
                        mStartCBCallback = null;
                    }
                    if(mJoinCBCallback != null)
                    {
                        mJoinCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
                        mJoinCBCallback = null;
                    }
                }
                super.onPageFinished(view, url);
            }
        });
    }

    private boolean isConferenceOrigin(Uri origin) {
        if (origin == null || mCBConfig == null || mCBConfig.serverHost == null) {
            return false;
        }
        // serverHost is placed into the authority part, so it may carry a port; parsing it this
        // way gives the host and port in the same form as the origin.
        Uri page = Uri.parse("https://" + mCBConfig.serverHost + "/");
        if (!"https".equalsIgnoreCase(origin.getScheme()) || page.getHost() == null) {
            return false;
        }
        int pagePort = page.getPort() == -1 ? 443 : page.getPort();
        int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
        return page.getHost().equalsIgnoreCase(origin.getHost()) && pagePort == originPort;
    }

    /**
     * Settles every pending operation with errorCode and returns true when at least one was
     * pending. All six fields are copied and cleared before any callback runs, so a callback that
     * begins a new operation passes the pending checks and its new field is not wiped. Stop and
     * request-stop callbacks always receive onSuccess whatever errorCode is, and they set
     * mCBStarted to false.
     */
    private boolean clearCBPendingApiCallbacks(CBErrorCode errorCode) {
        outputServerClientLog("clearCBPendingApiCallbacks errorCode="+errorCode);
        CBProvider.ApiCallback startCBCallback = mStartCBCallback;
        CBProvider.ApiCallback joinCBCallback = mJoinCBCallback;
        CBProvider.ApiCallback assignControlCallback = mAssignControlCallback;
        CBProvider.ApiCallback selectToolCallback = mSelectToolCallback;
        CBProvider.ApiCallback stopCBCallback = mStopCBCallback;
        CBProvider.ApiCallback requestStopCBCallback = mRequestStopCBCallback;
        boolean bRet = false;
        mStartCBCallback = null;
        mJoinCBCallback = null;
        mAssignControlCallback = null;
        mSelectToolCallback = null;
        mStopCBCallback = null;
        mRequestStopCBCallback = null;

        // A start settled here updates mCBStarted the same way the evaluateJavascript and bridge
        // paths do.
        if (startCBCallback != null) {
            if (errorCode == CBErrorCode.NO_ERROR) {
                mCBStarted = true;
                startCBCallback.onSuccess();
            } else {
                mCBStarted = false;
                startCBCallback.onFailed(errorCode);
            }
            bRet = true;
        }
        if (joinCBCallback != null) {
            if (errorCode == CBErrorCode.NO_ERROR) {
                joinCBCallback.onSuccess();
            } else {
                joinCBCallback.onFailed(errorCode);
            }
            bRet = true;
        }
        if (assignControlCallback != null) {
            if (errorCode == CBErrorCode.NO_ERROR) {
                assignControlCallback.onSuccess();
            } else {
                assignControlCallback.onFailed(errorCode);
            }
            bRet = true;
        }
        if (selectToolCallback != null) {
            if (errorCode == CBErrorCode.NO_ERROR) {
                selectToolCallback.onSuccess();
            } else {
                selectToolCallback.onFailed(errorCode);
            }
            bRet = true;
        }
        if (stopCBCallback != null) {
            stopCBCallback.onSuccess();
            mCBStarted = false;
            bRet = true;
        }
        if (requestStopCBCallback != null) {
            requestStopCBCallback.onSuccess();
            mCBStarted = false;
            bRet = true;
        }
        outputServerClientLog("clearCBPendingApiCallbacks bRet="+bRet);
        return bRet;
    }

    /**
     * Fails all pending operations with INVALID_STATE before the WebView is destroyed, so callers
     * are not left waiting. mCBConfig and mCBController are left in place, so getDsId and
     * getCBController still return the last values.
     */
    @Override
    public void cleanup() {
        outputServerClientLog("cleanup cb start this="+this);
        clearCBPendingApiCallbacks(CBErrorCode.INVALID_STATE);
        mContext = null;
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView = null;
        // Removes any queued capture. Setting mHandler to null below also stops a capture that is
        // running right now from posting itself again, because the task checks mHandler before
        // rescheduling.
        if (mHandler != null && mRecordRunnable != null) {
            mHandler.removeCallbacks(mRecordRunnable);
        }
        mHandler = null;
        mRecordRunnable = null;
        mCBStarted = false;
        mCBProviderCallback = null;
        mJSBridgeCallback = null;
        outputServerClientLog("cleanup cb end this="+this);
        System.gc();
    }

    /**
     * Checks its arguments, then loads the conference page; the start itself is sent from
     * onPageFinished once the page is ready. A null callback returns silently because there is
     * nothing to report to. Fails with INVALID_STATE when already started or when any other
     * operation is pending.
     */
    @Override
    public void startCBConference(MXCBConfConfig config, NetworkProxy proxy, String url, ApiCallback callback) {
        outputServerClientLog("startCBConference config="+config);
        if (callback == null) {
            outputServerClientLog("startCBConference invalid callback");
            return;
        }

        if (config == null) {
            outputServerClientLog("startCBConference invalid config");
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if (config.serverHost == null || config.serverHost.equals("")) {
            outputServerClientLog("startCBConference invalid server host");
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if (url == null || url.equals("")) {
            outputServerClientLog("startCBConference invalid url");
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("startCBConference with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if (mCBStarted) {
            outputServerClientLog("startCBConference already started");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        // Only one operation may be pending at a time because each result path settles whichever
        // field is set.
        if (mStartCBCallback != null || mAssignControlCallback != null || mSelectToolCallback != null ||
                mJoinCBCallback != null ||
                mStopCBCallback != null || mRequestStopCBCallback != null) {
            outputServerClientLog("startCBConference failed, other operation in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        mCBConfig = config;
        // tpConfig is dereferenced without a null check. The local roster id becomes the
        // controller until the page reports otherwise.
        mCBController = config.tpConfig.rosterId;

        mStartCBCallback = callback; //  callback should null after handle
        mCBUrl = url;  // save cb url
        String targetPage = "https://" + config.serverHost + "/client/web/cb/cbwebview.html";
        // load page
        mWebView.loadUrl(targetPage);
    }

    /**
     * Loads the same page as a start, and onPageFinished then calls window.joinCB with the
     * config's dsId. Unlike a start, it needs no URL, does not check or set mCBStarted, and leaves
     * mCBController untouched.
     */
    @Override
    public void joinCBConference(MXCBConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        this.outputServerClientLog("joinCBConference config=" + config);
        if (callback == null) {
            this.outputServerClientLog("joinCBConference invalid callback");
            return;
        }

        if (config == null) {
            this.outputServerClientLog("joinCBConference invalid config");
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if ((config.serverHost == null) || config.serverHost.equals("")) {
            this.outputServerClientLog("joinCBConference invalid server host");
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if (this.mWebView == null) {
            this.outputServerClientLog("joinCBConference with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;

        }

        if (mStartCBCallback != null || mAssignControlCallback != null || mSelectToolCallback != null ||
                mJoinCBCallback != null ||
                mStopCBCallback != null || mRequestStopCBCallback != null) {
            this.outputServerClientLog("startCBConference failed, other operation in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        // mCBConfig must be stored before the page loads, because onPageFinished and
        // isConferenceOrigin read it.
        this.mCBConfig = config;
        this.mJoinCBCallback = callback;
        String targetPage = "https://" + config.serverHost + "/client/web/cb/cbwebview.html";
        this.mWebView.loadUrl(targetPage);
    }

    /**
     * Asks the page to open a URL through window.openCB. No field records this operation, so it
     * does not block others and cleanup does not fail it. Its result comes only from the
     * evaluateJavascript value. A Java null value never calls the callback, and a non-numeric
     * value reports UNKOWN_ERROR.
     */
    @Override
    public void openCBUrl(String url, ApiCallback callback) {
        this.outputServerClientLog("openCBUrl url=" + url);
        if (callback == null) {
            this.outputServerClientLog("openCBUrl invalid callback");
            return;
        }

        if ((url == null) || url.equals("")) {
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if (this.mWebView == null) {
            this.outputServerClientLog("openCBUrl with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;

        }

        if (mStartCBCallback != null || mAssignControlCallback != null || mSelectToolCallback != null ||
                mJoinCBCallback != null ||
                mStopCBCallback != null || mRequestStopCBCallback != null) {
            this.outputServerClientLog("openCBUrl failed, other operation in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        // evaluateJavascript needs API 19; below that the call cannot be made, and the callback
        // fails with INVALID_PARAM.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String urlStr = JSONObject.quote(url);
            final String openUrlJS = "window.openCB("+urlStr+");";
            this.mWebView.evaluateJavascript(openUrlJS,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String error) {
                            if (error == null) {
                                return;
                            }

                            CBErrorCode ecode = CBErrorCode.UNKOWN_ERROR;
                            try {
                                ecode = CBErrorCode.valueOf(Integer.parseInt(error));
                            }catch(NumberFormatException e) {
                                Log.e("webview","parse error code error");
                                callback.onFailed(CBErrorCode.UNKOWN_ERROR);
                                return;
                            }
                            // PENDING_CALL is not treated specially here, so it reaches onFailed
                            // like any other non-zero code.
                            if (ecode == CBErrorCode.NO_ERROR) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed(ecode);
                            }
                        }
                    });
        }else{
            this.outputServerClientLog("openCBUrl failed with android SDK doesn't support webview executeJavascript");
            callback.onFailed(CBErrorCode.INVALID_PARAM);
        }
    }

    /**
     * Asks the page to hand control to the given roster id. The callback is stored as the pending
     * assign operation until the evaluateJavascript value arrives; no bridge message type settles
     * it. On success the new controller is recorded before onSuccess runs.
     */
    @Override
    public void assignControl(String rosterId, ApiCallback callback) {
        outputServerClientLog("assignControl rosterId="+rosterId);
        if (callback == null) {
            outputServerClientLog("assignControl invalid callback");
            return;
        }

        if (rosterId == null || rosterId.equals("")) {
            callback.onFailed(CBErrorCode.INVALID_PARAM);
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("assignControl with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if (mStartCBCallback != null || mAssignControlCallback != null || mSelectToolCallback != null ||
                mJoinCBCallback != null ||
                mStopCBCallback != null || mRequestStopCBCallback != null) {
            outputServerClientLog("assignControl failed, other operation in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        mAssignControlCallback = callback; //  callback should null after handle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // escaped as a JS string literal so the roster id cannot break out of the call
            String rosterIdParam = JSONObject.quote(rosterId);
            String assignCmd = "window.assignCBControl(" + rosterIdParam + ");";
            mWebView.evaluateJavascript(assignCmd, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s == null) {
                        return;
                    }
                    // Unlike start and stop, a value that cannot be parsed is not ignored:
                    // errorCode stays UNKOWN_ERROR and the callback fails with it.
                    CBErrorCode errorCode = CBProvider.CBErrorCode.UNKOWN_ERROR;
                    try {
                        errorCode = CBErrorCode.valueOf(Integer.parseInt(s));
                    } catch (NumberFormatException ex) {
                        Log.e("webview", "parse error code error");
                    }
                    // A null field means cleanup has already settled this operation, so nothing
                    // more is done.
                    CBProvider.ApiCallback callback = mAssignControlCallback;
                    mAssignControlCallback = null;
                    if (callback == null) {
                        return;
                    }
                    if (errorCode == CBErrorCode.NO_ERROR) {
                        mCBController = rosterId;
                        callback.onSuccess();
                    } else {
                        callback.onFailed(errorCode);
                    }
                }
            });
        } else {
            outputServerClientLog("assignControl failed with android SDK doesn't support webview executeJavascript");
            mAssignControlCallback.onFailed(CBErrorCode.INVALID_PARAM);
            mAssignControlCallback = null;
        }
    }

    /**
     * Asks the page to switch its drawing tool, passing the enum's string form as a quoted
     * literal. As with assignControl, only the evaluateJavascript value settles it, and a value
     * that cannot be parsed fails with UNKOWN_ERROR.
     */
    @Override
    public void selectTool(CBToolType type, ApiCallback callback) {
        outputServerClientLog("selectTool type="+type);
        if (callback == null) {
            outputServerClientLog("selectTool invalid callback");
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("selectTool with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if (mStartCBCallback != null || mAssignControlCallback != null || mSelectToolCallback != null ||
                mJoinCBCallback != null ||
                mStopCBCallback != null || mRequestStopCBCallback != null) {
            outputServerClientLog("selectTool failed, other operation in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        mSelectToolCallback = callback; //  callback should null after handle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String typeParam = "\"" + type + "\"";
            String selectToolCmd = "window.selectCBTool(" + typeParam + ");";
            mWebView.evaluateJavascript(selectToolCmd, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s == null) {
                        return;
                    }
                    CBErrorCode errorCode = CBProvider.CBErrorCode.UNKOWN_ERROR;
                    try {
                        errorCode = CBErrorCode.valueOf(Integer.parseInt(s));

                    } catch (NumberFormatException ex) {
                        Log.e("webview", "parse error code error");
                    }
                    CBProvider.ApiCallback callback = mSelectToolCallback;
                    mSelectToolCallback = null;

                    if (callback != null) {
                        if (errorCode == CBErrorCode.NO_ERROR) {
                            callback.onSuccess();
                        } else {
                            callback.onFailed(errorCode);
                        }
                    }
                }
            });
        } else {
            outputServerClientLog("selectTool failed with android SDK doesn't support webview executeJavascript");
            mSelectToolCallback.onFailed(CBErrorCode.INVALID_PARAM);
            mSelectToolCallback = null;
        }
    }

    /**
     * Renders the WebView's current contents into a JPEG data URI, or returns null when there is
     * no WebView or it has not been laid out yet. The bitmap uses four bytes per pixel, so a 1080
     * by 1920 view needs 8,294,400 bytes for each capture.
     */
    private String getSnapshot() {

        if(this.mWebView == null)
            return null;

        int height = mWebView.getHeight();
        int width = mWebView.getWidth();
        if (width <= 0 || height <= 0)
            return null;

        // The bitmap matches the view's on-screen size, so the snapshot has the same resolution as
        // what the user sees.
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        this.mWebView.draw(canvas);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 75 keeps each string sent to the page far smaller than the raw pixel
        // data.
        bm.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet contains no quotes,
        // so the whole data URI can sit inside a double-quoted JavaScript literal in recordCB.
        String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        if((encoded == null) || encoded.length() == 0)
            return null;
        encoded = "data:image/jpeg;base64," + encoded;
        return encoded;
    }

    /**
     * Sends one snapshot to the page through window.recordCB. The returned code is only logged,
     * and a missing snapshot skips this tick without stopping the capture loop.
     */
    private void recordCB() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(this.mWebView == null)
                return;

            String screenshot = this.getSnapshot();
            if(screenshot == null)
                return;
            String recordJS = "window.recordCB(\"" + screenshot + "\");";
            this.mWebView.evaluateJavascript(recordJS,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String error) {

                            outputServerClientLog("recordCB and errorCode is " + error);
                        }
                    });

        }
        else{
            this.outputServerClientLog("recordCB failed with android SDK doesn't support webview executeJavascript");
        }
    }

    /**
     * Starts a capture loop on the main thread that sends a snapshot at once and then every 1000
     * ms until stopRecording or cleanup. It reports success at once without waiting for any
     * capture, and it does not require a started conference.
     */
    @Override
    public void startRecording(ApiCallback callback) {
        this.outputServerClientLog("startRecording");
        if (callback == null) {
            this.outputServerClientLog("startRecording invalid callback");
            return;
        }

        if(this.mWebView == null){
            this.outputServerClientLog("startRecording with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        // The handler is bound to the main looper because the WebView must be drawn and called on
        // the UI thread.
        if(this.mHandler == null) {
            this.mHandler = new Handler(Looper.getMainLooper());
        }
        if(this.mRecordRunnable == null) {
            // sends a snapshot every second until stopped
            this.mRecordRunnable = new Runnable() {
                @Override
                public void run() {
                    recordCB();
                    if(mHandler != null) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            };
        }
        // Removing before posting makes a repeated startRecording restart the single chain instead
        // of adding a second one.
        this.mHandler.removeCallbacks(this.mRecordRunnable);
        this.mHandler.postDelayed(this.mRecordRunnable, 0);
        callback.onSuccess();
    }

    /**
     * Stops the capture loop; stopping when recording never started still succeeds. The handler is
     * kept for a later startRecording, while the task is dropped and rebuilt next time.
     */
    @Override
    public void stopRecording(ApiCallback callback) {
        this.outputServerClientLog("stopRecording");
        if (callback == null) {
            this.outputServerClientLog("stopRecording invalid callback");
            return;
        }

        if(this.mWebView == null) {
            this.outputServerClientLog("stopRecording with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if(this.mHandler == null) {
            callback.onSuccess();
            return;
        }
        if(this.mRecordRunnable != null) {
            this.mHandler.removeCallbacks(this.mRecordRunnable);
            this.mRecordRunnable = null;
        }
        callback.onSuccess();
    }

    /**
     * Asks the page to end the session through window.stopCB. Only a stop that is already pending
     * blocks it, so it can run while other operations are pending. The result can come from the
     * evaluateJavascript value or from a stopCB bridge message, and mCBStarted becomes false only
     * on NO_ERROR.
     */
    @Override
    public void stopCBConference(ApiCallback callback) {
        this.outputServerClientLog("stopCBConference");
        if (callback == null) {
            this.outputServerClientLog("stopCBConference invalid callback");
            return;
        }

        if(this.mWebView == null) {
            this.outputServerClientLog("stopCBConference with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if (this.mStopCBCallback != null) {
            this.outputServerClientLog("stopCBConference failed, stop in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        this.mStopCBCallback = callback;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String stopJS = "window.stopCB();";

            this.mWebView.evaluateJavascript(stopJS,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String error) {

                            if (error == null) {
                                return;
                            }
                            // As with start, a value that cannot be parsed or a PENDING_CALL keeps
                            // the stop pending for the bridge message.
                            CBErrorCode ecode = CBErrorCode.UNKOWN_ERROR;
                            try {
                                ecode = CBErrorCode.valueOf(Integer.parseInt(error));
                            }catch(NumberFormatException e) {
                                Log.e("webview","parse error code error");
                                return;
                            }
                            if (ecode == CBErrorCode.PENDING_CALL) {
                                return;
                            }
                            ApiCallback callback = null;
                            if (mStopCBCallback != null) {
                                callback = mStopCBCallback;
                                mStopCBCallback = null;
                            }
                            if (ecode == CBErrorCode.NO_ERROR) {
                                mCBStarted = false;
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailed(ecode);
                                }
                            }
                        }
                    });
        }else{
            this.outputServerClientLog("stopCBConference failed with android SDK doesn't support webview executeJavascript");
            this.mStopCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
            this.mStopCBCallback = null;
        }
    }


    /**
     * Runs the same flow as stopCBConference, but calls window.requestStopCB, keeps its own
     * pending field and is settled by the requestStopCB bridge message type.
     */
    @Override
    public void requestStopCBConference(ApiCallback callback) {
        this.outputServerClientLog("requestStopCBConference");
        if (callback == null) {
            this.outputServerClientLog("requestStopCBConference invalid callback");
            return;
        }

        if(this.mWebView == null) {
            this.outputServerClientLog("requestStopCBConference with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if (this.mRequestStopCBCallback != null) {
            this.outputServerClientLog("requestStopCBConference failed, request stop in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        this.mRequestStopCBCallback = callback;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String stopJS = "window.requestStopCB();";

            this.mWebView.evaluateJavascript(stopJS,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String error) {

                            if (error == null) {
                                return;
                            }
                            CBErrorCode ecode = CBErrorCode.UNKOWN_ERROR;
                            try {
                                ecode = CBErrorCode.valueOf(Integer.parseInt(error));
                            }catch(NumberFormatException e) {
                                Log.e("webview","parse error code error");
                                return;
                            }
                            if (ecode == CBErrorCode.PENDING_CALL) {
                                return;
                            }
                            ApiCallback callback = null;
                            if (mRequestStopCBCallback != null) {
                                callback = mRequestStopCBCallback;
                                mRequestStopCBCallback = null;
                            }
                            if (ecode == CBErrorCode.NO_ERROR) {
                                mCBStarted = false;
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailed(ecode);
                                }
                            }
                        }
                    });
        }else{
            this.outputServerClientLog("requestStopCBConference failed with android SDK doesn't support webview executeJavascript");
            this.mRequestStopCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
            this.mRequestStopCBCallback = null;
        }
    }

    /**
     * Returns an empty string before any start or join has stored a config; after that it returns
     * the config's dsId as stored, which may itself be null.
     */
    @Override
    public String getDsId() {
        if(this.mCBConfig != null)
            return this.mCBConfig.dsId;
        else
            return "";
    }

    @Override
    public WebView getWebView() {
        return this.mWebView;
    }

    @Override
    public String getCBController() {
        return this.mCBController;
    }

    /**
     * Makes the WebView focusable and gives it focus when the local roster id is the controller,
     * so local input reaches the page; otherwise it removes focus. A null config, WebView or
     * controller leaves focus unchanged.
     */
    private void checkToSetFocusable(String controller) {
        if( ( mCBConfig == null ) || ( mWebView == null ) || ( controller == null)) {
            return;
        }
        if ( mCBConfig.tpConfig.rosterId.equals(controller) ) {
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);
            mWebView.requestFocus();
            mWebView.requestFocusFromTouch();
        } else {
            mWebView.setFocusable(false);
            mWebView.setFocusableInTouchMode(false);
            mWebView.clearFocus();
        }
    }

    /**
     * Handles one message from the page; it runs on the main thread because JSBridgeCallback posts
     * it there. Status, connection, error, controller, open-URL and tool messages are passed to
     * the listener, and after cleanup, when the listener is null, they are dropped. The startCB,
     * joinCB, stopCB and requestStopCB types settle the matching pending callback.
     */
    public void checkJSCallback(JSONObject message) {
        if( message == null )
        {
            outputServerClientLog("empty message from webview");
            return;
        }

        // optString gives an empty string for a missing type, which matches no branch and is
        // logged as unhandled; missing numeric fields read as 0 through optInt.
        String msgType = message.optString("type");
        if( msgType.equals("cbStatus")) {
            CBStatus cbStatus = CBStatus.valueOf(message.optInt("status"));
            if( mCBProviderCallback != null ) {
                mCBProviderCallback.onCBStatusNotification(this, cbStatus);
            }
        }
        else if( msgType.equals("cbConnecting")) {
            // cbConnecting reports true and cbConnected reports false to the same listener method.
            if( mCBProviderCallback != null ) {
                mCBProviderCallback.onCBConnectionNotification(this, true);
            }
        }
        else if( msgType.equals("cbConnected")) {
            if( mCBProviderCallback != null ) {
                mCBProviderCallback.onCBConnectionNotification(this, false);
            }
        }
        else if( msgType.equals("cbError")) {
            CBErrorCode errCode = CBErrorCode.valueOf(message.optInt("code"));
            if( mCBProviderCallback != null ) {
                mCBProviderCallback.onCBErrorNotification(this, errCode);
            }
        }
        else if( msgType.equals("cbControllerChanged")) {
            // The controller field is updated before the focus change and the listener call, so
            // getCBController already returns the new id inside that notification.
            String rosterId = message.optString("rosterId");
            mCBController = rosterId;
            checkToSetFocusable(rosterId);
            if( mCBProviderCallback != null ) {
                mCBProviderCallback.onCBControllerNotification(this, rosterId);
            }
        }
        else if( msgType.equals("cbOpenUrl")) {
            if( mCBProviderCallback != null ) {
                mCBProviderCallback.onCBOpenUrl(this);
            }
        }
        else if( msgType.equals("cbSwitchTool")) {
            // An empty tool value is ignored entirely, while a non-empty value other than PEN,
            // ARROW or ERASER is reported as NONE.
            String toolType = message.optString("tool");
            if( !toolType.isEmpty() ) {
                CBToolType cbToolType = CBToolType.NONE;
                if( toolType.equals("PEN") ) {
                    cbToolType = CBToolType.PEN;
                }
                else if( toolType.equals("ARROW") ) {
                    cbToolType = CBToolType.ARROW;
                }
                else if( toolType.equals("ERASER") ) {
                    cbToolType = CBToolType.ERASER;
                }
                if( mCBProviderCallback != null ) {
                    mCBProviderCallback.onCBSwitchTool(this, cbToolType);
                }
            }
        }
        else if( msgType.equals("startCB")) {
            // Settles a start that the evaluateJavascript value left pending, for example after a
            // PENDING_CALL; a start already settled there finds the field null and is skipped.
            CBErrorCode errorCode = CBErrorCode.valueOf(message.optInt("code"));
            if (errorCode != CBProvider.CBErrorCode.PENDING_CALL && mStartCBCallback != null) {
                CBProvider.ApiCallback callback = mStartCBCallback;
                mStartCBCallback = null;
                if (errorCode == CBErrorCode.NO_ERROR) {
                    mCBStarted = true;
                    callback.onSuccess();
                } else {
                    mCBStarted = false;
                    callback.onFailed(errorCode);
                }
            }
        }
        else if( msgType.equals("joinCB")) {
            // Unlike the startCB branch, any non-pending join result is handled here, and
            // mCBStarted is never changed by a join.
            CBErrorCode ecode = CBErrorCode.valueOf(message.optInt("code"));

            if (ecode == CBErrorCode.PENDING_CALL) {
                return;
            }
            ApiCallback callback = null;
            if (mJoinCBCallback != null) {
                callback = mJoinCBCallback;
                mJoinCBCallback = null;
            }
            if (ecode == CBErrorCode.NO_ERROR) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onFailed(ecode);
                }
            }
        }
        else if( msgType.equals("stopCB")) {
            CBErrorCode errorCode = CBErrorCode.valueOf(message.optInt("code"));
            // Settles a pending stop the same way the evaluateJavascript path does; mCBStarted
            // changes only on NO_ERROR.
            if (errorCode != CBProvider.CBErrorCode.PENDING_CALL && mStopCBCallback != null) {
                CBProvider.ApiCallback callback = mStopCBCallback;
                mStopCBCallback = null;
                if (errorCode == CBErrorCode.NO_ERROR) {
                    mCBStarted = false;
                    callback.onSuccess();
                } else {
                    callback.onFailed(errorCode);
                }
            }
        }
        else if( msgType.equals("requestStopCB")) {
            CBErrorCode errorCode = CBErrorCode.valueOf(message.optInt("code"));
            if (errorCode != CBProvider.CBErrorCode.PENDING_CALL && mRequestStopCBCallback != null) {
                CBProvider.ApiCallback callback = mRequestStopCBCallback;
                mRequestStopCBCallback = null;
                if (errorCode == CBErrorCode.NO_ERROR) {
                    mCBStarted = false;
                    callback.onSuccess();
                } else {
                    callback.onFailed(errorCode);
                }
            }
        }
        else {
            outputServerClientLog("unhandle message type from webview:" + msgType);
        }
    }

    /**
     * Object exposed to the page as window.androidWebView. Its JavascriptInterface method is
     * called on a WebView background thread, so every message is handed to the main looper, where
     * the evaluateJavascript callbacks also run, keeping all access to the pending fields on one
     * thread.
     */
    public class JSBridgeCallback {
        private MXCBProvider mCBProvider;
        private Handler      mHandler;
        public  JSBridgeCallback(MXCBProvider cbProvider) {
            this.mCBProvider = cbProvider;
            this.mHandler = new Handler(Looper.getMainLooper());
        }
        @JavascriptInterface
        public void asyncCallback(String info)
        {
            try {
                // The text is parsed before posting, so a malformed payload is dropped here with a
                // stack trace and never reaches checkJSCallback.
                final JSONObject msgObj = new JSONObject(info);
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCBProvider.checkJSCallback(msgObj);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
