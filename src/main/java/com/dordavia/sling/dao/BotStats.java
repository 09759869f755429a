/*
 * A lazily built singleton that forwards both counts to its own UserBotScriptDao. exceptTopicId is
 * passed through unchanged, with -1 meaning no topic is excluded.
 */
package com.dordavia.sling.dao;

/**
 * How many topics (bot scripts) a user has started or finished, from user_bot_script.
 */
public class BotStats {

    private static BotStats instance;

    private final UserBotScriptDao userBotScriptDao = new UserBotScriptDao();

    public static synchronized BotStats getInstance() {
        if (instance == null) {
            instance = new BotStats();
        }
        return instance;
    }

    /** Finished topics other than exceptTopicId (-1: all). */
    public int getBotCount(String userName, int exceptTopicId) {
        return userBotScriptDao.countCompleted(userName, exceptTopicId);
    }

    /** Started topics other than exceptTopicId (-1: all). */
    public int getTopicCount(String userName, int exceptTopicId) {
        return userBotScriptDao.countStarted(userName, exceptTopicId);
    }
}
