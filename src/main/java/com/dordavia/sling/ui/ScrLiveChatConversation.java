/*
 * Runs the live chat screen with an expert: it sets up the toolbar, a conversation fragment, a
 * text input with a send button, a media picker and a press-and-hold voice recorder, and it reacts
 * to chat and connection events from the event bus. On create it shows a loading dialog.
 * eventNotify then either binds the active chat it receives or, when that chat is null, starts a
 * new one through LiveChatController. Voice recording runs on shared flags: onTouch sets
 * recordingActive and releasedEarly, and the circular reveal's end callback reads them to decide
 * whether recording starts. The stop, play, delete and send buttons then work on recordedFilePath,
 * using one MediaPlayer and two CountDownTimers. Lifecycle callbacks toggle
 * LiveChatController.isEnabled, presence, typing state and the wake lock, and they tear down the
 * listeners and the player on destroy.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.audio.AudioRecorder;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.DateUtils;
import com.dordavia.sling.util.EmailAvailability;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.MainThreadHandler;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.chat.ChatRepository;

import android.view.ViewAnimationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for player completion and errors, text changes, clicks, mic
 * touches and event-bus notifications, so all of those callbacks go through this one instance and
 * share its fields.
 */
public class ScrLiveChatConversation extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextWatcher, View.OnClickListener, View.OnTouchListener, EventListener
{

    /**
     * Used both as the log tag and as the wake lock's tag.
     */
    private static String logTag = "ScrLiveChatConversation";
    /**
     * This class keeps at most one entry here: eventNotify adds the expert label only when the
     * list is empty and removes it when an expert leaves.
     */
    ArrayList<String> expertList = new ArrayList<>();
    /**
     * Set through setEventListener. The keyboard, recording and chat-lookup paths call it without
     * a null check, so it must be set before they fire; only the error branch of eventNotify
     * checks it for null.
     */
    private CatalogueEventListener eventListener;
    private RelativeLayout rootLayout;
    private TextView userNameView;
    private TextView chatTitleView;
    private ImageView recipientPic;
    private ImageView sendButton;
    private ImageView mediaButton;
    private ImageView micButton;
    private ImageView recPlayButton;
    private ImageView recSendButton;
    private ImageView recDeleteButton;
    private EditText messageInput;
    private RelativeLayout recordingContainer;
    private RelativeLayout recordingLayout;
    private RelativeLayout recordedLayout;
    private LinearLayout recordStopContainer;
    private ProgressBar audioProgressBar;
    private TextView recordingTimerView;
    private TextView playingTimerView;
    private MediaPlayer mediaPlayer;
    private TextView recordingToolTip;
    private TextView startNewChatView;
    private LinearLayout messageSendLayout;
    /**
     * Acquired on each mic press and released on each lift, so the screen stays on while the user
     * holds the mic.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept so that a release before the reveal finishes can end it through cancelAnimator.
     */
    private Animator revealAnimator;
    private CountDownTimer recordingTimer;
    private CountDownTimer playbackTimer;
    /**
     * Path returned by AudioRecorder when the stop button is pressed; the play, delete and send
     * actions all use it, and play and send first check that it is not empty.
     */
    private String recordedFilePath;
    /**
     * Wall-clock time at which the reveal started; the end callback compares against it to tell a
     * tap from a hold.
     */
    private long recordStartTime;
    /**
     * Elapsed recording time as text, saved when the recording timer is cancelled or finishes and
     * copied to the playback label when recording stops.
     */
    private String timerText;
    /**
     * Title from the intent; it is used when the active chat has no title of its own, in the bot
     * handoff message and in error payloads.
     */
    private String chatTitle;
    private LoadingDialog loadingDialog;
    /**
     * Last keyboard state passed on, so that the listener hears only about changes.
     */
    private boolean keyboardVisible;
    /**
     * True from the end of a completed reveal, when recording starts, until the recording is sent.
     * While it is true, a finger lift does not cancel anything, and onPause deletes the recorded
     * file.
     */
    private boolean recordingActive;
    /**
     * Set when the finger lifts before recording begins; the reveal's end callback then restores
     * the text input instead of starting to record.
     */
    private boolean releasedEarly;
    /**
     * Target path handed to the camera screen, kept so that a cancelled capture can delete the
     * file.
     */
    private String capturedImagePath;
    /**
     * Passed from the intent to createLiveChat when a new chat is started; it defaults to an empty
     * string.
     */
    private String botFileName;
    private ConfirmDialog exitDialog;
    /**
     * When true, Back opens the walkthrough instead of running the normal back action.
     */
    private boolean arrivingFromNotification;
    /**
     * Built by setupSnackbar and set to null 2.5 s after a connected or reconnected state, so the
     * next state change rebuilds it.
     */
    private Snackbar connectionSnackbar;
    private boolean autoScroll = true;
    private BottomSheetDialog mediaPickerSheet;
    private ConfirmDialog deleteRecordingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_live_chat_conversation);
        Intent i = getIntent();
        if (i != null)
        {
            Bundle extras = i.getExtras();
            if (extras != null)
            {
                // The defaults apply per missing key; if the intent has no extras at all,
                // chatTitle and botFileName stay null and the flag stays false.
                chatTitle = extras.getString("EXTRA_TITLE", "EXPERT CHAT");
                botFileName = extras.getString("EXTRA_BOT_FILE_NAME", "");
                arrivingFromNotification = extras.getBoolean("EXTRA_ARRIVING_FROM_NOTIFICATION", false);
            }
        }
        rootLayout = findViewById(R.id.rlRootLayout);
        // Order matters: setupToolbar creates the MediaPlayer and initViews creates the loading
        // dialog, and both must exist before the listeners are registered and startChatIfConnected
        // shows that dialog.
        setupToolbar();
        initViews();
        registerEventListeners();
        startChatIfConnected();
        setupKeyboardListener();
        // A full wake lock with ON_AFTER_RELEASE keeps the screen on during a mic press and resets
        // the screen timeout when the lock is released.
        PowerManager powerManager = (PowerManager) UtterApp.appContext.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), logTag);
        // Reference counting is off, so the single release() on ACTION_UP or ACTION_CANCEL undoes
        // any number of acquire() calls made by repeated ACTION_DOWN events. The lock cannot be
        // left held by unbalanced presses.
        wakeLock.setReferenceCounted(false);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A fresh snackbar is built on every resume, but it is shown only when ConfigManager
        // reports no connection, and it then shows ConfigManager's current state.
        setupSnackbar();
        if (!ConfigManager.getInstance().isConnected())
        {
            showConnectionState(ConfigManager.getInstance().getConnectionState());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // isEnabled is false while this screen is started, and onStop sets it back to true.
        LiveChatController.isEnabled = false;
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The action bar's own title is off because the custom name and title views below show
            // the text.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);
        }
        userNameView = findViewById(R.id.tvUserName);
        userNameView.setText(getString(R.string.utter_expert));

        chatTitleView = findViewById(R.id.tvChatTitle);
        chatTitleView.setText(chatTitle);

        recipientPic = findViewById(R.id.ivRecipientPic);
        // The player is created here, so it already exists before any recording can be played.
        initMediaPlayer();
    }

    private void initViews()
    {
        // The message list lives in a separate fragment placed in the container; this activity
        // keeps only the input bar and the recording controls.
        FrgLiveChatConversation frgLiveChatConversation = new FrgLiveChatConversation();
        addFragment(frgLiveChatConversation, R.id.flContainer);
        messageSendLayout = findViewById(R.id.llMsgSend);
        startNewChatView = findViewById(R.id.tvStartNewChat);
        sendButton = messageSendLayout.findViewById(R.id.ivSend);
        // The send icon and all recording buttons share this activity's onClick, which switches on
        // the view id.
        sendButton.setOnClickListener(this);
        messageInput = messageSendLayout.findViewById(R.id.etChatMessage);
        // Every edit updates the typing flag and the send/mic swap through the TextWatcher methods
        // below.
        messageInput.addTextChangedListener(this);
        mediaButton = messageSendLayout.findViewById(R.id.ivMedia);
        micButton = messageSendLayout.findViewById(R.id.ivMic);
        // The mic takes touches rather than clicks so that press and release can be told apart for
        // hold-to-record.
        micButton.setOnTouchListener(this);
        recordingContainer = findViewById(R.id.rlRecordingContainer);
        recordingLayout = findViewById(R.id.rlRecording);
        recordedLayout = findViewById(R.id.rlRecorded);
        recordingTimerView = findViewById(R.id.tvRecordingTimer);
        playingTimerView = findViewById(R.id.tvPlayingTimer);
        audioProgressBar = findViewById(R.id.pbAudioProgress);
        recordStopContainer = findViewById(R.id.ivRecStopContainer);
        recordStopContainer.setOnClickListener(this);
        recDeleteButton = findViewById(R.id.ivRecDelete);
        recDeleteButton.setOnClickListener(this);
        recPlayButton = findViewById(R.id.ivRecPlay);
        recPlayButton.setOnClickListener(this);
        recSendButton = findViewById(R.id.ivRecSend);
        recSendButton.setOnClickListener(this);
        recordingToolTip = findViewById(R.id.tvRecordingToolTip);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
        // The dialog cannot be cancelled, so it stays until eventNotify dismisses it for a found
        // chat or an error.
        loadingDialog.setCancelable(false);
    }

    public void setEventListener(CatalogueEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    private void setupKeyboardListener()
    {
        // On every layout pass, the listener works out whether the soft keyboard is open from how
        // much of the root view the visible window frame leaves uncovered.
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            final int baseDp = 100;
            // The threshold is 148 dp on API 21 and above, and 100 dp below that.
            final int thresholdDp = (Build.VERSION.SDK_INT >= 21 ? 48 : 0) + baseDp;
            final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout()
            {
                // Worked example: at density 2.0, 148 dp is 296 px; a 1920 px root with a visible
                // frame from 0 to 1000 gives a difference of 920, which is at least 296, so the
                // keyboard counts as visible.
                int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDp, contentView.getResources().getDisplayMetrics());
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int difference = contentView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
                onKeyboardVisibilityChanged(difference >= threshold);
            }
        });
    }

    private void onKeyboardVisibilityChanged(boolean visible)
    {
        // Layout passes are frequent, so only a change of state is forwarded, as event 1 with the
        // new flag.
        if (keyboardVisible != visible)
        {
            keyboardVisible = visible;
            eventListener.onEvent(1, visible);
        }
    }

    private void startChatIfConnected()
    {
        // Without Firebase authorisation the screen shows a toast and closes. Otherwise it shows
        // the loading dialog and calls stopListening, and eventNotify later dismisses or updates
        // the dialog. This is also called again on reconnect and from the exit dialog.
        if (LiveChatController.getInstance().isFirebaseAuthorised())
        {
            loadingDialog.show();
            LiveChatController.getInstance().stopListening();
        }
        else
        {
            UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            finish();
        }
    }

    private void registerEventListeners()
    {
        // All four channels are registered with the same value 1000, and unregisterEventListeners
        // must list the same channels so that onDestroy leaves none behind.
        EventBus.getInstance().getChannel(19).register(this, 1000);
        EventBus.getInstance().getChannel(3).register(this, 1000);
        EventBus.getInstance().getChannel(8).register(this, 1000);
        EventBus.getInstance().getChannel(15).register(this, 1000);
    }

    private void unregisterEventListeners()
    {
        EventBus.getInstance().getChannel(19).unregister(this);
        EventBus.getInstance().getChannel(3).unregister(this);
        EventBus.getInstance().getChannel(8).unregister(this);
        EventBus.getInstance().getChannel(15).unregister(this);
    }

    private void onExpertListChanged()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen clears the typing flag and stops playback. A recording still in
        // progress, or stopped but not sent, is discarded rather than kept.
        LiveChatController.getInstance().setTyping(UserManager.getInstance().getSelfUserName(), false);
        stopPlayback();
        if (recordingActive)
        {
            recordingActive = false;
            setRecordingMode(false);
            // Both timers are cancelled so their views are reset or their text saved before the
            // recorder is stopped.
            cancelTimer(recordingTimer);
            cancelTimer(playbackTimer);
            // The path returned by stopRecording is preferred; if it is null, the path saved by
            // the stop button is deleted instead, which covers a recording that was stopped but
            // not sent.
            String stoppedFilePath = AudioRecorder.getInstance().stopRecording();
            FileUtils.deleteFile(stoppedFilePath != null ? stoppedFilePath : recordedFilePath);
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Presence is set to 3 when the screen stops; the chat-lookup event sets it to 1.
        LiveChatController.getInstance().setPresenceStatus(3);
        LiveChatController.isEnabled = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterEventListeners();
        // The chat is closed first. The playback timer is cancelled before the player is released
        // because the timer's onTick reads the player.
        LiveChatController.getInstance().closeChat();
        cancelTimer(playbackTimer);
        releaseMediaPlayer();
    }

    private void setSendMicVisible(boolean isTextAvailable)
    {
        LinearLayout cameraMic = findViewById(R.id.llCameraMic);
        ImageView send = findViewById(R.id.ivSend);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) send.getLayoutParams();
        // With text, the camera/mic group is hidden and send is pinned to the parent's right edge.
        // Without text, the rule is cleared by passing 0 and send is hidden.
        if (isTextAvailable)
        {
            cameraMic.setVisibility(View.GONE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            send.setLayoutParams(layoutParams);
            send.setVisibility(View.VISIBLE);
        }
        else
        {
            cameraMic.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            send.setLayoutParams(layoutParams);
            send.setVisibility(View.GONE);
        }
    }

    private void setRecordingMode(boolean isRecording)
    {
        // True hides the mic and input and shows the live recording layout; false brings the input
        // and mic back and resets the playback label to its start text.
        UiUtils.setVisibleOrGone(micButton, !isRecording);
        UiUtils.setVisibleOrGone(messageInput, !isRecording);
        UiUtils.setVisibleOrGone(recordingContainer, isRecording);
        UiUtils.setVisibleOrGone(recordingLayout, isRecording);
        UiUtils.setVisibleOrGone(recordedLayout, !isRecording);
        if (!isRecording)
        {
            playingTimerView.setText(getString(R.string.lbl_audio_progress_start));
        }

    }

    private void animateRecordingReveal(boolean show)
    {
        if (show)
        {
            final View view = findViewById(R.id.vRevealDummy);
            final View revealFrameView = findViewById(R.id.rvfReveal);
            final View bottomParentView = findViewById(R.id.rlBottomParent);
            // cX is the x of the reveal centre: the bottom bar's right edge
            // minus the mic's left edge. cY is the bar's vertical middle.
            int cX = bottomParentView.getRight() - micButton.getLeft();
            // Worked example: for a bar with right edge 1080 and a mic whose left edge is 900, cX
            // is 180; with the bar's top at 1700 and bottom at 1860, cY is 1780.
            int cY = (bottomParentView.getTop() + bottomParentView.getBottom()) / 2;
            // The end radius is the distance from the centre to the farthest corner, so the circle
            // covers the whole view: for a 1080 by 1920 view centred at (180, 1780), it is
            // hypot(900, 1780), about 1995.
            float endRadius = (float) Math.hypot(Math.max(cX, view.getWidth() - cX), Math.max(cY, view.getHeight() - cY));
            revealAnimator = ViewAnimationUtils.createCircularReveal(view, cX, cY, 0, endRadius);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300L);
            revealAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    UiUtils.setVisibleOrGone(recordingToolTip, false);
                    revealFrameView.setVisibility(View.VISIBLE);
                    view.setBackgroundResource(R.drawable.audio_rec_reveal_anim_bg);
                    // The start time is taken here so that the end callback can measure how long
                    // the finger was held.
                    recordStartTime = System.currentTimeMillis();
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    revealFrameView.setVisibility(View.GONE);
                    view.setBackgroundResource(R.color.white);
                    // onAnimationEnd also runs when a release ends the reveal early through
                    // cancelAnimator, so this branch serves both a full reveal and one cut short.
                    if (releasedEarly)
                    {
                        UiUtils.setVisibleOrGone(messageInput, true);
                        // A release within 150 ms of the start counts as a tap and shows the hold
                        // hint for 3 seconds. For example, a release 80 ms in shows the hint,
                        // while one 200 ms in only restores the input.
                        if (System.currentTimeMillis() - recordStartTime < 150)
                        {
                            UiUtils.setVisibleOrGone(recordingToolTip, true);
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    UiUtils.setVisibleOrGone(recordingToolTip, false);
                                }
                            }, 3000);
                        }
                    }
                    else
                    {
                        // This runs only when the finger is still down as the 300 ms reveal
                        // completes. recordingActive is set before recording starts so that the
                        // coming lift leaves it running; then event 4 is sent, the recording
                        // layout is shown and the 120 s timer starts.
                        UiUtils.vibrate(150);
                        recordingActive = true;
                        AudioRecorder.getInstance().startRecording(true);
                        eventListener.onEvent(4, null);
                        setRecordingMode(true);
                        startRecordingTimer();
                    }
                }
            });
            revealAnimator.start();
        }
        else
        {
            // end() jumps the animation to its final state and runs onAnimationEnd straight away,
            // with releasedEarly already true.
            cancelAnimator(revealAnimator);
        }
    }

    private void cancelAnimator(Animator animator)
    {
        // Does nothing when no reveal was created or it has already finished, so a late release
        // does not run the end callback a second time.
        if (animator != null && animator.isRunning())
        {
            animator.end();
        }
    }

    private void startRecordingTimer()
    {
        timerText = getString(R.string.lbl_audio_progress_start);
        // Counts down from 120 000 ms in 1 s ticks: onTick turns the remaining time into elapsed
        // time, and onFinish stops the recording when the limit is reached.
        recordingTimer = new RecordingTimer(120 * 1000, 1000);
        recordingTimer.start();
    }

    private void startPlaybackTimer()
    {
        // The length comes from the player, so playAudio must have prepared it first.
        playbackTimer = new PlaybackTimer(mediaPlayer.getDuration(), 1000);
        playbackTimer.start();
    }

    private void cancelTimer(CountDownTimer timer)
    {
        if (timer != null)
        {
            timer.cancel();
            // The timer's type picks the cleanup: a playback timer resets the play icon, the label
            // and the progress bar, while a recording timer saves the elapsed text shown at that
            // moment into timerText.
            if (timer instanceof PlaybackTimer)
            {
                recPlayButton.setImageResource(R.drawable.ic_play);
                playingTimerView.setText(getString(R.string.lbl_audio_progress_start));
                audioProgressBar.setProgress(0);
            }
            else
            {
                timerText = recordingTimerView.getText().toString();
            }
        }
    }

    private void initMediaPlayer()
    {
        mediaPlayer = new MediaPlayer();
        // handlePlayException and onError both rebuild the player through this method, so the
        // replacement still reports completion and errors back to this activity.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void playAudio(String path)
    {
        Logger.log(Log.DEBUG, logTag, "MediaPlayer : Playing");
        // setDataSource is only valid on an idle MediaPlayer, so the player is reset first. Any
        // failure logs, releases the player and creates a fresh one.
        mediaPlayer.reset();
        try
        {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                public void onPrepared(MediaPlayer mp)
                {
                    mp.start();
                }
            });
        }
        catch (IllegalArgumentException e)
        {
            handlePlayException(e);
        }
        catch (SecurityException e)
        {
            handlePlayException(e);
        }
        catch (IllegalStateException e)
        {
            handlePlayException(e);
        }
        catch (IOException e)
        {
            handlePlayException(e);
        }
    }

    public void stopPlayback()
    {
        Logger.log(Log.DEBUG, logTag, "MediaPlayer : Stopping");
        if (mediaPlayer != null)
        {
            // stop() is called only while the player is playing; reset() then returns it to idle
            // from any state, so the next playAudio can set a data source.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
    }

    private void releaseMediaPlayer()
    {
        Logger.log(Log.DEBUG, logTag, "MediaPlayer : Releasing resources");
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        // The field is set to null so that stopPlayback's null check skips a released player.
        mediaPlayer = null;
    }

    private void handlePlayException(Exception e)
    {
        Logger.log(Log.ERROR, logTag, "handlePlayExceptions(): Exception: " + e.getMessage());
        // A failed setDataSource or prepare leaves the player unusable for the next play, so it is
        // released and replaced with a new one that has the same listeners.
        releaseMediaPlayer();
        initMediaPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Logger.log(Log.ERROR, logTag, "MediaPlayer: onError(): what: " + what + " extra: " + extra);
        // The failing player is replaced, and cancelling the playback timer also resets the play
        // icon, the label and the progress bar.
        mediaPlayer.reset();
        releaseMediaPlayer();
        initMediaPlayer();
        cancelTimer(playbackTimer);
        // Returning false makes MediaPlayer also call onCompletion, which resets the new player.
        return false;
    }

    public void stopPlaybackIfPlaying()
    {
        // Unlike stopPlayback, this also cancels the playback timer and its UI, and it does
        // nothing when nothing is playing.
        if (mediaPlayer.isPlaying())
        {
            stopPlayback();
            cancelTimer(playbackTimer);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // The request codes match the callers in this class: 101 is a gallery pick, 102 a
            // camera capture and 103 the caption screen.
            switch (requestCode)
            {
                case 101:
                {
                    Uri uri = data.getData();
                    // A picked item is turned into a file path, rejected if it is larger than
                    // ImageUtils.MAX_MEDIA_SIZE_BYTES, and otherwise handed to the caption screen,
                    // whose result comes back as 103.
                    String filePath = AudioRecorder.getPathFromUri(this, uri);
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        if (file.length() > ImageUtils.MAX_MEDIA_SIZE_BYTES)
                        {
                            UiUtils.showToastWithGravity(getString(R.string.dlg_msg_file_size_is_too_large), Toast.LENGTH_SHORT, Gravity.CENTER);
                            return;
                        }

                        Intent intent = new Intent(this, ScrAddCaption.class);
                        // The URI's encoded path sets the video flag: a path containing "video"
                        // marks the media as video.
                        if (uri.getEncodedPath().contains("video"))
                        {
                            intent.putExtra("EXTRA_IS_VIDEO", true);
                        }
                        intent.putExtra("EXTRA_IMAGE_PATH", filePath);
                        // A new sent-image path is passed for the compressed copy.
                        intent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", StoragePaths.getMediaFilePath(StoragePaths.Direction.SENT, StoragePaths.MediaType.IMAGE));
                        startActivityForResult(intent, 103);
                    }
                    else
                    {
                        UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                }
                break;
                case 102:
                case 103:
                {
                    Bundle args = data.getExtras();
                    if (args != null && !StringUtils.isEmpty(args.getString("EXTRA_IMAGE_PATH")))
                    {
                        // Camera and caption results share this path. The returned image path is
                        // sent as type 4 when the video flag is set and 3 otherwise, with duration
                        // -1 and any caption.
                        int mediaType = args.getBoolean("EXTRA_IS_VIDEO") ? 4 : 3;
                        ChatRepository.getInstance().sendMediaMessage(args.getString("EXTRA_IMAGE_PATH"), -1, args.getString("EXTRA_CAPTION"), mediaType, true);
                    }
                }
                break;
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // On cancel, files made for the attempt are removed: the path the caption screen
            // returns for 103, and the camera's target path for 102.
            switch (requestCode)
            {
                case 103:
                {
                    if (data != null)
                    {
                        Bundle bundle = data.getExtras();
                        if (bundle != null && !StringUtils.isEmpty(bundle.getString("EXTRA_IMAGE_PATH")))
                        {
                            File file = new File(bundle.getString("EXTRA_IMAGE_PATH"));
                            file.delete();
                        }
                    }
                }
                break;
                case 102:
                {
                    if (!StringUtils.isEmpty(capturedImagePath))
                    {
                        File file = new File(capturedImagePath);
                        file.delete();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The keyboard is hidden first and Back runs 200 ms later; the selection still
                // falls through to the superclass.
                hideKeyboard();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onBackPressed();
                    }
                }, 200);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        // Dialog buttons reach this method with the dialog's request code in the view tag, so two
        // ids serve every confirm dialog here.
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.btnNegative:
                Integer requestCode = (Integer) v.getTag();
                // Negative button: code 1001 closes the exit dialog and goes back, while 1115 and
                // 1116 only close the permission dialogs.
                switch (requestCode)
                {
                    case 1001:
                        closeDialog(exitDialog);
                        onBackPressed();
                        break;
                    case 1115:
                        closeDialog(permissionRequestDialog);
                        break;
                    case 1116:
                        closeDialog(permissionSettingsDialog);
                        break;
                }
                break;
            case R.id.btnPositive:
                Integer reqCode = (Integer) v.getTag();
                switch (reqCode)
                {
                    // Positive on 1001 closes the current chat and repeats the lookup, so a new
                    // chat can start on this same screen.
                    case 1001:
                        closeDialog(exitDialog);
                        LiveChatController.getInstance().closeChat();
                        startChatIfConnected();
                        break;
                    case 1115:
                        // Permissions are requested with code 3, or the settings screen is opened,
                        // only while the permissions are still missing; the dialog closes either
                        // way.
                        if (!EmailAvailability.getInstance().hasPermissions(this))
                        {
                            ActivityCompat.requestPermissions(this, EmailAvailability.PERMISSIONS, 3);
                        }
                        closeDialog(permissionRequestDialog);
                        break;
                    case 1116:
                        if (!EmailAvailability.getInstance().hasPermissions(this))
                        {
                            EmailAvailability.getInstance().openAppSettings(this);
                        }
                        closeDialog(permissionSettingsDialog);
                        break;
                    // Confirmed deletion of a recording: the playback timer and the player stop,
                    // the layout leaves recording mode and the file at recordedFilePath is
                    // removed.
                    case 104:
                        closeDialog(deleteRecordingDialog);
                        cancelTimer(playbackTimer);
                        stopPlayback();
                        setRecordingMode(false);
                        FileUtils.deleteFile(recordedFilePath);
                        break;

                }
                break;
            case R.id.ivSend:
                // Clearing the input afterwards fires the TextWatcher, which hides send again and
                // sets typing to false a second time.
                String message = messageInput.getText().toString().trim();
                LiveChatController.getInstance().setTyping(UserManager.getInstance().getSelfUserName(), false);
                LiveChatConversation conversation = ChatRepository.getInstance().createTextConversation(message, false);
                messageInput.setText("");
                LiveChatController.getInstance().postConversation(conversation);
                break;
            case R.id.ivMedia:
                // A new bottom sheet is built on each tap; its two buttons call back into this
                // method, and the sheet is closed once a choice is made.
                mediaPickerSheet = new BottomSheetDialog(this);
                mediaPickerSheet.setContentView(R.layout.dlg_bs_media_picker);
                mediaPickerSheet.findViewById(R.id.btnCaptureImage).setOnClickListener(this);
                mediaPickerSheet.findViewById(R.id.btnFromImages).setOnClickListener(this);
                mediaPickerSheet.show();
                break;
            case R.id.btnFromImages:
                // with gallery
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                // The result comes back to onActivityResult as 101.
                startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.title_select_media)), 101);
                closeDialog(mediaPickerSheet);
                break;
            case R.id.btnCaptureImage:
                Intent cameraIntent = new Intent(ScrLiveChatConversation.this, ScrCameraPreview.class);
                // A fresh target path is made for each capture and kept so that a cancelled
                // capture can be deleted.
                capturedImagePath = StoragePaths.getMediaFilePath(StoragePaths.Direction.SENT, StoragePaths.MediaType.IMAGE);
                cameraIntent.putExtra("EXTRA_IMAGE_PATH", capturedImagePath);
                startActivityForResult(cameraIntent, 102);
                mediaPickerSheet.dismiss();
                break;
            case R.id.ivMic:
                UiUtils.showCustomToast(getString(R.string.lbl_coming_soon), Toast.LENGTH_SHORT);
                break;
            case R.id.ivRecStopContainer:
                // Stopping swaps the live view for the recorded one and saves the elapsed text
                // into timerText, which becomes the playback label. It then keeps the path the
                // recorder returns and sends event 5.
                UiUtils.setVisibleOrGone(recordingLayout, false);
                UiUtils.setVisibleOrGone(recordedLayout, true);
                cancelTimer(recordingTimer);
                playingTimerView.setText(timerText);
                recordedFilePath = AudioRecorder.getInstance().stopRecording();
                eventListener.onEvent(5, null);
                break;
            case R.id.ivRecPlay:
                // Play toggles: an empty path only logs. While playing, it stops and resets;
                // otherwise it plays, starts a timer sized to the prepared duration and shows the
                // stop icon.
                if (StringUtils.isEmpty(recordedFilePath))
                {
                    Logger.log(Log.DEBUG, logTag, "recAudioFilePath null");
                    return;
                }
                if (mediaPlayer.isPlaying())
                {
                    stopPlayback();
                    cancelTimer(playbackTimer);
                }
                else
                {
                    playAudio(recordedFilePath);
                    startPlaybackTimer();
                    recPlayButton.setImageResource(R.drawable.ic_recording_stop);
                }
                break;
            case R.id.ivRecDelete:
                // Playback stops before the confirm dialog opens; the file is deleted only when
                // the positive button is pressed for code 104.
                if (mediaPlayer.isPlaying())
                {
                    stopPlayback();
                    cancelTimer(playbackTimer);
                }
                deleteRecordingDialog = new ConfirmDialog(this, 104, getString(R.string.msg_cnf_del_rec_aud), getString(R.string.yes_cap), getString(R.string.no_cap), true, this);
                deleteRecordingDialog.show();
                break;
            case R.id.ivRecSend:
                // Sending clears recordingActive so that onPause no longer deletes the file, and
                // playback stops before the file's metadata is read.
                recordingActive = false;
                cancelTimer(playbackTimer);
                stopPlayback();
                setRecordingMode(false);
                //Perform audio send here......
                long durationMs = -1L;
                if (StringUtils.isNotEmpty(recordedFilePath))
                {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    try
                    {
                        // The duration is read as milliseconds from the file's metadata: "5300"
                        // gives 5300, while a missing value or any exception leaves -1.
                        metaRetriever.setDataSource(recordedFilePath);
                        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        durationMs = StringUtils.isNotEmpty(duration) ? Long.parseLong(duration) : -1L;
                    }
                    catch (Exception e)
                    {
                        Logger.log(Log.ERROR, logTag, "Exception in getting duration : " + e.getMessage());
                    }
                    finally
                    {
                        try
                        {
                            // The release sits in finally so the retriever is freed even after a
                            // failed read.
                            metaRetriever.release();
                        }
                        catch (IOException e)
                        {
                            Logger.log(Log.ERROR, logTag, "Exception in releasing the retriever : " + e.getMessage());
                        }
                    }

                    // Type 2 is passed for voice recordings, with no caption.
                    ChatRepository.getInstance().sendMediaMessage(recordedFilePath, durationMs, null, 2, true);
                }
                else
                {
                    UiUtils.showToastById(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT);
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
            case R.id.ivMic:
                // Without the permissions, a mic touch either opens the settings dialog or
                // requests them with code 3, and it returns false so that no recording starts.
                if (!EmailAvailability.getInstance().hasPermissions(ScrLiveChatConversation.this))
                {
                    if (EmailAvailability.getInstance().shouldOpenSettings())
                    {
                        openDialog(permissionSettingsDialog);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, EmailAvailability.PERMISSIONS, 3);
                    }
                    return false;
                }
                break;
        }
        // Handle touch here
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Each press clears both flags, so no state from an earlier gesture reaches this
                // reveal; returning true keeps the following UP or CANCEL coming here.
                recordingActive = false;
                releasedEarly = false;
                wakeLock.acquire();
                v.setPressed(true);
                UiUtils.setVisibleOrGone(messageInput, false);
                animateRecordingReveal(true);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Once recording is active, lifting the finger (or a cancelled gesture) does not
                // stop it. The stop button, or the 120 s timer, ends it. Before that point, the
                // release marks releasedEarly and ends the reveal so its end callback restores the
                // input.
                if (!recordingActive)
                {
                    releasedEarly = true;
                    animateRecordingReveal(false);
                }
                // The wake lock is released on every lift, even while recording continues.
                wakeLock.release();
                v.setPressed(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public int eventNotify(int eventCode, Object eventArgs)
    {
        // In most cases view changes are posted through runOnUiThread, and each case returns its
        // own status value to the bus.
        switch (eventCode)
        {
            case 36: // network connected
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On reconnect, the lookup is retried only while the loading dialog is
                        // still showing, that is, while no chat has been bound yet.
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            startChatIfConnected();
                        }
                        showConnectionState(ConnectionState.CONNECTED);
                    }
                });
                return 3;
            case 37: // network disconnected
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showConnectionState(ConnectionState.DISCONNECTED);
                    }
                });
                return 3;

            case 74: // network connecting
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showConnectionState(ConnectionState.CONNECTING);
                    }
                });
                return 3;
            case 70: // network reconnected
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showConnectionState(ConnectionState.RECONNECTED);
                    }
                });
                break;
            case 238: // active chat lookup finished, null when there is none
                // The presence update runs at once; the UI work is posted to the main thread.
                final LiveChat liveChat = (LiveChat) eventArgs;
                LiveChatController.getInstance().setPresenceStatus(1);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With a chat, the title falls back to the intent title, the chat becomes
                        // current with chatOpen false, the dialog closes and the input bar shows.
                        // Without one, chatOpen becomes true, event 7 is sent, and a chat seeded
                        // with the handoff message is created while the dialog shows a starting
                        // message.
                        if (liveChat != null)
                        {
                            Logger.log(Log.DEBUG, logTag, "Active Chat found : " + liveChat.getId());
                            //If title is not available show chatTitle from intent
                            chatTitleView.setText(StringUtils.isNotEmpty(liveChat.getTitle()) ? liveChat.getTitle() : chatTitle);
                            LiveChatController.getInstance().setCurrentChat(liveChat);
                            LiveChatController.getInstance().setChatOpen(false);
                            loadingDialog.dismiss();
                            Analytics.track(19, 245, null);
                            showChatClosedState(false, null);
                        }
                        else
                        {
                            //Initiate Chat
                            LiveChatController.getInstance().setChatOpen(true);
                            eventListener.onEvent(7, null);
                            LiveChatConversation convo = ChatRepository.getInstance().createTextConversation(String.format(getString(R.string.msg_bot_handoff_prefill), chatTitle), false);
                            LiveChatController.getInstance().createLiveChat(convo,
                                    PlanRepository.getInstance().isPaidSubscription(), "Talk to an expert",
                                    new ArrayList<String>(), chatTitle, botFileName);
                            loadingDialog.setMessage(getString(R.string.lbl_starting_your_chat));
                            loadingDialog.show();
                        }
                    }
                });

                return 2;

            case 246: // expert added to the chat
            {
                // Only the first expert adds the label, so repeated events still leave one entry.
                if (expertList.isEmpty())
                {
                    expertList.add(getString(R.string.utter_expert));
                    onExpertListChanged();
                }
                return 2;
            }
            case 247: // expert removed from the chat
            {
                // remove drops one matching entry and does nothing when the list is empty.
                expertList.remove(getString(R.string.utter_expert));
                onExpertListChanged();
                return 2;
            }

            case 248:
                return 2;
            case 250:
            case 249: // chat closed
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Both closing codes hide the keyboard and replace the input bar with the
                        // start-new-chat label, using its default text because label is null.
                        hideKeyboard();
                        showChatClosedState(true, null);
                    }
                });
                return 2;
            case 251: // typing state changed
                LiveChat chat = (LiveChat) eventArgs;
                if (chat != null)
                {
                    // The name slot shows typing text that the controller builds from the chat; a
                    // null chat leaves the slot unchanged.
                    userNameView.setText(LiveChatController.getInstance().getTypingText(this, chat));
                }
                return 2;
            case 253:
            case 254:
            case 255: // chat errors
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An error dismisses the loading dialog, restores its default message for
                        // the next show and shows the input bar; the code, arguments and title
                        // then go to the listener as event 9.
                        loadingDialog.dismiss();
                        loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
                        showChatClosedState(false, null);
                    }
                });
                if (eventListener != null)
                {
                    eventListener.onEvent(9,
                            new EventPayload(eventCode, eventArgs, chatTitle));
                    return 3;
                }
                break;
        }
        return 3;
    }

    public void showChatClosedState(boolean isChatClosed, String label)
    {
        // The input bar and the start-new-chat label are shown one at a time, and an empty label
        // falls back to the default closed-chat text.
        UiUtils.setVisibleOrGone(messageSendLayout, !isChatClosed);
        UiUtils.setVisibleOrGone(startNewChatView, isChatClosed);
        if (isChatClosed)
        {
            startNewChatView.setText(StringUtils.isEmpty(label) ? getString(R.string.msg_live_chat_chat_closed_start_new) : label);
        }
    }

    public void setSendLayoutVisible(boolean isSendLayoutVisible)
    {
        UiUtils.setVisibleOrGone(messageSendLayout, isSendLayoutVisible);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Typing is true whenever the box holds any characters, spaces included, but
        // afterTextChanged shows send only for text that is not blank: "   " sets typing but keeps
        // send hidden.
        LiveChatController.getInstance().setTyping(UserManager.getInstance().getSelfUserName(), StringUtils.isNotEmpty(s.toString()));
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        setSendMicVisible(s.toString().trim().length() > 0);
    }

    @Override
    public void onBackPressed()
    {
        // When opened from a notification, Back goes to the app's start (home) instead of the
        // default back handling.
        if (arrivingFromNotification)
        {
            UiUtils.openWalkThrough(this);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Updates the playback label and progress bar once a second from the player's position, over a
     * countdown as long as the prepared clip.
     */
    public class PlaybackTimer extends CountDownTimer
    {

        PlaybackTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            playingTimerView.setText(getString(R.string.lbl_audio_progress_start));
            // At the end the bar shows full for 300 ms before it resets to 0 and the play icon
            // returns.
            audioProgressBar.setProgress(100);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    audioProgressBar.setProgress(0);
                    recPlayButton.setImageResource(R.drawable.ic_play);
                }
            }, 300);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            String startText = DateUtils.formatDuration(position);
            playingTimerView.setText(startText);
            // Percent is the position times 100 divided by the duration: 3000 ms of 12000 ms gives
            // 25, and a zero or negative duration gives 0.
            int percent = duration > 0 ? position * 100 / duration : 0;
            audioProgressBar.setProgress(percent);
        }
    }

    public class RecordingTimer extends CountDownTimer
    {

        RecordingTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Reaching the limit acts like a tap on the stop button; the final elapsed text is
            // then saved again and the live label is reset to its start text.
            onClick(recordStopContainer);
            timerText = recordingTimerView.getText().toString();
            recordingTimerView.setText(getString(R.string.lbl_audio_progress_start));
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Elapsed time is the 120 000 ms total minus the time remaining, for example 115000 ms
            // remaining shows 5000 ms; this total must match the one in startRecordingTimer.
            long elapsed = (2 * 60 * 1000) - millisUntilFinished;
            String startText = DateUtils.formatDuration(elapsed);
            recordingTimerView.setText(startText);
        }
    }

    public void showConnectionState(ConnectionState connectionState)
    {
        if (connectionSnackbar == null)
        {
            // The delayed dismiss may have set the snackbar to null, so it is rebuilt first.
            setupSnackbar();
        }
        TextView tv = connectionSnackbar.getView().findViewById(R.id.snackbar_text);
        // With no network at all, the message says so whatever state is passed; otherwise the text
        // and colour come from the state.
        if (!NetworkUtils.isNetworkConnected())
        {
            tv.setText(R.string.msg_not_connected_to_internet);
            tv.setTextColor(getResources().getColor(R.color.white));
            connectionSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_disconnected));
        }
        else
        {
            tv.setText(StringUtils.getConnectionStateMessage(connectionState));
            tv.setTextColor(getResources().getColor(R.color.white));
            connectionSnackbar.getView().setBackgroundColor(getResources().getColor(UiUtils.getSnackbarColor(connectionState)));
        }
        // The retry action appears only when the network is up but the state is DISCONNECTED; in
        // every other case any earlier action is removed.
        if (!NetworkUtils.isNetworkConnected() || connectionState != ConnectionState.DISCONNECTED)
        {
            connectionSnackbar.setAction(null, null);
        }
        else
        {
            connectionSnackbar.setAction(R.string.msg_retry, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Retry checks the network again. Without it, a toast shows and the snackbar
                    // is rebuilt and refreshed; with it, reconnect is posted to the main thread
                    // and the current state is shown.
                    if (!NetworkUtils.isNetworkConnected())
                    {
                        UiUtils.showToastByIdWithGravity(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT, Gravity.CENTER);
                        setupSnackbar();
                        showConnectionState(ConfigManager.getInstance().getConnectionState());
                    }
                    else
                    {
                        new MainThreadHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ConfigManager.getInstance().reconnect();
                            }
                        });
                        showConnectionState(ConfigManager.getInstance().getConnectionState());
                    }
                }
            });
            connectionSnackbar.setActionTextColor(getResources().getColor(R.color.white));
        }

        // Showing is skipped when the snackbar is already on screen, so repeated states only
        // update its text and colours.
        if (!connectionSnackbar.isShown())
        {
            connectionSnackbar.show();
        }
        // Connected and reconnected states dismiss the snackbar and set it to null after 2.5 s.
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (connectionSnackbar != null)
                            {
                                connectionSnackbar.dismiss();
                                connectionSnackbar = null;
                            }
                        }
                    });
                }
            }, 2500);
        }
    }

    private void setupSnackbar()
    {
        if (connectionSnackbar != null)
        {
            // Any earlier snackbar is dismissed so only one shows; the new one stays until it is
            // dismissed.
            connectionSnackbar.dismiss();
        }
        connectionSnackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_INDEFINITE);
        connectionSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_bg));

        FrameLayout snackbarLayout = (FrameLayout) connectionSnackbar.getView();
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) snackbarLayout.getChildAt(0).getLayoutParams();
        // The snackbar's first child is given the chat bottom bar's height.
        params.height = (int) getResources().getDimension(R.dimen.chat_bottom_bar_height);
        snackbarLayout.getChildAt(0).setLayoutParams(params);

    }


    /**
     * Carries an error event's code, its arguments and the chat title to the listener as the
     * payload of event 9.
     */
    public class EventPayload
    {
        private final int code;
        private Object data;
        private final String title;

        public int getCode()
        {
            return code;
        }

        public String getTitle()
        {
            return title;
        }

        public EventPayload(int code, Object data, String title)
        {
            this.code = code;
            this.data = data;
            this.title = title;
        }

        public Object getData()
        {
            return data;
        }
    }

}
