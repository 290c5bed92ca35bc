/*
 * Declares a WebViewClient subclass that overrides nothing, so it keeps the default behaviour.
 */
package com.ralrenex;

import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {
}
