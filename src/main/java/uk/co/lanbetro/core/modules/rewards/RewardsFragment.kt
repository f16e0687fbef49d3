/*
 * Lists every reward of the bundle named by the theme's modules.rewards.bundle setting, using the
 * trail list's layout, row and ViewHolder. setupContentLayout loads the bundle once and wires the
 * RecyclerView to the inner adapter, which reads rewards straight from that bundle. It also adds a
 * RecyclerTouchListener that routes taps to showReward. Rewards the bundle does not report as
 * available are drawn at 40% opacity and ignore taps; available ones open
 * RewardDescriptionActivity with the bundle and reward IDs. onResume redraws all rows so that
 * changes in availability show on return.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailsListAdapter
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme

/**
 * The rewards of the theme's reward bundle. Rewards not yet earned are dimmed; an earned one opens
 * its description.
 */
class RewardsFragment : BaseFragment() {

    private var rewardBundle: RewardBundle? = null
    private val adapter = RewardsAdapter()

    override fun getContentLayout(): Int = R.layout.trails_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        contentView ?: return

        val bundleId = Theme.getInstance().getString("modules.rewards.bundle")
        // The bundle may be null, in which case the adapter lists nothing and showReward returns
        // at once.
        rewardBundle = LanbeTroBundleManager.getBundle(ctx, bundleId, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java)

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.trails_list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = adapter
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The position indexes the same list the adapter draws, so it can be used on
                // rewards directly.
                showReward(adapter.rewards[position])
            }
        }))
    }

    override fun onResume() {
        super.onResume()
        // Rewards can be earned elsewhere (trails, hunts) while this screen is away.
        adapter.notifyDataSetChanged()
    }

    private fun showReward(reward: Reward) {
        val bundle = rewardBundle ?: return
        // A locked reward does nothing when tapped; it is only shown dimmed.
        if (!bundle.isRewardAvailable(reward.rewardId)) return

        val intent = Intent(context, RewardDescriptionActivity::class.java)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, bundle.bundleId)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        startActivity(intent)
    }

    private inner class RewardsAdapter : RecyclerView.Adapter<TrailsListAdapter.ViewHolder>() {

        /**
         * Read from the bundle on each access rather than copied, so a refresh shows the bundle's
         * current list.
         */
        val rewards: List<Reward>
            get() = rewardBundle?.rewards ?: emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrailsListAdapter.ViewHolder {
            val holder = TrailsListAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trails_row, parent, false))
            // Each holder is styled once, in the same way as a trail list row.
            TrailsListAdapter.styleRow(holder)
            return holder
        }

        override fun getItemCount(): Int = rewards.size

        override fun onBindViewHolder(holder: TrailsListAdapter.ViewHolder, position: Int) {
            val reward = rewards[position]
            holder.title.text = reward.name
            holder.detail.text = reward.usageString
            val image = reward.image
            // The !! is safe to reach because rows exist only when rewardBundle is set: with no
            // bundle, getItemCount is 0. A reward without an image clears any bitmap left from a
            // recycled row.
            holder.image.setImageBitmap(if (image == null) null else BitmapFactory.decodeFile(rewardBundle!!.getImagePath(image).absolutePath))
            // Alpha is set on every bind, so a recycled row never keeps the dimming of another
            // reward.
            holder.itemView.alpha = if (rewardBundle!!.isRewardAvailable(reward.rewardId)) 1f else LOCKED_ALPHA
        }
    }

    companion object {
        /**
         * Opacity of rows for rewards that are not yet available.
         */
        private const val LOCKED_ALPHA = 0.4f
    }
}
