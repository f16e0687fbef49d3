/*
 * Routes app links to screens. handleUrl is the entry point: strings starting with "http" open in
 * a FinestWebView, while parseable "wt" URIs with a non-root path go to buildIntentFromUrl, which
 * picks an activity by host and passes the path as an extra. When that gives no intent, or the URI
 * has no path, showModule either swaps a fragment into MainActivity via fragmentForModule or, from
 * any other activity, restarts MainActivity with the URL. No state is kept between calls; Theme
 * settings are read each time a link is routed.
 */
package uk.co.lanbetro.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.thefinestartist.finestwebview.FinestWebView

import java.net.URI

import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.survey.SurveyFragment
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.trails.TrailsListActivity
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Returns null for non-"wt" schemes and for unknown hosts, which handleUrl treats as a cue to fall
 * back to showModule.
 */
fun buildIntentFromUrl(context: Context, url: URI): Intent? {
    var intent: Intent? = null
    if (url.scheme == "wt") {
        // The path minus its leading slash becomes the id passed on, e.g. "/abc" gives "abc",
        // while "/" or "" gives "".
        val contents = if (url.path.length > 1) url.path.substring(1) else ""
        println("Using $contents")
        when (url.host) {
            "trail" -> {
                // A Theme flag chooses whether a trail link opens the info screen or goes straight
                // to the online map; both receive the same trail id under different extra keys.
                if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
                    intent = Intent(context, TrailInfoActivity::class.java)
                    intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, contents)
                } else {
                    intent = Intent(context, OnlineMapActivity::class.java)
                    intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", contents)
                }
            }
            "trails" -> {
                intent = Intent(context, TrailsListActivity::class.java)
            }
            "page" -> {
                intent = Intent(context, RichContentActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", contents)
                intent.putExtra(
                    "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT",
                    url.query == "reuseview"
                )
            }
            "place" -> {
                intent = Intent(context, PlaceActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", contents)
                intent.putExtra(
                    "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT",
                    url.query == "reuseview"
                )
            }
            "reward" -> {
                intent = Intent(context, RewardDescriptionActivity::class.java)
                // The reward bundle id comes from Theme configuration, not from the URL; only the
                // reward id comes from the path.
                intent.putExtra(
                    RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID,
                    Theme.getInstance().getString("modules.rewards.bundle")
                )
                intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, contents)
            }
            "badges" -> {
                intent = Intent(context, BadgeGroupsActivity::class.java)
            }
            "survey" -> intent = Intent(context, SurveyActivity::class.java).putExtra(SurveyFragment.ARG_SURVEY_ID, contents)
            else -> {
                // The intent stays null here, so the caller falls back to module routing.
                println("Unexpected host")
            }
        }
    }
    return intent
}

fun showModule(activity: Activity, url: URI): Boolean {
    if (activity is MainActivity) {
        // The Triple is the fragment, its tag string and optional arguments, all null for an
        // unknown host.
        val (fragment, fragmentType, args) = fragmentForModule(url)

        if (fragment != null) {
            activity.showFragment(
                fragment,
                fragmentType,
                args
            )
            return true
        }
        // False means MainActivity was reached but no fragment exists for this host.
        return false
    }
    // From any other activity the URL is handed to a fresh MainActivity under "ROUTE_URL" in a
    // cleared task, and true is returned without checking that the host is known.
    val mainActivityIntent = Intent(activity, MainActivity::class.java)
    mainActivityIntent.putExtra("ROUTE_URL", url.toString())
    mainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    activity.startActivity(mainActivityIntent)

    return true
}

/**
 * A new fragment is built on each call; "trail" and "trails" both give the trails list, and
 * "badge" and "badges" share one entry.
 */
fun fragmentForModule(url: URI): Triple<Fragment?, String?, Bundle?> =
    when (url.host) {
        "settings" -> Triple(SettingsFragment(), "settings", null)
        "feedback" -> Triple(ExpertIntroFragment(), "ask_expert", null)
        "trails" -> Triple(TrailsListFragment(), "trails", null)
        "tours" -> Triple(
            ContentThemeSelectorFragment(),
            "content_theme",
            null
        )
        "trail" -> Triple(TrailsListFragment(), "trails", null)
        "map" -> Triple(OnlineMapFragment(), "map", null)
        "place" -> Triple(
            PlacesListFragment(),
            "places", null
        )
        "badge", "badges" -> Triple(BadgeGroupsFragment(), "badges", null)
        "rewards" -> Triple(RewardsFragment(), "rewards", null)
        "hunt" -> Triple(
            TreasureHuntFragment(),
            "treasure_hunt",
            fragmentSingleArgFromUrl(url, TreasureHuntFragment.HUNT_ID_EXTRA)
        )
        "souvenir" -> Triple(
            SouvenirTakePhotoFragment(),
            "souvenir",
            fragmentSingleArgFromUrl(url, "FRAME")
        )
        else -> Triple(null, null, null)
    }

fun fragmentSingleArgFromUrl(url: URI, name: String): Bundle? {
    return if (url.path != null && url.path != "") {
        val args = Bundle()
        args.putString(name, url.path.trimStart('/'))
        args
    } else null
}

fun handleUrl(
    activity: Activity,
    urlString: String,
    urlOpenIntentHandler: UrlHandlerListener?
): Boolean {
    // Any string beginning "http", including "https", opens in the web view and counts as handled.
    if (urlString.startsWith("http")) {
        FinestWebView.Builder(activity).show(urlString)
        return true
    } else {
        // Is this a valid URI? If not then just don't do anything
        val uri: URI?
        try {
            // Throws IllegalArgumentException for an invalid URI
            uri = URI.create(urlString)
        } catch (e: IllegalArgumentException) {
            // Strings that fail to parse as a URI are reported as not handled.
            return false
        }

        if (uri.scheme == "wt") {
            if (urlHasPath(uri)) {
                // A null intent returns at once with the showModule result.
                val intent: Intent = buildIntentFromUrl(activity, uri)
                    ?: return showModule(activity, uri)

                // The listener gets first chance; only if it is absent or returns false is the
                // activity started, and true is returned either way.
                if (!(urlOpenIntentHandler != null && urlOpenIntentHandler.handleUrlOpenIntent(
                        intent
                    ))
                ) {
                    activity.startActivity(intent)
                }
                return true
            } else {
                return showModule(activity, uri)
            }
        }
    }

    // Reached for parseable URIs whose scheme is not "wt".
    return false
}

fun urlHasPath(uri: URI): Boolean {
    return !(uri.path.isNullOrEmpty()) && uri.path != "/"
}
