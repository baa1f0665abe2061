package com.midavan.chat;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity is expected to load at launch, and the base of the extra page URL the
     * billing test loads.
     */
    private static final String START = "https://chatbot.example/gpt/";
    /**
     * The script expected whenever voice input ends without a usable result: an empty string
     * handed to the page.
     */
    private static final String EMPTY_INPUT = "AIChatService.onVoiceInput(\"\");";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;

    /**
     * setup runs create, start, resume and visible, so the launch-time page load has happened by
     * the time page is read; a second call replaces both fields.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = shadowOf(activity.webView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The JavaScript last sent to the page; clears it, so that the next check sees only new sends.
    private String sent() {
        String js = page.getLastEvaluatedJavascript();
        // Evaluating an empty script overwrites the shadow's record, so an empty string from the
        // next call means nothing new was sent.
        activity.webView.evaluateJavascript("", null);
        return js;
    }

    @Test
    public void launchLoadsThePageOnlineAndToastsOfflineOrOnAFault() {
        launch();
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The activity registers itself as the bridge object the page reaches under the name
        // Android.
        assertSame(activity, page.getJavascriptInterface("Android"));
        assertEquals(START, page.getLastLoadedUrl());

        // With no active network the next launch must toast and skip loading; page now belongs to
        // the new activity, so null shows its WebView loaded nothing.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(page.getLastLoadedUrl());

        // A process list whose first entry is missing throws before any setup
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(null));
        // Only create runs, so the toast has to come from the failure being caught inside
        // onCreate.
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("Error, please contact our support", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughHistoryElseFinishes() {
        launch();
        // With history present, back takes one step and leaves the activity open; without it, the
        // activity finishes.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenInAnOutsideApp() {
        launch();
        Uri link = Uri.parse("https://elsewhere.example/page");
        // A dynamic proxy stands in for the request: every method, getUrl included, returns the
        // link.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> link);
        // true keeps the WebView from loading the link itself; the started Intent must carry it
        // instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getData());
    }

    @Test
    public void loadErrorAsksToTryAgain() {
        launch();
        // The older four-argument error callback is the one exercised here.
        page.getWebViewClient().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", START);
        assertEquals("Try again in some minutes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billingAfterThePageLoadedEndsUnpaidUnlessThePurchaseIsPaid() throws Exception {
        setPurchasesStatic("sharedInstance", null);
        launch();
        page.getWebViewClient().onPageFinished(activity.webView, START);
        // A second URL is loaded so the later check can show an unpaid result leaves the page
        // where it was.
        activity.webView.loadUrl(START + "chat");
        activity.startBilling("some-user");
        idle();
        assertEquals("Subscription not active", ShadowToast.getTextOfLatestToast());
        assertEquals(START + "chat", page.getLastLoadedUrl());

        ShadowToast.reset();
        activity.startBilling("");
        idle();
        assertEquals("Subscription not active", ShadowToast.getTextOfLatestToast());

        setPurchasesStatic("paid", true);
        // The finally block puts paid back to false even if the call throws, so the flag does not
        // stay true.
        try {
            activity.startBilling("paying-user");
            idle();
        } finally {
            setPurchasesStatic("paid", false);
        }
        // A paid result reloads START, which replaces the chat URL as the last load.
        assertEquals("Unlimited Messages Active", ShadowToast.getTextOfLatestToast());
        assertEquals(START, page.getLastLoadedUrl());
    }

    // Test code alone sets the purchases stand-in's state: paid, or not yet configured
    private static void setPurchasesStatic(String name, Object value) throws Exception {
        // getDeclaredField reaches private statics; a wrong name throws NoSuchFieldException out
        // of the test.
        Field field = Purchases.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void speakFlushesWithTheMessageHashAndStopShutsTheEngineDown() {
        launch();
        activity.startTalking("Ann", "hi");
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> utteranceIds = new ArrayList<>();
        // The listener is set before init so it is in place when the speak triggered by init
        // reports its utterance id.
        first.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                utteranceIds.add(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        // The shadow never finishes initialising by itself, so the test plays the SUCCESS
        // callback.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals("hi", shadowOf(first).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(first).getQueueMode());
        // The id is the message's hash: "hi".hashCode() is 104 * 31 + 105 = 3329.
        assertEquals(List.of("3329"), utteranceIds);

        // A second message shuts the first engine down and builds a new one; stopTalking must then
        // stop and shut down that second engine.
        activity.startTalking("Ann", "again");
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        activity.stopTalking();
        assertTrue(shadowOf(second).isStopped() && shadowOf(second).isShutdown());
    }

    // Counts stopListening calls, which Robolectric's recognizer does not record
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class CountingRecognizer extends ShadowSpeechRecognizerImpl {
        /**
         * Static, so it counts calls on every recognizer made while this shadow is active and is
         * never reset; the voice test expects exactly one.
         */
        static int stops;

        /**
         * Replaces the shadowed stopListening entirely, so only the count changes.
         */
        @Implementation
        protected void stopListening() {
            stops++;
        }
    }

    @Test
    @Config(shadows = CountingRecognizer.class)
    public void voiceInputAsksPermissionNeedsARecognizerAndSendsTheTopResult() {
        launch();
        // Without RECORD_AUDIO, startVoice only asks for the permission and creates no recognizer.
        activity.startVoice();
        idle();
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.speechRecognizer);
        // A granted result arriving while no recognition service is installed ends the input with
        // an empty send.
        activity.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(EMPTY_INPUT, sent());

        // The permission is now really granted but no service answers, so the activity must toast
        // and still send empty input.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        activity.startVoice();
        idle();
        assertEquals("Voice recognition not supported on your device", ShadowToast.getTextOfLatestToast());
        assertEquals(EMPTY_INPUT, sent());

        ComponentName service = new ComponentName("speech.recognizer", "Recognizer");
        // Registering a service for the RecognitionService intent is what makes recognition
        // available to the activity.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        activity.startVoice();
        idle();
        SpeechRecognizer recognizer = activity.speechRecognizer;
        Bundle results = new Bundle();
        // Only the first result is sent, and its quotes come back escaped with backslashes so the
        // script stays valid JavaScript.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("say \"hi\"", "say hay")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("AIChatService.onVoiceInput(\"say \\\"hi\\\"\");", sent());
        // End of speech sends empty input even after a result has been sent.
        shadowOf(recognizer).triggerOnEndOfSpeech();
        assertEquals(EMPTY_INPUT, sent());

        activity.stopVoice();
        idle();
        assertEquals(1, CountingRecognizer.stops);
        // Destroying the activity must destroy its recognizer too.
        controller.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }
}
