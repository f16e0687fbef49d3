/*
 * Fills the reward detail layout from two fragment arguments. The bundle ID selects a RewardBundle
 * through LanbeTroBundleManager, and the reward ID picks the matching reward inside it. Each view
 * is then set and coloured from the theme. The image is decoded from the bundle's file. The code
 * is shown only when the bundle reports the reward as available and the reward has a display code.
 * The validity line joins whichever dates are present.
 */
package uk.co.lanbetro.core.modules.rewards

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * One reward: image, name, description, usage and validity. The code to redeem it is shown only
 * once the reward has been earned.
 */
class RewardDescriptionFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.trails_reward_description

    @Suppress("DEPRECATION")
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // A missing context, view, bundle or reward ends setup early and leaves the layout as
        // inflated.
        val ctx = context ?: return
        contentView ?: return

        val bundle = LanbeTroBundleManager.getBundle(ctx, getArgumentString(EXTRA_REWARD_BUNDLE_ID, null), RewardBundle.CONTAINER, null, RewardBundle::class.java) ?: return
        val rewardId = getArgumentString(EXTRA_REWARD_ID, null)
        val reward = bundle.rewards.firstOrNull { it.rewardId == rewardId } ?: return

        activity?.title = reward.name

        val image = contentView.findViewById<ImageView>(R.id.reward_image)
        val imageName = reward.image
        // The image name resolves to a file inside the bundle; with no name, the image view is
        // removed from the layout.
        if (imageName != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(bundle.getImagePath(imageName).absolutePath))
        } else {
            image.visibility = View.GONE
        }

        val theme = Theme.getInstance()
        val name = contentView.findViewById<TextView>(R.id.reward_name)
        name.text = reward.name
        theme.applyColorToTextView("general.ui_screen_primary_text_color", name)

        val code = contentView.findViewById<TextView>(R.id.reward_code)
        if (bundle.isRewardAvailable(reward.rewardId) && !reward.displayCode.isNullOrEmpty()) {
            code.text = reward.displayCode
            theme.applyColorToTextView("general.ui_screen_primary_text_color", code)
        } else {
            code.visibility = View.GONE
        }

        val description = contentView.findViewById<TextView>(R.id.reward_description)
        // The description is HTML. The one-argument fromHtml is deprecated, hence the suppression
        // above. A null description gives empty text.
        description.text = Html.fromHtml(reward.description ?: "")
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", description)

        val usage = contentView.findViewById<TextView>(R.id.reward_usage)
        usage.text = reward.usageString
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", usage)

        val validity = contentView.findViewById<TextView>(R.id.reward_validity)
        // Only non-empty dates are kept: two give "from – to", one is shown alone, and none give
        // empty text.
        validity.text = listOf(reward.validFromString, reward.validToString).filterNot { it.isNullOrEmpty() }.joinToString(" – ")
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", validity)
    }

    /**
     * Keys that RewardsFragment puts into the intent extras and this fragment reads back as
     * arguments.
     */
    companion object {
        const val EXTRA_REWARD_BUNDLE_ID = "EXTRA_REWARD_BUNDLE_ID"
        const val EXTRA_REWARD_ID = "EXTRA_REWARD_ID"
    }
}
