/*
 * Holds only the language code string, which is null until set by reflection.
 */
package com.dordavia.sling.model.translate;

/**
 * A translation target language; language is its code (e.g. "hi").
 */
public class Language {

    private String language;

    public String getLanguage() {
        return language;
    }
}
