package com.velvanix.rambala;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.yandex.metrica.AppMetricaDeviceIDListener;
import com.yandex.metrica.YandexMetrica;

public class MainActivity extends AppCompatActivity {

    //region константы для проги с адвайзером\

    public static final int FAST_ERROR_INTERNET = 2;
    public static final int FAST_ERROR_LOADING = 3;

    public static final String FAST_KEY_URL_RESTRICTED = "http://RESTRICTED/";
    public static final String FAST_KEY_MONEY = "money";
    public static final String FAST_KEY_MAIN = "main";

    public static final String FAST_FIREBASE_SPLASH_URL = "splash_url";
    public static final String FAST_FIREBASE_TASK_URL = "task_url";
    public static final String FAST_FIREBASE_TASK_URL_VERSION = "task_url_version";
    public static final int FAST_FIREBASE_TASK_URL_DEFAULT_VERSION = 0;
    public static final String FAST_FIREBASE_RESTRICTED_URL ="restricted_url" ;

    public static final String FAST_DEFAULT_STRING_VALUE = "";
    public static final String FAST_START_URL = "ddddddddddd";
    public static final String FAST_OVERRIDE_LOADING = "ssssssssss";
    public static final boolean FAST_OVERRIDE_LOADING_DEFAULT = true;

    public static final String FAST_TRACKER_PARAMETER_NAME_INSTALL_REFERRER = "refer";
    public static final String FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID = "metr";
    public static final String FAST_TRACKER_PARAMETER_NAME_APP_PACKAGE = "app_package";
    public static final String FAST_TRACKER_PARAMETER_NAME_TRACKING_METHOD= "tracking_method";

    public static final String FAST_TRACKER_PARAMETERS_PROCESSED = "aaaaaaaa";

    public static final String FAST_TRACKER_PARAMETER_TRACKING_METHOD_TRACKER = "tracker";
    public static final String FAST_TRACKER_PARAMETER_TRACKING_METHOD_APPLICATION = "application";

    public static final String FAST_SIGNAL_TAG_USER_TYPE = "user_type";
    public static final String FAST_SIGNAL_TAG_USER_TYPE_RESTRICTED = "restricted";
    public static final String FAST_SIGNAL_TAG_USER_TYPE_BLACK = "black";
    public static final String FAST_SIGNAL_TAG_USER_TYPE_WHITE = "white";





    public static final int FAST_PICK_FROM_GALLERY = 1;

    public static final int FAST_BACK_BUTTON_DELAY = 2500;
    //endregion


    //region Переменные для проги с адвайзером

    String fastSplashPage;
    String fastTaskPage;
    String fastRestrictedPage;
    int fastTaskUrlDBVersion;

    String fastInstallReferrer;
    String fastAppmetricaDeviceId;
    String trackingMethod;

    SharedPreferences fastSharedPreferences;

    WebView fastWebView;
    TextView fastTVError;
    ProgressBar fastProgressBar;
    Button fastBtnRefresh;

    public ValueCallback<Uri[]> fastUploadCallback;

    FirebaseDatabase fastFirebase;

    boolean fastBackPressedAlready;

    //endregion



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_main);

        fastFullInitialize();

        if (fastSharedPreferences.getString(FAST_SIGNAL_TAG_USER_TYPE,FAST_DEFAULT_STRING_VALUE).equals(FAST_SIGNAL_TAG_USER_TYPE_RESTRICTED))
            fastGoWhite();
        fastPreloadPage();
    }

    private void fastFullInitialize() {
        fastProgressBar = findViewById(R.id.progressBarFast);
        fastTVError = findViewById(R.id.tvFastError);
        fastBtnRefresh = findViewById(R.id.btnFastRefresh);

        fastBtnRefresh.setOnClickListener(v -> fastLoadPage());

        fastFirebase = FirebaseDatabase.getInstance();
        fastSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        fastInstallReferrer = fastSharedPreferences.getString(FAST_TRACKER_PARAMETER_NAME_INSTALL_REFERRER, FAST_DEFAULT_STRING_VALUE);
        fastAppmetricaDeviceId = fastSharedPreferences.getString(FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, FAST_DEFAULT_STRING_VALUE);
        trackingMethod = FAST_TRACKER_PARAMETER_TRACKING_METHOD_TRACKER;

        fastInitializeWebView();
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        YandexMetrica.getReporter(this, FastApplication.FAST_YANDEX_APPMETRICA_API_KEY).pauseSession();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.getReporter(this, FastApplication.FAST_YANDEX_APPMETRICA_API_KEY).resumeSession();
    }

    private void fastInitializeWebView() {
        fastWebView = findViewById(R.id.webViewFast);

        WebSettings fastWS = fastWebView.getSettings();
        fastWS.setJavaScriptEnabled(true);
        fastWS.setSupportZoom(false);
        fastWS.setAllowFileAccess(true);
        fastWS.setAllowContentAccess(true);
        fastWS.setDomStorageEnabled(true);

        fastWebView.setWebViewClient(new AdvisorWebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(fastWebView, true);

        fastWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (fastUploadCallback != null) {
                    fastUploadCallback.onReceiveValue(null);
                    fastUploadCallback = null;
                }
                fastUploadCallback = filePathCallback;
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Pick image"), FAST_PICK_FROM_GALLERY);
                } catch (ActivityNotFoundException e) {
                    fastUploadCallback = null;
                    Toast.makeText(getApplicationContext(), R.string.fast_upload_fail, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Pick image"), FAST_PICK_FROM_GALLERY);
            }
        });
    }

    private void fastGoWhite() {
        startActivity(new Intent(getApplicationContext(), FastLogInActivity.class));
        finish();
    }

    private void fastShowErrorScreen(int error) {
        fastWebView.setVisibility(View.GONE);
        fastBtnRefresh.setVisibility(View.VISIBLE);
        switch (error){
            case FAST_ERROR_INTERNET:
                fastTVError.setText(R.string.fast_no_inet);
                break;
            case FAST_ERROR_LOADING:
                fastTVError.setText(R.string.fast_loading_page_fail);
                break;
        }
        if (fastProgressBar.getVisibility() != View.GONE)
            fastProgressBar.setVisibility(View.GONE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean fastGetConnected(){
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm.getActiveNetworkInfo() != null)
            connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        if (!connected)
            fastShowErrorScreen(FAST_ERROR_INTERNET);
        return connected;
    }

    private void fastPreloadPage() {
        if (!fastSharedPreferences.getBoolean(FAST_TRACKER_PARAMETERS_PROCESSED,false)) {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            fastInstallReferrer = response.getInstallReferrer();
                        } catch (RemoteException e) {
                        }
                    referrerClient.endConnection();
                    fastSharedPreferences.edit().putString(FAST_TRACKER_PARAMETER_NAME_INSTALL_REFERRER, fastInstallReferrer).apply();

                    YandexMetrica.requestAppMetricaDeviceID(new AppMetricaDeviceIDListener() {
                        @Override
                        public void onLoaded(@Nullable String s) {
                            fastAppmetricaDeviceId = s != null ? s : FAST_DEFAULT_STRING_VALUE;
                            SharedPreferences.Editor e = fastSharedPreferences.edit();
                            e.putBoolean(FAST_TRACKER_PARAMETERS_PROCESSED,true);
                            e.putString(FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID,fastAppmetricaDeviceId);
                            e.apply();
                            fastLoadPage();
                        }

                        @Override
                        public void onError(@NonNull AppMetricaDeviceIDListener.Reason reason) {
                            fastAppmetricaDeviceId = FAST_DEFAULT_STRING_VALUE;
                            fastSharedPreferences.edit().putBoolean(FAST_TRACKER_PARAMETERS_PROCESSED,true).apply();
                            fastLoadPage();
                        }
                    });
                }
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } else
            fastLoadPage();
    }

    private void fastLoadPage() {
        if (fastGetConnected()) {
            fastFirebase.getReference().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    fastSplashPage = snapshot.child(FAST_FIREBASE_SPLASH_URL).getValue(String.class);
                    fastTaskPage = snapshot.child(FAST_FIREBASE_TASK_URL).getValue(String.class);
                    fastRestrictedPage = snapshot.child(FAST_FIREBASE_RESTRICTED_URL).getValue(String.class);
                    Integer version = snapshot.child(FAST_FIREBASE_TASK_URL_VERSION).getValue(Integer.class);
                    fastTaskUrlDBVersion = version != null ? version : FAST_FIREBASE_TASK_URL_DEFAULT_VERSION;

                    fastContinuePageLoading();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    fastShowErrorScreen(FAST_ERROR_LOADING);
                }
            });

        }
    }

    private void fastContinuePageLoading() {

        if (fastSharedPreferences.getInt(FAST_FIREBASE_TASK_URL_VERSION, FAST_FIREBASE_TASK_URL_DEFAULT_VERSION) != fastTaskUrlDBVersion){
            SharedPreferences.Editor e = fastSharedPreferences.edit();
            e.putInt(FAST_FIREBASE_TASK_URL_VERSION,fastTaskUrlDBVersion);
            e.putBoolean(FAST_OVERRIDE_LOADING,true);
            e.apply();
        }


        String currentAgentPage = fastSharedPreferences.getString(FAST_START_URL,FAST_DEFAULT_STRING_VALUE);
        if (!fastSharedPreferences.getBoolean(FAST_OVERRIDE_LOADING,FAST_OVERRIDE_LOADING_DEFAULT) && !currentAgentPage.equals(FAST_DEFAULT_STRING_VALUE)){
            if (Looper.myLooper() == Looper.getMainLooper()) {
                fastWebView.loadUrl(currentAgentPage);
            } else
                fastWebView.post(() -> {
                    fastWebView.loadUrl(currentAgentPage);
                });

        } else
            if (fastSplashPage != null) {
                if (Looper.myLooper() == Looper.getMainLooper())
                    fastWebView.loadUrl(fastSplashPage);
                else
                    fastWebView.post(() -> {
                        fastWebView.loadUrl(fastSplashPage);
                    });

            } else
                fastShowErrorScreen(FAST_ERROR_LOADING);
    }

    class AdvisorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            fastSharedPreferences.edit().putString(FAST_START_URL, url).apply();
            if (fastProgressBar.getVisibility() != View.GONE)
                fastProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (fastProgressBar.getVisibility() != View.GONE)
                fastProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            fastBtnRefresh.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!fastGetConnected())
                return true;
            if (url.equalsIgnoreCase(FAST_KEY_URL_RESTRICTED)) {
                OneSignal.sendTag(FAST_SIGNAL_TAG_USER_TYPE,FAST_SIGNAL_TAG_USER_TYPE_RESTRICTED);
                fastSharedPreferences.edit().putString(FAST_SIGNAL_TAG_USER_TYPE, FAST_SIGNAL_TAG_USER_TYPE_RESTRICTED).apply();
                registerRestrictedUserAndFinishActivity();
                return true;
            } else
                if (fastSharedPreferences.getBoolean(FAST_OVERRIDE_LOADING, FAST_OVERRIDE_LOADING_DEFAULT)) {
                if (url.contains(FAST_KEY_MAIN)) {
                    OneSignal.sendTag(FAST_SIGNAL_TAG_USER_TYPE, FAST_SIGNAL_TAG_USER_TYPE_WHITE);
                    fastSharedPreferences.edit().putString(FAST_SIGNAL_TAG_USER_TYPE, FAST_SIGNAL_TAG_USER_TYPE_WHITE).apply();
                    fastGoWhite();
                    return true;
                }
                else
                    if (url.contains(FAST_KEY_MONEY)) {
                        if (fastSharedPreferences.getString(FAST_SIGNAL_TAG_USER_TYPE,FAST_DEFAULT_STRING_VALUE).equals(FAST_SIGNAL_TAG_USER_TYPE_WHITE)){
                            trackingMethod = FAST_TRACKER_PARAMETER_TRACKING_METHOD_APPLICATION;
                            shouldOverrideUrlLoading(view, FAST_KEY_URL_RESTRICTED);
                        } else {
                            OneSignal.sendTag(FAST_SIGNAL_TAG_USER_TYPE, FAST_SIGNAL_TAG_USER_TYPE_BLACK);
                            fastSharedPreferences.edit().putString(FAST_SIGNAL_TAG_USER_TYPE, FAST_SIGNAL_TAG_USER_TYPE_BLACK).apply();
                            if (fastTaskPage != null) {
                                fastSharedPreferences.edit().putBoolean(FAST_OVERRIDE_LOADING, false).apply();
                                view.loadUrl(fastReplaceTrackerParamsInURL(fastTaskPage));
                            } else
                                fastShowErrorScreen(FAST_ERROR_LOADING);
                        }
                        return true;
                    }
            }
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        if (fastWebView.canGoBack())
            fastWebView.goBack();
        else {
            if (fastBackPressedAlready) {
                super.onBackPressed();
                return;
            }
            this.fastBackPressedAlready = true;
            Toast.makeText(this, getString(R.string.fast_back), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> fastBackPressedAlready = false, FAST_BACK_BUTTON_DELAY);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FAST_PICK_FROM_GALLERY) {
                if (fastUploadCallback == null) return;
                fastUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                fastUploadCallback = null;
            }
        } else
            Toast.makeText(this, R.string.fast_upload_fail, Toast.LENGTH_LONG).show();
    }


    private void registerRestrictedUserAndFinishActivity() {

        if (fastRestrictedPage == null) {
            fastGoWhite();
            return;
        }
        String urlToPrepare = fastReplaceTrackerParamsInURL(fastRestrictedPage);

        RequestQueue rq = Volley.newRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.GET, urlToPrepare, response -> { rq.stop(); fastGoWhite(); }, error -> { rq.stop(); fastGoWhite(); });
        rq.add(sr);

    }

    // Подставляет значения параметров трекера вместо их текущих значений в URL
    private String fastReplaceTrackerParamsInURL(String url) {

        Uri uri = Uri.parse(url);
        String installReferrerVariable = uri.getQueryParameter(FAST_TRACKER_PARAMETER_NAME_INSTALL_REFERRER);
        if (installReferrerVariable!=null && !fastInstallReferrer.equals(FAST_DEFAULT_STRING_VALUE))
            url = url.replace(installReferrerVariable, Uri.encode(fastInstallReferrer.replaceAll("&",",")));

        String appmetricaDeviceIdVariable = uri.getQueryParameter(FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID);
        if (appmetricaDeviceIdVariable!=null && !fastAppmetricaDeviceId.equals(FAST_DEFAULT_STRING_VALUE))
            url = url.replace(appmetricaDeviceIdVariable,fastAppmetricaDeviceId);

        String appPackageVariable = uri.getQueryParameter(FAST_TRACKER_PARAMETER_NAME_APP_PACKAGE);
        if (appPackageVariable!=null)
            url = url.replace(appPackageVariable, getApplicationContext().getPackageName());

        String trackingMethodVariable = uri.getQueryParameter(FAST_TRACKER_PARAMETER_NAME_TRACKING_METHOD);
        if (trackingMethodVariable!=null)
            url = url.replace(trackingMethodVariable, trackingMethod);

        return url;
    }
}
