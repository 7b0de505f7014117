/*
 * Shared static values: fixed integer codes, a password length of 6, and two sticker collections
 * that any class can fill, read or replace, since they are not final.
 */
package com.elderex.android.chat.utils;

import com.elderex.library.Sticker;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants {
    public static final int CAPTURE_IMAGE = 1444;
    public static final int PICK_IMAGE = 1568;

    public static HashMap<String, Integer> stickers = new HashMap<String, Integer>();
    public static ArrayList<Sticker> stickerObjects = new ArrayList<Sticker>();

    public static final int NOTIFY_ME_ID = 6789;
    public final static int PASSWORDLENGTH = 6;
    public final static int TWITTER = 2013, FACEBOOK = 2014, EMAIL = 2015;
}
