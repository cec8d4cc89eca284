// Stand-in for Google Play Games' Player (not served here): the signed-in player's id, name,
// title and avatar URL.
package com.google.android.gms.games;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class with a public constructor here; in Play Games, Player is an interface whose objects come
 * from the service.
 */
public class Player implements Parcelable {

    private final String mPlayerId, mDisplayName, mTitle, mIconImageUrl;

    public Player(String playerId, String displayName, String title, String iconImageUrl) {
        mPlayerId = playerId;
        mDisplayName = displayName;
        mTitle = title;
        mIconImageUrl = iconImageUrl;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlayerId);
        dest.writeString(mDisplayName);
        dest.writeString(mTitle);
        dest.writeString(mIconImageUrl);
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
