/*
 * Tests the live chat screen against the stub backend, reading the chat's state straight from
 * FirebaseDatabase references. signIn prepares a learner, and openChat starts the chat screen and
 * keeps its controller in the shared static field so each test can pause, stop and destroy it.
 * Work done off the main thread is awaited with polling loops of up to 100 rounds of idle(50). The
 * first test covers sending text and photos, the expert's typing and reply, a failed upload and
 * its resend, closing, and a paid second chat. The other tests check the refusal after the free
 * chat, a kept voice note and the catalogue's help row.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.network.ServerSync;
import com.dordavia.sling.util.EmailAvailability;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.LiveChatRoutes;
import com.dordavia.sling.stubs.backend.PlanRoutes;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrLiveChatConversationTest {

    @Test
    public void learnerGetsANewChatSendsTextAndAPhotoAndSeesTheExpertAndTheClosing() throws Exception {
        // Each test signs in with its own phone number, so chats and plans from other tests do not
        // mix in.
        String userName = signIn("8801711000001");
        ScrLiveChatConversation screen = openChat();
        String chatId = LiveChatController.getInstance().getCurrentChat().getId();
        DatabaseReference chat = FirebaseDatabase.getInstance().getReference().child("livechat/chats/" + chatId);
        // Opening the chat points the user's activeChat at the new chat id.
        assertEquals(chatId, FirebaseDatabase.getInstance().getReference()
                .child("livechat/users/" + userName + "/activeChat").snapshot().getValue(String.class));
        // Presence reads 1 while the screen is open; at the end it reads 3 once the screen is
        // paused and stopped.
        assertEquals(Integer.valueOf(1), FirebaseDatabase.getInstance().getReference()
                .child("livechat/users/" + userName + "/presence").snapshot().getValue(Integer.class));

        ((EditText) screen.findViewById(R.id.etChatMessage)).setText("How do I say it in the past?");
        screen.findViewById(R.id.ivSend).performClick();
        waitFor(screen, "How do I say it in the past?");
        // The message must be stored as well as shown; the check looks in the string form of the
        // conversations map.
        assertTrue(chat.child("conversations").snapshot().getValue().toString().contains("How do I say it in the past?"));

        // The stub raises the expert's typing flag; idle(0) runs the main-looper callbacks it
        // causes.
        LiveChatRoutes.expertTyping(chatId, "expert1", true);
        idle(0);
        // While the expert types, the title view shows the typing message in place of a user name.
        assertEquals(screen.getString(R.string.msg_tutor_typing), ((TextView) screen.findViewById(R.id.tvUserName)).getText().toString());
        LiveChatRoutes.expertReply(chatId, "expert1", "Asha", "Add -ed: I walked.");
        waitFor(screen, "Add -ed: I walked.");

        // The media button opens a dialog, and its capture button starts the camera for a result.
        screen.findViewById(R.id.ivMedia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCaptureImage).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The camera intent names the file the photo should be written to.
        String photo = camera.intent.getStringExtra("EXTRA_IMAGE_PATH");
        FileOutputStream out = new FileOutputStream(photo);
        // Three bytes are enough, because only the file's presence and upload are checked, not its
        // content as an image.
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Delivers a successful result with the path and a caption, as the camera screen would.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_PATH", photo).putExtra("EXTRA_CAPTION", "My notes"));
        waitFor(screen, "My notes");
        // The upload is expected under the files folder at s3/sling-media/chat_media, keeping the
        // photo's file name.
        File inBucket = new File(screen.getFilesDir(), "s3/sling-media/chat_media/" + new File(photo).getName());
        // The upload finishes off the main thread, so this waits until some stored message has
        // mediaStatus 3.
        for (int i = 0; i < 100 && !chat.child("conversations").snapshot().getValue().toString().contains("mediaStatus=3"); i++) {
            idle(50);
        }
        assertTrue(inBucket.exists());
        assertTrue(chat.child("conversations").snapshot().getValue().toString().contains("mediaStatus=3"));

        screen.findViewById(R.id.ivMedia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCaptureImage).performClick();
        camera = shadowOf(screen).getNextStartedActivityForResult();
        // Nothing is written to this second path, so its upload has no file to send.
        String lost = camera.intent.getStringExtra("EXTRA_IMAGE_PATH");
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_PATH",
                lost).putExtra("EXTRA_CAPTION", "Lost photo"));
        waitFor(screen, "Lost photo");
        // mediaStatusOf turns the stored number into text, so a failed upload shows here as "1".
        for (int i = 0; i < 100 && !"1".equals(mediaStatusOf(chat, "Lost photo")); i++) {
            idle(50);
        }
        assertEquals("1", mediaStatusOf(chat, "Lost photo"));
        // the photo is back: tapping the unsent message sends it again
        out = new FileOutputStream(lost);
        out.write(new byte[]{4, 5, 6});
        out.close();
        // The unsent row shows the caption, then the not-sent label on a new line; tapping it
        // starts the upload again.
        waitFor(screen, "Lost photo\n" + screen.getString(R.string.lbl_live_chat_not_sent)).performClick();
        for (int i = 0; i < 100 && !"3".equals(mediaStatusOf(chat, "Lost photo")); i++) {
            idle(50);
        }
        assertEquals("3", mediaStatusOf(chat, "Lost photo"));

        // The stub closes the chat; the screen then swaps the send bar for the start-new-chat
        // link.
        LiveChatRoutes.closeChat(chatId);
        idle(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvStartNewChat).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llMsgSend).getVisibility());
        // Closing stores a session whose tutor is the expert who replied.
        assertEquals("expert1", SessionStore.getInstance().getSessions(userName).get(0).getTutorName());

        // A coupon for plan 1 is bought through the purchase route so a second chat is allowed.
        PlanRoutes.issueCoupon("CHATAGAIN", 1);
        post("api/purchase", "{\"userName\":\"" + userName + "\",\"planId\":1,\"paymentMode\":\"coupon\",\"transactionId\":\"CHATAGAIN\"}");
        screen.findViewById(R.id.tvStartNewChat).performClick();
        // Waits until a current chat exists and its id differs from the closed one.
        for (int i = 0; i < 100 && (LiveChatController.getInstance().getCurrentChat() == null
                || LiveChatController.getInstance().getCurrentChat().getId().equals(chatId)); i++) {
            idle(50);
        }
        assertEquals(LiveChatController.getInstance().getCurrentChat().getId(), FirebaseDatabase.getInstance().getReference()
                .child("livechat/users/" + userName + "/activeChat").snapshot().getValue(String.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llMsgSend).getVisibility());

        // Pausing and stopping the screen is what moves presence to 3; destroy comes only after
        // that check.
        controller.pause().stop();
        assertEquals(Integer.valueOf(3), FirebaseDatabase.getInstance().getReference()
                .child("livechat/users/" + userName + "/presence").snapshot().getValue(Integer.class));
        controller.destroy();
    }

    @Test
    public void aNewChatAfterTheFreeOneShowsTheServersRefusal() throws Exception {
        // A new phone number gives a user with no purchase, unlike the first test.
        signIn("8801711000002");
        ScrLiveChatConversation screen = openChat();
        LiveChatRoutes.closeChat(LiveChatController.getInstance().getCurrentChat().getId());
        idle(0);

        // Without a bought plan, the second chat is refused and the server's reason appears in the
        // info view.
        screen.findViewById(R.id.tvStartNewChat).performClick();
        TextView info = screen.findViewById(R.id.tvChatInfo);
        // Waits until the info view is visible, since the refusal comes back off the main thread.
        for (int i = 0; i < 100 && info.getVisibility() != View.VISIBLE; i++) {
            idle(50);
        }
        assertTrue(info.getText().toString().startsWith("You have used your free chat"));
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = ScrLiveChatConversationTest.Microphone.class)
    public void aSentVoiceNoteIsKeptWhenTheChatIsLeftAndListedInCollections() throws Exception {
        signIn("8801711000004");
        ScrLiveChatConversation screen = openChat();
        // The permissions in EmailAvailability.PERMISSIONS are granted before the mic is touched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EmailAvailability.PERMISSIONS);
        View mic = screen.findViewById(R.id.ivMic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(0); // held until the reveal ends and recording starts
        // The press is released, then the stop and send buttons finish and send the recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        screen.findViewById(R.id.ivRecStopContainer).performClick();
        screen.findViewById(R.id.ivRecSend).performClick();
        waitFor(screen, screen.getString(R.string.lbl_live_chat_voice_note));
        // An empty file name gives the folder where sent audio is stored.
        File folder = new File(StoragePaths.getFilePath(StoragePaths.Direction.SENT, StoragePaths.MediaType.AUDIO, ""));
        // The folder is listed only after the screen has paused and stopped.
        controller.pause().stop();
        File[] sent = folder.listFiles();
        // Exactly one file, the sent voice note, with the three bytes the Microphone shadow
        // writes.
        assertEquals(1, sent.length);

        controller.restart().resume();
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(0); // a second recording, still running when the chat is left
        // Leaving the chat mid-recording must not add or remove files in the sent folder.
        controller.pause().stop().destroy();
        // The folder must list the same files, in the same order, as before the second recording.
        assertEquals(Arrays.asList(sent), Arrays.asList(folder.listFiles()));

        ActivityController<ScrCollection> collection = Robolectric.buildActivity(ScrCollection.class).setup();
        ((TabLayout) collection.get().findViewById(R.id.tlTabs)).getTabAt(1).select();
        idle(0);
        ListView audio = null;
        // The audio list is taken from the AudioFragment among the fragment manager's fragments; a
        // later match replaces an earlier one.
        for (Fragment tab : collection.get().getSupportFragmentManager().getFragments()) {
            audio = tab instanceof AudioFragment ? (ListView) tab.getView().findViewById(R.id.lvList) : audio;
        }
        assertEquals(1, audio.getAdapter().getCount());
        // The listed item is the name that StoragePaths.getFileName gives for the sent file's path
        // with false.
        assertEquals(StoragePaths.getFileName(sent[0].getPath(), false), audio.getAdapter().getItem(0));
        collection.pause().stop().destroy();
    }

    /** The microphone: a recording that is stopped leaves a few bytes in its output file, as a real one leaves audio. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Calls the shadow's own stop first, then writes three bytes to the recorder's output
         * path; an IOException is rethrown unchecked because stop declares none.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{1, 2, 3});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void catalogueHelpRowShowsOnceATopicIsOpenedAndOpensAChatWhenTwoAreFinished() throws Exception {
        signIn("8801711000003");
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup();
        RecyclerView list = catalogue.get().findViewById(R.id.rvCatalogue);
        View product = ScrCatalogueTest.waitFor(list, "Greetings");
        // The locked help row's text is lbl_help_locked formatted with 2.
        String locked = catalogue.get().getString(R.string.lbl_help_locked, 2);
        // Before any topic has been opened, the catalogue shows no locked help row.
        assertNull(ScrCatalogueTest.find(list, locked));

        product.performClick();
        catalogue.pause().stop();
        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, shadowOf(catalogue.get()).getNextStartedActivity()).setup();
        ScrCatalogueTest.waitFor(home.get().getWindow().getDecorView(), "Saying hello").performClick();
        home.pause().stop();
        // The topic's bot chat screen is built and torn down at once; opening it is enough for the
        // locked row to appear.
        Robolectric.buildActivity(ScrBotChatConversation.class, shadowOf(home.get()).getNextStartedActivity()).setup().pause().stop().destroy();
        home.restart().resume().pause().stop().destroy();
        catalogue.restart().resume();
        // The restarted catalogue must now show the locked row.
        ScrCatalogueTest.waitFor(list, locked);

        ScrCatalogueTest.waitFor(list, "Greetings").performClick();
        catalogue.pause().stop();
        home = Robolectric.buildActivity(ScrHome.class, shadowOf(catalogue.get()).getNextStartedActivity()).setup();
        ScrCatalogueTest.finishTopic(home, "Saying hello", "Good morning", "I'm fine, thanks");
        ScrCatalogueTest.finishTopic(home, "Introducing yourself", "My name is Sam", "Nice to meet you too");
        home.pause().stop().destroy();
        catalogue.restart().resume();
        // Two finished topics show as 66% on the catalogue.
        assertNotNull(ScrCatalogueTest.waitFor(list, "66%"));
        ScrCatalogueTest.waitFor(list, "Talk to an expert");
        // The row is clicked only after waitFor has seen it, since find can return null.
        ScrCatalogueTest.find(list, "Talk to an expert").performClick();
        catalogue.pause().stop();

        // The shared controller is set here so the chat screen is torn down like those opened by
        // openChat.
        controller = Robolectric.buildActivity(ScrLiveChatConversation.class, shadowOf(catalogue.get()).getNextStartedActivity()).setup();
        // The new chat's first message carries the help row's title.
        waitFor(controller.get(), "Talk to an expert");
        controller.pause().stop().destroy();
        catalogue.destroy();
    }

    /** A learner signed in at the backend, with the storage configuration followed and chat authorised, as a login does. */
    private static String signIn(String phone) {
        // ScrCatalogueTest's sign-in returns the user name used in the database paths.
        String userName = ScrCatalogueTest.signIn(phone);
        AppConfigurationController.getInstance().observeStorageConfiguration();
        // idle(0) lets the storage configuration arrive on the main looper before sync starts.
        idle(0);
        ServerSync.getInstance().startSync();
        return userName;
    }

    /**
     * The chat screen opened last, shared by openChat and the tests; only one chat screen is alive
     * at a time.
     */
    private static ActivityController<ScrLiveChatConversation> controller;

    /** Taps "talk to an expert" and waits until the new chat shows its first message. */
    private static ScrLiveChatConversation openChat() throws Exception {
        // The screen is started from the application context, so its intent is read from the
        // application's shadow.
        LiveChatController.getInstance().openConversationScreen(RuntimeEnvironment.getApplication(), "Past tense", "lesson_7", "help_row");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ScrLiveChatConversation.class, intent).setup();
        ScrLiveChatConversation screen = controller.get();
        // Waits until the controller holds a current chat; the assertion after the loop fails on
        // timeout.
        for (int i = 0; i < 100 && LiveChatController.getInstance().getCurrentChat() == null; i++) {
            idle(50);
        }
        assertNotNull(LiveChatController.getInstance().getCurrentChat());
        // The chat's first message shows the title passed to openConversationScreen.
        waitFor(screen, "Past tense");
        return screen;
    }

    /** The media status of the chat's message with this text, as a string. */
    private static String mediaStatusOf(DatabaseReference chat, String text) {
        // Stored conversations are a map of messages, each itself a map with text and mediaStatus
        // keys.
        for (Object message : ((Map<?, ?>) chat.child("conversations").snapshot().getValue()).values()) {
            if (text.equals(((Map<?, ?>) message).get("text"))) {
                return String.valueOf(((Map<?, ?>) message).get("mediaStatus"));
            }
        }
        // null when no stored message has this text.
        return null;
    }

    /** Posts the JSON body to the backend path and checks it answers 200. */
    private static void post(String path, String body) throws Exception {
        // The base URL is joined directly with the path, so paths carry no leading slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.getBaseUrl() + path).openConnection();
        // Writing a body through getOutputStream turns the request into a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        // Reading the response code sends the request and waits for the answer.
        assertEquals(200, connection.getResponseCode());
    }

    /** Waits until a message shows this text, and returns the view of the last such message. */
    private static TextView waitFor(ScrLiveChatConversation screen, String text) throws Exception {
        // The row texts seen in the last round become the failure message if the text never
        // appears.
        String shown = "";
        TextView found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            idle(50);
            RecyclerView list = screen.findViewById(R.id.rvConversation);
            // Without measure and layout the RecyclerView creates no child rows, so getChildCount
            // would stay 0.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            StringBuilder texts = new StringBuilder();
            for (int row = 0; row < list.getChildCount(); row++) {
                TextView message = list.getChildAt(row).findViewById(R.id.tvMessageText);
                texts.append(message.getText()).append('\n');
                // A later matching row replaces an earlier one, so the last match is the one
                // returned.
                found = message.getText().toString().contains(text) ? message : found;
            }
            shown = texts.toString();
        }
        assertTrue(shown, found != null);
        return found;
    }

    /**
     * Sleeps in real time so background threads can progress, then runs main-looper work due
     * within the next 500 ms of looper time; idle(0) skips the sleep.
     */
    private static void idle(long sleepMs) {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
