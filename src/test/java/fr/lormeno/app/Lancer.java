/*
 * The start: Robolectric plays Android's part. Launches the real MainActivity, with the link given
 * on the command line as the launch intent's data when there is one, and prints the URL that the
 * WebView loaded and the name of the registered JavaScript interface.
 * Run: mvn -q test-compile exec:java -Dexec.args="https://enjoy.example/enjoy/#messages"
 */
package fr.lormeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Lancer {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("enjoy.lien", args[0]);
        System.exit(new JUnitCore().run(Lancer.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void lancer() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String lien = System.getProperty("enjoy.lien");
        if (lien != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView s = shadowOf(web);
        System.out.println(s.getLastLoadedUrl());
        if (s.getJavascriptInterface("ParentheseNative") != null) System.out.println("ParentheseNative");
    }
}
