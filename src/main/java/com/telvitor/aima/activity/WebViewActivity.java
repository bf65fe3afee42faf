package com.telvitor.aima.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.telvitor.aima.R;

/**
 * Shows the company web site; links open inside the page rather than in a browser.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.include_webview);
		Button backButton = (Button) findViewById(R.id.backButton_webview);
		backButton.setOnClickListener(backOnClickListener);
		WebView webView = (WebView) findViewById(R.id.webView_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.web));
	}
}
