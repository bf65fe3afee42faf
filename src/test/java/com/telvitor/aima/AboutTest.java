package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.activity.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About tab's two panels, its version line and the web page behind its address. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
  @Test
  public void aboutTabSwapsPanelsShowsVersionAndOpensWebPage() {
    MainActivity main = AppHost.start().get();
    main.findViewById(R.id.aboutUsButton).performClick();
    AppHost.idle();
    View contact = main.findViewById(R.id.contactUsLinearLayout_contact);
    View intro = main.findViewById(R.id.instoductionsLinearLayout_contact);
    assertTrue(contact.isShown());
    assertFalse(intro.isShown());
    main.findViewById(R.id.introductionsRadioButton_about).performClick();
    assertTrue(intro.isShown());
    assertFalse(contact.isShown());
    main.findViewById(R.id.contactUsRadioButton_about).performClick();
    assertTrue(contact.isShown());
    assertEquals("Version:V1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());

    main.findViewById(R.id.web_contact_us).performClick();
    Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    WebView page = web.findViewById(R.id.webView_webview);
    assertEquals(main.getString(R.string.web), shadowOf(page).getLastLoadedUrl());
    web.findViewById(R.id.backButton_webview).performClick();
    assertTrue(web.isFinishing());
    assertTrue(main.findViewById(R.id.version).isShown());
  }
}
