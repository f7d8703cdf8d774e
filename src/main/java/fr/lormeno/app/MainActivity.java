/*
 * Hosts a web page in a full-screen WebView and exposes Android features to it through a
 * JavaScript object registered as ParentheseNative: sharing, speech, vibration, SMS, mail,
 * launcher icon, notification setup, contacts, biometric checks and subscription billing. Page
 * calls land in ShareBridge methods, which usually hop to the UI thread and call back into the
 * activity. Results go back to the page by evaluating JavaScript that calls optional window
 * callbacks such as enjoyContactsRecus, enjoyBiometrie or enjoyAchatGoogle. Permission prompts are
 * asynchronous: a pending WebView request (media, location, file picker) is parked in a field,
 * Android is asked with a request code, and onRequestPermissionsResult or onActivityResult
 * completes it and clears the field.
 */
package fr.lormeno.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Hôte d'Enjoy : la page est chargée dans une WebView, et les fonctions propres
 * à Android lui sont offertes via window.ParentheseNative.
 */
public class MainActivity extends Activity {

    /** Saisie de photo en cours. */
    private ValueCallback<Uri[]> uploadCallback;

    /** Demande micro/caméra en attente, le temps du choix de permission. */
    private PermissionRequest mediaRequest;

    /** Demande de position en attente, le temps du choix de permission. */
    private GeolocationPermissions.Callback geoCallback;
    /**
     * Origin handed back to geoCallback.invoke once the location result arrives; set and cleared
     * together with geoCallback.
     */
    private String geoOrigin;

    /**
     * Static and volatile so it can be read without an instance and from other threads; true only
     * between onResume and onPause.
     */
    static volatile boolean visible = false; // l'appli est-elle à l'écran

    /**
     * Created in onCreate; methods that evaluate JavaScript test it for null first.
     */
    private WebView web;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Built in code rather than from a layout, and set as the whole content view further down.
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // Without DOM storage the page could not keep localStorage data between launches.
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true); // la géolocalisation passe par le WebView
        s.setAllowFileAccess(true);    // la page de secours vit dans file:///android_asset
        s.setMediaPlaybackRequiresUserGesture(false); // les médias peuvent jouer sans geste de l'utilisateur
        // The suffix is appended to the default user agent, so the page still sees normal WebView
        // identification plus a marker for this app.
        s.setUserAgentString(s.getUserAgentString() + " EnjoyApp/1.8");

        // Handles requests the page itself starts: location, camera or microphone, their
        // cancellation, and file picking.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // On demande la position à Android si besoin, puis on répond au WebView.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Only one location prompt is held; a second prompt before the answer replaces
                    // the stored origin and callback.
                    geoOrigin = origin; geoCallback = cb;
                    // Fine and coarse are asked together under code 41; the result branch allows
                    // the page if either is granted. The else branch answers at once with retain
                    // false, so the WebView asks again on the next request.
                    MainActivity.this.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 41);
                } else cb.invoke(origin, true, false);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // La page demande le micro ou la caméra : on demande à Android ce qui manque.
                runOnUiThread(() -> {
                    // Only pages from the app's host or loaded through the file scheme (the
                    // bundled fallback page) may reach camera or microphone; a null origin is
                    // denied.
                    Uri from = request.getOrigin();
                    // On ne donne la caméra ou le micro qu'à la page d'Enjoy, pas à n'importe quel site.
                    boolean origineEnjoy = from != null
                            && ("enjoy.example".equals(from.getHost()) || "file".equals(from.getScheme()));
                    if (!origineEnjoy) { request.deny(); return; }
                    // Collects only the Android permissions still missing for the requested
                    // resources; for example video plus audio with the camera already granted
                    // gives just RECORD_AUDIO.
                    java.util.ArrayList<String> quoi = new java.util.ArrayList<>();
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            quoi.add(Manifest.permission.CAMERA);
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                            quoi.add(Manifest.permission.RECORD_AUDIO);
                    }
                    // When nothing is missing, every requested resource is granted as is, without
                    // any Android dialog.
                    if (quoi.isEmpty()) { request.grant(request.getResources()); return; }
                    // The older unanswered request is denied before being replaced, so the WebView
                    // is never left waiting on a request no one holds.
                    if (mediaRequest != null) mediaRequest.deny(); // une seule demande à la fois
                    mediaRequest = request;
                    // Code 43 is matched in onRequestPermissionsResult, which re-checks each
                    // resource before granting.
                    MainActivity.this.requestPermissions(quoi.toArray(new String[0]), 43);
                });
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Dropping a withdrawn request keeps the permission result from later granting or
                // denying a request the page cancelled.
                if (request == mediaRequest) mediaRequest = null;
            }
            @Override
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Kept until onActivityResult with code 42; returning true tells the WebView the
                // callback will be answered later.
                uploadCallback = cb;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // The page's chooser parameters are not read: the picker always offers a single
                // image, whatever the page's accept attribute says.
                pick.setType("image/*"); // images seulement
                startActivityForResult(Intent.createChooser(pick, "Choisir une photo"), 42);
                return true;
            }
        });

        // Les liens vers Enjoy restent dans la WebView, les autres s'ouvrent ailleurs.
        web.setWebViewClient(new WebViewClient() {
            // Only main-frame failures switch to the bundled page; failed images or scripts are
            // ignored, and the file-scheme test stops a reload loop if the bundled page itself
            // fails.
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Si la page distante ne charge pas, on se replie sur la page embarquée.
                if (req.isForMainFrame() && !"file".equals(req.getUrl().getScheme()))
                    v.loadUrl("file:///android_asset/www/index.html");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning false lets the WebView load the URL itself; true means it was handled
                // here. File URLs and app-host URLs whose path starts with /enjoy stay inside; a
                // host match with path /other opens outside.
                Uri u = req.getUrl();
                if ("file".equals(u.getScheme())) return false; // la page embarquée, elle vit ici
                if ("enjoy.example".equals(u.getHost()) && u.getPath() != null && u.getPath().startsWith("/enjoy")) return false;
                // If no activity can open the URI the exception is swallowed, and true still keeps
                // the WebView from loading it.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true; // les autres sites s'ouvrent dans le navigateur
            }
        });
        // The bridge keeps the activity; JavaScript interface methods run on a WebView background
        // thread, which is why most of them post to the UI thread.
        web.addJavascriptInterface(new ShareBridge(this), "ParentheseNative");
        setContentView(web);
        // A deep link that passes lienEnjoy replaces the default start page; any other launch
        // loads the default.
        String entree = lienEnjoy(getIntent());
        web.loadUrl(entree != null ? entree : "https://enjoy.example/enjoy/");
    }

    /** Ce lien a ouvert l'appli : s'il vise Enjoy, on l'y emmène. */
    private static String lienEnjoy(Intent intent) {
        // On n'accepte QUE du https vers /enjoy sur l'hôte d'Enjoy (refuse javascript:/data: et autres hôtes) :
        // un lien malveillant ne doit pas pouvoir charger/scripter du contenu arbitraire dans la WebView.
        if (intent == null || intent.getData() == null) return null;
        Uri d = intent.getData();
        // For example an http link, or https on another host, returns null and the link is
        // ignored.
        if (!"https".equals(d.getScheme()) || !"enjoy.example".equals(d.getHost())) return null;
        if (d.getPath() == null || !d.getPath().startsWith("/enjoy")) return null;
        // The full link, query and fragment included, is what the WebView will load.
        return d.toString();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest link; a link that fails the check
        // leaves the current page untouched.
        setIntent(intent);
        String url = lienEnjoy(intent);
        if (url != null && web != null) web.loadUrl(url);
    }
    @Override
    protected void onResume() { super.onResume(); visible = true;
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll(); } catch (Exception e) {} } // l'appli est à l'écran : on efface les notifications
    @Override
    protected void onPause() {
        visible = false;
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // timestamp is already readable in the process when NotifJob.bientot runs next.
        NotifJob.prefs(this).edit().putLong("depuis", System.currentTimeMillis()).apply(); // moment où l'appli a quitté l'écran
        NotifJob.bientot(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // Code 45 comes from demanderContacts; a refusal calls the page with null so it can tell a
        // refusal apart from an empty list, which arrives as [].
        if (code == 45) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) envoyerContacts();
            else if (web != null) web.evaluateJavascript("window.enjoyContactsRecus&&window.enjoyContactsRecus(null)", null);
        }
        // Permissions are re-checked instead of reading grants, because only the missing ones were
        // asked; example: video plus audio requested, user allows only the microphone, so only
        // AUDIO_CAPTURE is granted.
        if (code == 43 && mediaRequest != null) {
            // On n'accorde que ce qui est réellement permis.
            java.util.ArrayList<String> ok = new java.util.ArrayList<>();
            for (String r : mediaRequest.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ok.add(r);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ok.add(r);
            }
            if (ok.isEmpty()) mediaRequest.deny();
            else mediaRequest.grant(ok.toArray(new String[0]));
            // Cleared so that a later result with code 43 cannot answer the same request twice.
            mediaRequest = null;
        }
        // Any granted entry, fine or coarse, counts as yes; an empty grants array, as when the
        // dialog is interrupted, gives no.
        if (code == 41 && geoCallback != null) {
            boolean oui = false;
            for (int g : grants) if (g == PackageManager.PERMISSION_GRANTED) oui = true;
            geoCallback.invoke(geoOrigin, oui, false);
            geoCallback = null; geoOrigin = null;
        }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Other request codes, or no pending picker, are ignored.
        if (req != 42 || uploadCallback == null) return;
        Uri[] out = null;
        // A cancelled pick or missing data passes null, which the WebView takes as a cancelled
        // choice; the callback must be answered on every path or the page cannot open the picker
        // again.
        if (result == RESULT_OK && data != null && data.getData() != null) out = new Uri[]{data.getData()};
        uploadCallback.onReceiveValue(out);
        uploadCallback = null;
    }

    @Override
    protected void onDestroy() {
        // The engine is static and shared; shutting it down and clearing both fields makes the
        // next parler call start a fresh engine.
        try { if (tts != null) { tts.shutdown(); tts = null; ttsPret = false; } } catch (Exception ignored) {} // libère le moteur vocal avec la fenêtre
        if (facturation != null) facturation.endConnection();
        super.onDestroy();
    }

    // Lecteur vocal partagé, réutilisé entre deux messages.
    private static TextToSpeech tts;
    /**
     * Set by the engine's init listener; parler speaks directly only once it is true.
     */
    private static boolean ttsPret;

    private static final class ShareBridge {
        private final MainActivity activity;
        ShareBridge(MainActivity activity) { this.activity = activity; }

        // ParentheseNative.share(titre, texte)
        @JavascriptInterface
        public void share(String title, String text) {
            // A null title falls back to the app name and null text to an empty string, so the
            // share sheet never gets null extras.
            activity.runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, title == null ? "Enjoy" : title);
                send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                activity.startActivity(Intent.createChooser(send, "Partager"));
            });
        }

        // Partage vers une application précise ; si elle manque, on laisse choisir.
        @JavascriptInterface
        public void shareTo(String paquet, String title, String text) {
            activity.runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, title == null ? "Enjoy" : title);
                send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                // A null or empty package skips targeting and goes straight to the chooser.
                if (paquet != null && !paquet.isEmpty()) {
                    send.setPackage(paquet);
                    try {
                        // startActivity throws when the package has no matching activity; the
                        // catch shows a toast and clears the package so the chooser is offered
                        // instead.
                        activity.startActivity(send);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(activity, "Application non install\u00e9e, choisis-en une autre", Toast.LENGTH_SHORT).show();
                        send.setPackage(null);
                    }
                }
                activity.startActivity(Intent.createChooser(send, "Partager"));
            });
        }

        // Le message lu à voix haute, avec la hauteur et le débit demandés par la page.
        @JavascriptInterface
        public void parler(final String texte, final double pitch, final double rate, final String voix) {
            activity.runOnUiThread(() -> {
                try {
                    // The first call creates the engine and speaks its own text from the init
                    // listener once setup succeeds; calls made while the engine is still starting
                    // match neither branch and say nothing.
                    if (tts == null)
                        { tts = new TextToSpeech(activity.getApplicationContext(), status -> { ttsPret = (status == TextToSpeech.SUCCESS); if (ttsPret) { tts.setLanguage(Locale.FRANCE); dire(texte, pitch, rate); } });
                        }
                    else if (ttsPret) dire(texte, pitch, rate);
                } catch (Exception ignored) {}
            });
        }
        /**
         * Pitch and rate are clamped to 0.5 through 2.0: rate 3 becomes 2.0, pitch 0.1 becomes
         * 0.5, 1.0 is unchanged; QUEUE_FLUSH drops anything still being read.
         */
        private static void dire(String t, double pitch, double rate) {
            if (tts == null || t == null) return;
            tts.setPitch((float) Math.max(0.5, Math.min(2.0, pitch)));
            tts.setSpeechRate((float) Math.max(0.5, Math.min(2.0, rate)));
            // Arrête la lecture précédente avant celle-ci.
            tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "enjoy");
        }

        // Fait taire la lecture en cours (le lecteur est partagé entre messages).
        @JavascriptInterface
        public void taire() { activity.runOnUiThread(() -> { try { if (tts != null) tts.stop(); } catch (Exception ignored) {} }); }

        // Ouvre l'application de messagerie : Gmail pour une adresse Gmail, sinon un choix.
        @JavascriptInterface
        public boolean ouvrirMail(String dest) {
            try {
                android.content.pm.PackageManager pm = activity.getPackageManager();
                // Lowercased so an address written in capitals still matches the two domain
                // suffixes below.
                String d = dest == null ? "" : dest.toLowerCase();
                if (d.endsWith("@gmail.com") || d.endsWith("@googlemail.com")) {
                    // getLaunchIntentForPackage returns null when that app is not installed, and
                    // the code then falls through to the generic mail chooser.
                    Intent g = pm.getLaunchIntentForPackage("com.google.android.gm");
                    if (g != null) { activity.startActivity(g); return true; }
                }
                // Le choix propre à la messagerie.
                Intent s = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                // NEW_TASK is set on both the selector and its chooser so the mail app opens in
                // its own task.
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(s, "Ouvrir ma messagerie").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // True means an activity was started; false only when an exception was thrown, for
                // instance with no mail app at all.
                return true;
            } catch (Exception e) { return false; }
        }

        // Choisit l'icône de l'appli en activant l'un des deux lanceurs.
        @JavascriptInterface
        public void icone(String couleur) {
            try {
                // Any value other than "bleu", null included, selects the pink launcher.
                boolean bleu = "bleu".equals(couleur);
                android.content.pm.PackageManager pm = activity.getPackageManager();
                ComponentName lanceurBleu = new ComponentName(activity, "fr.lormeno.app.LanceurBleu");
                ComponentName lanceurRose = new ComponentName(activity, "fr.lormeno.app.LanceurRose");
                // Nothing changes if the wanted launcher is already explicitly enabled; a launcher
                // still in its manifest default reads COMPONENT_ENABLED_STATE_DEFAULT, so the
                // first switch always writes.
                if (pm.getComponentEnabledSetting(bleu ? lanceurBleu : lanceurRose)
                        == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return;
                // The wanted launcher is enabled before the other is disabled, so one of them
                // stays enabled at each step; DONT_KILL_APP keeps the process alive.
                pm.setComponentEnabledSetting(bleu ? lanceurBleu : lanceurRose,
                        android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(bleu ? lanceurRose : lanceurBleu,
                        android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            } catch (Exception ignored) {}
        }

        // Active les alertes pour ce téléphone : la page envoie le jeton, on le range.
        // On demande aussi la permission d'afficher (Android 13+).
        @JavascriptInterface
        public void notifs(String token) {
            try {
                // A null token is stored as an empty string, and NotifJob.programmer runs whatever
                // the token is.
                NotifJob.prefs(activity).edit()
                        .putString("token", token == null ? "" : token).apply();
                NotifJob.programmer(activity);
                // The notification permission is asked only for a non-empty token on API 33 and
                // later when not yet granted; code 44 has no branch in onRequestPermissionsResult,
                // so the page learns the outcome only through notifsPermises.
                if (token != null && !token.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                    activity.runOnUiThread(() -> activity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 44));
                }
            } catch (Exception ignored) {}
        }
        @JavascriptInterface
        public boolean notifsPermises() {
            // Below API 33 posting notifications needs no runtime permission, so the answer is
            // true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
        }

        // SMS pré-rempli : l'utilisateur valide l'envoi lui-même.
        @JavascriptInterface
        public boolean sms(String numero, String texte) {
            try {
                // Uri.encode escapes the number so characters such as spaces or '#' cannot change
                // the smsto URI; sms_body pre-fills the text, and false means no app could take
                // it.
                Intent i = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + Uri.encode(numero == null ? "" : numero)));
                i.putExtra("sms_body", texte == null ? "" : texte);
                activity.startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // ────── Paiement Google Play ──────

        /** Le paiement par Google Play n'est proposé que si l'appli vient du Play Store. */
        @JavascriptInterface
        public boolean paiementGoogle() {
            return activity.installeeDepuisPlay();
        }

        /**
         * Both billing calls hop to the UI thread because they start the connection and may launch
         * the billing screen from the activity.
         */
        @JavascriptInterface public void acheterPlus(String compte) { activity.runOnUiThread(() -> activity.acheter(compte)); }
        @JavascriptInterface public void verifierAchats() { activity.runOnUiThread(() -> activity.achatsEnCours()); }

        // ── Empreinte biométrique ──
        // L'appareil vérifie l'empreinte lui-même : la page ne reçoit qu'un « ok » ou « non ».

        /** La vérification biométrique est-elle possible ici ? */
        @JavascriptInterface
        public boolean biometrieDispo() { return activity.biometrieDispo(); }

        /** Pose la question à l'appareil ; la page reçoit enjoyBiometrie(ok, raison). */
        @JavascriptInterface
        public void biometrie(final String titre) {
            activity.runOnUiThread(() -> activity.biometrie(titre));
        }

        @JavascriptInterface
        public boolean contactsPermis() {
            return activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        // Envoie les contacts à la page, en demandant d'abord la permission si besoin.
        @JavascriptInterface
        public void demanderContacts() {
            activity.runOnUiThread(() -> {
                // Permission is checked again on the UI thread: granted reads contacts at once,
                // otherwise the code 45 branch of onRequestPermissionsResult takes over.
                if (contactsPermis()) activity.envoyerContacts();
                else activity.requestPermissions(
                        new String[]{Manifest.permission.READ_CONTACTS}, 45);
            });
        }

        // Prix de l'abonnement, formaté par Google.
        @JavascriptInterface public String prixGoogle() { return activity.prixGoogle; }

        // La version installée, pour la page des réglages.
        @JavascriptInterface
        public String version() {
            // An empty string is returned when the package information cannot be read.
            try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }

        // Motif « ms,ms,… » : vibrations et pauses en alternance, chacune bornée à 2 s.
        @JavascriptInterface
        public void vibrate(String motif) {
            try {
                // A null pattern means one 60 ms vibration.
                String[] ms = (motif == null ? "60" : motif).split(",");
                // Android waveforms start with a delay, so entries shift by one: "100,50,200"
                // becomes [0,100,50,200], meaning wait 0, vibrate 100, pause 50, vibrate 200.
                long[] ronds = new long[ms.length + 1]; // ronds[0] = attente avant la première
                for (int i = 0; i < ms.length; i++)
                    ronds[i + 1] = Math.max(0, Math.min(2000, Long.parseLong(ms[i].trim())));
                Vibrator v = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
                if (v == null || !v.hasVibrator()) return;
                // Repeat index -1 plays the pattern once; below API 26 the older overload takes
                // the same array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createWaveform(ronds, -1));
                else v.vibrate(ronds, -1);
            } catch (Exception ignored) {}
        }
    }

    // ── Les contacts du téléphone, transmis à la page ──

    void envoyerContacts() {
        // Contact queries run on a new thread to keep them off the UI thread; the page is always
        // called back, with [] if anything throws.
        new Thread(() -> {
            String json = "[]";
            try {
                // Une entrée par contact, qui regroupe ses numéros et ses adresses.
                java.util.LinkedHashMap<String, org.json.JSONObject> carnet = new java.util.LinkedHashMap<>();
                android.content.ContentResolver cr = getContentResolver();
                android.database.Cursor tel = cr.query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                        android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER },
                    null, null, android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                if (tel != null) {
                    // The cap counts contacts, not rows: once 3000 are held the loop stops, even
                    // for numbers of contacts already kept.
                    while (tel.moveToNext() && carnet.size() < 3000) { // plafond : pas d'envoi déraisonnable
                        String id = tel.getString(0), nom = tel.getString(1), num = tel.getString(2);
                        if (num == null) continue;
                        org.json.JSONObject c = carnet.get(id);
                        if (c == null) { c = new org.json.JSONObject().put("nom", nom == null ? "" : nom)
                                .put("tel", new org.json.JSONArray()).put("mail", new org.json.JSONArray());
                            carnet.put(id, c); }
                        // Example: "+33 6 12-34" becomes "+3361234".
                        String n = num.replaceAll("[^0-9+]", ""); // ne garde que chiffres et « + »
                        org.json.JSONArray tabTel = c.getJSONArray("tel"); boolean vu = false;
                        for (int i = 0; i < tabTel.length(); i++) if (n.equals(tabTel.getString(i))) { vu = true; break; }
                        // Duplicates are skipped after cleaning, and numbers shorter than six
                        // characters, such as "112", are dropped.
                        if (!vu && n.length() >= 6) tabTel.put(n);
                    }
                    tel.close();
                }
                // Les courriels aussi.
                android.database.Cursor ml = cr.query(
                    android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{
                        android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        android.provider.ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS },
                    null, null, null);
                // Email rows are read unsorted; contacts seen only here are appended after the
                // phone contacts.
                if (ml != null) {
                    while (ml.moveToNext()) {
                        String id = ml.getString(0), nom = ml.getString(1), mail = ml.getString(2);
                        if (mail == null || !mail.contains("@")) continue;
                        org.json.JSONObject c = carnet.get(id);
                        if (c == null) {
                            // New contacts past the cap are skipped, but contacts already held
                            // still receive their addresses.
                            if (carnet.size() >= 3000) continue;
                            c = new org.json.JSONObject().put("nom", nom == null ? "" : nom)
                                .put("tel", new org.json.JSONArray()).put("mail", new org.json.JSONArray());
                            carnet.put(id, c);
                        }
                        // Addresses are trimmed and lowercased before being added.
                        c.getJSONArray("mail").put(mail.trim().toLowerCase());
                    }
                    ml.close();
                }
                org.json.JSONArray out = new org.json.JSONArray();
                for (org.json.JSONObject c : carnet.values()) out.put(c);
                json = out.toString();
            } catch (Exception ignored) {}
            // JSONArray.toString échappe proprement : aucun nom ne peut casser le code JS.
            String js = "window.enjoyContactsRecus&&window.enjoyContactsRecus(" + json + ")";
            // evaluateJavascript must be called on the UI thread, hence the post from this worker
            // thread.
            runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); });
        }).start();
    }

    // ── Paiement Google Play ── (une seule facturation, ré-ouverte au besoin)
    private BillingClient facturation;
    /**
     * Cached after the first successful product query; chargerProduit skips the query while it is
     * set.
     */
    private ProductDetails produitPlus;
    /**
     * Volatile because it is written in the product-details callback and read by the bridge from a
     * WebView thread; empty until the details load.
     */
    volatile String prixGoogle = "";

    /** L'appli a-t-elle été installée depuis le Play Store ? */
    boolean installeeDepuisPlay() {
        try {
            // API 30 and later read the installer from getInstallSourceInfo; older versions use
            // getInstallerPackageName, and any lookup failure answers false.
            String d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                    : getPackageManager().getInstallerPackageName(getPackageName());
            // True only when the recorded installer is the Play Store package.
            return "com.android.vending".equals(d);
        } catch (Exception e) { return false; }
    }

    private void erreurAchat(String msg) {
        // JSONObject.quote turns msg into a quoted, escaped literal that is valid as a JavaScript
        // string.
        versPage("window.enjoyAchatGoogleErreur&&window.enjoyAchatGoogleErreur(" + org.json.JSONObject.quote(msg) + ")");
    }

    private void connecterFacturation(Runnable ensuite) {
        // The client is built once and reused; its listener receives the results of every
        // launchBillingFlow call.
        if (facturation == null) {
            facturation = BillingClient.newBuilder(this)
                .setListener((r, achats) -> {
                    int code = r.getResponseCode();
                    // A success with purchases goes to envoyerAchats, a user cancel calls the
                    // page's error callback with null, an item already owned triggers a fresh
                    // query, any other code becomes an error message.
                    if (code == BillingClient.BillingResponseCode.OK && achats != null) envoyerAchats(achats);
                    else if (code == BillingClient.BillingResponseCode.USER_CANCELED)
                        versPage("window.enjoyAchatGoogleErreur&&window.enjoyAchatGoogleErreur(null)"); // annulé : pas de message d'erreur
                    else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                        achatsEnCours(); // déjà acheté : on renvoie les achats existants
                    else erreurAchat("Le paiement Google n'a pas abouti (" + code + ").");
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        }
        // When already connected the continuation runs at once on the caller's thread; otherwise
        // it runs on the UI thread after setup succeeds.
        if (facturation.isReady()) { ensuite.run(); return; }
        facturation.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) runOnUiThread(ensuite);
                else erreurAchat("Google Play ne r\u00e9pond pas, r\u00e9essaie dans un instant.");
            }
            // Left empty because the client was built with automatic service reconnection.
            @Override public void onBillingServiceDisconnected() { /* reconnexion automatique */ }
        });
    }

    private void chargerProduit(Runnable ensuite) {
        // Needs a connected client, which holds since it is only called from within
        // connecterFacturation's continuation.
        if (produitPlus != null) { ensuite.run(); return; }
        QueryProductDetailsParams q = QueryProductDetailsParams.newBuilder()
            .setProductList(java.util.Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("enjoy_plus").setProductType(BillingClient.ProductType.SUBS).build()))
            .build();
        facturation.queryProductDetailsAsync(q, (r, result) -> {
            // A null result or an empty list reports an error to the page, and the continuation
            // never runs.
            java.util.List<ProductDetails> liste = result == null ? null : result.getProductDetailsList();
            if (liste == null || liste.isEmpty()) {
                erreurAchat("L'abonnement Enjoy+ n'est pas encore disponible sur Google Play.");
                return;
            }
            // Only the first product is kept, since the query names a single product id.
            produitPlus = liste.get(0);
            // The displayed price is the first pricing phase of the first offer; any missing step
            // throws and leaves prixGoogle unchanged.
            try { // le prix tel que Google l'affiche
                prixGoogle = produitPlus.getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            } catch (Exception ignored) {}
            runOnUiThread(ensuite);
        });
    }

    /** Lance le paiement de l'abonnement ; le compte, s'il est donné, accompagne l'achat. */
    void acheter(String compte) {
        // Connect, then load the product, then launch the flow; each step continues only on
        // success, and failures reach the page through enjoyAchatGoogleErreur.
        connecterFacturation(() -> chargerProduit(() -> {
            try {
                java.util.List<ProductDetails.SubscriptionOfferDetails> offres = produitPlus.getSubscriptionOfferDetails();
                if (offres == null || offres.isEmpty()) { erreurAchat("L'abonnement Enjoy+ n'est pas encore disponible sur Google Play."); return; }
                // The first offer's token is the one purchased.
                BillingFlowParams.Builder p = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(java.util.Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(produitPlus)
                            .setOfferToken(offres.get(0).getOfferToken()).build()));
                if (compte != null && !compte.isEmpty()) p.setObfuscatedAccountId(compte);
                // The outcome arrives later through the client's purchases listener, not from this
                // call.
                facturation.launchBillingFlow(this, p.build());
            } catch (Exception e) { erreurAchat("Le paiement Google n'a pas pu s'ouvrir."); }
        }));
    }

    /** Renvoie à la page les abonnements déjà achetés. Silencieux si rien. */
    void achatsEnCours() {
        // Queries owned subscriptions; a null or empty list sends nothing to the page.
        connecterFacturation(() -> facturation.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (r, achats) -> { if (achats != null && !achats.isEmpty()) envoyerAchats(achats); }));
    }

    private void envoyerAchats(java.util.List<Purchase> achats) {
        org.json.JSONArray tab = new org.json.JSONArray();
        for (Purchase a : achats) {
            // Pending or other non-completed purchases are skipped.
            if (a.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue; // seuls les achats conclus
            try {
                tab.put(new org.json.JSONObject()
                    .put("token", a.getPurchaseToken())
                    .put("produits", new org.json.JSONArray(a.getProducts())));
            } catch (Exception ignored) {}
        }
        // The page is called only when at least one completed purchase remains; the array prints
        // as JSON, which is a valid JavaScript array literal.
        if (tab.length() > 0) versPage("window.enjoyAchatGoogle&&window.enjoyAchatGoogle(" + tab + ")");
    }

    // ── Empreinte biométrique ──

    boolean biometrieDispo() {
        // BiometricPrompt requires API 28, so older devices report unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager bm = getSystemService(BiometricManager.class);
                // API 30 and later test weak biometrics, the same class biometrie allows on those
                // versions.
                return bm != null && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        == BiometricManager.BIOMETRIC_SUCCESS;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm = getSystemService(BiometricManager.class);
                // API 29 has only the no-argument canAuthenticate.
                return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            // API 28 can only check for fingerprint hardware, not whether a finger is enrolled.
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        } catch (Exception e) { return false; }
    }

    void biometrie(String titre) {
        // Same API floor as biometrieDispo; the page gets false with reason indisponible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            versPage("window.enjoyBiometrie&&window.enjoyBiometrie(false,'indisponible')");
            return;
        }
        try {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                .setTitle(titre == null || titre.isEmpty() ? "Enjoy" : titre)
                .setSubtitle("Pose ton doigt sur le capteur");
            // Restricts the prompt to weak biometrics on API 30 and later, matching the
            // availability check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            // The prompt needs a negative button to build; pressing it tells the page false with
            // reason annule.
            b.setNegativeButton("Annuler", getMainExecutor(),
                (dialog, which) -> versPage("window.enjoyBiometrie&&window.enjoyBiometrie(false,'annule')"));
            // Callbacks run on the main executor; failed attempts are not overridden, so the page
            // hears only success or a final error.
            b.build().authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    versPage("window.enjoyBiometrie&&window.enjoyBiometrie(true,'')");
                }
                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    // The system's error text is quoted so any characters in it arrive as a plain
                    // JavaScript string.
                    versPage("window.enjoyBiometrie&&window.enjoyBiometrie(false,"
                            + JSONObject.quote(String.valueOf(message)) + ")");
                }
            });
        } catch (Exception e) {
            // Builder or authenticate errors also report indisponible to the page.
            versPage("window.enjoyBiometrie&&window.enjoyBiometrie(false,'indisponible')");
        }
    }

    private void versPage(String js) {
        // Posts to the UI thread so billing and biometric callbacks on other threads can reach the
        // page; dropped if the WebView is null.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    // Retour : on remonte l'historique de la page avant de quitter.
    @Override
    public void onBackPressed() {
        // Back first walks the page's history; only with no history left does the activity handle
        // it normally.
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

}
