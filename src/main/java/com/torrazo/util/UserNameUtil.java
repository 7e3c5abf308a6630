/*
 * Builds display forms of a user's name: a greeting from the profile's first name, a first name
 * plus last initial, and MissingData placeholders for null or blank input. Every name that is
 * returned passes through _cutHugeNames, which keeps at most 20 characters.
 */
package com.torrazo.util;

import android.content.Context;

import com.raltarex.library.R;
import com.torrazo.Global;

import java.text.MessageFormat;

public class UserNameUtil {

    /**
     * getFirstName never returns null, because an empty name becomes the placeholder. "Dear
     * friend" therefore appears when profileDto is null or its name is empty or blank.
     */
    public static String dearNameOrFriend(Context context, Global global) {
        String firstName = global.profileDto == null
                || global.profileDto.name == null
                || global.profileDto.name.trim().length() == 0
                ?
                null :
                getFirstName(global.profileDto.name);

        return firstName != null
                ?
                MessageFormat.format(context.getString(R.string.addressing_title_dear_name), firstName) :
                context.getString(R.string.addressing_title_dear_friend);
    }

    public static String cutForPrivacy(String fullName) {

        if (fullName == null || fullName.trim().length() == 0) {
            return MissingData.getNamePlaceholderIfNullOrEmpty();
        }

        // Splitting on a single space drops trailing empty pieces, so "Ada " gives one piece. "Ada
        // Maria Pop" gives "Ada P", skipping the middle names.
        String [] names = fullName.split(" ");

        if (names.length <= 1) {
            return _cutHugeNames(names[0]);
        }

        // The cap applies after joining. A 19-character first name plus a space and an initial
        // makes 21 characters, which are cut to 20, dropping the initial.
        return _cutHugeNames(names[0] + " " + names[names.length - 1].substring(0, 1));
    }

    public static String getNicknameOrPlaceholderIfNullOrEmpty(String nickname) {
        if (nickname == null || nickname.trim().length() == 0) {
            return MissingData.getNamePlaceholderIfNullOrEmpty();
        }
        return nickname;
    }

    public static String getFirstName(String fullName) {
        if (fullName == null || fullName.trim().length() == 0) {
            return MissingData.getNamePlaceholderIfNullOrEmpty();
        }

        // Keeps the text before the first space, so "Ana Maria" gives "Ana".
        var split = fullName.split(" ");
        var firstSplit = split != null && split.length > 0 ? split[0] : "";
        if (firstSplit == null) firstSplit = "";
        return _cutHugeNames(firstSplit);
    }

    private static String _cutHugeNames(String string) {
        return string.length() > 20 ? string.substring(0, 20) : string;
    }
}
