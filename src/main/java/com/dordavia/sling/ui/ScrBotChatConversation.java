package com.dordavia.sling.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserBotScriptDao;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserBotScript;

/**
 * Opens one topic (extra EXTRA_TREND): shows its title and the bot script it runs, and records the
 * topic as started the first time.
 */
public class ScrBotChatConversation extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trend trend = (Trend) getIntent().getSerializableExtra("EXTRA_TREND");
        if (trend == null) {
            finish();
            return;
        }
        setContentView(R.layout.scr_bot_chat_conversation);
        setTitle(trend.getTopic());
        ((TextView) findViewById(R.id.tvTopicTitle)).setText(trend.getTopic());
        ((TextView) findViewById(R.id.tvScriptName)).setText(getString(R.string.lbl_script_name, trend.getBotFileName()));
        String userName = UserManager.getInstance().getSelfUserName();
        UserBotScriptDao scriptDao = new UserBotScriptDao();
        if (scriptDao.findScript(userName, trend.getBotFileName()) == null) {
            scriptDao.markStarted(new UserBotScript(userName, trend.getBotFileName(), trend.getTrendId(), System.currentTimeMillis()));
        }
    }
}
