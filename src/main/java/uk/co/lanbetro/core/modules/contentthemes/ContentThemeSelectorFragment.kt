/*
 * Builds a vertical list by inflating one themed item view per ContentThemeBundle into a
 * container. Each item shows the bundle's image, title, subtitle and description. A tap stores the
 * bundle's id as the selected content theme and then starts MainActivity in a cleared task.
 */
package uk.co.lanbetro.core.modules.contentthemes

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Lists the content themes (tours) from the CMS. The one tapped becomes the selected content
 * theme, and the app starts again at the main screen with it.
 */
class ContentThemeSelectorFragment : BaseFragment() {

    override fun getContentLayout(): Int {
        return R.layout.misc_content_theme_selector
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // If the fragment has no context or no view yet, nothing is built.
        val ctx = context ?: return
        contentView ?: return
        val theme = Theme.getInstance()
        theme.applyColorToView("general.ui_screen_background_color", contentView)
        activity?.setTitle(R.string.misc_content_theme_title)

        val container = contentView.findViewById<ViewGroup>(R.id.lytContentThemes)
        val inflater = LayoutInflater.from(ctx)

        // Each content theme bundle gets its own item view, added in the order getBundles returns
        // them; with no bundles the container stays empty.
        for (contentTheme in LanbeTroBundleManager.getBundles(ctx, ContentThemeBundle.CONTAINER, ContentThemeBundle.TYPE, ContentThemeBundle::class.java)) {
            // Inflating with attachToRoot false keeps the container's layout params, and the view
            // is added explicitly at the end of the loop.
            val itemView = inflater.inflate(R.layout.misc_content_theme_item, container, false)

            val imageView = itemView.findViewById<ImageView>(R.id.imgContentTheme)
            val image = contentTheme.image
            // A theme without an image hides the image view, so no empty space is left for it.
            if (image != null) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(contentTheme.getImagePath(image).absolutePath))
            } else {
                imageView.visibility = View.GONE
            }

            val titleLabel = itemView.findViewById<TextView>(R.id.txtContentThemeTitle)
            titleLabel.text = contentTheme.title
            theme.applyToTextView(titleLabel, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")

            val subtitleLabel = itemView.findViewById<TextView>(R.id.txtContentThemeSubtitle)
            subtitleLabel.text = contentTheme.subtitle
            theme.applyColorToTextView("general.ui_screen_body_text_color", subtitleLabel)

            val descriptionLabel = itemView.findViewById<TextView>(R.id.txtContentThemeDescription)
            descriptionLabel.text = contentTheme.description
            theme.applyToTextView(descriptionLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

            itemView.setOnClickListener { selectContentTheme(contentTheme) }
            container.addView(itemView)
        }
    }

    private fun selectContentTheme(contentTheme: ContentThemeBundle) {
        // A click that arrives after the fragment has detached is ignored.
        val activity = activity ?: return
        // The selection is saved before MainActivity is started.
        LanbeTroBundleManager.setSelectedContentThemeId(activity, contentTheme.bundleId)

        val intent = Intent(activity, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task. The new
        // MainActivity becomes its only activity, so Back does not return to this selector.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
