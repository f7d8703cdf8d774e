/*
 * Calls the object MainActivity registers as ParentheseNative by reflection, as the page would,
 * and checks the intents, component states, permission requests, jobs and page callbacks each call
 * produces. Each test starts from an emptied MagasinDeTest store and a fresh activity, and both
 * are torn down afterwards, because the store's catalogue and purchases live in static lists on
 * BillingClient. Answers sent back to the page are read as the last script the shadow WebView
 * evaluated, after idling the main looper so posted work runs; attendreJs polls for the contacts
 * answer, which arrives later. Carnet provides fixed contact rows under the contacts authority.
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
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.MagasinDeTest;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls, made on the object that MainActivity registers as ParentheseNative. */
@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest {

    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private ShadowWebView web;

    @Before
    public void lancer() {
        // The store lists are static, so they are emptied before launch as well as in fermer.
        MagasinDeTest.vider();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        web = shadowOf(MainActivityTest.web(a));
    }

    @After
    public void fermer() {
        controller.pause().stop().destroy();
        MagasinDeTest.vider();
    }

    /** Calls a method of the bridge as the page does: only @JavascriptInterface methods are reachable. */
    private Object page(String nom, Object... args) throws Exception {
        Object pont = web.getJavascriptInterface("ParentheseNative");
        // Matches by name and argument count only, not by types, and takes the first such declared
        // method; null arguments are passed as they are.
        for (Method m : pont.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(nom) || m.getParameterCount() != args.length) continue;
            // A matching method without @JavascriptInterface fails here instead of being called,
            // since the page could not reach it.
            assertNotNull(nom, m.getAnnotation(JavascriptInterface.class));
            // Lets the call go through when the bridge class or method is not public.
            m.setAccessible(true);
            return m.invoke(pont, args);
        }
        // Reached only when no declared method has this name and argument count.
        throw new AssertionError("ParentheseNative." + nom + " missing");
    }

    private void permettre(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void shareOpensTheChooserWithSubjectAndText() throws Exception {
        // A null subject falls back to "Enjoy"; the text travels in the ACTION_SEND intent wrapped
        // by the chooser.
        page("share", null, "Viens voir");
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent send = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Enjoy", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Viens voir", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToAnInstalledAppGoesStraightThereAMissingOneFallsBackToTheChooser() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the missing-app path is exercised; the chooser activity
        // registered below lets the fallback start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Partage");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(wa);
        IntentFilter filtre = new IntentFilter(Intent.ACTION_SEND);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        filtre.addDataType("text/plain");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(wa, filtre);
        ComponentName systeme = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(systeme);
        IntentFilter choisir = new IntentFilter(Intent.ACTION_CHOOSER);
        choisir.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(systeme, choisir);
        // An installed target gets an ACTION_SEND intent bound to its package, without a chooser.
        page("shareTo", "com.whatsapp", "Titre", "Texte");
        Intent direct = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("Titre", direct.getStringExtra(Intent.EXTRA_SUBJECT));

        // A missing package shows a toast and falls back to the chooser, whose inner intent has no
        // package set.
        page("shareTo", "com.absente", "Titre", "Texte");
        assertEquals("Application non install\u00e9e, choisis-en une autre", ShadowToast.getTextOfLatestToast());
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent send = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertNull(send.getPackage());
        assertEquals("Texte", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void parlerSpeaksWithPitchAndRateHeldThenTaireStops() throws Exception {
        // Pitch and rate are held to a range and stored times 100: pitch 0.1 becomes 50 and rate
        // 3.0 becomes 200.
        page("parler", "Bonjour", 0.1, 3.0, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech s = shadowOf(tts);
        // Nothing is spoken before the engine reports SUCCESS through onInit; the text is queued
        // until then.
        assertNull(s.getLastSpokenText());
        s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Bonjour", s.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, s.getQueueMode());
        Bundle reglages = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(50, reglages.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(200, reglages.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        // The second call reuses the ready engine and speaks at once; rate 1.0 gives 100.
        page("parler", "Encore", 1.0, 1.0, null);
        assertEquals("Encore", s.getLastSpokenText());
        assertEquals(100, reglages.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        page("taire");
        assertTrue(s.isStopped());
    }

    @Test
    public void ouvrirMailOpensGmailWhenInstalledElseTheMailChooser() throws Exception {
        // With no matching mail app installed, the call still returns true and opens a chooser
        // whose inner intent selects CATEGORY_APP_EMAIL.
        assertEquals(true, page("ouvrirMail", "Ami@Gmail.com"));
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent selecteur = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getSelector();
        assertTrue(selecteur.hasCategory(Intent.CATEGORY_APP_EMAIL));

        // Registering a launcher activity for that package makes the same address, in mixed case,
        // open it directly by package.
        ComponentName gm = new ComponentName("com.google.android.gm", "com.google.android.gm.Lanceur");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(gm);
        IntentFilter lanceur = new IntentFilter(Intent.ACTION_MAIN);
        lanceur.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(gm, lanceur);
        assertEquals(true, page("ouvrirMail", "Ami@Gmail.com"));
        assertEquals("com.google.android.gm", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        // An address on another domain goes to the mail chooser even with that app installed.
        page("ouvrirMail", "ami@exemple.fr");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void iconeSwitchesBetweenTheTwoLaunchers() throws Exception {
        PackageManager pm = a.getPackageManager();
        ComponentName bleu = new ComponentName(a, "fr.lormeno.app.LanceurBleu");
        ComponentName rose = new ComponentName(a, "fr.lormeno.app.LanceurRose");
        // Choosing bleu enables its launcher and disables the other one.
        page("icone", "bleu");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(bleu));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(rose));
        assertEquals(R.mipmap.ic_bleu, pm.getActivityInfo(bleu, PackageManager.MATCH_DISABLED_COMPONENTS).getIconResource());

        // With bleu already enabled, asking for bleu again leaves the other launcher's state as it
        // is.
        pm.setComponentEnabledSetting(rose, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        page("icone", "bleu");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(rose));

        // Any value other than bleu, here vert, selects the rose launcher and disables bleu.
        page("icone", "vert");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(rose));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(bleu));
    }

    @Test
    public void notifsStoresTheTokenArmsTheJobAndAsksToPost() throws Exception {
        JobScheduler js = a.getSystemService(JobScheduler.class);
        assertEquals(false, page("notifsPermises"));
        // Storing a token also arms the periodic job and asks for POST_NOTIFICATIONS under code
        // 44.
        page("notifs", "jeton-1");
        assertEquals("jeton-1", NotifJob.prefs(a).getString("token", null));
        assertNotNull(js.getPendingJob(NotifJob.ID_PERIODIQUE));
        assertEquals(44, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        permettre(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, page("notifsPermises"));

        NotifJob.bientot(a);
        assertNotNull(js.getPendingJob(NotifJob.ID_BIENTOT));
        // An empty token cancels both the periodic and the catch-up job.
        page("notifs", "");
        assertNull(js.getPendingJob(NotifJob.ID_PERIODIQUE));
        assertNull(js.getPendingJob(NotifJob.ID_BIENTOT));
    }

    @Test
    public void smsIsPrefilled() throws Exception {
        // The number is encoded into the smsto URI ("+33 6 12#" becomes %2B33%206%2012%23) and
        // decodes back unchanged; the message goes in the sms_body extra.
        assertEquals(true, page("sms", "+33 6 12#", "Salut"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:%2B33%206%2012%23", i.getDataString());
        assertEquals("+33 6 12#", i.getData().getSchemeSpecificPart());
        assertEquals("Salut", i.getStringExtra("sms_body"));
    }

    @Test
    public void versionIsTheManifestsVersionName() throws Exception {
        assertEquals("1.8", page("version"));
    }

    @Test
    public void vibratePlaysTheWaveformHeldTo2000() throws Exception {
        Vibrator v = a.getSystemService(Vibrator.class);
        // A leading 0 delay is prepended; in "3000, -5,60" the 3000 is held to 2000, the -5 raised
        // to 0 and the space ignored.
        page("vibrate", "100,50,200");
        assertArrayEquals(new long[]{0, 100, 50, 200}, shadowOf(v).getPattern());
        page("vibrate", "3000, -5,60");
        assertArrayEquals(new long[]{0, 2000, 0, 60}, shadowOf(v).getPattern());
    }

    @Test
    public void contactsAreHandedToThePageOnceAllowedNullWhenRefused() throws Exception {
        // The bridge's contact queries reach Carnet through the com.android.contacts authority.
        Robolectric.setupContentProvider(Carnet.class, "com.android.contacts");
        assertEquals(false, page("contactsPermis"));
        page("demanderContacts");
        assertEquals(45, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(45, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refused request under code 45 still answers the page, with null.
        assertEquals("window.enjoyContactsRecus&&window.enjoyContactsRecus(null)", web.getLastEvaluatedJavascript());

        permettre(Manifest.permission.READ_CONTACTS);
        assertEquals(true, page("contactsPermis"));
        page("demanderContacts");
        String js = attendreJs("window.enjoyContactsRecus&&window.enjoyContactsRecus([");
        // Alice's two phone formats merge into one digits-only number, her mail is trimmed and
        // lower-cased, Bob's rows give empty lists, and Chloé's text without an address form is
        // dropped.
        assertEquals("window.enjoyContactsRecus&&window.enjoyContactsRecus(["
                + "{\"nom\":\"Alice\",\"tel\":[\"+33612345678\"],\"mail\":[\"alice@exemple.fr\"]},"
                + "{\"nom\":\"Bob\",\"tel\":[],\"mail\":[]},"
                + "{\"nom\":\"Chloé\",\"tel\":[],\"mail\":[\"chloe@exemple.fr\"]}])", js);
    }

    private String attendreJs(String debut) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so work
        // posted back from another thread can run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(debut)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("the page was not called: " + debut);
    }

    /** The phone's contacts: ContactsContract's phone and e-mail rows. */
    public static final class Carnet extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] colonnes, String sel, String[] args, String tri) {
            // Columns come from the caller's projection and each row has three values, so
            // MatrixCursor.addRow throws unless the caller asks for exactly three columns.
            MatrixCursor c = new MatrixCursor(colonnes);
            // Paths ending in /phones get phone rows; every other URI gets e-mail rows.
            if (uri.getPath().endsWith("/phones")) {
                c.addRow(new Object[]{"1", "Alice", "+33 6 12-34-56-78"});
                c.addRow(new Object[]{"1", "Alice", "+33612345678"});
                c.addRow(new Object[]{"2", "Bob", "112"});
                c.addRow(new Object[]{"2", "Bob", null});
            } else {
                c.addRow(new Object[]{"1", "Alice", " Alice@Exemple.FR "});
                c.addRow(new Object[]{"3", "Chloé", "chloe@exemple.fr"});
                c.addRow(new Object[]{"3", "Chloé", "pas-une-adresse"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void biometricsFollowTheManagerAndTellThePageTheOutcome() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // The answer follows the manager's canAuthenticate setting in both directions.
        assertEquals(false, page("biometrieDispo"));
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertEquals(true, page("biometrieDispo"));

        page("biometrie", "Confirme");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // Success tells the page true with an empty message.
        assertEquals("window.enjoyBiometrie&&window.enjoyBiometrie(true,'')", web.getLastEvaluatedJavascript());

        page("biometrie", "Confirme");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt_ERREUR, "Trop d'essais");
        shadowOf(Looper.getMainLooper()).idle();
        // An error passes false and the message as a double-quoted string, so the apostrophe in it
        // needs no escaping.
        assertEquals("window.enjoyBiometrie&&window.enjoyBiometrie(false,\"Trop d'essais\")", web.getLastEvaluatedJavascript());
    }

    private static final int BiometricPrompt_ERREUR = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT;

    @Test
    public void subscriptionRunsOnTheStandInUnpaid() throws Exception {
        // Google payment counts as available only once the install source is the Play Store
        // package.
        assertEquals(false, page("paiementGoogle"));
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals(true, page("paiementGoogle"));

        page("acheterPlus", "compte-7");
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing in the catalogue, buying reports the not-yet-available message to the page.
        assertEquals("window.enjoyAchatGoogleErreur&&window.enjoyAchatGoogleErreur("
                + "\"L'abonnement Enjoy+ n'est pas encore disponible sur Google Play.\")", web.getLastEvaluatedJavascript());

        MagasinDeTest.proposer("enjoy_plus", "4,99 €");
        page("acheterPlus", "compte-7");
        shadowOf(Looper.getMainLooper()).idle();
        // After the product is listed, the price comes from the catalogue entry and the purchase
        // call reports a null error.
        assertEquals("4,99 €", page("prixGoogle"));
        assertEquals("window.enjoyAchatGoogleErreur&&window.enjoyAchatGoogleErreur(null)", web.getLastEvaluatedJavascript());

        page("verifierAchats");
        shadowOf(Looper.getMainLooper()).idle();
        // Checking purchases with none paid also reports a null error.
        assertEquals("window.enjoyAchatGoogleErreur&&window.enjoyAchatGoogleErreur(null)", web.getLastEvaluatedJavascript());

        MagasinDeTest.payer("enjoy_plus", "jeton-achat");
        page("verifierAchats");
        shadowOf(Looper.getMainLooper()).idle();
        // A paid purchase is handed to the page as a list of token and product ids.
        assertEquals("window.enjoyAchatGoogle&&window.enjoyAchatGoogle([{\"token\":\"jeton-achat\",\"produits\":[\"enjoy_plus\"]}])",
                web.getLastEvaluatedJavascript());

        // A recreated screen leaves no billing connection open behind it.
        BillingClient client = ReflectionHelpers.getField(a, "facturation");
        // The client is read before recreate because the new activity holds its own.
        controller.recreate();
        assertFalse(client.isReady());
    }
}
