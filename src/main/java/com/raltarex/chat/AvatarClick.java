/*
 * Opens the user-stats alert for the author of a tapped chat avatar. The clicked view's tag must
 * hold the message's MessageDto, which ChatDataViewHolder.setAvatar stores beside this listener.
 * One instance can serve many avatars because each click reads its message from the tapped view.
 */
package com.raltarex.chat;

import android.view.View;

import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.userstats.UserStatsAlert;
import com.raltarex.userstats.UserStatsView;
import com.torrazo.Global;
import com.torrazo.models.message.MessageDto;

import java.util.Map;

import org.json.JSONObject;

class AvatarClick implements View.OnClickListener {

    private ICommunicationWithFragments iCommunicationWithFragments;
    private Map<String, Object> jsonPayload;
    private JSONObject jsonRemoteConfig;

    AvatarClick (ICommunicationWithFragments iCommunicationWithFragments, JSONObject jsonRemoteConfig) {
        this.iCommunicationWithFragments = iCommunicationWithFragments;
        this.jsonRemoteConfig = jsonRemoteConfig;
    }

    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        MessageDto messageDto = (MessageDto)tag;
        // Kept in a field, but each click overwrites it with the tapped message's payload map
        // before it is passed on.
        this.jsonPayload = messageDto.getMap();

        Global global = iCommunicationWithFragments.global();

        // The "other" view mode is used because the avatar may belong to another user.
        UserStatsView userStatsView = UserStatsView.other;
        new UserStatsAlert().show(
                v.getContext(),
                global,
                this.iCommunicationWithFragments,
                this.jsonRemoteConfig,
                this.jsonPayload,
                messageDto.getPhotoUrl(),
                messageDto.getNickname(),
                userStatsView
        );
    }


}
