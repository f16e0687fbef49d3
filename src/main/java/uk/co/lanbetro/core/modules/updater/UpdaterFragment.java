/*
 * Runs a content update screen as a chain of asynchronous steps: authorize with the remote
 * service, ask when the data last changed, download localisation and content JSON when an update
 * or a language change calls for one, then hand the extracted arrays to a BundleCreator. Each step
 * starts the next only from its own callback, and a failure at any of these steps goes to
 * handleError, which shows a dialog and routes the user onward. The registry, the creator and the
 * pending last-modified date are fields shared between the download chain and the creator
 * callbacks. The new date is saved only after a successful parse, and each completion path ends in
 * dismissUpdate or, for a failed first run, FirstUpdateActivity.
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.BundleCreator;
import uk.co.lanbetro.core.cms.BundleFileManager;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.welcome.WelcomeActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;

/**
 * This fragment handles the parsing of JSON data into the app.
 * It first downloads the data from the web server, then determines if there is new content to
 * replace the older data with and then, if there is new content or the language has changed,
 * it passes the JSON to the bundle creator, which stores the content.
 */
public class UpdaterFragment extends BaseFragment implements BundleCreator.BundleCreatorListener {


    /**
     * Key of a boolean fragment argument. When it is true, a dismissed error dialog goes to
     * FirstUpdateActivity, and a successful parse without missing assets shows the intro
     * completion text instead of the standard update body.
     */
    public static final String ARG_INITIAL_UPDATE = "INITIAL_UPDATE";
    private ProgressBar mProgressView;
    private TextView mProgressLabel;
    private TextView mMessageLabel;

    /**
     * Used here only for fonts in setupContentLayout; the other theme lookups in this class call
     * Theme.getInstance() directly.
     */
    private Theme theme = Theme.getInstance();

    /**
     * Loaded in onResume before the update starts. It is read to decide whether an update is
     * needed, and it is written with the new last-modified date only after parsing succeeds.
     */
    private PreferencesBundleRegistry mBundleRegistry;
    private BundleCreator mBundleCreator;
    private RemoteBundleDownloader mRemoteBundleDownloader;
    /**
     * Carries the server's last-modified date from parseDownloadedJson to parsingFinished, because
     * the creator's callback does not pass it back.
     */
    private Date mLastUpdateDate;


    @Override
    public void setupContentLayout(View containerView, Bundle savedInstance) {
        mMessageLabel = containerView.findViewById(R.id.messageLabel);
        mProgressLabel = containerView.findViewById(R.id.progressLabel);
        mProgressView = containerView.findViewById(R.id.progress_bar);

        theme.setFontStyle(FontStyle.REGULAR, mMessageLabel);
        theme.setFontStyle(FontStyle.REGULAR, mProgressLabel);
        // Starts empty so that nothing shows until the BundleCreator reports progress through
        // progress().
        mProgressLabel.setText("");
    }

    @Override
    public int getContentLayout() {
        return R.layout.updater_fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The downloader is made when the update starts, so returning to the screen while the
        // update runs does not start a second one.
        if (mRemoteBundleDownloader == null) {
            mBundleRegistry = new PreferencesBundleRegistry(getContext());
            mBundleRegistry.load();
            // Endpoints and credentials come from theme configuration. The localisation URL is
            // passed only when the theme is marked "localised"; otherwise the downloader gets null
            // for it.
            String authUrl = Theme.getInstance().getString("modules.updater.auth_url");
            String downloadUrl = Theme.getInstance().getString("modules.updater.download_url");
            String instanceID = Theme.getInstance().getString("modules.updater.instance");
            String apiKey = Theme.getInstance().getString("modules.updater.key");
            String localisationUrl = Theme.getInstance().getBoolean("localised") ?
                    Theme.getInstance().getString("modules.updater.localisation_url") : null;

            mRemoteBundleDownloader = new RemoteBundleDownloader(
                    instanceID, apiKey, authUrl, downloadUrl, localisationUrl);
            startUpdate();
        }
    }

    private boolean isInitialUpdate() {
        Bundle args = getArguments();
        // Arguments may be absent when the fragment is created without a Bundle, and that case
        // counts as a non-initial update.
        return args != null && args.getBoolean(ARG_INITIAL_UPDATE);
    }

    @Override
    public void showBluetoothWarningMessage() {
        //Do nothing
    }

    private void startUpdate() {
        // The downloading message is set first, and then authorize() begins the callback chain
        // that drives the rest of the update.
        mMessageLabel.setText(Localiser.INSTANCE.stringForIdentifier("DownloadDownloadingUpdates"));
        authorize();
    }

    private void authorize() {
        mRemoteBundleDownloader.authorize(new RemoteBundleDownloader.AuthorizeListener() {
            @Override
            public void authorizeCompleted(boolean success, String errorMessage, VolleyError volleyError) {
                // Only a successful authorization moves on to the date check; otherwise the
                // listener's message and VolleyError go straight to handleError.
                if (success) {
                    checkIfUpdatesAvailable();
                } else {
                    handleError(errorMessage, volleyError);
                }
            }
        });
    }

    private void checkIfUpdatesAvailable() {
        mRemoteBundleDownloader.checkForWhenDataLastUpdated(new RemoteBundleDownloader.DataLastUpdatedListener() {
            @Override
            public void dataLastUpdated(Date lastUpdated, String errorMessage, VolleyError volleyError) {
                // A null date is the failure signal from the date check, and the accompanying
                // error text and VolleyError explain the cause.
                if (lastUpdated == null) {
                    handleError(errorMessage, volleyError);
                } else {
                    // A pending language change forces a download even when the registry considers
                    // the stored data current. For example, with an up-to-date registry but
                    // getLanguageChanged() true, the flow still goes to downloadUpdates.
                    if (Localiser.INSTANCE.getLanguageChanged() ||
                            mBundleRegistry.isUpdateRequired(lastUpdated)) {
                        downloadUpdates(lastUpdated);
                    } else {
                        reportNoUpdatesAvailable();
                    }
                }
            }
        });
    }

    /**
     * For localised themes, English strings are fetched first, then the current language if it is
     * not English, and then the content; each request starts only inside the previous request's
     * callback. Non-localised themes go straight to the content with "en" as the language code and
     * no localisation JSON.
     */
    private void downloadUpdates(final Date lastModifiedDate) {
        if (Theme.getInstance().getBoolean("localised")) {
            mRemoteBundleDownloader.loadISOLanguageConversion(getContext());
            mRemoteBundleDownloader.downloadLanguageWithISO6391Code("en", new RemoteBundleDownloader.DownloadListener() {
                @Override
                public void dataDownloaded(final JSONObject jsonEnglishlocalization, String errorMessage, VolleyError volleyError) {
                    // English localisation is required. Without it the update stops in handleError
                    // before any content is requested.
                    if (jsonEnglishlocalization != null) {
                        final String currentLanguage = Localiser.INSTANCE.getCurrentLanguage();
                        if (!currentLanguage.equals("en")) {
                            mRemoteBundleDownloader.downloadLanguageWithISO6391Code(currentLanguage, new RemoteBundleDownloader.DownloadListener() {

                                @Override
                                public void dataDownloaded(final JSONObject jsonCurrentlanguage, String errorMessage, VolleyError volleyError) {
                                    // The content download goes ahead whatever the
                                    // current-language request returned. A null
                                    // jsonCurrentlanguage simply leaves that language out, because
                                    // parseDownloadedJson tests it for null before use.
                                    mRemoteBundleDownloader.downloadData(new RemoteBundleDownloader.DownloadListener() {
                                        @Override
                                        public void dataDownloaded(JSONObject json, String errorMessage, VolleyError volleyError) {
                                            if (json == null) {
                                                handleError(errorMessage, volleyError);
                                            } else {
                                                parseDownloadedJson(json, jsonEnglishlocalization, jsonCurrentlanguage, currentLanguage, lastModifiedDate);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            mRemoteBundleDownloader.downloadData(new RemoteBundleDownloader.DownloadListener() {
                                @Override
                                public void dataDownloaded(JSONObject json, String errorMessage, VolleyError volleyError) {
                                    if (json == null) {
                                        handleError(errorMessage, volleyError);
                                    } else {
                                        // When the current language is English, null is passed for
                                        // the second localisation, so only the English strings are
                                        // stored.
                                        parseDownloadedJson(json, jsonEnglishlocalization, null, "en", lastModifiedDate);
                                    }
                                }
                            });
                        }

                    } else {
                        handleError(errorMessage, volleyError);
                    }
                }
            });
        } else {
            mRemoteBundleDownloader.downloadData(new RemoteBundleDownloader.DownloadListener() {
                @Override
                public void dataDownloaded(JSONObject json, String errorMessage, VolleyError volleyError) {
                    if (json == null) {
                        handleError(errorMessage, volleyError);
                    } else {
                        parseDownloadedJson(json, null, null, "en", lastModifiedDate);
                    }
                }
            });
        }
    }

    /**
     * Localisation is applied before the content is touched, and the extracted localisation
     * objects are then handed to the BundleCreator together with the language code.
     */
    private void parseDownloadedJson(JSONObject data, JSONObject jsonEnglishLocalization, JSONObject jsonCurrentLanguageLocalization, String currentLanguageCode, Date lastUpdateDate) {

        JSONObject englishLocalizationData = null, currentLanguageLocalizationData = null;

        if (jsonEnglishLocalization != null) {
            try {
                 // Each localisation payload keeps its strings under a top-level "data" key.
                 englishLocalizationData = jsonEnglishLocalization.getJSONObject("data");
                 Localiser.INSTANCE.updateLocalisationData(getContext(),
                         englishLocalizationData,
                         "en");

                if (jsonCurrentLanguageLocalization != null && !currentLanguageCode.equals("en")) {
                    currentLanguageLocalizationData = jsonCurrentLanguageLocalization.getJSONObject("data");
                    Localiser.INSTANCE.updateLocalisationData(getContext(),
                            currentLanguageLocalizationData,
                            currentLanguageCode);
                }

                Localiser.INSTANCE.setupCurrentLanguageFromSystem(getContext());
            } catch (JSONException e) {
                // A localisation JSONException is only printed, and content parsing below still
                // runs. If the current-language lookup fails, the English data may be set while
                // the current-language data stays null.
                e.printStackTrace();
            }
        }

        try {
            // Pages and places are required at data.data.pages.data and data.data.places.data; if
            // either is missing, a JSONException leads to the data-error dialog. Tags and home are
            // optional and become null when absent. Rewards are read as an array directly under
            // data.data, without a nested "data". Tours and treasure hunts default to empty arrays
            // rather than null.
            JSONArray jsonPages = data.getJSONObject("data").getJSONObject("pages").getJSONArray("data");
            JSONArray jsonPlaces = data.getJSONObject("data").getJSONObject("places").getJSONArray("data");
            JSONArray jsonTags = data.getJSONObject("data").has("tags") ?
                    data.getJSONObject("data").getJSONObject("tags").getJSONArray("data") : null;
            JSONObject jsonHome = data.getJSONObject("data").has("home") ?
                    data.getJSONObject("data").getJSONObject("home").getJSONObject("data") : null;
            JSONArray jsonRewards = data.getJSONObject("data").has("rewards") ?
                    data.getJSONObject("data").getJSONArray("rewards") : null;
            JSONArray jsonTours = data.getJSONObject("data").has("tours") ?
                    data.getJSONObject("data").getJSONObject("tours").getJSONArray("data") :
                    new JSONArray();
            JSONArray jsonTreasureHunts = data.getJSONObject("data").has("treasureHunts") ?
                    data.getJSONObject("data").getJSONObject("treasureHunts").getJSONArray("data") :
                    new JSONArray();
            // Bundle files are written under the absolute path of the StorageManager directory for
            // this context.
            BundleFileManager fileManager = new BundleFileManager(getContext(), StorageManager.INSTANCE.getDir(getContext()).getAbsolutePath());

            mBundleCreator = new BundleCreator(getContext(), fileManager, mBundleRegistry,
                    currentLanguageLocalizationData, englishLocalizationData, currentLanguageCode);
            // The fragment registers as listener before parse() is called, so that both progress()
            // and parsingFinished() reach this screen.
            mBundleCreator.setListener(this);
            // The last-modified date is recorded in parsingFinished(), once parsing has
            // succeeded; progress comes back through progress().
            mLastUpdateDate = lastUpdateDate;
            mBundleCreator.parse(jsonPlaces, jsonTags, jsonHome, jsonRewards, jsonPages, jsonTours, jsonTreasureHunts);

        } catch (JSONException e) {
            e.printStackTrace();
            // A null VolleyError is passed here, so handleError shows the data-error text exactly
            // as given.
            handleError(Localiser.INSTANCE.stringForIdentifier("updater_data_error"), null);
        }
    }

    /**
     * Network and timeout errors replace the caller's message with fixed localised text, while any
     * other VolleyError keeps the caller's message. A null message falls back to the unknown-error
     * string. For example, a TimeoutError with message "x" displays updater_slow_server.
     */
    private void handleError(String errorMessage, VolleyError volleyError) {
        if (volleyError instanceof NetworkError) {
            errorMessage = Localiser.INSTANCE.stringForIdentifier("UpdaterErrorMessage");
        } else if (volleyError instanceof TimeoutError) {
            errorMessage = Localiser.INSTANCE.stringForIdentifier("updater_slow_server");
        }
        if (errorMessage == null) {
            errorMessage = Localiser.INSTANCE.stringForIdentifier("updater_unknown_error");
        }

        Context context = getContext();
        Activity activity = getActivity();
        // The dialog appears only while the fragment is attached and its activity is not
        // finishing. Otherwise the error is dropped and no navigation happens.
        if (context != null && activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(getContext())
                .setTitle(Theme.getInstance().getString("modules.updater.title"))
                .setMessage(errorMessage)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On the initial run, dismissing the dialog goes to
                                // FirstUpdateActivity. Later runs leave through dismissUpdate,
                                // just as a successful update does.
                                if (isInitialUpdate()) {
                                    updateFailedOnInitialRun();
                                } else {
                                    dismissUpdate();
                                }
                            }
                        }).show();
        }
    }

    private void updateFailedOnInitialRun() {
        Intent intent = new Intent(getActivity(), FirstUpdateActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the existing task, so back navigation does
        // not return to this updater screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void reportNoUpdatesAvailable() {
        Context context = getContext();
        // This check covers only the context, unlike the error and completion dialogs, which also
        // test whether the activity is finishing.
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(Theme.getInstance().getString("modules.updater.title"))
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("UpdateAlreadyUpdatedBody"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissUpdate();
                                }
                            }).show();
        }
    }

    /**
     * BundleCreator callback when parsing ends. A failed parse shows the data-error dialog and
     * keeps the stored date, so the update is offered again. A missing-audio notice takes
     * priority over the initial-run text.
     */
    @Override
    public void parsingFinished(boolean success, boolean missingAssets) {
        mProgressView.setVisibility(View.INVISIBLE);
        // The bundle manager cache is cleared on both outcomes, because this runs before the
        // success check.
        reloadAllBundles();
        if (!success) {
            handleError(Localiser.INSTANCE.stringForIdentifier("updater_data_error"), null);
            return;
        }
        // The new date is saved here, so a later check against the same server date no longer
        // reports an update as required.
        mBundleRegistry.updateLastModifiedDate(mLastUpdateDate);
        mBundleRegistry.save();
        // Clearing the flag means the next check relies on the registry date alone.
        Localiser.INSTANCE.setLanguageChanged(false);
        // The location-service restart below also sits inside this guard, so it is skipped when
        // the fragment is detached.
        if (getContext() != null && getActivity() != null && !getActivity().isFinishing()) {
            String updateBody = "UpdaterUpdateCompleteBody";
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Every outcome uses the intro completion title from the theme, including non-initial
            // updates.
            String title = Theme.getInstance().getString("modules.updater.intro_complete_title");
            String message;
            String button;
            if (missingAssets) {
                message = Theme.getInstance().getString("modules.updater.intro_missing_assets");
                button = Theme.getInstance().getString("modules.updater.intro_complete_continue");
            } else if (isInitialUpdate()) {
                message = Theme.getInstance().getString("modules.updater.intro_complete_body");
                button = Theme.getInstance().getString("modules.updater.intro_complete_continue");
            } else {
                // Only this non-initial branch uses localised strings; the other two branches read
                // their message and button text from theme configuration.
                message = Localiser.INSTANCE.stringForIdentifier(updateBody);
                button = Localiser.INSTANCE.stringForIdentifier("BaseOK");
            }
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissUpdate();
                        }
                    });
            builder.show();

            // The location service is stopped and then started when either location alerts or
            // beacons are enabled. It therefore runs again after the content has been replaced.
            if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") ||
                    Theme.getInstance().getBoolean("modules.beacons.enabled")) {
                Intent locationService = new Intent(getContext(), LocationService.class);
                getActivity().stopService(locationService);
                getActivity().startService(locationService);
            }
        }
    }

    private void reloadAllBundles() {
        LanbeTroBundleManager.clearCache();
    }

    /**
     * The destination is chosen in priority order. The post-update welcome comes first when
     * enabled; the content theme selector is next, and only when that feature is enabled and no
     * theme has been selected yet; otherwise the user goes to MainActivity.
     */
    private void dismissUpdate() {
        Intent intent;
        if (Theme.getInstance().getBoolean("modules.post_update_welcome.enabled")) {
            intent = new Intent(getActivity(), WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (Theme.getInstance().getBoolean("modules.content_theme.enabled") &&
                LanbeTroBundleManager.getSelectedContentThemeId(getContext()) == null) {
            // This intent gets no flags, so the selector is added to the current task, unlike the
            // other two destinations, which clear it.
            intent = new Intent(getActivity(), ContentThemeSelectorActivity.class);
        } else {
            intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
    }

    @Override
    public void progress(String message, String progress) {
        if (message != null) {
            mMessageLabel.setText(message);
        }
        if (progress != null) {
            mProgressLabel.setText(progress);
        }
    }
}
