/*
 * Shows a trail's route description in a WebView and sets the activity title to the trail's title.
 * The trail is loaded by the id in the fragment arguments and kept in mTrail. getRelatedSectionId
 * reads that field, so it depends on setupContentLayout having run first. Links with the "wt:"
 * scheme are turned into in-app intents, and the WebView handles all other links itself.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class RouteDescriptionFragment extends BaseFragment {

    public static final String EXTRA_ROUTE_ID = "EXTRA_ROUTE_ID";

    private TrailBundle mTrail;

    @Override
    public void setupContentLayout(View rootView, Bundle savedInstanceState) {
        String trailId = getArgumentString(EXTRA_ROUTE_ID, "route");
        // The trail loaded here is kept for getRelatedSectionId, which reads the same field later.
        mTrail = LanbeTroBundleManager.getBundle(getContext(), trailId, "Trails", null, TrailBundle.class);

        WebView webView = rootView.findViewById(R.id.route_description);
        // Declaring UTF-8 here and in loadData makes non-ASCII text in the description render
        // correctly.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadData(mTrail.getRouteDescription(), "text/html; charset=utf-8", "utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating to app links, while false lets
                // it load ordinary links itself.
                if (url.startsWith("wt:")) {
                	handleAppUrl(url);
                	return true;
                }
                return false;
            }

			private void handleAppUrl(String url) {
				try {
					// A link that fails to parse as a URI is silently ignored, so tapping it does
					// nothing.
					Intent intent = IntentBuilderKt.buildIntentFromUrl(getContext(), new URI(url));
					getContext().startActivity(intent);
				} catch (URISyntaxException e) {
				}
			}

        });

        getActivity().setTitle(mTrail.getTitle());
    }

    @Nullable
    @Override
    public String getRelatedSectionId() {
        // Reads the trail set in setupContentLayout.
        return mTrail.getSection();
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_route_description;
    }
}
