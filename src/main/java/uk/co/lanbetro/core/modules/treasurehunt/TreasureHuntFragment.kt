/*
 * Shows a treasure hunt as a two-column grid of item images, where items tied to a beacon stay
 * locked until the user taps them while that beacon has been seen recently. setupContentLayout
 * loads the hunt bundle and builds the adapter; onResume refreshes the grid, starts a five-second
 * refresh loop, checks whether the reward should be unlocked and starts a BeaconFinder. Beacon
 * callbacks record sighting times in foundBeacons, and updateAdapter turns the bundle's unlock
 * state and those times into the id lists the adapter draws from. onPause cancels the loop and
 * stops the finder. Because adapter and treasureHunt are lateinit and first set in
 * setupContentLayout, every method that reads them needs it to have run.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.util.Date
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TreasureHuntFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ItemImageAdapter
    private lateinit var treasureHunt: TreasureHuntBundle
    /**
     * Maps a beacon's internalID to the last time it was reported as immediate. Entries are never
     * removed; staleness is checked on read in isBeaconInRange.
     */
    private val foundBeacons = mutableMapOf<String, Date>()
    private val updateHandler = Handler()
    /**
     * The theme value is in seconds and becomes milliseconds to match Date differences; a value of
     * 30 gives 30000.
     */
    private val beaconExpiry = Theme.getInstance().getInt("modules.treasure_hunt.beacon_expiry") * 1000
    /**
     * Recreated on every resume and set back to null on pause, so at most one finder from this
     * fragment runs at a time.
     */
    internal var treasureHuntBeaconFinder: BeaconFinder? = null
    private lateinit var infoLayout: ViewGroup
    private lateinit var huntLayout: ViewGroup

    override fun setupContentLayout(inflatedLayout: View?, savedInstanceState: Bundle?) {
        val context = this.context ?: return

        setHasOptionsMenu(true)

        huntLayout = inflatedLayout!!.findViewById(R.id.llt_treasure_items)
        infoLayout = inflatedLayout.findViewById(R.id.llt_treasure_intro)

        val overlay = inflatedLayout.findViewById<View>(R.id.v_overlay)
        overlay.setBackgroundColor(Theme.getInstance().getColor("modules.treasure_hunt.overlay_color"))
        overlay.alpha = Theme.getInstance().getFloat("modules.treasure_hunt.overlay_alpha")

        // The intro appears only once: the first run sets the flag and hides the hunt so the intro
        // shows, and later runs hide the intro instead.
        if (AppPreferences(context).isTreasureHuntIntroShown) {
            infoLayout.visibility = View.GONE
        } else {
            AppPreferences(context).isTreasureHuntIntroShown = true
            huntLayout.visibility = View.GONE
            AnalyticsManager.event(AnalyticsEvent("HuntIntroViewed", null, null))
        }


        val title = inflatedLayout.findViewById<TextView>(R.id.txt_info_title)
        Theme.getInstance().setFontSizeSp("modules.treasure_hunt.intro_title_font", title)
        title.setTextColor(Theme.getInstance().getColor("modules.treasure_hunt.intro_title_color"))
        title.text = Theme.getInstance().getString("modules.treasure_hunt.intro_title")

        val infoBody = inflatedLayout.findViewById<TextView>(R.id.txt_info_body)
        Theme.getInstance().setFontSizeSp("modules.treasure_hunt.intro_body_font", infoBody)
        infoBody.setTextColor(Theme.getInstance().getColor("modules.treasure_hunt.intro_body_color"))
        infoBody.text = Theme.getInstance().getString("modules.treasure_hunt.intro_body")

        val infoButton = inflatedLayout.findViewById<Button>(R.id.btn_dismiss)
        Theme.getInstance().themeButton(infoButton, null)
        infoButton.text = Theme.getInstance().getString("modules.treasure_hunt.intro_dismiss")

        val backgroundImage = inflatedLayout.findViewById<ImageView>(R.id.img_background)
        backgroundImage.setImageResource(Theme.getInstance().getDrawableResource(context, "modules.treasure_hunt.intro_background"))

        // This is the same button themed above as infoButton; tapping it swaps back from the intro
        // to the hunt grid.
        inflatedLayout.findViewById<Button>(R.id.btn_dismiss).setOnClickListener {
            infoLayout.visibility = View.GONE
            huntLayout.visibility = View.VISIBLE
        }

        // Without an id argument the first hunt bundle found is used; first() throws if there are
        // none.
        val treasureHuntId = getArgumentString(HUNT_ID_EXTRA, null)
        treasureHunt = if (treasureHuntId == null) {
            val bundles = LanbeTroBundleManager.getBundles(context, TreasureHuntBundle.CONTAINER, TreasureHuntBundle.TYPE, TreasureHuntBundle::class.java)
            bundles.first() as TreasureHuntBundle
        } else {
            LanbeTroBundleManager.getBundle(context, treasureHuntId, TreasureHuntBundle.CONTAINER, TreasureHuntBundle.TYPE, TreasureHuntBundle::class.java) as TreasureHuntBundle
        }
        // Uses the same view id as huntLayout, so the grid and the hunt layout are one view.
        recyclerView = inflatedLayout.findViewById(R.id.llt_treasure_items)
        val layoutManager = GridLayoutManager(context, 2)
        // With an odd number of items the last one spans both columns.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 5 items, position 4 spans both columns; with 4 items, every position spans
                // one.
                return if (position == treasureHunt.items!!.size - 1 && treasureHunt.items!!.size % 2 == 1) {
                    2
                } else {
                    1
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        val items = treasureHunt.items!!
        adapter = ItemImageAdapter(context, treasureHunt, items)
        // The adapter reports a position, which indexes treasureHunt.items, the same list the
        // adapter was given.
        adapter.onClickListener = {
            itemSelected(treasureHunt.items!![it])
        }
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        val context = this.context ?: return
        // Runs before shouldUnlockReward, which counts adapter.unlockedItemIds; without this
        // refresh that count would come from stale or empty lists.
        updateAdapter()
        startPeriodicUpdate()

        // The reward check happens on each resume, after the unlock state has been refreshed.
        if (shouldUnlockReward()) {
            allItemsUnlocked()
        }

        val beaconsToFind = getTreasureHuntBeaconsToFind()
        treasureHuntBeaconFinder = BeaconFinder(context, beaconsToFind)
        // The callback passes the beacon and a flag saying whether the sighting was immediate.
        treasureHuntBeaconFinder!!.start { beacon, immediate ->
            onTreasureHuntBeaconFound(beacon, immediate)
        }
    }

    override fun onPause() {
        // Passing null removes every pending callback, which ends the periodic refresh chain so no
        // update runs while paused.
        updateHandler.removeCallbacksAndMessages(null)
        treasureHuntBeaconFinder?.stop()
        treasureHuntBeaconFinder = null

        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.activity_treasure_hunt, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The info action shows the intro again over the grid, and the reset action asks for
        // confirmation first.
        when(item?.itemId) {
            R.id.action_info -> {
                infoLayout.visibility = View.VISIBLE
                huntLayout.visibility = View.GONE
            }
            R.id.action_reset -> confirmResetTreasureHunt()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun confirmResetTreasureHunt() {
        val builder = AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.treasure_hunt.reset_title"))
                .setMessage(Theme.getInstance().getString("modules.treasure_hunt.reset_body"))
                .setPositiveButton(Theme.getInstance().getString("modules.treasure_hunt.reset_reset")) { _, _ -> resetTreasureHunt() }
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
        builder.show()
    }

    private fun resetTreasureHunt() {
        treasureHunt.reset()
        // Redraws the grid so it reflects the bundle's state after reset.
        updateAdapter()
    }

    /**
     * Each run schedules the next one, so a single call keeps a chain going until onPause clears
     * the handler.
     */
    internal fun startPeriodicUpdate() {
        // Refreshes the item states every few seconds while the fragment is resumed.
        updateHandler.postDelayed({
            updateAdapter()
            startPeriodicUpdate()
        }, 5000)
    }

    private fun getTreasureHuntBeaconsToFind(): List<Beacon> {
        val treasureHuntBeacons = ArrayList<Beacon>()
        // For each hunt item with a beacon, the first configured beacon with a matching internalID
        // is collected. Items without a beacon, or whose beacon is not configured, add nothing.
        val allBeacons = BeaconManager.configuration.beacons!!
        for (huntItem in treasureHunt.items!!) {
            if (huntItem.beacon != null) {
                for (beacon in allBeacons) {
                    if (beacon.internalID == huntItem.beacon) {
                        treasureHuntBeacons.add(beacon)
                        break
                    }
                }
            }
        }
        return treasureHuntBeacons
    }

    internal fun onTreasureHuntBeaconFound(beacon: Beacon?, immediate: Boolean) {
        // Only immediate sightings are recorded, but every callback still refreshes the grid so
        // expired sightings dim out.
        if (beacon != null && immediate) {
            Log.d("BeaconManager", "Treasure hunt beacon found ${beacon.internalID}")
            // Overwrites any earlier time, which restarts the expiry window for that beacon.
            foundBeacons[beacon.internalID!!] = Date()
        }
        updateAdapter()
    }

    private fun shouldUnlockReward(): Boolean {
        // If there is no reward just bail.
        val rewardId = treasureHunt.rewardId ?: return false

        // If the reward has already been uncovered bail.
        val bundle = LanbeTroBundleManager.getBundle(context, Theme.getInstance().getString("modules.rewards.bundle"), RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java) as RewardBundle
        // Once the reward is available this returns false, so the completion dialog is not shown
        // again on later resumes.
        if (bundle.isRewardAvailable(rewardId)) {
            return false
        }

        val unlockedItems = adapter.unlockedItemIds.size
        val itemsWithBeacons = treasureHunt.items!!.filter { it.beacon != null }.size

        // For example, 5 items of which 3 have beacons, with 3 unlocked, gives true.
        return unlockedItems == itemsWithBeacons
    }

    private fun allItemsUnlocked() {
        val rewardId = treasureHunt.rewardId ?: return
        val bundleName = Theme.getInstance().getString("modules.rewards.bundle")
        val rewardBundle = LanbeTroBundleManager.getBundle(context, bundleName, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java) as RewardBundle
        // The reward is made available before it is looked up, so it stays marked even if it is
        // missing from the list and no dialog appears.
        rewardBundle.makeRewardAvailable(rewardId)

        val reward = rewardBundle.rewards!!.find { it.rewardId == rewardId } ?: return

        val builder = AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.treasure_hunt.complete_title"))
                .setMessage(Theme.getInstance().getString("modules.treasure_hunt.complete_body"))
                .setPositiveButton(Theme.getInstance().getString("modules.treasure_hunt.complete_see_reward_now")) { _, _ ->
                    showReward(bundleName, reward)
                }
                .setNegativeButton(Theme.getInstance().getString("modules.treasure_hunt.complete_see_reward_later"), null)
        builder.show()
    }

    private fun showReward(bundleName: String, reward: Reward) {
        val showRewardIntent = Intent(context, RewardDescriptionActivity::class.java).apply {
            putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, bundleName)
            putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        }

        startActivity(showRewardIntent)
    }

    internal fun updateAdapter() {
        // Unlocked ids come from the bundle's own unlock state. Nearby ids come from beacon
        // sighting times and do not unlock anything by themselves.
        adapter.unlockedItemIds = treasureHunt.items!!.filter { treasureHunt.isItemUnlocked(it) }.map { it.itemId }
        adapter.nearbyItemIds = treasureHunt.items!!.filter { it.beacon != null && isBeaconInRange(it.beacon) }.map { it.itemId }
        adapter.notifyDataSetChanged()
    }

    private fun isBeaconInRange(beaconId: String?): Boolean {
        // Returns false for a null id or a beacon never seen immediately.
        val foundBeacon = foundBeacons[beaconId] ?: return false
        val current = Date()
        // For example, a sighting 12000 ms ago with an expiry of 30000 counts as in range, while
        // one 31000 ms ago does not.
        val timeSince = current.time - foundBeacon.time

        return timeSince < beaconExpiry
    }

    /**
     * Items without a beacon and already unlocked items open at once. A locked item is unlocked in
     * the bundle only if its beacon is in range when tapped; otherwise the user gets an alert.
     */
    private fun itemSelected(treasureHuntItem: TreasureHuntItem) {
        if (treasureHuntItem.beacon == null) {
            showItem(treasureHuntItem)
        } else if (treasureHunt.isItemUnlocked(treasureHuntItem)) {
            showItem(treasureHuntItem)
        } else {
            if (isBeaconInRange(treasureHuntItem.beacon)) {
                treasureHunt.unlockItem(treasureHuntItem)
                showItem(treasureHuntItem)
            } else {
                quickAlert(Theme.getInstance().getString("modules.treasure_hunt.item_not_unlocked_text"))
            }
        }
    }

    private fun showItem(treasureHuntItem: TreasureHuntItem) {
        val activity = activity ?: return
        // Opens the item's url through the shared url handler, which needs an activity.
        handleUrl(activity, treasureHuntItem.url, null)
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_treasure_hunt
    }

    /**
     * Draws from id lists that the fragment pushes into unlockedItemIds and nearbyItemIds; it does
     * not work out lock state itself.
     */
    private class ItemImageAdapter(context: Context, private val treasureHunt: TreasureHuntBundle, private val items: List<TreasureHuntItem>): RecyclerView.Adapter<ItemImageViewHolder>() {
        var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var onClickListener: ((position: Int) -> Unit)? = null
        var unlockedItemIds: List<String> = emptyList()
        var nearbyItemIds: List<String> = emptyList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemImageViewHolder {
            var layout: View
            // Type 0 is a normal cell, and type 1 is the odd last item that spans both columns,
            // matching the fragment's span lookup.
            if (viewType == 0) {
                layout = inflater.inflate(R.layout.std_treasure_item, parent, false)
            } else {
                layout = inflater.inflate(R.layout.treasure_item, parent, false)
            }
            return ItemImageViewHolder(layout as ViewGroup)
        }

        override fun onBindViewHolder(holder: ItemImageViewHolder, position: Int) {
            val item = items[position]
            val imageName = item.imageName
            val itemImageFile = treasureHunt.getImagePath(imageName)
            // Decodes the image file on every bind; decodeFile returns null for an unreadable
            // file, which leaves the image empty.
            val bitmap = BitmapFactory.decodeFile(itemImageFile.absolutePath)
            holder.imageView.setImageBitmap(bitmap)

            // A beacon item that is neither unlocked nor nearby is dimmed. A nearby locked item
            // shows at full opacity but keeps its padlock, which marks it as ready to tap.
            holder.imageView.alpha = if (item.beacon != null && !unlockedItemIds.contains(item.itemId) && !nearbyItemIds.contains(item.itemId)) Theme.getInstance().getDouble("modules.treasure_hunt.locked_alpha").toFloat() else 1.0f
            holder.padlock.visibility = if (item.beacon != null && !unlockedItemIds.contains(item.itemId)) View.VISIBLE else View.INVISIBLE
            // The listener is copied into the holder at bind time, so a listener set after binding
            // only reaches holders bound later.
            holder.onClickListener = onClickListener
        }

        override fun getItemViewType(position: Int): Int {
            val typeNormal = 0
            val typeOdd = 1

            val numItems = items.size
            // With 3 items, position 2 gets type 1 and positions 0 and 1 get type 0.
            if (numItems % 2 == 1 && position == numItems - 1) {
                return typeOdd
            }

            return typeNormal
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    class ItemImageViewHolder(item: ViewGroup): RecyclerView.ViewHolder(item) {
        var onClickListener: ((position: Int) -> Unit)? = null

        /**
         * Both views are looked up once per holder and reused across binds.
         */
        val imageView: ImageView = itemView.findViewById(R.id.img_item)
        val padlock: ImageView = itemView.findViewById(R.id.img_padlock)

        init {
            item.setOnClickListener {
                // Reports the position the user sees, which the fragment uses as an index into
                // treasureHunt.items; it stays valid while a data refresh waits for layout.
                onClickListener?.invoke(layoutPosition)
            }
        }
    }

    companion object {
        /**
         * Argument key holding the hunt bundle id, read in setupContentLayout.
         */
        val HUNT_ID_EXTRA = "HUNT_ID_EXTRA"
    }
}
