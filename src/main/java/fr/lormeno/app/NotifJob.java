/*
 * Polls a server in the background through JobScheduler and shows each new item as a local
 * notification. programmer arms a persisted 15-minute periodic job, or cancels both jobs when no
 * token is stored; bientot queues a single run 1 to 3 minutes later. Both jobs reach onStartJob,
 * which runs verifier on a worker thread. verifier fetches items newer than the stored "depuis"
 * cursor, skips ids already in the "vues" set and passes the others to afficher. The token, the
 * cursor and the seen ids all live in one private preferences file named after the channel id.
 */
package fr.lormeno.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// ════════════════════════════════════════════════════════════════════════
//  INTERROGATION DES NOTIFS — toutes les 15 min (JobScheduler)
//  Ne tourne QUE si un token existe (= l'appli a été connectée)
//  et jamais quand l'écran est visible (l'appli en direct s'occupe de tout).
// ════════════════════════════════════════════════════════════════════════
public class NotifJob extends JobService {

    /**
     * Used both as the notification channel id and as the SharedPreferences file name.
     */
    static final String CANAL = "enjoy";
    static final int ID_PERIODIQUE = 7101;        // toutes les 15 min
    static final int ID_BIENTOT   = 7102;         // rattrapage ponctuel

    /**
     * Every key used here ("token", "depuis", "vues") is read and written through this one file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(CANAL, Context.MODE_PRIVATE);
    }

    /** Arme l'interrogation périodique toutes les 15 min, ou désarme tout sans token. */
    static void programmer(Context ctx) {
        try {
            JobScheduler sched = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (sched == null) return;
            if (prefs(ctx).getString("token", "").isEmpty()) {
                // pas connecté → rien à surveiller
                sched.cancel(ID_PERIODIQUE);
                sched.cancel(ID_BIENTOT);
                return;
            }
            // Scheduling under an id that already exists replaces that job, so returning here lets
            // repeated calls leave the pending periodic job untouched.
            for (JobInfo j : sched.getAllPendingJobs()) if (j.getId() == ID_PERIODIQUE) return; // déjà armé
            sched.schedule(new JobInfo.Builder(ID_PERIODIQUE, new ComponentName(ctx, NotifJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)   // survit au redémarrage du téléphone
                    .build());
        } catch (Exception ignore) {}
    }

    /** Programme un rattrapage unique 1 à 3 min plus tard ; la liste des vues évite les doublons. */
    static void bientot(Context ctx) {
        try {
            if (prefs(ctx).getString("token", "").isEmpty()) return;
            JobScheduler sched = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (sched == null) return;
            // Reusing ID_BIENTOT means a new call replaces any pending catch-up, so at most one is
            // queued. Called at time T, it becomes eligible at T+1 min, and the deadline forces it
            // to run by T+3 min.
            sched.schedule(new JobInfo.Builder(ID_BIENTOT, new ComponentName(ctx, NotifJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(60 * 1000L)
                    .setOverrideDeadline(3 * 60 * 1000L)
                    .build());
        } catch (Exception ignore) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { verifier(getApplicationContext()); } catch (Exception ignore) {}
            jobFinished(params, false);   // false = pas de re-programmation auto
        }).start();
        // Returning true tells the system the work goes on in the thread above, which must call
        // jobFinished itself.
        return true;
    }

    /**
     * Returning false asks the system not to reschedule a run that was stopped early. The periodic
     * job still returns on its next period.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return false; }

    // ──────────────────────────────────────────────────────────────────────
    //  Interrogation du serveur
    // ──────────────────────────────────────────────────────────────────────
    static void verifier(Context ctx) throws Exception {
        SharedPreferences p = prefs(ctx);
        String token = p.getString("token", "");

        // L'appli est au premier plan : elle reçoit déjà tout en direct, on se tait.
        if (MainActivity.visible) {
            // While the screen is visible, moving the cursor to now makes the next background poll
            // ask only for items after the user left. This runs even when there is no token,
            // because the token check comes after it.
            p.edit().putLong("depuis", System.currentTimeMillis()).apply(); // repart de maintenant
            return;
        }
        if (token.isEmpty()) return;

        // With no stored cursor, the first poll looks back one 15-minute period. At now =
        // 1,000,000,000 ms it sends depuis=999,100,000.
        long depuis = p.getLong("depuis", System.currentTimeMillis() - 15 * 60 * 1000L);
        HttpURLConnection c = (HttpURLConnection) new URL(
                System.getProperty("enjoy.serveur", "https://serveur.example/enjoy/") + "api/notifs?depuis=" + depuis).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("User-Agent", "EnjoyApp/1.6 notifications");

        int code = c.getResponseCode();
        if (code == 401) {
            c.disconnect();
            // Jeton refusé : on l'efface et on désarme les jobs.
            p.edit().remove("token").apply();
            // With the token removed, programmer takes its no-token branch and cancels both jobs.
            // Polling then stays off until a token is stored and programmer is called again.
            programmer(ctx);
            return;
        }
        // The cursor is left unchanged here, so the next run asks for the same window again.
        if (code != 200) { c.disconnect(); return; }   // hors-ligne / erreur : on réessaiera au prochain passage

        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            String ln; while ((ln = r.readLine()) != null) sb.append(ln);
        }
        JSONObject res = new JSONObject(sb.toString());
        // The server's "maintenant" value becomes the next cursor. The device clock is used only
        // when that field is absent.
        p.edit().putLong("depuis", res.optLong("maintenant", System.currentTimeMillis())).apply();

        JSONArray liste = res.optJSONArray("notifs");
        if (liste == null) return;

        // A copy is built because the set returned by getStringSet must not be modified in place.
        Set<String> vues = new HashSet<>(p.getStringSet("vues", new HashSet<>()));
        // parcours de la liste à rebours
        for (int i = liste.length() - 1; i >= 0; i--) {
            JSONObject n = liste.getJSONObject(i);
            String id = n.optString("id");
            // An id shown on an earlier run, or repeated within this response, is skipped. An item
            // with no "id" counts as the empty string, so only one such item passes until the set
            // is emptied.
            if (vues.contains(id)) continue;          // déjà affichée
            vues.add(id);
            afficher(ctx, n.optString("tag", id), n.optString("titre", "Enjoy"),
                     n.optString("texte", ""), n.optString("lien", ""));
        }
        if (vues.size() > 200) vues.clear();       // remise à zéro au-delà de 200
        p.edit().putStringSet("vues", vues).apply();
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Bandeau local (canal « Messages et amis », tap → ouvre sur la bonne page)
    // ──────────────────────────────────────────────────────────────────────
    static void afficher(Context ctx, String tag, String titre, String texte, String hash) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only when it is missing, and only on Android O or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null) {
            // canal créé à la première notification : importance haute, vibreur
            NotificationChannel ch = new NotificationChannel(CANAL, "Messages et amis",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Messages reçus, invitations, amis qui arrivent sur Enjoy");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        // Only a link that starts with "#" is appended. "#messages" opens the base address plus
        // "#messages", while "messages" or "" opens the bare base address.
        Intent open = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://enjoy.example/enjoy/" + (hash.startsWith("#") ? hash : "")),
                ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Deriving the request code from the tag keeps the pending intents of different tags
        // apart. FLAG_UPDATE_CURRENT refreshes the target link when a tag is reused.
        PendingIntent pi = PendingIntent.getActivity(ctx, tag.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notif)
         .setContentTitle(titre)
         .setContentText(texte)
         .setStyle(new Notification.BigTextStyle().bigText(texte)) // message lisible en entier
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setColor(0xFFFF3D8B)
         .setWhen(System.currentTimeMillis())   // horodatage au moment de la réception
         .setShowWhen(true);
        // Before O there are no channels, so priority, sound and vibration defaults are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH)
             .setDefaults(Notification.DEFAULT_ALL);
        }
        // Posting under the tag with the fixed id 1 replaces an earlier notification that has the
        // same tag instead of adding a second one. A SecurityException is swallowed so the rest of
        // the list is still processed.
        try { nm.notify(tag, 1, b.build()); } catch (SecurityException ignore) {}
    }

}
