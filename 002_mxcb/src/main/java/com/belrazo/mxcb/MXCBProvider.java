package com.belrazo.mxcb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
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

public class MXCBProvider  extends CBProvider {

    private static final String TAG = MXCBProvider.class.getSimpleName();
    private void outputServerClientLog(String log) {
        MXTracer.outputServerLog(TAG, log);
    }

    private void outputClientLog(String log) {
        MXTracer.outputNativeLog(TAG, MXLogLevel.Info, log);
    }

    private Context mContext;
    private MXCBConfConfig mCBConfig;
    private WebView mWebView;
    private int mBrandColor;
    private String mName;
    private String mCBUrl;
    private CBProvider.ApiCallback mStartCBCallback;
    private CBProvider.ApiCallback mAssignControlCallback;
    private CBProvider.ApiCallback mSelectToolCallback;
    private CBProvider.ApiCallback mStopCBCallback;
    private CBProvider.ApiCallback mRequestStopCBCallback;
    private Handler mHandler;
    private Runnable mRecordRunnable;
    private Boolean mCBStarted;
    private String mCBController;
    private CBProvider.OnCBEventListener mCBProviderCallback;
    private JSBridgeCallback mJSBridgeCallback;

    public MXCBProvider(Context context, CBProvider.OnCBEventListener listener) {
        mContext = context;
        mWebView = null;
        mCBStarted = false;
        mCBController = "";

        mCBProviderCallback = listener;
    }

    @Override
    public void init(String self_name, int brandColor) {
        mName = self_name;
        mBrandColor = brandColor;
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = new WebView(mContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);

        mJSBridgeCallback = new JSBridgeCallback(this);
        mWebView.addJavascriptInterface(mJSBridgeCallback, "androidWebView");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebChromeClient m_chromeClient = new WebChromeClient(){
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    if (isConferenceOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        outputServerClientLog("permission request denied for origin " + request.getOrigin());
                        request.deny();
                    }
                }
            };
            mWebView.setWebChromeClient(m_chromeClient);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("webview", "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("webview", "onPageFinished");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String brandColorRgb = String.format("#%06X", (0xFFFFFF & mBrandColor));
                    brandColorRgb = '"' + brandColorRgb + '"';
                    // escaped as a JS string literal so the user name cannot break out of the call
                    String userName = JSONObject.quote(String.valueOf(mName));
                    String meetId = '"' + mCBConfig.tpConfig.meetId + '"';
                    String rosterId = '"' + mCBConfig.tpConfig.rosterId + '"';
                    String serverUrl = '"' + mCBConfig.tpConfig.serverUrl + '"';
                    String token = '"' + mCBConfig.tpConfig.token + '"';
                    String cbURL = '"' + mCBUrl + '"';
                    String startCBCmd = "window.startCB(" + brandColorRgb + ", " + userName + ", " + meetId + ", " + rosterId + ", " + serverUrl + ", " + token + ", " + cbURL + ");";

                    mWebView.evaluateJavascript(startCBCmd, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (s != null) {
                                CBErrorCode errorCode = CBProvider.CBErrorCode.UNKOWN_ERROR;
                                try {
                                    errorCode  = CBErrorCode.valueOf(Integer.parseInt(s));

                                } catch (NumberFormatException ex) {
                                    Log.e("webview", "parse error code error");
                                    return;
                                }

                                if (errorCode != CBErrorCode.PENDING_CALL) {
                                    CBProvider.ApiCallback callback = mStartCBCallback;
                                    mStartCBCallback = null;
                                    if (errorCode == CBProvider.CBErrorCode.NO_ERROR) {
                                        mCBStarted = true;
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } else {
                                        mCBStarted = false;
                                        if (callback != null) {
                                            callback.onFailed(errorCode);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    outputServerClientLog("startCBConference failed with android SDK doesn't support webview executeJavascript");
                    if (mStartCBCallback != null) {
                        mStartCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
                        mStartCBCallback = null;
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
        Uri page = Uri.parse("https://" + mCBConfig.serverHost + "/");
        if (!"https".equalsIgnoreCase(origin.getScheme()) || page.getHost() == null) {
            return false;
        }
        int pagePort = page.getPort() == -1 ? 443 : page.getPort();
        int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
        return page.getHost().equalsIgnoreCase(origin.getHost()) && pagePort == originPort;
    }

    private boolean clearCBPendingApiCallbacks(CBErrorCode errorCode) {
        outputServerClientLog("clearCBPendingApiCallbacks errorCode="+errorCode);
        CBProvider.ApiCallback startCBCallback = mStartCBCallback;
        CBProvider.ApiCallback assignControlCallback = mAssignControlCallback;
        CBProvider.ApiCallback selectToolCallback = mSelectToolCallback;
        CBProvider.ApiCallback stopCBCallback = mStopCBCallback;
        CBProvider.ApiCallback mRequestStopCBCallback = this.mRequestStopCBCallback;
        boolean bRet = false;
        mStartCBCallback = null;
        mAssignControlCallback = null;
        mSelectToolCallback = null;
        mStopCBCallback = null;
        this.mRequestStopCBCallback = null;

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
        if (mRequestStopCBCallback != null) {
            mRequestStopCBCallback.onSuccess();
            mCBStarted = false;
            bRet = true;
        }
        outputServerClientLog("clearCBPendingApiCallbacks bRet="+bRet);
        return bRet;
    }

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

        if (mStartCBCallback != null || mAssignControlCallback != null || mSelectToolCallback != null ||
                mStopCBCallback != null || mRequestStopCBCallback != null) {
            outputServerClientLog("startCBConference failed, other operation in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        mCBConfig = config;
        mCBController = config.tpConfig.rosterId;

        mStartCBCallback = callback; //  callback should null after handle
        mCBUrl = url;  // save cb url
        String targetPage = "https://" + config.serverHost + "/client/web/cb/cbwebview.html";
        // load page
        mWebView.loadUrl(targetPage);
    }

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
                    CBErrorCode errorCode = CBProvider.CBErrorCode.UNKOWN_ERROR;
                    try {
                        errorCode = CBErrorCode.valueOf(Integer.parseInt(s));
                    } catch (NumberFormatException ex) {
                        Log.e("webview", "parse error code error");
                        return;
                    }
                    if (errorCode == CBErrorCode.NO_ERROR) {
                        mCBController = rosterId;
                        mAssignControlCallback.onSuccess();
                    } else {
                        mAssignControlCallback.onFailed(errorCode);
                    }
                    mAssignControlCallback = null;
                }
            });
        } else {
            outputServerClientLog("assignControl failed with android SDK doesn't support webview executeJavascript");
            mAssignControlCallback.onFailed(CBErrorCode.INVALID_PARAM);
            mAssignControlCallback = null;
        }
    }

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
                        return;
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

    private String getSnapshot() {
        if (mWebView == null) {
            return  null;
        }
        int h= mWebView.getHeight();
        int w= mWebView.getWidth();

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bm);
        mWebView.draw(bigcanvas);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String result = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        if (result == null || result.length() == 0) {
            return null;
        }
        return "data:image/jpeg;base64," + result;
    }

    private void recordCB() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mWebView == null) {
                return;
            }

            String snapshot = getSnapshot();
            if (snapshot == null) {
                return;
            }
            String param = '\"' + snapshot + '\"';
            String recordCmd = "window.recordCB(" + param + ");";
            mWebView.evaluateJavascript(recordCmd, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    outputServerClientLog("recordCB and errorCode is " + s);
                }
            });
        } else {
            outputServerClientLog("recordCB failed with android SDK doesn't support webview executeJavascript");
        }
    }

    @Override
    public void startRecording(ApiCallback callback) {
        outputServerClientLog("startRecording");
        if (callback == null) {
            outputServerClientLog("startRecording invalid callback");
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("startRecording with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        if (mRecordRunnable == null) {
            mRecordRunnable = new Runnable() {
                @Override
                public void run() {
                    recordCB();
                    if (mHandler != null) {
                        mHandler.postDelayed(this, 1000);
                    }

                }
            };
        }
        mHandler.postDelayed(mRecordRunnable, 0);
        callback.onSuccess();
    }

    @Override
    public void stopRecording(ApiCallback callback) {
        outputServerClientLog("stopRecording");
        if (callback == null) {
            outputServerClientLog("stopRecording invalid callback");
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("stopRecording with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        if (mHandler == null) {
            callback.onSuccess();
            return;
        }

        if (mRecordRunnable != null) {
            mHandler.removeCallbacks(mRecordRunnable);
            mRecordRunnable = null;
        }
        callback.onSuccess();
    }

    @Override
    public void stopCBConference(ApiCallback callback) {
        outputServerClientLog("stopCBConference");
        if (callback == null) {
            outputServerClientLog("stopCBConference invalid callback");
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("stopCBConference with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        if (mStopCBCallback != null) {
            outputServerClientLog("stopCBConference failed, stop in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        mStopCBCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String stopCmd = "window.stopCB();";
            mWebView.evaluateJavascript(stopCmd, new ValueCallback<String>() {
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
                        return;
                    }

                    if (errorCode != CBErrorCode.PENDING_CALL) {
                        CBProvider.ApiCallback callback = mStopCBCallback;
                        mStopCBCallback = null;

                        if (callback != null) {
                            if (errorCode == CBErrorCode.NO_ERROR) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed(errorCode);
                            }
                        }
                    }
                }
            });
        } else {
            outputServerClientLog("stopCBConference failed with android SDK doesn't support webview executeJavascript");
            mStopCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
            mStopCBCallback = null;
        }
    }

    @Override
    public void requestStopCBConference(ApiCallback callback) {
        outputServerClientLog("requestStopCBConference");
        if (callback == null) {
            outputServerClientLog("requestStopCBConference invalid callback");
            return;
        }

        if (mWebView == null) {
            outputServerClientLog("requestStopCBConference with mWebView == null");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        if (mRequestStopCBCallback != null) {
            outputServerClientLog("requestStopCBConference failed, request stop in progress");
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        mRequestStopCBCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String stopCmd = "window.requestStopCB();";
            mWebView.evaluateJavascript(stopCmd, new ValueCallback<String>() {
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
                        return;
                    }

                    if (errorCode != CBErrorCode.PENDING_CALL) {
                        CBProvider.ApiCallback callback = mRequestStopCBCallback;
                        mRequestStopCBCallback = null;

                        if (callback != null) {
                            if (errorCode == CBErrorCode.NO_ERROR) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed(errorCode);
                            }
                        }
                    }
                }
            });
        } else {
            outputServerClientLog("requestStopCBConference failed with android SDK doesn't support webview executeJavascript");
            mRequestStopCBCallback.onFailed(CBErrorCode.INVALID_PARAM);
            mRequestStopCBCallback = null;
        }
    }

    @Override
    public String getDsId() {
        if (mCBConfig != null) {
            return mCBConfig.dsId;
        }
        return "";
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public String getCBController() {
        return mCBController;
    }

    private void checkToSetFocusable(String rosterId) {
        if (mCBConfig == null || mWebView == null || rosterId == null) {
            return;
        }
        // check whether we need to set focusable
        if (mCBConfig.tpConfig.rosterId.equals(rosterId)) {
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);
            mWebView.requestFocus();
            mWebView.requestFocusFromTouch();
        }
        else {
            mWebView.setFocusable(false);
            mWebView.setFocusableInTouchMode(false);
            mWebView.clearFocus();
        }
    }

    public void checkJSCallback(JSONObject message) {
        if (message == null) {
           outputServerClientLog("empty message from webview");
            return;
        }

        String type = message.optString("type");
        if (type.equals("cbStatus")) {
            CBProvider.CBStatus status = CBProvider.CBStatus.valueOf(message.optInt("status"));
            if (mCBProviderCallback != null) {
                mCBProviderCallback.onCBStatusNotification(this, status);
            }
        } else if (type.equals("cbConnecting")) {
            if (mCBProviderCallback != null) {
                mCBProviderCallback.onCBConnectionNotification(this, true);
            }
        } else if (type.equals("cbConnected")) {
            if (mCBProviderCallback != null) {
                mCBProviderCallback.onCBConnectionNotification(this, false);
            }
        } else if (type.equals("cbError")) {
            CBProvider.CBErrorCode errorCode = CBProvider.CBErrorCode.valueOf(message.optInt("code"));
            if (mCBProviderCallback != null) {
                mCBProviderCallback.onCBErrorNotification(this, errorCode);
            }
        } else if (type.equals("cbControllerChanged")) {
            String rosterId = message.optString("rosterId");
            mCBController = rosterId;
            checkToSetFocusable(rosterId);
            if (mCBProviderCallback != null) {
                mCBProviderCallback.onCBControllerNotification(this, rosterId);
            }
        } else if (type.equals("startCB")) {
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
        } else if (type.equals("stopCB")) {
            CBErrorCode errorCode = CBErrorCode.valueOf(message.optInt("code"));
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
        } else if (type.equals("requestStopCB")) {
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
        } else {
            outputServerClientLog("unhandle message type from webview:" + type);
        }
    }

    public class JSBridgeCallback {
        private MXCBProvider mCBProvider;
        private Handler mHandler;

        public JSBridgeCallback(MXCBProvider cbProvider) {
            mCBProvider = cbProvider;
            mHandler = new Handler(Looper.getMainLooper());
        }

        @JavascriptInterface
        public void asyncCallback(String msg) {
            try {
                final JSONObject msgObj = new JSONObject(msg);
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
