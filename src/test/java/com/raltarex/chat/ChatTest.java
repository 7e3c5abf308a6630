/*
 * Exercises the chat page end to end against a stub server, with users signed in under names made
 * unique by System.nanoTime so that their server data never clashes. The helpers open the chat
 * from the drawer, type and send a message, read the "ro" channel from the local chat database
 * sorted by date, and read the title of the latest dialog. The tests cover messages and a reply
 * crossing between two users, with a moderator deleting a message and signing out and back in.
 * They also cover warnings, the send-rate limit and a remote-config auto-ban word, the list
 * updating only after the main looper runs, and a single poll chain surviving a quick pause and
 * resume.
 */
package com.raltarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.permissions.Permissions;
import com.selnerix.Debug;
import com.torrazo.models.message.MessageDto;
import com.torrazo.models.profile.ProfileDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static Dex_Main openChat(ActivityController<Dex_Main> c) {
        Dex_Main main = c.get();
        // Selects the chat item in the left drawer and settles so that the first pull from the
        // server has time to fill the list.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_chat));
        AppHost.settle(10);
        return main;
    }

    private static void send(Dex_Main main, String text) {
        ((EditText) main.findViewById(R.id.edChat)).setText(text);
        // If the send is refused, the text stays in the input field; the rate-limit check relies
        // on this.
        main.findViewById(R.id.btnChatSend).performClick();
        AppHost.settle(5);
    }

    private static List<MessageDto> messages(Dex_Main main) {
        // Each call reads the local database afresh, so settleUntil conditions built on it see
        // rows as they arrive.
        return main.global().chatLocalDatabase.getAllSortByDate("ro", null, null, true, false);
    }

    private static MessageDto last(Dex_Main main) {
        List<MessageDto> list = messages(main);
        // Throws on an empty list, so the waits check the size or emptiness before calling last.
        return list.get(list.size() - 1);
    }

    private static String dialogTitle() {
        // Dialogs here put their title in the window attributes, which is where it is read from.
        return String.valueOf(ShadowDialog.getLatestDialog().getWindow().getAttributes().getTitle());
    }

    @Test
    public void messagesAndAReplyReachAnotherUserAModeratorDeletesOneAndTheOwnMenuSignsOut() throws Exception {
        stubserver.StubServer.start();
        // The first user posts two messages, which then live on the server.
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ana" + System.nanoTime() + "@example.com");
        Dex_Main ana = openChat(c);
        String anaId = ana.global().profileDto.id;
        send(ana, "Bună ziua tuturor, ce mai faceți?");
        send(ana, "Caut un sinonim pentru frumos.");
        // Waiting until the second text is last shows that both sends reached the local store in
        // order.
        AppHost.settleUntil(() -> messages(ana).size() >= 2 && "Caut un sinonim pentru frumos.".equals(last(ana).getContent()));
        c.pause().stop().destroy();

        // Clearing the app data before the second user signs in leaves the messages only on the
        // server, so the second user's list has to be filled from there.
        AppHost.clearData();
        c = AppHost.signIn(AppHost.start(null), "dan" + System.nanoTime() + "@example.com");
        // dan is a moderator: debug is on (from About's code)
        Debug.setIsEnabledFromAbout(c.get(), true);
        Dex_Main dan = openChat(c);
        String danId = dan.global().profileDto.id;
        AppHost.settleUntil(() -> messages(dan).size() >= 2);
        MessageDto question = last(dan);
        assertEquals("Caut un sinonim pentru frumos.", question.getContent());
        // The sender id of the last message proves that it came from the first user and not from a
        // local copy.
        assertEquals(anaId, question.getIdFrom());

        // another user's avatar shows that user's stats; tapping the message prepares the reply
        RecyclerView list = dan.findViewById(R.id.rvChat);
        // The last adapter position holds the question, the newest message in the list.
        ChatDataViewHolder holder = (ChatDataViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        holder.itemView.findViewById(R.id.civChatAvatar).performClick();
        AppHost.settle(2);
        // The avatar dialog is titled with the sender's nickname.
        assertEquals(question.getNickname(), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the card sets the reply target, so the next send carries the question's sender
        // id and text as idReply and contentReply.
        holder.itemView.findViewById(R.id.llCard).performClick();
        send(dan, "Încearcă splendid sau minunat.");
        // the next poll brings the reply back with the server's date
        AppHost.settleUntil(() -> last(dan).getServerDate() != null && "Încearcă splendid sau minunat.".equals(last(dan).getContent()));
        MessageDto reply = last(dan);
        assertNotNull(reply.getServerDate());
        assertEquals(anaId, reply.getIdReply());
        assertEquals("Caut un sinonim pentru frumos.", reply.getContentReply());

        // six taps on the question's time ask for the moderator's password; the single message deleted
        // leaves every device that holds it, his too
        View time = ((ChatDataViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2)).itemView.findViewById(R.id.tvChatTime);
        for (int i = 0; i < 6; i++) {
            time.performClick();
        }
        // The password is typed into the first child of the dialog's custom view, and the negative
        // button confirms.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("moderator-2026");
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The wait polls the local store until no row has the question's id.
        AppHost.settleUntil(() -> messages(dan).stream().noneMatch(m -> m.getId().equals(question.getId())));
        assertTrue(messages(dan).stream().noneMatch(m -> m.getId().equals(question.getId())));

        // Item 1 of the own menu signs out, so no Firebase user remains.
        ownMenu(dan, 1);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // signed out on the page, the avatar signs in again
        dan.findViewById(R.id.civChatAvatarProfile).performClick();
        AppHost.settle(1);
        // The avatar click starts sign-in, and agreeAndSignIn completes it; the success toast
        // marks the end of sign-in.
        AppHost.agreeAndSignIn(dan);
        AppHost.settleUntil(() -> dan.getString(R.string.authentication_sign_in_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(dan.getString(R.string.authentication_sign_in_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // the profile comes back from the server in the background
        AppHost.settleUntil(() -> ProfileDatabase.loadFromLocalPreferences(dan, false) != null);
        // The profile loaded back has the same id as before signing out.
        assertEquals(danId, ProfileDatabase.loadFromLocalPreferences(dan, false).id);
    }

    /** Taps the own avatar and the menu item with this id (1 sign out, 2 own stats). */
    private static void ownMenu(Dex_Main main, int itemId) {
        // The avatar click opens the own menu; tapMenuItem then picks the entry by its item id.
        main.findViewById(R.id.civChatAvatarProfile).performClick();
        AppHost.settle(1);
        AppHost.tapMenuItem(itemId);
        AppHost.settle(5);
    }

    @Test
    public void shortTextsAreWarnedFastSendersWaitAndAnAutoBanWordBansTheSender() throws Exception {
        stubserver.StubServer.start();
        // the remote config's auto-ban words, as published from the console
        File config = File.createTempFile("remote-config", ".xml");
        // The entry holds the word without diacritics, yet the ban later fires on the spelling
        // with ț, so the check matches across diacritics.
        Files.writeString(config.toPath(), "<defaultsMap><entry><key>DEX_CHAT_AUTO_BAN_WORDS</key><value>nesimtit</value></entry></defaultsMap>");
        // Pointing the system property at the file and calling fetch(0) then activate applies the
        // config at once. The finally block clears the property and repeats both calls, so later
        // tests get the default config back.
        System.setProperty("standin.remoteconfig.file", config.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
        try {
            String email = "eva" + System.nanoTime() + "@example.com";
            Dex_Main main = openChat(AppHost.signIn(AppHost.start(null), email));
            // the start's sync has rewritten the profile, which the rules screen reads
            AppHost.settleUntil(() -> main.global().preferencesHelper.getLong("user_index_file_value", 0) > 0);
            ownMenu(main, 2);
            // The own stats dialog is titled with the part of the sign-in name before the @.
            assertEquals(email.split("@")[0], dialogTitle());
            ShadowDialog.getLatestDialog().dismiss();
            main.findViewById(R.id.tvChatRulesButton).performClick();
            Intent rules;
            // Earlier activity starts are skipped until the ChatRules intent appears. If there is
            // none, getNextStartedActivity returns null and the loop throws.
            do {
                rules = shadowOf(main).getNextStartedActivity();
            } while (!rules.getComponent().getClassName().equals(ChatRules.class.getName()));
            // The rules screen is built from the captured intent and must mention the user's name.
            ChatRules rulesScreen = Robolectric.buildActivity(ChatRules.class, rules).setup().get();
            assertTrue(((TextView) rulesScreen.findViewById(R.id.tvChatRules1)).getText().toString().contains(email.split("@")[0]));

            // two words with diacritics are still two words
            send(main, "Mulțumesc frumos");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.settleUntil(() -> !messages(main).isEmpty() && main.global().profileDto.id.equals(last(main).getIdFrom()));
            // The stored content gets the warning note appended after two line breaks.
            assertEquals("Mulțumesc frumos<br><br><i>(Utilizatorul a fost avertizat)</i>", last(main).getContent());

            // Raising the counter 29 times on top of the message already sent makes the next send
            // refused. A toast appears, and the typed text stays in the input field.
            for (int i = 0; i < 29; i++) {
                SentMessageCountInLastMinutes.increaseSentMessage(main);
            }
            send(main, "Un mesaj trimis prea repede.");
            assertEquals(main.getString(R.string.chat_message_you_cannot_post_so_fast), ShadowToast.getTextOfLatestToast());
            assertEquals("Un mesaj trimis prea repede.", ((EditText) main.findViewById(R.id.edChat)).getText().toString());

            send(main, "Ești un nesimțit total.");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.settleUntil(() -> Permissions.shouldShowPlaceholder(main));
            assertTrue(Permissions.isBannedPreference(main));
            assertTrue(Permissions.shouldShowPlaceholder(main));
            // With the ban stored, a direct insert returns the banned message with {0} replaced by
            // the user name. A ban request with a wrong password fails with INCORRECT_PASSWORD.
            Map<String, Object> message = new HashMap<>(Map.of("idFrom", main.global().profileDto.id, "channel", "ro", "content", "Încă un mesaj"));
            assertEquals(main.getString(R.string.community_cannot_post_user_is_banned).replace("{0}", email.split("@")[0]),
                    main.global().chatServerDatabase.insert(main, false, new MessageDto(message)).exception);
            assertEquals("java.lang.RuntimeException: INCORRECT_PASSWORD",
                    main.global().chatServerDatabase.banUser(main, false, new MessageDto(message), "x", "wrong", false, false, false).exception);
        } finally {
            System.clearProperty("standin.remoteconfig.file");
            FirebaseRemoteConfig.getInstance().fetch(0);
            FirebaseRemoteConfig.getInstance().activate();
        }
    }

    @Test
    public void aSentMessageReachesTheListOnlyWhenTheMainThreadTellsTheAdapter() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = openChat(AppHost.signIn(AppHost.start(null), "ion" + System.nanoTime() + "@example.com"));
        RecyclerView.Adapter<?> adapter = ((RecyclerView) main.findViewById(R.id.rvChat)).getAdapter();
        // The item count is taken before sending, so it is the baseline for both later checks.
        int shown = adapter.getItemCount();
        EditText input = main.findViewById(R.id.edChat);
        input.setText("Ce înseamnă efemer?");
        // The click only queues the send, and the loop below runs the main looper one task at a
        // time. It stops at 100 tasks so that it cannot spin forever.
        main.findViewById(R.id.btnChatSend).performClick();
        // the main thread runs until the send has started, which empties the input, and then stops
        for (int i = 0; i < 100 && input.length() > 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the insert finishes in the background
        for (int i = 0; i < 100 && messages(main).stream().noneMatch(m -> "Ce înseamnă efemer?".equals(m.getContent())); i++) {
            Thread.sleep(100);
        }
        // The extra half second lets any off-main-thread update happen. The count must still be
        // unchanged, because the adapter is told only on the main thread.
        Thread.sleep(500);
        assertEquals(shown, adapter.getItemCount());
        AppHost.settle(5);
        // After the main looper settles, exactly one new row is shown.
        assertEquals(shown + 1, adapter.getItemCount());
    }

    @Test
    public void pausingAndResumingWithinOnePullDelayKeepsASinglePullChain() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ion" + System.nanoTime() + "@example.com");
        openChat(c);
        // Pausing and resuming back to back stays within one pull delay, which is the case where a
        // second chain could start.
        c.pause().resume();
        AppHost.settle(20);
        // Clearing the log means only the pulls after the resume are counted.
        ShadowLog.clear();
        // the pulls come 10 s and 21 s after the resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        AppHost.settle(20);
        // Exactly two pull log lines in 22 seconds show that a single chain runs; a duplicate
        // chain would log more.
        assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("_addMessagesFromServer: goToServer")).count());
    }
}
