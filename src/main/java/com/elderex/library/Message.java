/*
 * Holds one chat message, built from server JSON by parseMessageObject and carried elsewhere as a
 * Serializable. The time is kept as a "yyyy-MM-dd HH:mm:ss" string. getDate, getTime and
 * getHistoricalTime parse that string, add the device time zone's offset for that moment, and
 * format the result. If the id is "0" or parsing fails, they split the raw string instead. similar
 * matches messages loosely by parties and content.
 */
package com.elderex.library;

import com.elderex.tools.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Message implements Serializable {
	private boolean isImage = false;
	private String id;
	private String senderId;
	private String receiverId;
	private String body;
	private String time;
	private boolean isRead;
	private boolean isReceived;
	private String imageString;
	private long timeInMillis;

	/**
	 * Sender and receiver must match exactly. Body and image string each match when equal or when
	 * either side is null. Parsed messages hold "" rather than null for missing keys, so this
	 * leniency only affects messages filled through setters.
	 */
	public boolean similar(Message m){
		return (m.getSenderId().equals(senderId) && m.getReceiverId().equals(receiverId))&&
				(body == null || m.getBody() == null || m.getBody().equals(this.body))&&
				(imageString == null || m.getImageString() == null || m.getImageString().equals(this.imageString));
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	public String getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}
	/**
	 * Returns only the date part after the shift. For example, "23:30:00" with a +60 minute offset
	 * moves to the next day's date.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(!this.getId().equals("0")){
			try {
				Date d = sdf.parse(time);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				// The offset in ms at that time divided by 60000 gives minutes, e.g. 3600000 becomes +60.
				cal.add(Calendar.MINUTE, cal.getTimeZone().getOffset(d.getTime()) / 60000);
				String s = sdf.format(cal.getTime());
				String[] tm = s.split(" ");
				if(tm.length > 1)return tm[0];
				return s;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String[] tm = time.split(" ");
		if(tm.length > 1)return tm[0];
		return time;
	}
	public String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		if(!this.getId().equals("0")){
			try {
				Date d = sdf.parse(time);
				Calendar cal = Calendar.getInstance();
				
				cal.setTime(d);
				// The offset at the message time, e.g. "23:30:00" with +60 minutes gives "00:30".
				cal.add(Calendar.MINUTE, TimeZone.getDefault().getOffset(d.getTime()) / 60000);
				String s = sdfTime.format(cal.getTime());
				return s;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Falls back by cutting the seconds at the last colon, turning "12:05:30" into "12:05". A
		// string with no space is returned unchanged.
		String[] tm = time.split(" ");
		if(tm.length > 1){
			tm[1] = tm[1].substring(0, tm[1].lastIndexOf(":"));
			return tm[1];
		}
		return time;
	}
	/**
	 * Returns "HH:mm" when the shifted time falls today and "dd MMM" otherwise. It uses the same
	 * id "0" and parse-failure fallback as getTime.
	 */
	public String getHistoricalTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM");
		if(!this.getId().equals("0")){
			try {
				Date d = sdf.parse(time);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				cal.add(Calendar.MINUTE, cal.getTimeZone().getOffset(d.getTime()) / 60000);
				boolean today = DateUtils.isToday(cal.getTime());
				return today ? sdfTime.format(cal.getTime()) : sdfDate.format(cal.getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String[] tm = time.split(" ");
		if(tm.length > 1){
			tm[1] = tm[1].substring(0, tm[1].lastIndexOf(":"));
			return tm[1];
		}
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public long getTimeInMillis() {
		return timeInMillis;
	}
	public void setTimeInMillis(long timeInMillis) {
		this.timeInMillis = timeInMillis;
	}
	public boolean isImage() {
		return isImage;
	}
	public void setIsImage(boolean isImage) {
		this.isImage = isImage;
	}
	public String getImageString() {
		return imageString;
	}
	public void setImageString(String imageString) {
		this.imageString = imageString;
	}
	public boolean isRead() {
		return isRead;
	}
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	public boolean isReceived() {
		return isReceived;
	}
	public void setReceived(boolean isReceived) {
		this.isReceived = isReceived;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Missing keys become "" for strings, false for booleans and 0 for time_in_millis. is_image is
	 * true only for the exact string "Y".
	 */
	public static Message parseMessageObject (JSONObject jsonObject) {
		Message messageObject = new Message ();
		messageObject.setId (jsonObject.optString("id"));
		messageObject.setSenderId (jsonObject.optString("sender_id"));
		messageObject.setReceiverId (jsonObject.optString("receiver_id"));
		messageObject.setBody (jsonObject.optString("body"));
		messageObject.setTime (jsonObject.optString("message_time"));
		messageObject.setReceived (jsonObject.optBoolean("is_received"));
		messageObject.setRead (jsonObject.optBoolean("is_read"));
		messageObject.setIsImage (jsonObject.optString("is_image").equals("Y") ? true : false);
		messageObject.setImageString (jsonObject.optString("image_string"));
		messageObject.setTimeInMillis (jsonObject.optLong("time_in_millis"));
		return messageObject;
	}
}
