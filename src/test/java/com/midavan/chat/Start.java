/*
 * Launches the app's launcher activity once, then replays bridge calls read from a system
 * property, printing after each step what that step changed. run installs the fake recognizer
 * before launch, finds the activity class through the launch intent, and after each reflective
 * call drains the main looper and then plays the speech engine's init and the recognizer's result.
 * report keeps the last toast count, script and URL it saw in fields and compares against them, so
 * each printed line lists only what that step added.
 */
package com.midavan.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app in Robolectric, its host here (see README). It plays the WebView, the chat
 * page (the bridge calls given as -Dcalls) and the phone (the speech engine, and with -Dheard a
 * recognizer that hears that text), and prints what the app did. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private Activity activity;
    private ShadowWebView page;
    private TextToSpeech engine;
    /**
     * Compared by reference in report, so only a value the shadow has replaced since the last
     * report counts as new.
     */
    private Object url, js;
    private int toasts;
    private final List<String> did = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Read before launch so the permission and recognizer service already exist when the
        // activity first checks for them.
        String heard = System.getProperty("heard");
        if (heard != null) {
            shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ComponentName recognizer = new ComponentName("speech.recognizer", "Recognizer");
            shadowOf(context.getPackageManager()).addServiceIfNotPresent(recognizer);
            shadowOf(context.getPackageManager()).addIntentFilterForService(recognizer,
                    new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        // The launcher activity named in the manifest is built, so the runner does not name the
        // activity class itself.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        WebView webView = activity.findViewById(R.id.web_View);
        page = shadowOf(webView);
        // The first load is reported finished by hand so the page-loaded path runs as it would
        // after a real load.
        if (page.getLastLoadedUrl() != null) {
            page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        }
        report("launch");
        // Steps are split on ';' and blank ones skipped, so an absent property runs only the
        // launch report.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty arguments: "startTalking,Ann,hi" calls
            // startTalking("Ann", "hi"), and "startBilling," calls startBilling("").
            String[] words = call.trim().split(",", -1);
            Object[] args = new String[words.length - 1];
            System.arraycopy(words, 1, args, 0, args.length);
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            // getMethod finds only public methods whose parameters are all String; any failure is
            // thrown out of run and ends it.
            activity.getClass().getMethod(words[0], types).invoke(activity, args);
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech created = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // A new engine is spotted by reference; it gets a SUCCESS init so the activity can
            // speak, and the spoken text is recorded.
            if (created != null && created != engine) {
                engine = created;
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                did.add("spoke \"" + shadowOf(engine).getLastSpokenText() + "\"");
            }
            SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // Only a recognizer that has been told to start listening gets the heard text, and
            // heard is then cleared so later steps never answer again.
            if (heard != null && listening != null && shadowOf(listening).getLastRecognizerIntent() != null) {
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
                shadowOf(listening).triggerOnResults(results);
                heard = null;
            }
            report(call.trim());
        }
    }

    private void report(String step) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            did.add("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        if (page.getLastEvaluatedJavascript() != js) {
            js = page.getLastEvaluatedJavascript();
            did.add("sent to the page: " + js);
        }
        if (page.getLastLoadedUrl() != url) {
            url = page.getLastLoadedUrl();
            did.add("loaded " + url);
        }
        // Each started intent is removed as it is read, so the loop lists every one started since
        // the last report.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            did.add("started " + i);
        }
        // A step that changed none of these prints "nothing".
        System.out.println("> " + step + ": " + (did.isEmpty() ? "nothing" : String.join("; ", did)));
        did.clear();
    }
}
