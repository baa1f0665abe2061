/*
 * Hosts a chat web page in a WebView and exposes native text-to-speech, speech recognition and
 * in-app purchases to that page through a JavaScript bridge. onCreate sets up the WebView and
 * loads the page only when a network is connected. Each finished page load configures the purchase
 * SDK. Page scripts call startBilling, startTalking/stopTalking and startVoice/stopVoice, and
 * voice results flow back to the page through sendVoiceInput. The textToSpeech and
 * speechRecognizer fields are shared across bridge calls and released in onDestroy.
 */
package com.midavan.chat;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Page loaded at startup, and loaded again after a purchase that leaves the unlimited_messages
     * entitlement active.
     */
    private String url = "https://chatbot.example/gpt/";
    /**
     * Replaced on each startTalking and read by stopTalking and onDestroy; volatile makes each
     * write visible to readers on other threads, since bridge methods run on a thread other than
     * the main one.
     */
    volatile TextToSpeech textToSpeech;
    /**
     * Created on the first listen and reused by every later one.
     */
    SpeechRecognizer speechRecognizer;
    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    /**
     * One intent is shared by all listens; its extras are set only once, when the recognizer is
     * first created.
     */
    final Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // All the setup below, including super.onCreate, runs only when the process list is
            // non-null; any exception inside it ends in the support toast.
            if (processes != null) {
                // Throws on an empty list; handled by the catch below
                int importance = processes.get(0).importance;
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                webView = findViewById(R.id.web_View);
                WebSettings webSettings = webView.getSettings();
                // JavaScript is required both for the page's own scripts and for the bridge
                // registered below.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAppCacheEnabled(false);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // Together with the disabled app cache, this makes every load fetch from the
                // network instead of a stored copy.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Exposes this activity's @JavascriptInterface methods to page scripts as
                // window.Android, so the page can call, for example, Android.startVoice().
                webView.addJavascriptInterface(this, "Android");
                webView.setWebViewClient(new CustomWebViewClient());
                CookieManager.getInstance().setAcceptCookie(true);
                // The third-party cookie API exists only from Lollipop on; older versions get only
                // the general setting above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                boolean isConnected = false;
                // A network counts only when it is present, available and connected; otherwise
                // only a toast is shown and no page is loaded.
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    isConnected = true;
                }
                if (isConnected) {
                    webView.loadUrl(url);
                } else {
                    Toast.makeText(MainActivity.this, "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Error, please contact our support", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            // Back steps through the WebView's history. The activity handles back only when the
            // WebView has no history.
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The result is not inspected. Whether access was granted or denied, the page receives an
     * empty voice input that ends its pending request; after a grant, a new startVoice call finds
     * the permission and listens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sendVoiceInput("");
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, so the SDK is configured again each time a page
            // finishes. startBilling depends on this having run at least once.
            Purchases.configure(new PurchasesConfiguration.Builder(MainActivity.this, "goog_REVENUECAT_API_KEY").build());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(MainActivity.this, "Try again in some minutes", Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is handed to an external app, and returning true keeps the WebView
            // on the current page, also when no installed app handles the link.
            Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }
    }

    /**
     * Called by the page with an app user id. Logs that id in, fetches offerings and, when an
     * offering keyed "Basic Messages" exists, passes its packages to doPurchase. If that offering
     * is absent, nothing further happens and no message is shown. Either SDK error shows
     * "Subscription not active".
     */
    @JavascriptInterface
    public void startBilling(String id) {
        Purchases.getSharedInstance().logIn(id, new LogInCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo, boolean created) {
                Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
                    @Override
                    public void onReceived(Offerings offerings) {
                        if (offerings.get("Basic Messages") != null) {
                            List<Package> packages = offerings
                                    .get("Basic Messages")
                                    .getAvailablePackages();
                            doPurchase(packages);
                        }
                    }

                    @Override
                    public void onError(PurchasesError error) {
                        Toast.makeText(MainActivity.this, "Subscription not active", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                Toast.makeText(MainActivity.this, "Subscription not active", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void doPurchase(List<Package> packages) {
        Package packageToPurchase = null;
        // Stops at the first non-null element, so [null, A, B] selects A.
        for (int i = 0; i < packages.size(); i++) {
            packageToPurchase = packages.get(i);
            if (packageToPurchase != null) {
                break;
            }
        }
        // Starts the store purchase flow over this activity.
        Purchases.getSharedInstance().purchasePackage(MainActivity.this, packageToPurchase, new MakePurchaseListener() {
            @Override
            public void onCompleted(@NonNull Purchase product, @NonNull PurchaserInfo purchaserInfo) {
                // Only an active "unlimited_messages" entitlement counts as success; a completed
                // purchase without it shows nothing.
                if (purchaserInfo.getEntitlements().get("unlimited_messages").isActive()) {
                    Toast.makeText(MainActivity.this, "Unlimited Messages Active", Toast.LENGTH_SHORT).show();
                    webView.loadUrl(url);
                }
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                Toast.makeText(MainActivity.this, "Subscription not active", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void startTalking(String name, String msg) {
        // A previous engine is stopped and shut down first, so a new call cuts off any speech
        // still in progress.
        stopTalking();
        // Each engine's init callback speaks through that engine, never through a newer one.
        final TextToSpeech[] engine = new TextToSpeech[1];
        // Engine setup is asynchronous; speaking waits for onInit.
        textToSpeech = engine[0] = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // If init fails, nothing is spoken and the page is not told.
                if (status != TextToSpeech.ERROR) {
                    // The id is the message hash in decimal, so "abc" hashes to 97*961 + 98*31 +
                    // 99 = 96354 and gets id "96354". Equal messages get equal ids.
                    String utteranceId = "" + msg.hashCode();
                    // QUEUE_FLUSH drops anything still queued on this engine before this message.
                    engine[0].speak(msg, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                }
            }
        });
    }

    @JavascriptInterface
    public void stopTalking() {
        // Null until the first startTalking. After a shutdown the field still holds the old
        // engine, so a repeated call stops and shuts it again.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    private void checkPermission() {
        // Runtime requests exist only from API 23 on; below that no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_RECORD_AUDIO);
        }
    }

    private void setRecognizerAndListen() {
        // Both the recognizer and the intent extras are set up only here, so the language is the
        // default locale at the first listen, for example "en-US".
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            Locale currentLang = Locale.getDefault();
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLang.toLanguageTag());
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle bundle) {

                }

                @Override
                public void onBeginningOfSpeech() {

                }

                @Override
                public void onRmsChanged(float v) {

                }

                @Override
                public void onBufferReceived(byte[] bytes) {

                }

                @Override
                public void onEndOfSpeech() {
                    // Sends an empty input when the user stops talking; any recognized text
                    // arrives separately through onResults.
                    sendVoiceInput("");
                }

                @Override
                public void onError(int i) {
                    // Every recognizer error, whatever its code, reaches the page as an empty
                    // input.
                    sendVoiceInput("");
                }

                @Override
                public void onResults(Bundle bundle) {
                    ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the first candidate is passed on; the recognizer lists candidates from
                    // highest to lowest confidence.
                    sendVoiceInput(data.get(0));
                }

                @Override
                public void onPartialResults(Bundle bundle) {

                }

                @Override
                public void onEvent(int i, Bundle bundle) {

                }
            });
        }
        speechRecognizer.startListening(speechRecognizerIntent);
    }

    @JavascriptInterface
    public void startVoice() {
        // Bridge calls arrive off the main thread. Posting to the WebView runs the recognizer work
        // on the UI thread, which SpeechRecognizer requires.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Without permission, this call only asks for it and returns. The answer
                    // arrives in onRequestPermissionsResult.
                    checkPermission();
                    return;
                }
                if (!SpeechRecognizer.isRecognitionAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "Voice recognition not supported on your device", Toast.LENGTH_SHORT).show();
                    // The empty input tells the page that listening ended with no text.
                    sendVoiceInput("");
                    return;
                }
                setRecognizerAndListen();
            }
        });
    }

    @JavascriptInterface
    public void stopVoice() {
        // Posted to the main thread like startVoice. Before the first listen the recognizer is
        // null, and the call does nothing.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (speechRecognizer != null) {
                    speechRecognizer.stopListening();
                }
            }
        });
    }

    @JavascriptInterface
    public void startWakeWordRec() {
    }

    /**
     * Delivers text to the page function AIChatService.onVoiceInput, and an empty string means no
     * speech result. Every caller in this class runs on the main thread, as the WebView requires.
     */
    public void sendVoiceInput(String text) {
        // Quote the text as a JavaScript string literal so quotes in it cannot break out
        String quoted = JSONObject.quote(text);
        // evaluateJavascript exists from KitKat on; older versions run the same call as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // For the text He said "hi", the script is AIChatService.onVoiceInput("He said
            // \"hi\"");.
            webView.evaluateJavascript("AIChatService.onVoiceInput(" + quoted + ");", null);
        } else {
            webView.loadUrl("javascript:AIChatService.onVoiceInput(" + quoted + ");");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine and the recognizer with the activity, so neither outlives it.
        stopTalking();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }
}
