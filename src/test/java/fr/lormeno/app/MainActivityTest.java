/*
 * Drives MainActivity under Robolectric and checks, through the shadow of the WebView that is the
 * first child of its content frame, how it loads pages, routes links, recovers from load errors,
 * handles back, and answers location, camera, microphone and photo-picker requests. Each test
 * launches a fresh activity through lancer, which keeps the controller so fermer can run it
 * through pause, stop and destroy afterwards. The activity's WebViewClient and WebChromeClient are
 * called directly with hand-built requete and Demande objects, and permission answers are fed back
 * through onRequestPermissionsResult under the request codes the activity used.
 */
package fr.lormeno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Held in a field so fermer can tear down the activity of the current test, and so a test can
     * deliver later intents through newIntent.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup runs create, start, post-create, resume and visible, so the WebView has already loaded
     * its first URL when this returns; tests pass null for a plain launch.
     */
    private MainActivity lancer(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Relies on the WebView being child 0 of android.R.id.content; NotifJobTest and
     * ShareBridgeTest reuse this lookup.
     */
    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void fermer() {
        // JUnit makes a new instance per test, so controller is still null only if the test failed
        // before lancer assigned it.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void startLoadsTheStartPageWithTheBridge() {
        WebView web = web(lancer(null));
        ShadowWebView s = shadowOf(web);
        assertEquals("https://enjoy.example/enjoy/", s.getLastLoadedUrl());
        assertNotNull(s.getJavascriptInterface("ParentheseNative"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The suffix is appended to the default user agent, and its version matches the one
        // ShareBridgeTest reads back from the bridge.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" EnjoyApp/1.8"));
    }

    @Test
    public void deepLinksOpenAtLaunchAndWhileRunningOthersAreIgnored() {
        // A link with a query and a fragment must be loaded exactly as given.
        String lien = "https://enjoy.example/enjoy/profil?id=3#amis";
        ShadowWebView s = shadowOf(web(lancer(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)))));
        assertEquals(lien, s.getLastLoadedUrl());

        // newIntent reaches the running activity's onNewIntent, the path a link takes while the
        // app is already open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://enjoy.example/enjoy/#messages")));
        assertEquals("https://enjoy.example/enjoy/#messages", s.getLastLoadedUrl());
        // The refused links cover the wrong scheme, another host, a path outside /enjoy/ and a
        // javascript: URL; the last loaded URL staying at #messages shows a refused link loads
        // nothing at all while running.
        for (String refuse : new String[]{"http://enjoy.example/enjoy/", "https://ailleurs.example/enjoy/",
                "https://enjoy.example/autre", "javascript:alert(1)"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(refuse)));
            assertEquals(refuse, "https://enjoy.example/enjoy/#messages", s.getLastLoadedUrl());
        }
    }

    @Test
    public void refusedLinkAtLaunchLoadsTheStartPage() {
        // At launch a refused link still gives the start page, unlike the running case above where
        // nothing is loaded.
        WebView web = web(lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ailleurs.example/enjoy/"))));
        assertEquals("https://enjoy.example/enjoy/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void enjoyAndFileLinksStayOthersOpenOutside() {
        MainActivity a = lancer(null);
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView keeps the load itself; both the site under /enjoy/ and the
        // bundled asset page stay inside.
        assertFalse(client.shouldOverrideUrlLoading(web, requete("https://enjoy.example/enjoy/amis", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, requete("file:///android_asset/www/index.html", true)));
        // No activity may be started for links that stay inside.
        assertNull(shadowOf(a).getNextStartedActivity());

        for (String dehors : new String[]{"https://enjoy.example/autre", "https://ailleurs.example/enjoy/"}) {
            // true means the activity handled the link by starting an ACTION_VIEW intent for the
            // same URL; getNextStartedActivity consumes it, so each pass checks its own intent.
            assertTrue(client.shouldOverrideUrlLoading(web, requete(dehors, true)));
            Intent vue = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, vue.getAction());
            assertEquals(dehors, vue.getDataString());
        }
    }

    @Test
    public void mainFrameErrorShowsTheBundledPageWithoutLooping() throws Exception {
        MainActivity a = lancer(null);
        WebView web = web(a);
        ShadowWebView s = shadowOf(web);
        WebViewClient client = s.getWebViewClient();
        // A failed subresource (isForMainFrame false) must not change the page; the error object
        // is null, so the handler must cope without it.
        client.onReceivedError(web, requete("https://enjoy.example/enjoy/img.png", false), null);
        assertEquals("https://enjoy.example/enjoy/", s.getLastLoadedUrl());

        // A main-frame failure on the site switches to the bundled page.
        client.onReceivedError(web, requete("https://enjoy.example/enjoy/", true), null);
        assertEquals("file:///android_asset/www/index.html", s.getLastLoadedUrl());
        // open throws if the asset is absent, so this proves the fallback page is really packaged.
        a.getAssets().open("www/index.html").close();

        web.loadUrl("https://enjoy.example/enjoy/");
        // Back on the site, a failure of the bundled page itself loads the site again rather than
        // the fallback once more, so a failing fallback cannot keep reloading itself.
        client.onReceivedError(web, requete("file:///android_asset/www/index.html", true), null);
        assertEquals("https://enjoy.example/enjoy/", s.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        MainActivity a = lancer(null);
        ShadowWebView s = shadowOf(web(a));
        // With history available, back calls goBack once and the activity neither finishes nor
        // moves to the back.
        s.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, s.getGoBackInvocations());
        assertFalse(a.isFinishing() || shadowOf(a).isTaskMovedToBack());

        s.setCanGoBack(false);
        a.onBackPressed();
        // The count stays at 1: without history no goBack is made; leaving may be either finishing
        // or moving the task back, and both are accepted.
        assertEquals(1, s.getGoBackInvocations());
        assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void locationIsAskedUnderCode41AndAnswered() {
        MainActivity a = lancer(null);
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        // Slot 0 receives the origin and slot 1 the allow flag from the GeolocationPermissions
        // callback.
        Object[] reponse = new Object[2];
        chrome.onGeolocationPermissionsShowPrompt("https://enjoy.example", (o, ok, garder) -> { reponse[0] = o; reponse[1] = ok; });
        ShadowActivity.PermissionsRequest demande = shadowOf(a).getLastRequestedPermission();
        assertEquals(41, demande.requestCode);
        // The callback is held until the permission answer arrives.
        assertNull(reponse[0]);

        // One granted entry is enough: denied plus granted answers true with the original origin.
        a.onRequestPermissionsResult(41, demande.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("https://enjoy.example", reponse[0]);
        assertEquals(true, reponse[1]);

        chrome.onGeolocationPermissionsShowPrompt("https://enjoy.example", (o, ok, garder) -> reponse[1] = ok);
        // An empty grant array, as for a cancelled request, answers false.
        a.onRequestPermissionsResult(41, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[0]);
        assertEquals(false, reponse[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://enjoy.example", (o, ok, garder) -> reponse[1] = ok);
        // With coarse location already held, the callback is answered at once, without a new
        // request.
        assertEquals(true, reponse[1]);
    }

    @Test
    public void cameraAndMicrophoneOnlyForEnjoyAndOnlyWhatIsAllowed() {
        MainActivity a = lancer(null);
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        String[] lesDeux = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

        // A page from another origin is denied outright and no Android permission is requested.
        Demande ailleurs = new Demande("https://ailleurs.example/", lesDeux);
        chrome.onPermissionRequest(ailleurs);
        assertTrue(ailleurs.refusee);
        assertNull(shadowOf(a).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Demande enjoy = new Demande("https://enjoy.example/", lesDeux);
        chrome.onPermissionRequest(enjoy);
        ShadowActivity.PermissionsRequest demande = shadowOf(a).getLastRequestedPermission();
        assertEquals(43, demande.requestCode);
        // Camera is already held, so only RECORD_AUDIO is requested under code 43; refusing it
        // grants the video resource alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, demande.requestedPermissions);
        a.onRequestPermissionsResult(43, demande.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, enjoy.accordees);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The bundled asset page counts as the app's own origin; with both permissions held
        // everything asked is granted without a request.
        Demande secours = new Demande("file:///android_asset/www/index.html", lesDeux);
        chrome.onPermissionRequest(secours);
        assertArrayEquals(lesDeux, secours.accordees);
    }

    @Test
    public void photoPickerAnswersThePickedUriOrNull() {
        MainActivity a = lancer(null);
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        Object[] recu = new Object[1];
        // A null answer is stored as the string "null" so it differs from no answer at all.
        ValueCallback<Uri[]> cb = v -> recu[0] = v == null ? "null" : v;
        assertTrue(chrome.onShowFileChooser(web(a), cb, null));
        ShadowActivity.IntentForResult choix = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(42, choix.requestCode);
        Intent pick = choix.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/external/images/1");
        // receiveResult routes the result into the activity's onActivityResult; the data Uri comes
        // back as a one-element array.
        shadowOf(a).receiveResult(choix.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, (Uri[]) recu[0]);

        // A second pick reuses the same callback; a cancelled result with no data answers null.
        chrome.onShowFileChooser(web(a), cb, null);
        choix = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(choix.intent, Activity.RESULT_CANCELED, null);
        assertEquals("null", recu[0]);
    }

    /**
     * Only the URL and the main-frame flag vary; redirect, gesture, method and headers are fixed
     * values.
     */
    static WebResourceRequest requete(String url, boolean principale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The page's request for camera or microphone, as the WebView hands it over. */
    static final class Demande extends PermissionRequest {
        /**
         * accordees stays null until grant is called and refusee stays false until deny is called,
         * so tests read exactly what the chrome client decided.
         */
        final Uri origine; final String[] ressources;
        String[] accordees; boolean refusee;
        Demande(String origine, String[] ressources) { this.origine = Uri.parse(origine); this.ressources = ressources; }
        @Override public Uri getOrigin() { return origine; }
        @Override public String[] getResources() { return ressources; }
        @Override public void grant(String[] r) { accordees = r; }
        @Override public void deny() { refusee = true; }
    }
}
