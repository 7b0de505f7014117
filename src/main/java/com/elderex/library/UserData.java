/*
 * Holds process-wide user state in static fields: the location, kept inside a lazily loaded
 * OfflineData, plus cached lists of suggested users, contacts and commonalities, and an unseen
 * counter. The list getters create an empty list whenever their field is null, so they never
 * return null. clearOfflineData resets all of these at once, and getFriendList derives mutual
 * follows from the loaded OfflineData.
 */
package com.elderex.library;

import android.content.Context;
import android.net.Uri;

import com.elderex.android.ElderexApplication;
import com.elderex.tools.Contact;

import java.util.ArrayList;
import java.util.List;

public class UserData {
    public static Uri TempPhotoLocation;
    public static String TempPhotoLocationString;

    public static boolean Debug = true;
    public static String CountryCode = "UK";
    public static boolean CallingWaiter = false;
    public static String ProfileName = "Dummy Profile Name";
    public static String UserProfileLink = "";
    public static String UserBannerLink = "";

    public static User getUser() {
        return User.self;
    }

    /**
     * Reads User.self at call time, separately from the ProfileName field, which keeps its own
     * value.
     */
    public static String ProfileName() {
        return User.self.getFullname();
    }

    /**
     * Returns 0 until getOfflineData has loaded the data; the setters below likewise do nothing
     * before then, so a value set earlier is dropped.
     */
    public static double getLatitude() {
        return offlineData != null ? offlineData.latitude : 0;
    }

    public static void setLatitude(double latitude) {
        if (offlineData != null) {
            offlineData.latitude = latitude;
        }
    }

    public static double getLongitude() {
        return offlineData != null ? offlineData.longitude : 0;
    }

    public static void setLongitude(double longitude) {
        if (offlineData != null) {
            offlineData.longitude = longitude;
        }
    }

    private static OfflineData offlineData;

    /**
     * Loads once and caches the result; later calls return the same object whatever context is
     * passed.
     */
    public static OfflineData getOfflineData(Context context) {
        if (offlineData == null) {
            offlineData = OfflineData.load(context);
        }
        return offlineData;
    }

    /**
     * Replaces the cached data with OfflineData.clear's result and installs fresh lists, so lists
     * handed out earlier keep their old contents.
     */
    public static OfflineData clearOfflineData(Context context) {
        offlineData = OfflineData.clear(context);
        loadedUsers = new ArrayList<Contact.SuggestedUser>();
        newUsers = new ArrayList<Contact.SuggestedUser>();
        loadedContacts = new ArrayList<Contact>();
        unseenCount = 0;
        newCommonalities = new ArrayList<Commonality>();
        CallingWaiter = false;

        return offlineData;
    }

    private static List<Contact.SuggestedUser> loadedUsers;

    public static List<Contact.SuggestedUser> getLoadedUsers() {
        if (loadedUsers == null) {
            loadedUsers = new ArrayList<Contact.SuggestedUser>();
        }
        return loadedUsers;
    }

    /**
     * Keeps the given reference as is; passing null makes the next getLoadedUsers call start a new
     * empty list.
     */
    public static void setLoadedUsers(List<Contact.SuggestedUser> loadedUsers) {
        UserData.loadedUsers = loadedUsers;
    }

    private static List<Contact.SuggestedUser> newUsers;

    public static List<Contact.SuggestedUser> getNewUsers() {
        if (newUsers == null) {
            newUsers = new ArrayList<Contact.SuggestedUser>();
        }
        return newUsers;
    }

    public static void setNewUsers(List<Contact.SuggestedUser> newUsers) {
        UserData.newUsers = newUsers;
    }

    /**
     * Public, so code that reads the field directly, rather than through getLoadedContacts, can
     * see null.
     */
    public static List<Contact> loadedContacts;

    public static List<Contact> getLoadedContacts() {
        if (loadedContacts == null) {
            loadedContacts = new ArrayList<Contact>();
        }
        return loadedContacts;
    }

    public static void setLoadedContacts(List<Contact> loadedContacts) {
        UserData.loadedContacts = loadedContacts;
    }

    private static int unseenCount = 0;

    public static int getUnseenCount() {
        return unseenCount;
    }

    public static void setUnseenCount(int unseenCount) {
        UserData.unseenCount = unseenCount;
    }

    private static ArrayList<Commonality> newCommonalities;

    public static ArrayList<Commonality> getNewCommonalities() {
        if (newCommonalities == null) {
            newCommonalities = new ArrayList<Commonality>();
        }
        return newCommonalities;
    }

    public static void setNewCommonalities(ArrayList<Commonality> newCommonalities) {
        UserData.newCommonalities = newCommonalities;
    }

    public static OfflineData getOfflineData() {
        return getOfflineData(ElderexApplication.getInstance());
    }

    /**
     * Keeps each follower whose userid equals that of some followed user, stopping at the first
     * match. For example, followers A, B, C and following B, C, D give [B, C], in followers order.
     * Loads OfflineData through the application instance if needed.
     */
    public static ArrayList<User> getFriendList() {
        OfflineData od = getOfflineData();
        ArrayList<User> friends = new ArrayList<User>();
        for (User u : od.followers) {
            for (User v : od.following) {
                if (u.userid.equals(v.userid)) {
                    friends.add(u);
                    break;
                }
            }
        }
        return friends;
    }
}
