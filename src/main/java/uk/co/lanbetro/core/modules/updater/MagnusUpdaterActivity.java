/*
 * Shows a progress screen and starts MagnusUpdater on remote data as soon as it is created, then
 * receives the result through the three listener callbacks. Each callback ends in showOutcome,
 * which hides the progress bar and shows a dialog whose only button finishes the activity. On
 * success, the location service is first restarted when location alerts or beacons are enabled in
 * the theme.
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.cms.BundleFileManager;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Runs the St Magnus content update and shows its outcome; OK returns to the screen that started
 * it.
 */
public class MagnusUpdaterActivity extends BaseActivity implements MagnusUpdater.MagnusUpdaterListener
{
    /**
     * Kept as a field so that showOutcome can hide it when a callback arrives.
     */
    private ProgressBar mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updater_fragment);

        TextView messageLabel = findViewById(R.id.messageLabel);
        TextView progressLabel = findViewById(R.id.progressLabel);
        mProgressView = findViewById(R.id.progress_bar);
        Theme.getInstance().setFontStyle(FontStyle.REGULAR, messageLabel);
        messageLabel.setText(Localiser.INSTANCE.stringForIdentifier("DownloadDownloadingUpdates"));
        // The progress label is cleared here, and nothing in this class writes to it again.
        progressLabel.setText("");

        BundleFileManager fileManager = new BundleFileManager(this, StorageManager.INSTANCE.getDir(this).getAbsolutePath());
        // This activity is both the context and the listener, so the updater reports back through
        // the three callbacks below.
        new MagnusUpdater(this, fileManager, this).useRemoteData();
    }

    @Override
    public void bundleCreationSuccess()
    {
        // The service is started again so that it picks up the new places and beacons
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            Intent locationService = new Intent(this, LocationService.class);
            stopService(locationService);
            startService(locationService);
        }
        showOutcome(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"));
    }

    @Override
    public void bundlesUpToDate()
    {
        showOutcome(Localiser.INSTANCE.stringForIdentifier("UpdateAlreadyUpdatedBody"));
    }

    @Override
    public void bundleCreationFailed(String reason)
    {
        // An empty reason falls back to the localised unknown-error text; any other reason is
        // shown as given.
        showOutcome(reason.isEmpty() ? Localiser.INSTANCE.stringForIdentifier("updater_unknown_error") : reason);
    }

    private void showOutcome(String message)
    {
        // The bar is hidden before the isFinishing check, so it is hidden in every case; the
        // dialog is only built while the activity is not finishing.
        mProgressView.setVisibility(View.INVISIBLE);
        if (isFinishing()) {
            return;
        }

        // The dialog cannot be cancelled, so its OK button, which finishes the activity, is the
        // only way to dismiss it.
        new AlertDialog.Builder(this)
                .setTitle(Theme.getInstance().getString("modules.updater.title"))
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .show();
    }
}
