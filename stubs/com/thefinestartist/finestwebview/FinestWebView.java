// Stand-in for FinestWebView: its Builder opens a URL in FinestWebViewActivity.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

/**
 * show only opens the URL in a bare WebView screen; the Builder offers none of FinestWebView's
 * customizing options.
 */
public final class FinestWebView {

    private FinestWebView() {
    }

    public static class Builder {

        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public void show(String url) {
            Intent intent = new Intent(activity, FinestWebViewActivity.class);
            intent.putExtra(FinestWebViewActivity.EXTRA_URL, url);
            activity.startActivity(intent);
        }
    }
}
