package com.raltarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.torrazo.models.message.MessageDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static Dex_Main openChat(ActivityController<Dex_Main> c) {
        Dex_Main main = c.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_chat));
        AppHost.settle(10);
        return main;
    }

    private static void send(Dex_Main main, String text) {
        ((EditText) main.findViewById(R.id.edChat)).setText(text);
        main.findViewById(R.id.btnChatSend).performClick();
        AppHost.settle(10);
    }

    private static List<MessageDto> messages(Dex_Main main) {
        return main.global().chatLocalDatabase.getAllSortByDate("ro", null, null, true, false);
    }

    @Test
    public void messagesAndAReplyReachAnotherUserWithTheSendersStats() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ana" + System.nanoTime() + "@example.com");
        Dex_Main main = openChat(c);
        String ana = main.global().profileDto.id;
        send(main, "Bună ziua tuturor, ce mai faceți?");
        send(main, "Caut un sinonim pentru frumos.");
        c.pause().stop().destroy();

        AppHost.clearData();
        c = AppHost.signIn(AppHost.start(null), "dan" + System.nanoTime() + "@example.com");
        main = openChat(c);
        List<MessageDto> seen = messages(main);
        MessageDto question = seen.get(seen.size() - 1);
        assertEquals("Caut un sinonim pentru frumos.", question.getContent());
        assertEquals(ana, question.getIdFrom());

        RecyclerView list = main.findViewById(R.id.rvChat);
        ChatDataViewHolder holder = (ChatDataViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        holder.itemView.findViewById(R.id.civChatAvatar).performClick();
        AppHost.settle(2);
        assertEquals(question.getNickname(), ShadowDialog.getLatestDialog() == null ? null : String.valueOf(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getAttributes().getTitle()));
        ShadowDialog.getLatestDialog().dismiss();

        holder.itemView.findViewById(R.id.llCard).performClick();
        send(main, "Încearcă splendid sau minunat.");
        AppHost.settle(120);
        MessageDto reply = messages(main).get(messages(main).size() - 1);
        assertEquals(ana, reply.getIdReply());
        assertEquals("Caut un sinonim pentru frumos.", reply.getContentReply());
        assertNotNull(reply.getServerDate());
    }
}
