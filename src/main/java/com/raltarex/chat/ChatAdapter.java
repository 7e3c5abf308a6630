/*
 * Adapts a list of chat messages for a RecyclerView. Each message is shown as either a sent or a
 * received bubble, decided by comparing its sender id with the current user's id. Holders are
 * built with the shared callbacks and remote config. Each bind passes the ban URL, the user id and
 * the message to ChatDataViewHolder.bind.
 */
package com.raltarex.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.chat.R;
import com.torrazo.models.message.MessageDto;

import java.util.List;

import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<ChatDataViewHolder> {

    private IChatReply iChatReply;
    /**
     * The list is stored as passed, not copied, so the caller's later changes show up on the next
     * bind or count.
     */
    private List<MessageDto> list;
    private ICommunicationWithFragments iCommunicationWithFragments;
    private JSONObject jsonRemoteConfig;

    /**
     * These view-type ids only pick the layout in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    private String DEX_CHAT_BAN_URL;
    private String myId;

    public ChatAdapter(List<MessageDto> list, ICommunicationWithFragments iCommunicationWithFragments, JSONObject jsonRemoteConfig, IChatReply replyCallback, String DEX_CHAT_BAN_URL, String myId) {
        this.list = list;
        this.iCommunicationWithFragments = iCommunicationWithFragments;
        this.jsonRemoteConfig = jsonRemoteConfig;

        this.iChatReply = replyCallback;
        this.DEX_CHAT_BAN_URL = DEX_CHAT_BAN_URL;
        this.myId = myId;
    }

    /**
     * Messages with a null sender count as received. If myId is null, equals never matches, so
     * every message renders as received.
     */
    @Override
    public int getItemViewType(int position) {
        MessageDto MessageData = list.get(position);
        if (MessageData.getIdFrom() == null) {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
        if (MessageData.getIdFrom().equals(this.myId)) {
            return VIEW_TYPE_MESSAGE_SENT;
        }
        return VIEW_TYPE_MESSAGE_RECEIVED;
    }

    @Override
    public ChatDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Sent messages use the "me" layout and all others the "they" layout. Both must contain
        // every view id that ChatDataViewHolder looks up.
        int resource = (viewType == VIEW_TYPE_MESSAGE_SENT ? R.layout.list_chat_item_me : R.layout.list_chat_item_they);
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ChatDataViewHolder(this.iCommunicationWithFragments, this.jsonRemoteConfig, this.iChatReply, view);
    }

    @Override
    public void onBindViewHolder(ChatDataViewHolder holder, int position) {
        holder.bind(this.DEX_CHAT_BAN_URL, this.myId, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
