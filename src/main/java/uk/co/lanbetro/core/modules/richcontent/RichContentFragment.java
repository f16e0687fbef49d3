/*
 * Shows a page or place bundle in a WebView and sends taps on its links to in-app viewers or to
 * other apps. On the first resume the fragment resolves the bundle from the EXTRA_PAGE_ID
 * argument, caches it in mPageBundle and loads it once. After that, webViewClient checks each URL
 * by its extension or scheme and hands it to the video, audio, image, PDF, browser, SMS, "wt:" or
 * mail handlers. loadPage sets mNotAllResourcesDownloaded, which viewPdf reads later.
 * configureContentBar shows or hides the additional-content banner from the bundle and the last
 * location. setupContentLayout must have run before onResume, because the lifecycle methods use
 * mWebView with no null check.
 */
package uk.co.lanbetro.core.modules.richcontent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.WebUtil;
import uk.co.lanbetro.core.activities.ImageFaderActivity;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.helpers.FilenameUtils;
import uk.co.lanbetro.core.helpers.UrlString;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentLauncher;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.utils.UrlHandlerListener;

public class RichContentFragment extends BaseFragment {

	/**
	 * Extra keys: VIA_BEACON only adds a from_beacon analytics option for places, PAGE_ID selects
	 * the bundle to show, and REUSE_FRAGMENT lets a "wt:" link load its page into this fragment.
	 */
	public static final String EXTRA_VIA_BEACON = "uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON";
    public static final String EXTRA_PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";
	public static final String EXTRA_REUSE_FRAGMENT = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT";

	private WebView mWebView;

	/**
	 * Set by handleSmsLink and read by sendSmsDonation, possibly later, when the user taps the
	 * confirmation dialog's Donate button.
	 */
	private String mDonateMobileNumber;

	private String mDonateText;

	private final SDImageLoader mImageLoader = new SDImageLoader();
	private ImageView mFullScreenImage;

	private ViewSwitcher mViewSwitcher;

	/**
	 * Lazily filled by getPageBundle and replaced by handleAppLink when a link reloads the
	 * fragment in place; null when there is no page ID or the bundle did not load.
	 */
	private PageBundle mPageBundle;

	/**
	 * Makes the page load only on the first resume, so later resumes (for example after returning
	 * from a launched viewer) just refresh the content bar and the WebView.
	 */
	private boolean mLoadedPage;


	@Override
	public void onResume() {
		super.onResume();

		if (!mLoadedPage) {
			mLoadedPage = true;
			// The return value is ignored; the call is there to fill mPageBundle, which loadPage
			// reads directly, so it must come first.
			getPageBundle();
			loadPage();
		}

		configureContentBar();

		mWebView.resumeTimers();
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		// pauseTimers stops the JavaScript timers and layout of every WebView in the process, not
		// just this one, so onResume must call resumeTimers to undo it.
		mWebView.onPause();
		mWebView.pauseTimers();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the WebView's native resources; the field is nulled so the destroyed view is
		// not reused.
		mWebView.destroy();
		mWebView = null;
		super.onDestroy();
	}

	@Override
	public String getRelatedSectionId() {
		PageBundle pageBundle = getPageBundle();
		return pageBundle != null ? pageBundle.getSection() : null;
	}

	@Override
	public boolean alwaysShowBluetoothOffMessage() {
		String currentPage = getArguments().getString(EXTRA_PAGE_ID);
		// Returns false when there is no page ID; otherwise true only when the ID equals the
		// themed start page ID.
		return currentPage != null && currentPage.equals(Theme.getInstance().getString("modules.page.show_on_start"));
	}

	@Override
	public void setupContentLayout(View rootView, Bundle savedInstanceState) {

		mViewSwitcher = rootView.findViewById(R.id.viewSwitcher);

		mFullScreenImage = rootView.findViewById(R.id.imageView);
		mWebView = rootView.findViewById(R.id.webViewMain);

		mAdditionalContentBar = rootView.findViewById(R.id.lytAdditionalContentBar);
		mAdditionalContentIcon = rootView.findViewById(R.id.imgAdditionalContentType);
		mAdditionalContentCTATitle = rootView.findViewById(R.id.txtAdditionalContentCTATitle);
		mAdditionalContentCTASubtitle = rootView.findViewById(R.id.txtAdditionalContentCTASubtitle);

		mMissingResources = rootView.findViewById(R.id.imgMissingResources);
		// Opens partial sync with this page's section preselected so the user can download the
		// missing content.
		mMissingResources.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View view) {
				Intent intent = new Intent(getContext(), PartialSyncActivity.class);
				intent.putExtra("PRESELECT_SECTION", getRelatedSectionId());
				startActivity(intent);
			}
		});
	}

	/**
	 * Returns the cached bundle if there is one. Otherwise it reads the page ID argument and loads
	 * the bundle. A null load is not cached, so the next call tries again.
	 */
	public PageBundle getPageBundle() {
		if (mPageBundle != null) {
			return mPageBundle;
		}

		String pageId = getArguments().getString(EXTRA_PAGE_ID);
		if (pageId == null) return null;

		mPageBundle = loadPageBundle(pageId);
		return mPageBundle;
	}

	public PageBundle loadPageBundle(String pageId) {
		String type = "page";
		// The ID prefix picks the bundle type: "place12" loads as "place", while "page7" or any
		// other ID loads as "page".
		if (pageId.startsWith("place")) {
			type = "place";
		}
		return LanbeTroBundleManager.getBundle(getContext(), pageId, "PageBundles", type, PageBundle.class);
	}

	public void loadPage() {

		// With no bundle the WebView and title are left as they are and no analytics event is
		// sent.
		if (mPageBundle == null) return;

		getActivity().setTitle(mPageBundle.getTitle());
		WebUtil.loadPageBundle(getActivity(), mWebView, webViewClient, new WebChromeClient(), mPageBundle);

		if (mPageBundle.isPage()) {
			AnalyticsManager.INSTANCE.event(new AnalyticsEvent("PageViewed", getPageBundle().getBundleId(), null));
		} else if (mPageBundle.isPlace()) {
			Map<String, String> options = new HashMap<>();
			if (getArgumentBoolean(EXTRA_VIA_BEACON, false)) {
				options.put("from_beacon", "true");
			}
			AnalyticsManager.INSTANCE.event(new AnalyticsEvent("PlaceViewed", getPageBundle().getBundleId(), options));
		}

		String relatedSectionId = mPageBundle.getSection();
		// Reset before recomputing so a page loaded in place through a "wt:" link does not keep
		// the previous page's flag.
		mNotAllResourcesDownloaded = false;

		if (relatedSectionId != null) {
			AppPreferences prefs = new AppPreferences(getContext());
			// The icon is hidden when the page has no section, when partial sync is disabled, or
			// when the section is already among the synced sections.
			if (Theme.getInstance().getBoolean("modules.partial_sync.enabled") &&
					!prefs.getPartialSyncSections().contains(relatedSectionId)) {
				// The missing-resources icon is shown only in this branch; tapping it opens
				// partial sync preselected to this section.
				mNotAllResourcesDownloaded = true;
				mMissingResources.setVisibility(View.VISIBLE);
			} else {
				mMissingResources.setVisibility(View.GONE);
			}
		} else {
			mMissingResources.setVisibility(View.GONE);
		}
	}

	// Strips the "file://" scheme prefix
	private String pathFromUrl(String url) {
		return url.substring(7);
	}

	private boolean viewImageFullScreen(String url) {

		// Only %20 is decoded; other escapes are kept. For example "my%20pic_fade.jpg" becomes "my
		// pic_fade.jpg", whose base name "my pic_fade" ends in "_fade", so the fader is used.
		url = url.replace("%20"," ");

		String removeExtention = FilenameUtils.removeExtention(url);
		if (removeExtention.toLowerCase().endsWith("_fade")) {
			return viewImageFader(url);
		} else {
			Intent intent = new Intent(getActivity(), ImageViewActivity.class);
			intent.putExtra("INTENT_EXTRA_ASSET_IMAGE", pathFromUrl(url));
			startActivity(intent);
			return true;
		}
	}

	private boolean mNotAllResourcesDownloaded;
	private TextView mAdditionalContentCTATitle;
	private ViewGroup mAdditionalContentBar;
	private ImageView mAdditionalContentIcon;
	private ImageView mMissingResources;
	private TextView mAdditionalContentCTASubtitle;

	private boolean viewPdf(String url) {

		// Returning true even here tells the WebView the link was handled, so it never tries to
		// load the PDF itself.
		if (mNotAllResourcesDownloaded) {
			new AlertDialog.Builder(getContext())
					.setTitle("Missing Resource")
					.setMessage("You don't have this document downloaded. Use Content Update to download the content for this section.")
					.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
					.show();
			return true;
		}

		URI uri = URI.create(url);

		Intent launchIntent = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			File file = new File(uri.getPath());
			Uri uriForFile = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

			launchIntent = new Intent(Intent.ACTION_VIEW);
			launchIntent.setData(uriForFile);
			launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Configure the target intent.
			Intent targetIntent = new Intent(Intent.ACTION_VIEW);
			targetIntent.setDataAndType(Uri.fromFile(new File(uri.getPath())), "application/pdf");

			launchIntent = Intent.createChooser(targetIntent, "View PDF");
		}
		// A missing viewer only shows a dialog; the method reports the link as handled in every
		// case.
		try {
			startActivity(launchIntent);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(getContext())
					.setTitle("View PDF")
					.setMessage("This document is a PDF and you don't appear to have a PDF viewing app installed. You can find PDF viewers from Google Play.")
					.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
					.show();
		}

		return true;
	}

	private boolean viewImageFader(final String url) {
		Intent intent = new Intent(getActivity(), ImageFaderActivity.class);
		intent.putExtra(ImageFaderActivity.EXTRA_IMAGE_PATH, pathFromUrl(url));
		startActivity(intent);
		return true;
	}

	protected WebViewClient webViewClient = new WebViewClient() {

		// The match is case-sensitive and must be at the very end, so "song.MP3" or a URL with a
		// query string after the extension is not treated as audio.
		private boolean supportedAudioFormat(String url) {
			String re[] = { "m4a", "aac", "mp3", "flac", "ogg", "wav" };
			for (String audioExt: re) {
				if (url.endsWith("." + audioExt)) {
					return true;
				}
			}
			return false;
		}

		private boolean supportedVideoFormat(String url) {
			String re[] = { "mp4", "3gp" };
			for (String videoExt: re) {
				if (url.endsWith("." + videoExt)) {
					return true;
				}
			}
			return false;
		}

		private boolean supportedInternalImage(String url) {
			// Only file URLs under the app's storage directory qualify, with jpg or png in
			// all-lowercase or all-uppercase; "a.Jpg" does not match.
			boolean match = url.startsWith("file://" + StorageManager.INSTANCE.getDir(getContext()).getAbsolutePath());
			if (!match) return match;

			String re[] = { "jpg", "png", "JPG", "PNG" };
			for (String imageExt: re) {
				if (url.endsWith("." + imageExt)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Checks run in this order: video, audio, internal image, PDF, then URL schemes.
			// Returning true stops the WebView loading the URL. For video and audio, a failure to
			// start an app returns false so the WebView loads the URL itself.
			if (supportedVideoFormat(url)) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), "video/*");
					view.getContext().startActivity(i);
				} catch (Exception ex) {
					return false;
				}
				return true;
			}

			if (supportedAudioFormat(url)) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), "audio/*");
					view.getContext().startActivity(i);
				} catch (Exception ex) {
					return false;
				}
				return true;
			}

			if (supportedInternalImage(url)) {
				return viewImageFullScreen(url);
			}

			if (url.endsWith(".pdf")) {
				return viewPdf(url);
			}

			// The "http" prefix also covers https.
			if (url.startsWith("http") || url.startsWith("www")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.startsWith("sms::")) {
				handleSmsLink(url);
				return true;
			} else if (url.startsWith("wt:")) {
				handleAppLink(url);
				return true;
			} else if (url.startsWith("mailto:")) {
				handleMailLink(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("WebViewClient", "WebViewClient Has Finished Loading");
		}
	};

	private void handleSmsLink(String url) {
		// Needs exactly four parts, "sms::number::confirmation::text"; any other count is ignored.
		// For example "sms::12345::Confirm%3F::GIVE" gives number "12345", confirmation "Confirm?"
		// and text "GIVE".
		String[] parts = url.split("::");
		String body = null;
		if (parts.length != 4) { return; }

		try {
			// Extract components from the url: sms::number::confirmation::text
			mDonateMobileNumber = UrlString.decode(parts[1], "UTF-8");
			mDonateText = UrlString.decode(parts[3], "UTF-8");
			body = UrlString.decode(parts[2], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// An empty confirmation part sends the SMS at once; otherwise the decoded confirmation is
		// shown first.
		if (body == null || body.equals("")) {
			sendSmsDonation();
		} else {
			confirmSmsDonation(body);
		}
	}

	private void handleAppLink(String url) {
		IntentBuilderKt.handleUrl(getActivity(), url, new UrlHandlerListener() {
			@Override public boolean handleUrlOpenIntent(@NotNull Intent intent) {
				String pageId = intent.getStringExtra(EXTRA_PAGE_ID);
				Boolean reuseFragment = intent.getBooleanExtra(EXTRA_REUSE_FRAGMENT, false);

				// When the link targets a page and asks for reuse, that page is loaded into this
				// fragment and the content bar is recomputed; true tells the handler the intent
				// was consumed here.
				if (pageId != null && reuseFragment) {
					mPageBundle = loadPageBundle(pageId);
					loadPage();
					configureContentBar();

					return true;
				}

				return false;
			}
		});
	}

	private void handleMailLink(String url) {
		// CC is a single address wrapped in an array and left null when the link has none;
		// "message/rfc822" limits the targets to email apps.
		MailTo m = MailTo.parse(url);
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{m.getTo()});
		i.putExtra(Intent.EXTRA_TEXT, m.getBody());
		i.putExtra(Intent.EXTRA_SUBJECT, m.getSubject());
		i.putExtra(Intent.EXTRA_CC, m.getCc() != null ? new String[]{m.getCc()} : null);
		i.setType("message/rfc822");

		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// no mail app: the link does nothing
		}
	}

	private void confirmSmsDonation(final String smsDonationString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Cancel just closes the dialog; Donate sends using the number and text that handleSmsLink
		// stored.
		builder.setMessage(smsDonationString)
				.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
				.setPositiveButton("Donate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendSmsDonation();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void sendSmsDonation() {
		// The number goes into the "sms:" URI and the message text goes in the "sms_body" extra.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mDonateMobileNumber));
		sendIntent.putExtra("sms_body", mDonateText);
		startActivity(sendIntent);
	}

	private void configureContentBar() {
		PageBundle pageBundle = getPageBundle();
		if (pageBundle == null) {
			mAdditionalContentBar.setVisibility(View.GONE);
			return;
		}

		AdditionalContent additionalContent = new AdditionalContent(pageBundle.getBundleId());

		if( !additionalContent.areAnyItemsAvailable()) {
			mAdditionalContentBar.setVisibility(View.GONE);
		} else {
			// With no known location the distance stays at Double.MAX_VALUE, so location-only
			// content stays hidden. With a trigger radius of 100, a distance of 80 shows the bar
			// and 120 hides it.
			Double distance = Double.MAX_VALUE;
			if (getLastLocation() != null) {
				distance = pageBundle.getDistanceFrom(getLastLocation());
			}
			Double triggerRadius = pageBundle.getTriggerRadius();

			if (additionalContent.getOnlyOnLocation() && !(distance <= triggerRadius)) {
				mAdditionalContentBar.setVisibility(View.GONE);
			} else {
				mAdditionalContentBar.setVisibility(View.VISIBLE);

				// The icon is looked up by drawable name at run time; getIdentifier returns 0 when
				// no drawable has that name.
				mAdditionalContentIcon.setImageResource(getContext().getResources().getIdentifier(additionalContent.primaryCTAIconName(), "drawable", getContext().getPackageName()));
				mAdditionalContentCTATitle.setText(additionalContent.primaryCTATitle());
				mAdditionalContentCTASubtitle.setText(additionalContent.primaryCTASubtitle());

				mAdditionalContentBar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAdditionalContent();
					}
				});
			}
		}
	}

	private void openAdditionalContent() {
		PageBundle pageBundle = getPageBundle();
		AdditionalContent additionalContent = new AdditionalContent(pageBundle.getBundleId());

		AnalyticsManager.INSTANCE.event(new AnalyticsEvent("AdditionalContentBanner", pageBundle.getBundleId(), null));

		// A single available item opens directly; zero or several open the list activity for this
		// bundle.
		if (additionalContent.availableItemsCount() == 1) {
			AdditionalContentLauncher launcher = new AdditionalContentLauncher(getContext());
			launcher.launchFirstAvailableItem(additionalContent);
		} else {
			Intent additionalContentIntent = new Intent(getContext(), AdditionalContentActivity.class);
			additionalContentIntent.putExtra("BUNDLE_ID", getPageBundle().getBundleId());
			startActivity(additionalContentIntent);
		}
	}

	@Override
	public void locationUpdated() {
		super.locationUpdated();
		// Recomputed on each location update because the bar's visibility can depend on the
		// distance to the place.
		configureContentBar();
	}

	@Override public int getContentLayout() {
		// This layout must contain every view ID that setupContentLayout looks up.
		return R.layout.activity_page;
	}
}
