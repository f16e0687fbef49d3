/*
 * Runs the app's main screen: one content fragment swapped inside a drawer layout, with a drawer
 * menu built from the theme's "menu.modules" list and generic page, settings and updater entries.
 * onCreate sets up the toolbar, drawer toggle, drawer styling, menu and closest-place header in a
 * fixed order, then shows the default screen or follows a route URL from the launching intent. The
 * header is refreshed on resume, on current-place broadcasts, on location updates and on beacon
 * place updates. Each resume may also run an update check, guarded by an application-wide flag,
 * which can end in an update prompt. Permission, location and beacon callbacks are passed on to
 * whichever fragment currently holds MAIN_FRAGMENT_TAG.
 */
package uk.co.lanbetro.core.activities.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.navigation.NavigationItem;
import uk.co.lanbetro.core.activities.navigation.NavigationMenuBuilder;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.cms.BundleRegistry;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment;
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListFragment;
import uk.co.lanbetro.core.modules.quiz.QuizContext;
import uk.co.lanbetro.core.modules.quiz.QuizController;
import uk.co.lanbetro.core.modules.rewards.RewardsFragment;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment;
import uk.co.lanbetro.core.modules.survey.SurveysListFragment;
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.PartialSyncFragment;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * Also acts as the location delegate, so location updates reach this activity through
 * locationUpdated.
 */
public class MainActivity extends BaseActivity implements LocationHelper.LocationHelperDelegate {

    /**
     * Intent extra read in showDefaultFragment; when present, the URL is handed to handleUrl
     * instead of showing a default screen.
     */
    public static final String EXTRA_ROUTE_URL = "ROUTE_URL";

    /**
     * The drawer views are bound in onCreate and assumed non-null by every later callback.
     */
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private NavigationView mNavigationDrawer;

    /**
     * Set only by setupDrawerHeader and written by updateDrawerHeader, so that header must be
     * inflated before any refresh.
     */
    private TextView mClosestPlacePOILabel;
    private TextView mClosestPlaceDistanceLabel;

    /**
     * Every fragment shown through showFragment replaces the previous one under this tag, so
     * lookups by this tag always find the current screen.
     */
    public static final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT";

    /**
     * Filled once by createNavigationItems in setupDrawerContent; selectDrawerItem and
     * showDefaultFragment search it.
     */
    private List<NavigationItem> mNavigationItems;
    /**
     * Menu id returned by the builder for the default item; showDefaultFragment checks it when it
     * falls back to the home or start page.
     */
    private int mDefaultMenuItemId;
    /**
     * Set while items are built: the last module with show_on_start wins; if no module has it, the
     * first generic page is used.
     */
    private NavigationItem mDefaultMenuItem;


    /*
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: setupDrawerToggle reads mDrawer and mToolbar, so both must be
        // bound first, and showDefaultFragment searches mNavigationItems, which setupDrawerContent
        // fills.
        super.onCreate(savedInstanceState);

        // Set a Toolbar to replace the ActionBar.
        setContentView(R.layout.activity_master);
        mToolbar = findViewById(R.id.toolbar);

        setupToolbar(mToolbar);
        // Must run before any getSupportActionBar call, since configureToolbarTitleImage and
        // showFragment use the action bar without a null check.
        setSupportActionBar(mToolbar);

        // Find our drawer view
        mDrawer = findViewById(R.id.drawer_layout);
        mDrawerToggle = setupDrawerToggle();

        // Tie DrawerLayout events to the ActionBarToggle
        mDrawer.addDrawerListener(mDrawerToggle);

        // setupDrawer applies an icon tint that setupDrawerContent may then clear, so setupDrawer
        // must run first.
        mNavigationDrawer = findViewById(R.id.left_drawer);
        setupDrawer(mNavigationDrawer);
        setupDrawerContent(mNavigationDrawer);

        setupDrawerHeader(mNavigationDrawer);


        // If both ROUTE_URL and URL extras are present, the route is handled here and the
        // notification URL right after.
        showDefaultFragment();

        // Handle a possible push notification
        handlePossibleNotificationUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, but the flag inside checkForUpdates limits it to one check while
        // that flag stays set.
        checkForUpdates();

        // Registered on resume and removed on pause, so the header reacts to place changes only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(roomChangedReceiver, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_CURRENT_PLACE_CHANGED()));
        // Refreshes the header in case the place changed while paused and its broadcast was
        // missed.
        updateDrawerHeader();
    }

    @Override
    protected void onPause() {

        // Unregistered before super.onPause so the receiver cannot fire during or after the pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(roomChangedReceiver);

        super.onPause();
    }

    /**
     * Listens for the BeaconManager current-place broadcast and only refreshes the header.
     */
    private BroadcastReceiver roomChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Current place changed - refresh the drawer header
            updateDrawerHeader();
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The toggle gets the first chance at the click; android.R.id.home opens the drawer if the
     * toggle did not handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {

            mDrawer.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is passed to the fragment under MAIN_FRAGMENT_TAG by hand so that a module
        // screen that asked for a permission can react.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Pass on to any fragments
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Either theme flag is enough. The service is stopped and then started, so one already
        // running is restarted rather than left as it was.
        if ((Theme.getInstance().getBoolean("modules.location_alerts.enabled")) || (Theme.getInstance().getBoolean("modules.beacons.enabled"))) {

            // If this is supposed to be working with location-based alerts or beacons - so may have just started permission - let's start the location
            // service again just in case it was waiting for permission

            // Start or restart the LocationService
            Intent locationService = new Intent(this, LocationService.class);
            stopService(locationService);
            startService(locationService);
        }

    }

    /*
     * Menu and screen setup
     */

    // Creates the drawer
    private void setupDrawer(NavigationView navigationView) {

        // Colours come from theme keys. The item icon tint set here is cleared later by
        // setupDrawerContent when "menu.tint_menu_icons" is false.
        Theme theme = Theme.getInstance();

        // Style the menu
        theme.applyColorToView("menu.ui_background_color", navigationView);

        navigationView.setItemTextColor(theme.generateColorStateList("menu.ui_item_text_color", "menu.ui_item_text_color"));
        navigationView.setItemIconTintList(theme.generateColorStateList("menu.ui_item_icon_tint_color", "menu.ui_item_icon_tint_color"));
    }


    // Create the closest place info in the drawer header
    private void setupDrawerHeader(NavigationView navigationView) {

        Theme theme = Theme.getInstance();

        // Adds the closest-place header to the drawer and binds the two label fields that
        // updateDrawerHeader writes.
        View headerLayout = navigationView.inflateHeaderView(R.layout.menu_li_closest_place);

        // Style header view
        ImageView imageView = headerLayout.findViewById(R.id.img_closest_place);
        // The icon is tinted only when "menu.tint_menu_icons" is set, the same flag that controls
        // the menu item icons.
        imageView.setImageResource(Theme.getInstance().getDrawableResource(this, "menu.closest_place_icon"));
        if (Theme.getInstance().getBoolean("menu.tint_menu_icons")) {
            imageView.setColorFilter(Theme.getInstance().getColor("menu.ui_closest_place_icon_tint_color"));
        }

        TextView textView = headerLayout.findViewById(R.id.textStatic);
        // A theme heading, if present, overrides the localised "ClosestPlaceTitle" text.
        if (Theme.getInstance().has("menu.closest_place_heading")) {
            textView.setText(Theme.getInstance().getString("menu.closest_place_heading"));
        }
        else {
            textView.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceTitle"));
        }

        theme.setFont("menu.ui_closest_place_line1_font", textView);
        theme.applyColorToTextView("menu.ui_closest_place_line1_color", textView);

        mClosestPlacePOILabel = headerLayout.findViewById(R.id.textPOI);
        theme.setFont("menu.ui_closest_place_line2_font", mClosestPlacePOILabel);
        theme.applyColorToTextView("menu.ui_closest_place_line2_color", mClosestPlacePOILabel);

        mClosestPlaceDistanceLabel = headerLayout.findViewById(R.id.textDistance);
        theme.applyColorToTextView("menu.ui_closest_place_line2_color", mClosestPlaceDistanceLabel);

        theme.applyColorToView("menu.ui_closest_place_background_color", headerLayout);
        theme.setFont("menu.ui_closest_place_line2_font", mClosestPlaceDistanceLabel);


        // Tapping anywhere in the header opens the closest place through closestPlaceTapped.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closestPlaceTapped();
            }
        });

        // Fills the labels once at creation; later refreshes come from resume, broadcasts and
        // location or beacon callbacks.
        updateDrawerHeader();

    }

    /**
     * Shows the given drawable as the toolbar logo in place of the title.
     */
    public void configureToolbarTitleImage(@DrawableRes Integer logoResID) {

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setLogo(logoResID);

    }

    /**
     * Does nothing when there is no closest place or its distance string is "unknown"; otherwise
     * opens PlaceActivity for that page's bundle id.
     */
    private void closestPlaceTapped() {

        PageBundle page = getClosestPlace();

        if ((page == null) || (page.getDistanceString(this, mLastLocation).equals("unknown"))) {
            // No page - do nothing
            return;
        }

        Intent showPlaceIntent = new Intent(this, PlaceActivity.class);
        // The same page-id extra key is used for RichContentFragment arguments in
        // createNavigationItems and showDefaultFragment.
        showPlaceIntent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", page.getBundleId());

        startActivity(showPlaceIntent);
    }

    /**
     * Chooses between two display modes. Beacon mode applies when "menu.closest_place_use_beacons"
     * is true, or when "menu.closest_place_use_beacons_if_available" is true and a closest place
     * exists. It shows the place title or "ClosestPlaceNoRoom" with no distance. Otherwise
     * distance mode shows the title with "(distance)", or "ClosestPlaceYouNotFound". For example,
     * with only the if-available flag set and no place, the code falls through to distance mode,
     * distanceString stays null and the not-found text is shown.
     */
    private void updateDrawerHeader() {

        PageBundle page = getClosestPlace();

        if ((Theme.getInstance().getBoolean("menu.closest_place_use_beacons")) || ((Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available")) && (page != null))) {
            if (page == null) {
                mClosestPlacePOILabel.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceNoRoom"));
            }
            else {
                mClosestPlacePOILabel.setText(page.getTitle());
            }
            mClosestPlaceDistanceLabel.setText("");
            return;
        }

        String distanceString = null;
        if (page != null) {
            distanceString = page.getDistanceString(this, getLastLocation());
        }

        // The "unknown" text from getDistanceString is treated the same as having no place at all.
        if ((distanceString != null) && (!distanceString.equals("unknown"))) {

            mClosestPlacePOILabel.setText(page.getTitle());
            mClosestPlaceDistanceLabel.setText("(" + distanceString + ")");
        }
        else {
            // No known distance - show the not-found message with no distance
            mClosestPlacePOILabel.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceYouNotFound"));
            mClosestPlaceDistanceLabel.setText("");
        }


    }


    /**
     * Needs mDrawer and mToolbar already bound. Passing the toolbar lets the toggle own its
     * navigation button, which is tinted here with the theme colour over its existing pixels
     * (SRC_ATOP).
     */
    private ActionBarDrawerToggle setupDrawerToggle() {

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer,  mToolbar, R.string.drawer_open, R.string.drawer_close);

        // Style the nav open-close button
        toggle.getDrawerArrowDrawable().setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_ATOP);

        return toggle;
    }

    /**
     * Every tap goes through selectDrawerItem. The items are built before the builder is called,
     * because building sets mDefaultMenuItem, which build receives.
     */
    private void setupDrawerContent(final NavigationView navigationView) {

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        return selectDrawerItem(menuItem);
                    }
                });


        // Use the builder to create the menu
        Menu navigationMenu = navigationView.getMenu();
        mNavigationItems = createNavigationItems();
        mDefaultMenuItemId = new NavigationMenuBuilder(this, navigationMenu, mNavigationItems).build(mDefaultMenuItem);

        // Without tinting, show the icons in their own colours
        if (!Theme.getInstance().getBoolean("menu.tint_menu_icons")) {
            // Clears the tint list that setupDrawer applied moments earlier.
            navigationView.setItemIconTintList(null);
        }
    }

    // Creates a template structure of 'navigation items' that can be passed to the builder
    private List<NavigationItem> createNavigationItems() {

        List<NavigationItem> navigationItems = new ArrayList<>();

        // The one-argument NavigationItem carries only a heading string, taken from the theme.
        navigationItems.add(new NavigationItem(Theme.getInstance().getString("menu.sections.title_modules")));

        List<JSONObject> modules = Theme.getInstance().getList("menu.modules", JSONObject.class);
        List<String> enabledModules = Theme.getInstance().getList("enabled_modules", String.class);

        for (JSONObject module : modules) {

            try {
                String moduleType = module.getString("module");
                // Module titles go through the Localiser, unlike the generic page titles added
                // later.
                String title = Localiser.INSTANCE.translate(module.getString("title"));
                String iconName = module.getString("icon");
                JSONObject config = null;
                if (module.has("config")) {
                    config = module.getJSONObject("config");
                }

                // "show_on_start" is optional; when it is absent the module is not a default.
                boolean isDefault = module.has("show_on_start") && module.getBoolean("show_on_start");


                // Becomes the fragment's arguments, or rides with an action item; module-specific
                // and shared config extras both go into it.
                Bundle bundle = new Bundle();

                Class<?> fragmentClass = null;
                Runnable actionRunnable = null;

                switch (moduleType) {
                    case "home":
                        fragmentClass = HomeScreenFragment.class;
                        break;

                    case "places":
                        fragmentClass = PlacesListFragment.class;
                        // badgesFromConfig returns null for a missing or malformed "badges" array,
                        // in which case no EXTRA_BADGES is set.
                        ArrayList<String> badges = badgesFromConfig(config);
                        if (badges != null) {
                            bundle.putStringArrayList("EXTRA_BADGES", badges);
                        }
                        String placesListTitle = null;
                        if (config != null) {
                            if (config.has("title")) {
                                placesListTitle = config.getString("title");
                            }

                        }
                        if (placesListTitle != null) {
                            bundle.putString("EXTRA_TITLE", placesListTitle);
                        }
                        break;

                    case "map":
                        fragmentClass = OnlineMapFragment.class;
                        if (config != null) {
                            // Note the singular "badge" key here, versus the "badges" array used
                            // for places.
                            if (config.has("badge")) {
                                bundle.putString("DEFAULT_FILTER_EXTRA", config.getString("badge"));
                            }
                        }
                        break;

                    case "destinations":
                        fragmentClass = DestinationSelectorFragment.class;
                        break;

                    case "trails":
                        // One module type maps to two screens, picked by a theme flag.
                        if (Theme.getInstance().getBoolean("modules.trails.use_cards")) {
                            fragmentClass = TrailCardsFragment.class;
                        }
                        else {
                            fragmentClass = TrailsListFragment.class;
                        }
                        break;

                    case "tagslist":
                        fragmentClass = TagsListFragment.class;
                        break;

                    case "badges":
                        fragmentClass = BadgeGroupsFragment.class;
                        break;

                    case "surveys":
                        fragmentClass = SurveysListFragment.class;
                        break;

                    case "ask_expert":
                        fragmentClass = ExpertIntroFragment.class;
                        break;

                    case "souvenir_photo":
                        fragmentClass = SouvenirTakePhotoFragment.class;
                        break;

                    case "updater":
                        fragmentClass = UpdaterFragment.class;
                        break;

                    case "rewards":
                        fragmentClass = RewardsFragment.class;
                        break;

                    case "treasure_hunt":
                        fragmentClass = TreasureHuntFragment.class;

                        if (config != null) {
                            if (config.has("hunt_id")) {
                                bundle.putString(TreasureHuntFragment.Companion.getHUNT_ID_EXTRA(), config.getString("hunt_id"));
                            }
                        }

                        break;

                    // Quiz entries become actions, not fragments. Each tap builds a fresh
                    // controller and context, loads progress for the captured quizId, shows the
                    // question list if the quiz has started or the intro if not, and logs a
                    // "QuizViewed" event.
                    case "quiz":

                        if (config != null) {
                            if (config.has("quiz_id")) {

                                final String quizId = config.getString("quiz_id");

                                actionRunnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        QuizController quizController = new QuizController(quizId, MainActivity.this);
                                        QuizContext quizContext = new QuizContext(MainActivity.this);
                                        quizContext.load(quizId);

                                        if (quizContext.isQuizStarted()) {
                                            quizController.showList();
                                        }
                                        else {
                                            quizController.showIntro();
                                        }
                                        AnalyticsManager.INSTANCE.event(new AnalyticsEvent("QuizViewed", quizId, null));
                                    }
                                };

                            }
                        }
                        break;


                    case "noticeboard":
                        fragmentClass = NoticeboardFragment.class;
                        break;
                }

                // These shared config keys are read for every module type, including ones the
                // switch did not recognise, though such modules are dropped below.
                if (config != null) {
                    if (config.has("content_themes")) {
                        // Content themes the item is available for

                        ArrayList<String> contentThemeIds = new ArrayList<>();
                        JSONArray contentThemeIdsJSONArray = config.getJSONArray("content_themes");
                        for (int ii = 0; ii < contentThemeIdsJSONArray.length(); ii++) {
                            contentThemeIds.add(contentThemeIdsJSONArray.getString(ii));
                        }
                        bundle.putStringArrayList("CONTENT_THEMES", contentThemeIds);
                    }

                    if (config.has("unavailable_message")) {
                        // navigationItemSelected reads "UNAVAILABLE" back as the dialog text when
                        // the item is blocked for the current content theme.
                        bundle.putString("UNAVAILABLE", config.getString("unavailable_message"));
                    }
                }

                // getIdentifier returns 0 when no drawable has that name; module items get no
                // fallback icon, unlike pages and settings.
                int selectedIconRes = getResources().getIdentifier(iconName, "drawable", getPackageName());

                // A fragment takes priority over an action. Each default item overwrites
                // mDefaultMenuItem, so with two show_on_start modules the later one wins.
                if (fragmentClass != null) {

                    navigationItems.add (new NavigationItem(title, selectedIconRes, fragmentClass, bundle, isDefault));

                    if (isDefault) {
                        mDefaultMenuItem = navigationItems.get(navigationItems.size() - 1);
                    }

                }
                else if (actionRunnable != null) {

                    navigationItems.add (new NavigationItem(title, selectedIconRes, isDefault, actionRunnable, bundle));

                    if (isDefault) {
                        mDefaultMenuItem = navigationItems.get(navigationItems.size() - 1);
                    }
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Add generic pages
        if (enabledModules.contains("pages")) {
            // The three theme lists are parallel by index and the titles list sets the count, so
            // "menu.pages" must be at least as long, and "menu.page_icons", if present, too.
            NavigationItem pagesSection = new NavigationItem(Theme.getInstance().getString("menu.sections.title_pages"));
            navigationItems.add(pagesSection);

            List<String> pageTitles = Theme.getInstance().getList("menu.page_titles", String.class);
            List<String> pageIds = Theme.getInstance().getList("menu.pages", String.class);
            List<String> pageIcons = Theme.getInstance().getList("menu.page_icons", String.class);

            for (int pageIndex = 0; pageIndex < pageTitles.size(); pageIndex++) {

                String pageId = pageIds.get(pageIndex);

                Bundle pageActivityBundle = new Bundle();
                pageActivityBundle.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageId);

                int pageIcon = 0;
                if (pageIcons != null) {
                    // A missing icon file gives 0 here, which the next check replaces with the
                    // built-in information icon.
                    pageIcon = Theme.getInstance().getDrawableResourceFromFilename(this, pageIcons.get(pageIndex));
                }

                if (pageIcon == 0) {
                    pageIcon = R.drawable.ic_perm_device_information_black_24dp;
                }

                NavigationItem nextPage = new NavigationItem(pageTitles.get(pageIndex), pageIcon, RichContentFragment.class, pageActivityBundle, false);
                navigationItems.add(nextPage);

                // Only the first page fills in the default, and only if no module claimed it. The
                // page is built with isDefault false, so only the builder sees this fallback;
                // showDefaultFragment's scan does not.
                if (mDefaultMenuItem == null) {
                    mDefaultMenuItem = nextPage;
                }
            }
        }


        // Add generic settings page
        if (enabledModules.contains("settings")) {

            // Settings gets its own heading and one item with no arguments. The icon falls back to
            // the built-in settings drawable when the theme gives none.
            NavigationItem settingsSection = new NavigationItem(Theme.getInstance().getString("menu.sections.title_settings"));
            navigationItems.add(settingsSection);

            // Create the 'settings' menu item
            int settingsIconResID = Theme.getInstance().getDrawableResource(this, "menu.settings_icon");
            if (settingsIconResID == 0) {
                // Set a default
                settingsIconResID = R.drawable.ic_settings_black_24dp;
            }
            NavigationItem settings = new NavigationItem(Localiser.INSTANCE.stringForIdentifier("MenuTitleSettings"), settingsIconResID, SettingsFragment.class, null, false);
            navigationItems.add(settings);

        }


        // Controlled by "modules.updater.enabled" rather than "enabled_modules". The "stmagnus"
        // updater type selects PartialSyncFragment, matching the activity choice in
        // offerUserChanceToUpdate.
        if (Theme.getInstance().getBoolean("modules.updater.enabled")) {

            // Add the updater page
            int iconResId = Theme.getInstance().getDrawableResource(this, "menu.update_icon");
            if (iconResId == 0) {
                iconResId = R.drawable.ic_content_update;
            }

            if ((Theme.getInstance().has("modules.updater.type")) && (Theme.getInstance().getString("modules.updater.type").equals("stmagnus"))) {

                NavigationItem updaterItem = new NavigationItem(Theme.getInstance().getString("modules.updater.title"), iconResId, PartialSyncFragment.class, null, false);
                navigationItems.add(updaterItem);
            }
            else {

                NavigationItem updaterItem = new NavigationItem(Theme.getInstance().getString("modules.updater.title"), iconResId, UpdaterFragment.class, null, false);
                navigationItems.add(updaterItem);
            }

        }


        return navigationItems;
    }


    // Creates an array of the 'badge' structures for a items 'config'
    private ArrayList<String> badgesFromConfig(JSONObject config) {

        try {
            if ((config == null) || (config.has("badges") == false)) return null;

            ArrayList<String> badges = new ArrayList<>();
            JSONArray badgeArray = config.getJSONArray("badges");
            for (int ii = 0; ii <= badgeArray.length()-1; ii++ ) {

                badges.add(badgeArray.getString(ii));
            }

            return badges;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /*
     * Navigation
     */

    // Called when any item selected from the drawer
    public boolean selectDrawerItem(MenuItem menuItem) {

        for (NavigationItem nextItem : mNavigationItems) {

            if (nextItem.getMenuItemId() == menuItem.getItemId()) {

                // Found matching item
                return navigationItemSelected(nextItem);
            }
        }

        return false;
    }

    // Standard navigation item selected - show whatever was selected
    private boolean navigationItemSelected(NavigationItem item) {

        // Only ACTION-type items can be opened; any other type returns false.
        if (item.getType() != NavigationItem.NavigationItemType.ACTION) {
            return false;
        }

        // Check if this switches to any content theme not selected
        if (!item.isAvailableForContentTheme(LanbeTroBundleManager.getSelectedContentThemeId(this))) {
            // Show error

            String unavailableString = "This item is unavailable for the selected content theme.";

            Bundle bundle = item.getBundle();
            if (bundle != null) {
                unavailableString = bundle.getString("UNAVAILABLE", unavailableString);
            }

            new AlertDialog.Builder(this)
                    .setMessage(unavailableString)
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();

            return false;
        } else if (item.getFragmentClass() != null) {
            try {

                // Needs a public no-argument constructor. If creating the fragment fails, the
                // error is printed, the drawer stays open and true is still returned.
                Fragment fragment = (Fragment) item.getFragmentClass().newInstance();
                fragment.setArguments(item.getBundle());

                showFragment(fragment, null, null);
                // Titles are set after showFragment, which resets the toolbar to show title text.
                setTitle(item.getTitleString(this));

                // Close the navigation drawer
                mDrawer.closeDrawer(GravityCompat.START);

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return true;

        } else if (item.getRunnable() != null) {
            // Actions run in place and swap no fragment; the drawer is closed afterwards.
            item.getRunnable().run();

            // Close the navigation drawer
            mDrawer.closeDrawer(GravityCompat.START);

            return true;
        }
        return false;

    }

    /**
     * A ROUTE_URL extra takes priority. Otherwise the first item flagged as default is opened
     * through the normal tap path, then the home screen if "home" is enabled, then a
     * RichContentFragment for the page id in "modules.page.show_on_start".
     */
    private void showDefaultFragment() {

        String routeUrl = null;

        Intent intent = getIntent();
        if ((intent != null) && (intent.getExtras() != null)) {

            routeUrl = intent.getExtras().getString(EXTRA_ROUTE_URL);
        }

        if (routeUrl == null) {

            // Find the default item
            NavigationItem defaultItem = null;
            for (NavigationItem nextItem : mNavigationItems) {

                if (nextItem.getIsDefault()) {
                    defaultItem = nextItem;
                    break;
                }
            }

            Fragment fragment = null;

            if (defaultItem != null) {
                // Goes through the same checks as a tap, so a default item blocked for the current
                // content theme only shows the alert, and no screen is placed in the frame.
                // fragment stays null here, so the setCheckedItem below is skipped.
                navigationItemSelected(defaultItem);
            }
            else if (Theme.getInstance().getList("enabled_modules", String.class).contains("home")) {
                fragment = new HomeScreenFragment();
            }
            else {
                fragment = new RichContentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", Theme.getInstance().getString("modules.page.show_on_start"));
                fragment.setArguments(bundle);
            }

            if (fragment != null) {
                showFragment(fragment, null, null);

                // Only the fallback screens mark mDefaultMenuItemId as checked in the drawer.
                mNavigationDrawer.setCheckedItem(mDefaultMenuItemId);
            }
        }
        else {
            // Handle route url
            IntentBuilderKt.handleUrl(this, routeUrl, null);
        }

    }

    /**
     * A non-null bundle replaces the fragment's arguments. moduleName, if given, checks the drawer
     * item for the first "menu.modules" entry of that type at index plus one. For example, a
     * module at list index 2 checks item 3.
     */
    public void showFragment(Fragment fragment, String moduleName, Bundle bundle) {

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // Only the screen that sets a title image shows one
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Clears any logo set by configureToolbarTitleImage, so each new screen starts with plain
        // title text.
        mToolbar.setLogo(null);

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replace the fragment maintaining the toolbar
        fragmentTransaction.replace(R.id.content_frame, fragment, MAIN_FRAGMENT_TAG);

        // commit only schedules the transaction, and it throws if called after the activity has
        // saved its state, so this must run while the activity is active.
        fragmentTransaction.commit();

        if (moduleName != null) {

            List<JSONObject> modules = Theme.getInstance().getList("menu.modules", JSONObject.class);
            for (int index = 0; index < modules.size(); index++) {

                try {
                    if (modules.get(index).getString("module").equals(moduleName)) {

                        mNavigationDrawer.setCheckedItem(index + 1);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /*
     * BaseActivity triggers
     */

    @Override
    public boolean locationUpdated(Location location) {
        // Refreshes the closest-place header and passes the update to the current screen if it is
        // a BaseFragment; always returns true.
        super.locationUpdated(location);

        // Update the drawer header
        updateDrawerHeader();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (fragment instanceof  BaseFragment) {
            ((BaseFragment) fragment).locationUpdated();
        }

        return true;
    }


    /*
     * Updater
     */

    private void checkForUpdates() {

        // Skipped when the updater is disabled. The flag lives on the application, so the check
        // runs once per process while the flag stays set, not once per activity.
        if (!Theme.getInstance().getBoolean("modules.updater.enabled")) return;

        if (((BaseApplication) getApplication()).isUpdateCheckRun()) {
            return;
        }

        ((BaseApplication)getApplication()).setUpdateCheckRun(true);

        String authorizationUrl = Theme.getInstance().getString("modules.updater.auth_url");
        String downloadUrl = Theme.getInstance().getString("modules.updater.download_url");

        // Only use a localisation url when the theme is localised
        String localisationUrl = null;
        // Without "localised" the downloader gets a null localisation URL.
        if (Theme.getInstance().getBoolean("localised")) {
            localisationUrl = Theme.getInstance().getString("modules.updater.localisation_url");
        }

        String instance = Theme.getInstance().getString("modules.updater.instance");
        String key = Theme.getInstance().getString("modules.updater.key");

        final RemoteBundleDownloader downloader = new RemoteBundleDownloader(instance, key, authorizationUrl, downloadUrl, localisationUrl);

        // An empty auth URL skips authorisation and goes straight to the date check.
        if (authorizationUrl.equals("")) {
            checkForUpdatesPostAuthorisation(downloader);
        } else {
            authorizeThenCheckForUpdates(downloader);
        }
    }

    private void authorizeThenCheckForUpdates(final RemoteBundleDownloader downloader) {
        // Asynchronous; a failed authorisation is only logged and no prompt follows.
        downloader.authorize(new RemoteBundleDownloader.AuthorizeListener() {

            @Override
            public void authorizeCompleted(boolean success, String message, VolleyError error) {

                if (success) {
                    checkForUpdatesPostAuthorisation(downloader);
                } else {
                    // Error
                    Log.e(MainActivity.class.getName(), "Could not authorise with update service");
                }
            }
        });
    }

    private void checkForUpdatesPostAuthorisation(RemoteBundleDownloader downloader) {

        // The registry is loaded from preferences before the request, so isUpdateRequired compares
        // against what is installed.
        final BundleRegistry bundleRegistry = new PreferencesBundleRegistry( this);
        bundleRegistry.load();

        downloader.checkForWhenDataLastUpdated(new RemoteBundleDownloader.DataLastUpdatedListener() {

            @Override
            public void dataLastUpdated(Date lastUpdated, String error, VolleyError err) {


                // A null date, as on a request error, ends the check silently.
                if (lastUpdated != null) {

                    // Is this update date older than any tied to the installed data - i.e. any default data in the app
                    if ((Theme.getInstance().has("modules.updater.bundled_content")) && (Localiser.INSTANCE.isDefaultLanguage())) {

                        // Is the default content dated after the latest from the server - if so - always use default content
                        if (Theme.getInstance().getDate("modules.updater.bundled_content").after(lastUpdated)) {
                            return;
                        }
                    }

                    if (bundleRegistry.isUpdateRequired(lastUpdated)) {

                        offerUserChanceToUpdate();
                    }
                }

            }
        });

    }

    /**
     * The callback can arrive after the activity has begun finishing; isFinishing prevents showing
     * a dialog then. The positive button opens MagnusUpdaterActivity for the "stmagnus" updater
     * type and UpdaterActivity otherwise; cancel only dismisses.
     */
    private void offerUserChanceToUpdate() {

        // Prompt user to update
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(Theme.getInstance().getString("modules.updater.title"))
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("UpdateDetectedBody"))

                    // Proceed with updating
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("UpdateNow"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if ((Theme.getInstance().has("modules.updater.type")) && (Theme.getInstance().getString("modules.updater.type").equals("stmagnus"))) {

                                Intent updaterIntent = new Intent(MainActivity.this, MagnusUpdaterActivity.class);
                                startActivity(updaterIntent);
                            }
                            else {

                                // Start up updater activity
                                Intent updaterIntent = new Intent(MainActivity.this, UpdaterActivity.class);
                                startActivity(updaterIntent);
                            }
                        }
                    })


                    // Cancel - no update
                    .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                    .show();
        }
    }


    /*
     * Shortcuts and triggers
     */

    // Launch into a page in response to a push notification (if activity was created around one)
    private void handlePossibleNotificationUrl() {

        String url = null;
        if (getIntent() != null) {
            Intent intent = getIntent();
            url = intent.getStringExtra("URL");
        }

        if (url != null) {
            IntentBuilderKt.handleUrl(this, url, null);
        }

    }


    /*
     * BaseActivity triggers
     */

    @Override
    public void closestBeaconPlaceUpdated(PageBundle closestPlace) {
        // The header may use beacon places in place of distances, so it is refreshed on each
        // change.
        super.closestBeaconPlaceUpdated(closestPlace);

        // Update the drawer header
        updateDrawerHeader();

    }

    @Override
    public List<Beacon> getBeaconsToFind() {

        // Builds a new list each call: the base activity's beacons first, then the current
        // screen's. Duplicates are kept.
        List<Beacon> beaconsToFind = new ArrayList<>();

        beaconsToFind.addAll(super.getBeaconsToFind());


        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        // instanceof is already false for null, so the null test adds nothing to the check.
        if ((fragment != null) && (fragment instanceof  BaseFragment)) {
            List<Beacon> fragmentBeacons =  ((BaseFragment) fragment).getBeaconsToFind();
            beaconsToFind.addAll(fragmentBeacons);
        }

        return beaconsToFind;
    }

    @Override
    public void onBeaconFound(Beacon beaconFound, boolean found) {
        super.onBeaconFound(beaconFound, found);

        // Passes each found-or-lost event to the current screen after the base activity has
        // handled it.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if ((fragment != null) && (fragment instanceof  BaseFragment)) {
            ((BaseFragment) fragment).onBeaconFound(beaconFound, found);
        }

    }

}
