/*
 * Entries are keyed as user name, a slash, then script name. removeScript builds the same key, and
 * removing a key that is not present changes nothing.
 */
package com.dordavia.sling.dao;

import com.dordavia.sling.model.UserBotScript;

import java.util.HashMap;

/**
 * In-memory copies of user bot scripts, keyed by user name and script name.
 */
public class BotScriptCache {

    private static BotScriptCache instance = new BotScriptCache();

    private final HashMap<String, UserBotScript> scripts = new HashMap<String, UserBotScript>();

    public static BotScriptCache getInstance() {
        return instance;
    }

    public void removeScript(UserBotScript script) {
        scripts.remove(script.getUsername() + "/" + script.getScriptName());
    }
}
