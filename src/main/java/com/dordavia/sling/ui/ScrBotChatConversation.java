/*
 * Plays a topic's bot script as a step-by-step chat and records the learner's progress. onCreate
 * loads the script as a JSON array and records a start once per user and script. It then calls
 * play, which shows bot lines until one carries options. showOptions waits for a tap, scores it,
 * advances position and calls play again. Past the last line, completeTopic stores the completion
 * and a report built from the right and wrong counts that these methods share across taps.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserBotScriptDao;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.dao.UserReportsDao;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.util.BotPaths;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Opens one topic (extra EXTRA_TREND) and plays its bot script as a chat: the bot's lines, and
 * questions whose options the learner taps. The topic is recorded as started the first time, and
 * as completed with its report (right and wrong answers) after the script's last line.
 */
public class ScrBotChatConversation extends BaseActivity {

    private static final String TAG = "ScrBotChatConversation";

    /**
     * Record for this user and script, created with the opening time each time the screen opens;
     * completeTopic adds the end time.
     */
    private UserBotScript script;
    /**
     * Script lines, each an object with a "bot" text and, for a question, an "options" array and
     * the index of the "right" one.
     */
    private JsonArray lines;
    /**
     * Index of the line being played; it stays on a question until the learner answers it.
     */
    private int position;
    private int rightCount;
    private int wrongCount;
    private LinearLayout messages;
    private LinearLayout options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trend trend = (Trend) getIntent().getSerializableExtra("EXTRA_TREND");
        // Without a topic there is nothing to play, so the screen closes before any layout is set.
        if (trend == null) {
            finish();
            return;
        }
        lines = loadScript(trend.getBotFileName());
        // loadScript gives null when reading fails; the screen then closes with a message instead
        // of playing nothing.
        if (lines == null) {
            UiUtils.showToastById(R.string.msg_script_missing, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        setContentView(R.layout.scr_bot_chat_conversation);
        setTitle(trend.getTopic());
        ((TextView) findViewById(R.id.tvTopicTitle)).setText(trend.getTopic());
        ((TextView) findViewById(R.id.tvScriptName)).setText(getString(R.string.lbl_script_name, trend.getBotFileName()));
        messages = (LinearLayout) findViewById(R.id.llMessages);
        options = (LinearLayout) findViewById(R.id.llOptions);
        String userName = UserManager.getInstance().getSelfUserName();
        script = new UserBotScript(userName, trend.getBotFileName(), trend.getTrendId(), System.currentTimeMillis());
        UserBotScriptDao scriptDao = new UserBotScriptDao();
        // Only the first opening is recorded as a start, so later visits keep the earlier record.
        if (scriptDao.findScript(userName, trend.getBotFileName()) == null) {
            scriptDao.markStarted(script);
        }
        play();
    }

    /** The script from the scripts folder, copied there from the app's assets the first time; null if there is none. */
    private JsonArray loadScript(String scriptFileName) {
        File file = new File(BotPaths.getScriptPath(scriptFileName));
        try {
            // On first use the script is copied from the bundled assets into the scripts folder,
            // which is created if needed; later openings read that copy.
            if (!file.exists()) {
                FileUtils.prepareDirectory(BotPaths.getScriptsDirectory());
                FileUtils.copy(getAssets().open("bots/scripts/" + scriptFileName), file.getPath());
            }
            Scanner scanner = new Scanner(file, "UTF-8");
            try {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token for the JSON parser.
                return JsonUtils.fromJson(scanner.useDelimiter("\\A").next(), JsonArray.class);
            } finally {
                scanner.close();
            }
        } catch (IOException e) {
            Logger.log(6, TAG, "loadScript: " + scriptFileName + ": " + e.getMessage());
            return null;
        }
    }

    /** Shows the bot's lines up to the next question, whose options then wait for a tap; after the last line the topic is done. */
    private void play() {
        // Every line is shown as a bot message, a question's prompt included, before its options
        // appear.
        while (position < lines.size()) {
            JsonObject line = lines.get(position).getAsJsonObject();
            addMessage(line.get("bot").getAsString(), false);
            if (line.has("options")) {
                showOptions(line);
                // Returns without advancing; the tap handler moves past the question and starts
                // this loop again.
                return;
            }
            position++;
        }
        // Reached when the last line is a plain message and also after the final question is
        // answered.
        completeTopic();
    }

    private void showOptions(final JsonObject question) {
        final JsonArray choices = question.getAsJsonArray("options");
        for (int i = 0; i < choices.size(); i++) {
            // Copy of the loop index for the click handler, so each button keeps its own choice.
            final int choice = i;
            Button button = new Button(this);
            button.setText(choices.get(i).getAsString());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the tapped index with the question's "right" index: for options
                    // ["cat", "dog"] with right 1, tapping "dog" counts as right.
                    boolean right = choice == question.get("right").getAsInt();
                    if (right) {
                        rightCount++;
                    } else {
                        wrongCount++;
                    }
                    // The buttons are cleared at once, so a second tap cannot score the same
                    // question again.
                    options.removeAllViews();
                    // The learner's pick is echoed as their own bubble, worded as right or wrong.
                    addMessage(getString(right ? R.string.lbl_answer_right : R.string.lbl_answer_wrong, choices.get(choice).getAsString()), true);
                    position++;
                    play();
                }
            });
            options.addView(button);
        }
    }

    private void completeTopic() {
        long now = System.currentTimeMillis();
        UserBotScriptDao scriptDao = new UserBotScriptDao();
        // The completion time is set before markCompleted so that it is stored with the record.
        script.setBotCompletionTimeStamp(now);
        scriptDao.markCompleted(script);
        // The score is the share of right answers, e.g. 3 right and 1 wrong give 0.75; the session
        // id is read back from the script store.
        new UserReportsDao().saveReport(new UserReports(script.getUsername(), script.getTopicId(), scriptDao.getSessionId(script),
                1, rightCount, wrongCount, (float) rightCount / (rightCount + wrongCount), now));
        addMessage(getString(R.string.lbl_topic_done, rightCount, wrongCount), false);
    }

    /** A chat bubble: the learner's on the right, the bot's on the left. */
    private void addMessage(String text, boolean mine) {
        LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.row_live_chat_message, messages, false);
        TextView textView = (TextView) row.findViewById(R.id.tvMessageText);
        textView.setText(text);
        textView.setBackgroundResource(mine ? R.color.live_chat_bubble_mine : R.color.live_chat_bubble_other);
        // The info line is hidden; these bubbles show only text.
        row.findViewById(R.id.tvMessageInfo).setVisibility(View.GONE);
        row.setGravity(mine ? Gravity.END : Gravity.START);
        messages.addView(row);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.svMessages);
        // Posted so the scroll runs after the new row is laid out; scrolling at once would stop
        // above it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
