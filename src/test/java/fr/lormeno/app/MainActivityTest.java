package fr.lormeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheStartPageWithTheBridge() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView s = shadowOf(web);
        assertEquals("https://enjoy.example/enjoy/", s.getLastLoadedUrl());
        assertNotNull(s.getJavascriptInterface("ParentheseNative"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" EnjoyApp/1.8"));
    }
}
