/*
 * Shows the intro screen for asking an expert and lets the user reach the question form only
 * through a privacy consent step. Its button calls handleUserAcceptOfPrivacyTerms. That method
 * opens ExpertAskQuestionActivity at once when the theme has no privacy message or when consent
 * was stored earlier. Otherwise it shows a dialog: the consent button saves a flag in shared
 * preferences and then opens the form, and the neutral button opens the terms URL.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class ExpertIntroFragment extends BaseFragment {

    /**
     * Theme singleton, fetched in the constructor and reused for all styling and text lookups.
     */
    private Theme theme;

    /**
     * Private preferences file and key for the consent flag; renaming either one loses earlier
     * consents, so the dialog comes back.
     */
    private static final String PREFS = "ExpertPrefs";
    private static final String PREF_ACCEPTED_PRIVACY_TERMS = "PREF_ACCEPTED_PRIVACY_TERMS";

    public ExpertIntroFragment() {
        theme = Theme.getInstance();
    }

    @Override
    public void setupContentLayout(View contentView, Bundle savedInstanceState) {
        Button button = contentView.findViewById(R.id.button);
        theme.applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", button);
        button.setTextColor(theme.getColor("general.ui_button_primary_text_color"));
        theme.setFont("general.ui_button_primary_font", button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUserAcceptOfPrivacyTerms();
            }
        });

        ImageView image = contentView.findViewById(R.id.askExpertImage);
        theme.applyTintToImage("general.ui_ios_accent_tint_views", image);

        TextView copy = contentView.findViewById(R.id.instructions);
        copy.setText(theme.getString("modules.ask_expert.intro"));
        theme.setFont("general.ui_screen_body_text_font", copy);
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_intro;
    }

    private void handleUserAcceptOfPrivacyTerms() {
        // With no privacy_message key there is nothing to consent to, so the form opens straight
        // away.
        if (!theme.has("modules.ask_expert.privacy_message")) {
            proceedToForm();
            return;
        }

        // The stored consent persists across launches, so after one
        // acceptance the dialog is skipped from then on.
        final SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean hasAgreed = prefs.getBoolean(PREF_ACCEPTED_PRIVACY_TERMS, false);
        if (hasAgreed) {
            proceedToForm();
            return;
        }

        // Neutral opens the terms without recording consent, and negative only dismisses; only the
        // positive button writes the flag before moving on.
        new AlertDialog.Builder(getContext())
                .setMessage(theme.getString("modules.ask_expert.privacy_message"))
                .setNeutralButton(theme.getString("modules.ask_expert.privacy_view_terms"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showTerms();
                            }
                        })
                .setPositiveButton(theme.getString("modules.ask_expert.privacy_consent"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // apply() writes in the background, so the form opens without
                                // waiting for the write to finish.
                                prefs.edit().putBoolean(PREF_ACCEPTED_PRIVACY_TERMS, true).apply();
                                proceedToForm();
                            }
                        })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .show();
    }

    private void proceedToForm() {
        startActivity(new Intent(getActivity(), ExpertAskQuestionActivity.class));
    }

    /**
     * Passes the privacy URL from the theme, with a null third argument, to handleUrl, which
     * decides how the URL is opened.
     */
    private void showTerms() {
        String url = theme.getString("modules.ask_expert.privacy_url");
        IntentBuilderKt.handleUrl(getActivity(), url, null);
    }
}
