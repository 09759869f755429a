/*
 * Thin accessors over Preferences keys, plus two topic checks that count rows through
 * PlanRepository and BotStats for the signed-in user. Nothing is cached: every call reads the
 * stored value again, so a setter's write is seen by the next getter.
 */
package com.dordavia.sling.livechat;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.dao.BotStats;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;

/**
 * The learner's settings that shape the catalogue and chat: translation language, catalogue data
 * time, live-chat availability, share-app prompt and first-topic prompt. Kept in Preferences; the
 * topic state is read from the user's recorded topics.
 */
public class LanguageSettings {

    private static LanguageSettings instance = new LanguageSettings();

    public static LanguageSettings getInstance() {
        return instance;
    }

    private Preferences prefs() {
        return Preferences.getInstance();
    }

    public boolean isLanguageSelected() {
        // The default is the empty string, so a language counts as selected only after a non-empty
        // code is stored.
        return StringUtils.isNotEmpty(getLanguage());
    }

    public String getLanguage() {
        return prefs().getString("TRANSLATION_LANGUAGE_CODE", "");
    }

    public void setLanguage(String code) {
        prefs().putString("TRANSLATION_LANGUAGE_CODE", code);
    }

    /** When the catalogue data was last updated; 0 after a reset or before any update. */
    public long getLastUpdated() {
        return prefs().getLong("CATALOGUE_DATA_TS", 0L);
    }

    public void setLastUpdatedTime(long timeMs) {
        prefs().putLong("CATALOGUE_DATA_TS", timeMs);
    }

    /** The same gate as getLastUpdated: non-zero once the catalogue data for the selection is in. */
    public long getSelectedLanguageId() {
        // Returns the catalogue timestamp itself, so 0 means nothing is in yet, and any update
        // makes the value non-zero.
        return getLastUpdated();
    }

    public boolean isLiveChatAvailable() {
        // Falls back to UtterApp.isChatEnabled only while the preference has never been written.
        return prefs().getBoolean("IS_UTTER_LIVE_CHAT_ENABLED", UtterApp.isChatEnabled);
    }

    /** While the catalogue has more topics than the signed-in user has completed. */
    public boolean isTopicPending() {
        // Compares the number of topic rows in the catalogue with the user's count from BotStats;
        // for example, 12 topics against 12 counted gives false.
        return PlanRepository.count("SELECT COUNT(*) FROM topic", null) > BotStats.getInstance().getBotCount(UserManager.getInstance().getSelfUserName(), -1);
    }

    /** Once the signed-in user has opened a topic. */
    public boolean isSessionStarted() {
        return BotStats.getInstance().getTopicCount(UserManager.getInstance().getSelfUserName(), -1) > 0;
    }

    public boolean isShareAppEligible() {
        // Eligibility defaults to false while the due flag defaults to true. A fresh install is
        // therefore due for the prompt but not eligible until IS_SHARE_DIALOG_ENABLED is stored as
        // true.
        return prefs().getBoolean("IS_SHARE_DIALOG_ENABLED", false);
    }

    public boolean isShareAppDialogDue() {
        return prefs().getBoolean("SHOW_SHARE_DIALOG", true);
    }

    public void setShareAppVisible(boolean visible) {
        prefs().putBoolean("SHOW_SHARE_DIALOG", visible);
    }

    public boolean shouldShowFirstTopic() {
        // Stays true until the key is stored with another value.
        return prefs().getBoolean("SHOULD_SHOW_FIRST_TOPIC", true);
    }
}
