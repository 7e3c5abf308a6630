/*
 * Callback to prepare a reply, public or private, to a message.
 */
package com.raltarex.chat;

import com.torrazo.models.message.MessageDto;

interface IChatReply {

    void onPrepareReply(MessageDto messageDto, boolean isPrivateMessage);
}
