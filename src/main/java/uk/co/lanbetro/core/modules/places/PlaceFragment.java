/*
 * Displays a place page with an options menu for sharing or checking in and for viewing the place
 * on a map. Theme flags, earlier check-ins and an asynchronous proximity test decide whether the
 * share item is visible. Choosing share records a check-in, awards a place badge on a first visit
 * along with any badge groups that visit completes, and queues one dialog per award. The dialogs
 * are shown one at a time, each cancel showing the next. Once the queue is empty, the share
 * chooser opens if sharing is enabled. The map action opens either the in-app map or external
 * turn-by-turn navigation.
 */
package uk.co.lanbetro.core.modules.places;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.theme.Theme;

public class PlaceFragment extends RichContentFragment {

    /**
     * A single loader is reused for every badge image shown in check-in dialogs.
     */
    private final SDImageLoader mImageLoader = new SDImageLoader();
    /**
     * Created in setupContentLayout before setHasOptionsMenu, so it exists by the time the menu
     * code uses it.
     */
    private CheckInManager mCheckInManager;
    private MenuItem mShareItem;
    private Menu mMenu;
    /**
     * Holds a mix of PageBundle and BadgeGroup awards still waiting to be shown. It is replaced on
     * every share.
     */
    private ArrayList<Object> mQueuedCheckIns;

    @Override
    public void setupContentLayout(View rootView, Bundle savedInstanceState) {
        super.setupContentLayout(rootView, savedInstanceState);
        mCheckInManager = new CheckInManager(getContext());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_places_detail, menu);
        // The menu is stored so updateMenuBasedOnLocation can run again after a check-in.
        mMenu = menu;
        updateMenuBasedOnLocation();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The checks are tried in order. For example, if check-in is allowed, the place already has
     * one check-in and the share text is empty, the second branch hides the item. If not-at-place
     * check-ins are disallowed, the item is shown only when the proximity test reports the user is
     * near.
     */
    private void updateMenuBasedOnLocation() {
        mShareItem = mMenu.findItem(R.id.action_share);

        PageBundle place = getPageBundle();

        if (!Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
            mShareItem.setVisible(false);
        } else if ((mCheckInManager.numberOfCheckIns(place) > 0) && !isSharingEnabled()) {
            mShareItem.setVisible(false);
        } else if(!Theme.getInstance().getBoolean("modules.page.allow_check_in_if_not_at_place")) {
            mShareItem.setVisible(false);
            // The item is hidden first and stays hidden unless the callback later reports that the
            // user is near.
            mCheckInManager.determineIfCanCheckIn(place, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean isNear) {
                    mShareItem.setVisible(isNear);
                    return null;
                }
            });
        } else {
            // This branch is reached only when the flag read here is true, so the item always
            // becomes visible.
            mShareItem.setVisible(Theme.getInstance().getBoolean("modules.page.allow_check_in_if_not_at_place"));
        }
    }

    private boolean isSharingEnabled() {
        // Sharing counts as enabled whenever the theme provides non-empty share text.
        return !TextUtils.isEmpty(Theme.getInstance().getString("modules.page.share_text"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            share();
        } else if (id == R.id.action_show_map) {
            showMapOptions();
        } else {
            Log.d(RichContentFragment.class.getName(), "Unknown option item selected");
        }

        // The superclass result is returned even for handled items, so it still sees every
        // selection.
        return super.onOptionsItemSelected(item);
    }

    private void showMapOptions() {
        // If driving directions are hidden, then only one method (on map) is available
        // so there is no need to present options
        if (Theme.getInstance().getBoolean("modules.map.hide_driving_directions")) {
            showPlaceOnMap();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

            String[] items = new String[]{
                    Localiser.INSTANCE.stringForIdentifier("PageShowLocationOnMap"),
                    Localiser.INSTANCE.stringForIdentifier("PageShowDirections")
            };

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position of the selected item
                    if (which == 0) {
                        showPlaceOnMap();
                    } else if (which == 1) {
                        showDirectionsToPlace();
                    }
                }
            };

            builder.setItems(items, listener);
            builder.show();
        }
    }

    private void showPlaceOnMap() {
        Intent intent = new Intent(getActivity(), OnlineMapActivity.class);
        // Passes the place's bundle id under the page id extra key.
        intent.putExtra(EXTRA_PAGE_ID, getPageBundle().getBundleId());
        startActivity(intent);
    }

    private void showDirectionsToPlace() {
        PageBundle place = getPageBundle();

        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 51.5 and
        // -0.12 become "51.500000,-0.120000".
        Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", place.getLatitude(), place.getLongitude()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // resolveActivity returns null when no installed app handles the intent, and the alert is
        // shown instead.
        if (mapIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(Localiser.INSTANCE.stringForIdentifier("place_google_maps_not_installed")).setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
            builder.show();
        }

    }

    /**
     * On a first visit, the badge and today's check-in are recorded and the place is queued. On a
     * return visit that has not yet been recorded today, only the check-in is recorded. If the
     * user already checked in today, nothing is recorded. The message sequence then starts in
     * every case.
     */
    private void share() {
        mQueuedCheckIns = new ArrayList<>();

        PageBundle place = getPageBundle();

        if (!mCheckInManager.userHasBadgeForPlace(place)) {
            // User is checking in for the first time, award a badge
            mCheckInManager.awardUserBadgeForPlace(place);
            mCheckInManager.checkInToday(place);
            mQueuedCheckIns.add(place);

            // This runs after the place badge is awarded, so the group completeness checks include
            // it.
            updateBadgeGroupAwards();
        } else if(!mCheckInManager.checkedInToday(place)) {
            // User has a badge, return visit
            mCheckInManager.checkInToday(place);
        }

        showNextCheckInMessage();
    }

    private void updateBadgeGroupAwards() {
        BadgesBundle badgeGroupsBundle = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);

        String[] badgeIdentifiers = getPageBundle().getBadgeGroups();
        for (String badgeId: badgeIdentifiers) {
            BadgeGroup badgeGroup = badgeGroupsBundle.getBadgeGroupWithId(badgeId);
            if (badgeGroup == null) {
                continue;
            }

            if (mCheckInManager.userHasAllBadgesInBadgeGroup(badgeGroup)) {
                // See if user has already been awarded this badge
                if (!mCheckInManager.userHasBadgeForBadgeGroup(badgeGroup)) {
                    mCheckInManager.awardUserBadgeForBadgeGroup(badgeGroup);
                    // Groups are queued after the place, so their dialogs follow the place badge
                    // dialog.
                    mQueuedCheckIns.add(badgeGroup);
                }
            }
        }
    }

    /**
     * Calls itself through the cancel listener and refreshes the menu each time so the share item
     * reflects the new check-in state. For a queue of [place, group], the place dialog appears
     * first. Cancelling it shows the group dialog, and cancelling that finds the queue empty,
     * which opens sharing if enabled.
     */
    private void showNextCheckInMessage() {
        updateMenuBasedOnLocation();

        String badgePathString = null;
        String headingString = "";

        if (mQueuedCheckIns.size() == 0) {
            if (isSharingEnabled()) {
                shareCheckIn();
            }
            return;
        }

        // The head is removed before its dialog is built, so each award is shown exactly once.
        Object o = mQueuedCheckIns.get(0);

        mQueuedCheckIns.remove(0);

        // The checks compare exact classes, so an object of any other class leaves the badge path
        // null and the heading empty.
        if (o.getClass() == PageBundle.class) {
            PageBundle place = (PageBundle) o;
            badgePathString = place.getBadgePath().getAbsolutePath();
            headingString = String.format(Localiser.INSTANCE.stringForIdentifier("place_got_badge"), place.getTitle());
        }

        if (o.getClass() == BadgeGroup.class) {
            BadgeGroup badgeGroup = (BadgeGroup) o;
            badgePathString = badgeGroup.getBadgeImagePath();
            headingString = String.format(Localiser.INSTANCE.stringForIdentifier("place_got_badge_group"), badgeGroup.getLabel());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.checkin_dialog, null);

        // Set the title
        TextView title = layout.findViewById(R.id.title);
        title.setText(getPageBundle().getTitle());

        // Set the message
        TextView messageLabel = layout.findViewById(R.id.message);
        messageLabel.setText(headingString);

        // Set the image
        ImageView imageView = layout.findViewById(R.id.image);
        mImageLoader.load(badgePathString, imageView);

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(true);
        final android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // The chain advances only when the dialog is cancelled, by the back button or a touch
        // outside it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showNextCheckInMessage();
            }
        });

        dialog.show();
    }

    private void shareCheckIn() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String text = Localiser.INSTANCE.stringForIdentifier("share_short_text");
        // replace substitutes the place title for every occurrence of the placeholder.
        text = text.replace("@placename@", getPageBundle().getTitle());
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier("send_to"));
        startActivity(chooser);
    }
}
