/*
 * Builds the settings page from stored preferences and writes each change back at once, so there
 * is no save step. Three switches go through bindSwitch. The language spinner is filled from the
 * supported-language list stored as JSON and saves the picked code in LanguageSettings. The two
 * buttons open profile editing, or sign out and restart at the login screen.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.LanguageSettings;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The chat settings, each saved when changed: translation, word meanings, chat sounds and the
 * translation language (from the supported languages); edit profile and sign out.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_settings, container, false);
        // The defaults hold until a switch is first changed: translation and meanings on, chat
        // sound off.
        bindSwitch((Switch) view.findViewById(R.id.swTranslation), "IS_TRANSLATION_ENABLED", true);
        bindSwitch((Switch) view.findViewById(R.id.swMeaningTranslation), "IS_MEANING_TRANSLATION_ENABLED", true);
        bindSwitch((Switch) view.findViewById(R.id.swChatSound), "SHOULD_PLAY_CHAT_SOUND", false);

        // The supported list is read from the JSON saved under SUPPORTED_LANGUAGES; codes keeps
        // its order.
        TranslationConfigurationResponse config = JsonUtils.fromJson(
                Preferences.getInstance().getString("SUPPORTED_LANGUAGES", ""), TranslationConfigurationResponse.class);
        final ArrayList<String> codes = new ArrayList<>();
        if (config != null && config.getLanguages() != null) {
            for (Language language : config.getLanguages()) {
                codes.add(language.getLanguage());
            }
        }
        // With no languages known, the whole language row is hidden instead of showing an empty
        // spinner.
        if (codes.isEmpty()) {
            view.findViewById(R.id.llLanguage).setVisibility(View.GONE);
        } else {
            ArrayList<String> names = new ArrayList<>();
            for (String code : codes) {
                // Names come from the device locale, e.g. "fr" shows as "French" on an English
                // device. Names and codes share indexes, so a spinner position maps straight back
                // to its code.
                names.add(new Locale(code).getDisplayLanguage());
            }
            Spinner spinner = (Spinner) view.findViewById(R.id.spLanguage);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            int selected = codes.indexOf(LanguageSettings.getInstance().getLanguage());
            // A current language missing from the list gives -1, which is clamped to the first
            // entry; false skips the selection animation.
            spinner.setSelection(Math.max(selected, 0), false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    LanguageSettings.getInstance().setLanguage(codes.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        view.findViewById(R.id.btnEditProfile).setOnClickListener(this);
        view.findViewById(R.id.btnSignOut).setOnClickListener(this);
        return view;
    }

    /**
     * Shows the stored value, then saves every toggle under the same key.
     */
    private void bindSwitch(Switch view, final String key, boolean defaultValue) {
        // The switch is set before its listener is attached, so loading the stored value does not
        // write it back.
        view.setChecked(Preferences.getInstance().getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.getInstance().putBoolean(key, isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnEditProfile) {
            Intent intent = new Intent(getActivity(), ScrSettings.class);
            // Opens the settings screen in profile-editing mode.
            intent.putExtra("EXTRA_EDIT_PROFILE", true);
            startActivity(intent);
        } else if (v.getId() == R.id.btnSignOut) {
            LoginController.getInstance().signOut();
            Intent intent = new Intent(getActivity(), ScrLogin.class);
            // New task plus clear task removes every screen of the old session, so back cannot
            // return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
