/*
 * Runs NotifJob's polling against a separate server process started once per class on a free
 * loopback port, fed by a tab-separated file that is rewritten before every test. Tests store a
 * token and a depuis time in NotifJob's preferences, arm its jobs, call verifier directly, then
 * read the outcome from the shadow NotificationManager and JobScheduler. The server address
 * reaches NotifJob through the enjoy.serveur system property, and MainActivity.visible is a shared
 * static flag that tests set and reset. The last test swaps the server for an in-process socket to
 * see whether a failed poll closes its connection.
 */
package fr.lormeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** NotifJob against the notification server of stubs/serveur, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class NotifJobTest {

    /**
     * Static because one server process and one data file serve every test in the class.
     */
    private static Process serveur;
    private static File donnees;
    private static String adresse;

    private Context ctx;
    private NotificationManager nm;
    private JobScheduler sched;

    @BeforeClass
    public static void demarrerServeur() throws Exception {
        donnees = File.createTempFile("notifs", ".tsv");
        // The java launcher runs the single source file directly; port 0 lets the server pick a
        // free port, and its stderr is inherited so its errors show in the test output.
        serveur = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/serveur/ServeurNotifs.java", "0", donnees.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first stdout line, which is taken as the port it
        // bound.
        String port = new BufferedReader(new InputStreamReader(serveur.getInputStream())).readLine();
        adresse = "http://127.0.0.1:" + port + "/enjoy/";
    }

    @AfterClass
    public static void arreterServeur() {
        serveur.destroy();
        donnees.delete();
    }

    @Before
    public void preparer() throws Exception {
        // Set before every test because aFailedPollLetsGoOfItsConnection points it elsewhere;
        // nettoyer clears it.
        System.setProperty("enjoy.serveur", adresse);
        ctx = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        sched = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Columns as the assertions use them: token, time, an item key, the notification tag,
        // title, text and page link; with depuis at 1000 and token jeton-1, only the rows at 2000
        // and 3000 should show, which is the count of 2 asserted below.
        Files.write(donnees.toPath(), List.of(
                "jeton-1\t500\tvieux\tt0\tAncien\tdéjà lu\t#messages",
                "jeton-1\t2000\tm1\tmsg-1\tLéa\tSalut !\t#messages",
                "jeton-1\t3000\ta1\tami-1\tNouvel ami\tTom arrive sur Enjoy\tamis",
                "jeton-2\t2500\tx\tautre\tPas pour toi\t-\t#messages"), StandardCharsets.UTF_8);
    }

    @After
    public void nettoyer() {
        System.clearProperty("enjoy.serveur");
        // visible is static, so a test that sets it or leaves an activity resumed must not leak it
        // into the next.
        MainActivity.visible = false;
    }

    private void connecter(String token) {
        // depuis 1000 places the 500 row before the window; both jobs are armed, so refusedToken
        // sees two pending ids.
        NotifJob.prefs(ctx).edit().putString("token", token).putLong("depuis", 1000).apply();
        NotifJob.programmer(ctx);
        NotifJob.bientot(ctx);
    }

    private List<Integer> jobs() {
        List<Integer> ids = new ArrayList<>();
        for (JobInfo j : sched.getAllPendingJobs()) ids.add(j.getId());
        return ids;
    }

    @Test
    public void pollShowsEachNewItemOnceAndATapOpensItsPage() throws Exception {
        connecter("jeton-1");
        // Taken before the poll, so depuis >= avant proves the poll moved depuis up to its own run
        // time.
        long avant = System.currentTimeMillis();
        NotifJob.verifier(ctx);

        ShadowNotificationManager s = shadowOf(nm);
        assertEquals(2, s.size());
        assertEquals("Messages et amis", nm.getNotificationChannel("enjoy").getName().toString());
        // Notifications are keyed by the row's tag with id 1; n is kept to test its tap at the
        // end.
        Notification n = s.getNotification("msg-1", 1);
        assertEquals("enjoy", n.getChannelId());
        assertEquals("Léa", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Salut !", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(s.getNotification("ami-1", 1));
        assertTrue(NotifJob.prefs(ctx).getLong("depuis", 0) >= avant);

        // A second poll, even over the same window again, shows nothing twice.
        nm.cancelAll();
        NotifJob.verifier(ctx);
        // Rewinding depuis to 1000 still shows nothing, so repeats are not filtered by the time
        // window alone.
        NotifJob.prefs(ctx).edit().putLong("depuis", 1000).apply();
        NotifJob.verifier(ctx);
        assertEquals(0, s.size());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("https://enjoy.example/enjoy/#messages",
                shadowOf(MainActivityTest.web(c.get())).getLastLoadedUrl());
        c.pause().stop().destroy();
    }

    @Test
    public void refusedTokenIsForgottenAndTheJobsDisarmed() throws Exception {
        // The server does not know this token; the poll must drop it, cancel both jobs and show
        // nothing.
        connecter("inconnu");
        assertEquals(2, jobs().size());
        NotifJob.verifier(ctx);
        assertFalse(NotifJob.prefs(ctx).contains("token"));
        assertTrue(jobs().isEmpty());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void nothingIsPolledWhileTheAppIsOnScreen() throws Exception {
        connecter("jeton-1");
        // While on screen the poll shows nothing yet still moves depuis forward, so those items
        // are not shown later.
        MainActivity.visible = true;
        long avant = System.currentTimeMillis();
        NotifJob.verifier(ctx);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(NotifJob.prefs(ctx).getLong("depuis", 0) >= avant);
    }

    @Test
    public void leavingRecordsDepuisAndQueuesACatchUpComingBackClears() {
        // Only a token is stored; pausing the activity must clear visible, record depuis and queue
        // the ID_BIENTOT job by itself.
        NotifJob.prefs(ctx).edit().putString("token", "jeton-1").apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.visible);
        long avant = System.currentTimeMillis();
        c.pause();
        assertFalse(MainActivity.visible);
        assertTrue(NotifJob.prefs(ctx).getLong("depuis", 0) >= avant);
        assertNotNull(sched.getPendingJob(NotifJob.ID_BIENTOT));

        // A notification posted directly is cleared when the activity comes back to the
        // foreground.
        NotifJob.afficher(ctx, "msg-1", "Léa", "Salut !", "#messages");
        assertEquals(1, shadowOf(nm).size());
        c.resume();
        assertEquals(0, shadowOf(nm).size());
        c.pause().stop().destroy();
    }

    @Test
    public void aFailedPollLetsGoOfItsConnection() throws Exception {
        for (int status : new int[] {401, 500}) {
            // Port 0 gives a free port; try-with-resources closes the listener after each status.
            try (ServerSocket ss = new ServerSocket(0)) {
                // An array so the thread can write the result, read only after join.
                boolean[] fermee = {false};
                Thread t = new Thread(() -> {
                    try (Socket s = ss.accept()) {
                        InputStream in = s.getInputStream();
                        // Reads until CR LF CR LF ends the request headers: n counts matched
                        // bytes, expecting \r at even and \n at odd counts and restarting at 0 on
                        // any mismatch, so "\r\n\r\n" takes n through 1, 2, 3, 4.
                        for (int n = 0; n < 4; ) n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
                        OutputStream out = s.getOutputStream();
                        // Content-Length 6 covers exactly the body "erreur".
                        out.write(("HTTP/1.1 " + status + " Erreur\r\nContent-Length: 6\r\n\r\nerreur").getBytes());
                        out.flush();
                        // The client has 3 seconds to close; read returning -1 means it closed, a
                        // timeout means it kept the connection, and any other failure such as a
                        // reset counts as closed.
                        s.setSoTimeout(3000);
                        fermee[0] = in.read() == -1;
                    } catch (SocketTimeoutException e) {
                        fermee[0] = false;
                    } catch (Exception e) {
                        fermee[0] = true;
                    }
                });
                t.start();
                System.setProperty("enjoy.serveur", "http://127.0.0.1:" + ss.getLocalPort() + "/enjoy/");
                connecter("jeton-1");
                NotifJob.verifier(ctx);
                // Bounded wait; if the thread has not finished, fermee is still false and the
                // assertion fails.
                t.join(5000);
                assertTrue("status " + status, fermee[0]);
            }
        }
    }
}
