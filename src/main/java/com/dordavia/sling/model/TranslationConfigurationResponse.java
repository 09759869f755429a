/*
 * Carries the offered languages and the primary code as read-only fields, and lets callers check
 * whether a code is offered before using it.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.translate.Language;

import java.util.ArrayList;

/**
 * The translation languages offered to a learner and the primary one.
 */
public class TranslationConfigurationResponse {

    private ArrayList<Language> languages;
    private String primaryTranslationCode;

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public String getPrimaryTranslationCode() {
        return primaryTranslationCode;
    }

    /**
     * Scans the list for an exact, case-sensitive match, skipping entries with a null code. A null
     * list gives false, so with [hi, bn], "bn" gives true and "BN" gives false.
     */
    public boolean isLanguageCodePresent(String code) {
        if (languages != null) {
            for (Language language : languages) {
                if (language.getLanguage() != null && language.getLanguage().equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }
}
