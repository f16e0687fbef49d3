/*
 * Builds a waypoint information dialog around an inflated layout. Its WebView shows a bold title,
 * an optional distance estimate and the waypoint content, and it has close, show-place and
 * check-in buttons. The constructor builds everything at once and keeps the builder, and show()
 * creates the visible dialog from it. Callers are expected to call setListener and optionally
 * setCheckInAvailable before show. The place and check-in buttons call mListener directly, so a
 * listener must be set before either can be tapped.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.HtmlPage;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class WaypointInformationDialog {
	
	/**
	 * Both callbacks receive the linked place, after the dialog has been dismissed.
	 */
	public interface WaypointInformationDialogListener {
		void onShowLinkedPlace(PageBundle place);
		void onCheckInToPlace(PageBundle place);
	}
	
	private final PageBundle mLinkedPlace;
	/**
	 * Stays null until show() runs, which is why every button handler checks it before dismissing.
	 */
	private AlertDialog mDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	private WaypointInformationDialogListener mListener;
	private WebView mWebView;
	private Button mCheckInPlaceButton;
	private Activity mActivity;
	private final TrailBundle mTrailBundle;
	private final Location mUserLocation;
	private final Integer mWaypointIndex;

	/**
	 * The trail, location and index fields are assigned before createDialog because the distance
	 * estimate computed inside it reads them.
	 */
	public WaypointInformationDialog(Activity activity, ViewGroup root, String title, String content, PageBundle linkedPlace, TrailBundle trailBundle, Location userLocation, Integer waypointIndex) {
		mLinkedPlace = linkedPlace;
		mTrailBundle = trailBundle;
		mUserLocation = userLocation;
		mWaypointIndex = waypointIndex;
		createDialog(activity, title, content, root);
	}

	public void setListener(WaypointInformationDialogListener listener) {
		mListener = listener;
	}

	private void createDialog(final Activity activity, String title, String content, ViewGroup root) {
		mActivity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.walking_route_dialog, root, false);

		mWebView = dialogView.findViewById(R.id.webview_details);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("wt:")) {
					handleAppUrl(url);
					return true;
				}
				return false;
			}

			private void handleAppUrl(String url) {
				try {
					Intent intent = IntentBuilderKt.buildIntentFromUrl(activity, new URI(url));
					activity.startActivity(intent);
				} catch (URISyntaxException e) {
				}
			}
		});

		// The paragraphs are added in display order: the bold title, then the distance line if the
		// theme enables it, then the content.
		HtmlPage page = new HtmlPage();
		page.addParagraph(String.format("<b>%s</b>", title));
		
		if (Theme.getInstance().getBoolean("modules.map.show_distance_to_waypoint")) {
			page.addParagraph(distanceEstimates());
		}
			
		page.addParagraph(content);
		mWebView.loadData(page.page(), "text/html; charset=utf-8", "utf-8");
		
		// The builder is kept in a field because show() creates the dialog actually displayed from
		// it.
		mAlertDialogBuilder = new AlertDialog.Builder(activity);
		mAlertDialogBuilder.setView(dialogView);
		mAlertDialogBuilder.setCancelable(true);
		final AlertDialog dialog = mAlertDialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		final ImageButton closeButton = dialogView.findViewById(R.id.dismiss_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDialog != null)
					mDialog.dismiss();
			}
		});

		Button showPlaceButton = dialogView.findViewById(R.id.btn_show_place);
		mCheckInPlaceButton = dialogView.findViewById(R.id.btn_checkin_place);
		// The check-in button is hidden by default until setCheckInAvailable(true) is called.
		mCheckInPlaceButton.setVisibility(View.GONE);

		if (mLinkedPlace == null) {
			// If place doesn't exist, remove show place button
			showPlaceButton.setVisibility(View.GONE);
		} else {
			// A click listener is attached only when a linked place exists, so onShowLinkedPlace
			// never receives null from this button.
			showPlaceButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mDialog != null)
						mDialog.dismiss();
					mListener.onShowLinkedPlace(mLinkedPlace);
				}
			});
		}
	}

	/**
	 * Changes the button on the same inflated view the builder uses, so it affects the dialog
	 * whether called before or after show. Passing false hides the button again, while each true
	 * call replaces its listener.
	 */
	public void setCheckInAvailable(boolean available) {
		if (available) {
			mCheckInPlaceButton.setVisibility(View.VISIBLE);
			mCheckInPlaceButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (mDialog != null)
						mDialog.dismiss();
					mListener.onCheckInToPlace(mLinkedPlace);
				}
			});
		} else {
			mCheckInPlaceButton.setVisibility(View.GONE);
		}
	}

	public void show() {
		// The dialog is created on the first call and shown again on later ones, since its view can
		// belong to one dialog only.
		if (mDialog == null) {
			mDialog = mAlertDialogBuilder.create();
		}
		mDialog.show();
		// The window size is set after show() so the dialog fills the screen in both directions.
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);				
	}
	
	private String distanceEstimates() {
		WaypointCalculator calculator = new WaypointCalculator();
		// The calculator's string is inserted unchanged into the sentence below, and a null result
		// selects the fallback sentence instead.
		String distance = calculator.distanceAsString(mActivity, mTrailBundle, mUserLocation, mWaypointIndex);
		if (distance == null) {
			return "The distance to this waypoint cannot be estimated.";
		} else {
			return String.format("It is approximately %s to this waypoint if you are following the route as shown on the map.", distance);
		}
	}
}
