/*
 * Keeps the user's offline cache (follow lists, chats, fridge items, commonalities, bookings and a
 * location) as one Serializable object written whole to a private app file. load reads it back, or
 * yields an empty instance when reading fails. Every chat-changing method except readAll ends in
 * saveData, which rewrites the entire file through save. Server messages reach chats through
 * syncChats for a batch or addNewMessage for one message. Both route a message to any chat whose
 * opponent is sender or receiver, and create a chat only for a matching follower. The follow id
 * arrays are a transient cache rebuilt by updateLists.
 */
package com.elderex.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elderex.adapters.BookingAdapter;
import com.elderex.android.ElderexApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Deserialization does not run this constructor, so load relies on the stored lists and
	 * replaces a null chat list itself.
	 */
	public OfflineData(){
		following = new ArrayList<User>();
		followers = new ArrayList<User>();
		chats = new ArrayList<Chat>();
		dishesInFridge = new ArrayList<Dish>();
		restaurantsInFridge = new ArrayList<Place>();
		fridgeCommonalities = new ArrayList<Commonality>();
		newCommonalities = new ArrayList<Commonality>();
		bookings = new ArrayList<Booking>();
	}

	public double latitude = 0;
	public double longitude = 0;
	
	/**
	 * Every instance shares this one file, so each save overwrites the previous snapshot.
	 */
	private static String FILENAME = "Elderex_Offline_Data.nod";
	
	public List<User> following = new ArrayList<User>();
	public List<User> followers = new ArrayList<User>();
	public List<Chat> chats = new ArrayList<Chat>();
	/**
	 * Transient fields are not written, so after load both arrays are null until an accessor
	 * rebuilds them through updateLists.
	 */
	private transient String[] followingID = new String[] {};
	private transient String[] followersID = new String[] {};
	public List<Place> restaurantsInFridge = new ArrayList<Place>();
	public List<Dish> dishesInFridge = new ArrayList<Dish>();
	public List<Booking> bookings = new ArrayList<Booking>();
	public List<Commonality> fridgeCommonalities = new ArrayList<Commonality>();
	public List<Commonality> newCommonalities = new ArrayList<Commonality>();
	
	/**
	 * Rebuilds only when the cache is null. After following or followers change, updateLists must
	 * be called explicitly, or stale ids come back.
	 */
	public String[] followingID() {
		if(followingID == null) updateLists();
		return followingID;
	}

	public String[] followersID() {
		if(followersID == null) updateLists();
		return followersID;
	}

	/**
	 * Matches usernames case-insensitively and returns the first matching chat, or null when none
	 * matches.
	 */
	public Chat getChatForOpponent(String username) {
		System.out.println("CH LOOKUP " + username);
		for (Chat c : chats) {
			System.out.println("CH FOUND " + c.getOpponent().username + " ID " + c.getOpponent().userid);
			if (c.getOpponent().username.equals(username) || c.getOpponent().username.toLowerCase().equals(username.toLowerCase()))
				return c;
		}
		return null;
	}
	
	
	/**
	 * Stores the highest numeric message id as minId, so syncChats later skips server messages at
	 * or below it. For ids 5, 12 and 9, minId becomes 12; a later id 12 is ignored and 13 is kept.
	 * Ids must parse as integers.
	 */
	public void clearChatForOpponent(String opponentId){
		for (Chat c : chats) {
			if (c.getOpponent().userid.equals(opponentId)) { 
				int minId = 0;
				for(Message m : c.messages){
					int i = Integer.parseInt(m.getId());
					if(i > minId) minId = i;
				}
				c.minId = minId;
				c.messages.clear();
				saveData();
			}
		}		
	}
	
	
	
	
	
	/**
	 * True when no chat holds a message, including when chats exist but are all empty.
	 */
	public boolean isChatsListEmpty(){
		for (Chat c : chats) {
			if(c.messages.size() > 0) return false;
		}
		return true;
	}
	
	
	
	
	
	/**
	 * Returns an existing chat first. Otherwise it creates one only for a follower with that
	 * username, and returns null for anyone else.
	 */
	public Chat addChatForOpponent(String username) {
		for (Chat c : chats) {
			if (c.opponent.username.equals(username) || c.getOpponent().username.toLowerCase().equals(username.toLowerCase()))
				return c;
		}
		
		for(User u : followers){
			if(u.username.equals(username) || u.username.toLowerCase().equals(username.toLowerCase())){
				Chat chat = new Chat(u);
				chats.add(chat);
				saveData();
				return chat;
			}
		}
		
		return null;
	}

	
	
	/**
	 * The CHATS_ preference marks the first sync ever. On that run every merged chat is marked
	 * read at the end.
	 */
	public void syncChats(JSONArray messages) {
		ArrayList<Message> temp = new ArrayList<Message>();
		

		String key = "CHATS_";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ElderexApplication.getInstance());
		boolean synched = prefs.getBoolean(key, false);
		if(!synched) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, true);
			editor.commit();
		}
		
		for (int i = 0; i < messages.length(); i++) {
			try {
				JSONObject objMsg = messages.getJSONObject(i);
				Message m = Message.parseMessageObject(objMsg);
				temp.add(m);
				boolean found = false;
				// A message is appended to each chat whose opponent sent or received it, but only
				// when its id exceeds that chat's minId.
				for (Chat c : chats) {
					if (c.opponent.userid.equals(m.getSenderId()) || c.opponent.userid.equals(m.getReceiverId())) {
						found = true;
						if (Integer.parseInt(m.getId()) > c.minId) {
							c.addNewMessage(m);
						}
					}
				}
				// Creates a new chat for each follower involved. A message from a non-follower
				// with no chat is dropped.
				if (!found) {
					for (User u : followers) {
						if (u.userid.equals(m.getSenderId()) || u.userid.equals(m.getReceiverId())) {
							Chat chat = new Chat(u);
							chat.addNewMessage(m);
							chats.add(chat);
						}
					}					
				}
			} catch (JSONException e) {
				// A malformed element is skipped, and the rest of the batch still merges.
				e.printStackTrace();
			}
		}
		
		// Sort out temp ids
		if(chats != null) {
			// Messages with id "0" are local copies not yet confirmed. They are removed when a
			// similar server message arrived in this batch or sits next to them.
			for(Chat c : chats) {		
				ArrayList<Message> rem = new ArrayList<Message>();
				for(Message façade : c.messages) {
					if(façade.getId().equals("0")) {
						for(Message real: temp) {
							if(real.similar(façade)) {								
								rem.add(façade);
								break;
							}
						}
					}
				}
				
				for(int s = 0; s < c.messages.size(); s++){
					if(c.messages.get(s).getId().equals("0")){
						if(s > 0 &&  c.messages.get(s-1).similar( c.messages.get(s))){
							rem.add( c.messages.get(s));
						} else if(s < c.messages.size()-1 &&  c.messages.get(s+1).similar( c.messages.get(s))){
							rem.add( c.messages.get(s));
						}
					}
				}
				
				for(Message m : rem) {
					c.messages.remove(m);
				}
				
				// Sorting runs after removal so the surviving order reflects confirmed messages.
				c.sort();
			}
		}
		
		
		if(!synched) readAll();
		saveData();
	}
	
	
	
	
	
	public void readAll(){
		for (Chat c : chats) {
			c.readAll();
		}
	}

	
	
	
	/**
	 * Unlike syncChats, this applies no minId filter. Any exception is printed, and the cache is
	 * saved regardless.
	 */
	public void addNewMessage(Message m){
		try{
			boolean found = false;
			for (Chat c : chats) {
				if (c.opponent.userid.equals(m.getSenderId()) || c.opponent.userid.equals(m.getReceiverId())) {
					found = true;
					c.addNewMessage(m);
				}
			}
			if (!found) {
				for (User u : followers) {
					if (u.userid.equals(m.getSenderId()) || u.userid.equals(m.getReceiverId())) {
						Chat chat = new Chat(u);
						chat.addNewMessage(m);
						chats.add(chat);
					}
				}					
			}
		}
		catch(Exception e){e.printStackTrace();}
		saveData();
	}	
	
	
	/**
	 * A null list, as stored data can hold, is replaced with an empty one before BookingAdapter
	 * counts current bookings.
	 */
	public int getCurrentBooking(Context c) {
		if(bookings == null) bookings = new ArrayList<Booking>();
		BookingAdapter adapt = new BookingAdapter(c, bookings);
		return adapt.getCurrentCount();
	}
	
	
	
	public void updateLists() {
		followingID = new String[following.size()];
		followersID = new String[followers.size()];
		
		// Fills both arrays in one pass up to the longer length. With 2 following and 3 followers,
		// i runs 0 to 2, and following is written only for i 0 and 1.
		for(int i = 0; i < Math.max(followingID.length, followersID.length); i++) {
			if(i < followersID.length) followersID[i] = followers.get(i).userid;
			if(i < followingID.length) followingID[i] = following.get(i).userid;	
		}
		
		if(followingID == null) followingID = new String[] {};
		if(followersID == null) followersID = new String[] {};
	}
	
	
	/**
	 * A missing file, unreadable stream or unknown class is printed and the fresh empty instance
	 * is returned instead.
	 */
	public static OfflineData load(Context context) {
		OfflineData data = new OfflineData();
		try (FileInputStream fis = context.getApplicationContext().openFileInput(FILENAME);
		     ObjectInputStream is = new ObjectInputStream(fis)) {
		    data = (OfflineData) is.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(data == null) data = new OfflineData();
		if(data.chats == null) data.chats = new ArrayList<Chat>();
		return data;
	}
	
	
	public boolean saveData() {
		return save(ElderexApplication.getInstance(), this);
	}
	
	
	/**
	 * Returns false when context is null or writing fails. MODE_PRIVATE replaces the file's
	 * previous contents.
	 */
	public static boolean save(Context context, OfflineData data) {
		boolean success = false;
		if (context != null) {
			try {
			   FileOutputStream fos = context.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
			   ObjectOutputStream os = new ObjectOutputStream(fos);
			   os.writeObject(data);
			   os.close();
			   success = true;
		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		return success;
	}
	
	
	/**
	 * Deletes the stored file but does not save the returned empty instance.
	 */
	public static OfflineData clear(Context context){
		OfflineData o = new OfflineData();
		if(context != null){
			context.getApplicationContext().deleteFile(FILENAME);
		}
		return o;
	}
}
