/*
 * Lists recent chats as rows with the opponent's avatar, name, a shortened last message, its time
 * and an unread badge. getView resolves the avatar through several sources in turn: a default
 * avatar, a locally saved image, the user's in-memory image and finally a download. downloadImage
 * writes downloaded pictures back to the user and to local storage, so later rows find them.
 * Tapping a row opens ConversationActivity for the opponent and marks the chat read.
 */
package com.elderex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elderex.android.ConversationActivity;
import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.library.Chat;
import com.elderex.library.User;
import com.elderex.media.ImageLoader;
import com.elderex.tools.ImageCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentChatsAdapter extends BaseAdapter {	
	private List<Chat> items=new ArrayList<Chat>();
	private String newMenu[]={"Enter conversation","Remove сonversation"};
	private Context context;
	private LayoutInflater inflater;
	private AlertDialog alert;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	
	private class Item {
		final String name;
		final String Message;
		final Bitmap UserPic;
		final Date TimeTag;
		boolean hasNewMssage;
        
		Item(String name, String Message, Bitmap UserPic, Date TimeTag, boolean newMessage) {
			this.name = name;
			this.Message = Message;
			this.UserPic  = UserPic;
			this.TimeTag = TimeTag;
			this.hasNewMssage=newMessage;
		}

	}
	public RecentChatsAdapter(Context context) {
		this(context,new ArrayList<Chat>());
	}
	/**
	 * The given list reference is kept as the adapter's data.
	 */
	public RecentChatsAdapter(Context c,List<Chat> rosterObjects) {
		this.context=c;
        inflater = LayoutInflater.from(context);
		//a null list is replaced by an empty one
		if (rosterObjects!=null)
			this.items=rosterObjects;
		else
			items=new ArrayList<Chat>();
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int i, View v, ViewGroup viewGroup) {
		View rowView=v;
		// Chats with no messages get the row_null layout, which carries no cached tags; checking
		// for the user_pic tag makes such a recycled view be inflated again as a conversation row.
		if(rowView == null || rowView.getTag(R.id.user_pic) == null) {
			rowView=inflater.inflate(R.layout.item_conversation, viewGroup, false);
			rowView.setTag(R.id.user_pic, rowView.findViewById(R.id.user_pic));
			rowView.setTag(R.id.user_name, rowView.findViewById(R.id.user_name));
			rowView.setTag(R.id.user_recent_message, rowView.findViewById(R.id.user_recent_message));
			rowView.setTag(R.id.message_time_tag, rowView.findViewById(R.id.message_time_tag));
			rowView.setTag(R.id.tv_notify, rowView.findViewById(R.id.tv_notify));
		}
		final CircularImageView picture = (CircularImageView) rowView.getTag(R.id.user_pic);
		TextView name = (TextView) rowView.getTag(R.id.user_name);
		final TextView message = (TextView) rowView.getTag(R.id.user_recent_message);
		TextView time = (TextView) rowView.getTag(R.id.message_time_tag);
		TextView notify=(TextView) rowView.getTag(R.id.tv_notify);
    	final Chat chat=(Chat)getItem(i);
    	
    	// A null chat or a chat with no messages is shown with the row_null layout below.
    	if(chat != null && !(chat.messages.size()==0))
    	{
            final User item= chat.getOpponent();
            Bitmap localImage=null;
            // The default avatar is set first so the row has a picture while the other sources are
            // tried.
            picture.setImageResource(User.getDefaultAvatar(item.getDisplayName()));

            if (!(item == null))
                localImage= ImageLoader.LoadOtherUserImage(item.userid,context);

            // An in-memory image is shown and, when no local copy exists yet, saved so
            // LoadOtherUserImage finds it next time.
            if (!(item.getImage()==null)) {
                if (!(item == null)) {
                    picture.setImageBitmap(item.getImage());
                    if (localImage==null)
                        ImageLoader.SaveOtherUserImage(context,item.userid,item.getImage());
                }
            }
            // A local copy takes precedence over the in-memory image and is copied into the user
            // object.
            if (localImage!=null)
            {
                item.setImage(localImage);
                picture.setImageBitmap(localImage);
            }
            else {
                // Only without a local copy does the row download: from urlProfilePic when it is
                // not empty, otherwise from an avatar service keyed by username, reverting to the
                // default avatar if that download yields no bitmap.
                if (!"".equals(item.urlProfilePic) ){
                    downloadImage(picture, item, item.urlProfilePic, item);
                }
                else if (!(item == null) && !(item.username == null)) {

                        String userImageUrl = "http://api.avatars.example/avatar.php?username=" + item.username;

                        System.out.println("CHV "+userImageUrl);
                        if (picture != null && userImageUrl != null)
                            picture.downloadImage(userImageUrl,new ImageCache.OnImageDownloadedListener() {

                                    @Override
                                    public void OnImageDownloaded(Bitmap bitmap) {

                                        System.out.println("CHV downloaded");
                                        if (bitmap==null)
                                            picture.setImageResource(User.getDefaultAvatar(item.getDisplayName()));

                                    }
                                }
                            );
                        else picture.setImageResource(User.getDefaultAvatar(item.getDisplayName()));

                }
                else picture.setImageResource(User.getDefaultAvatar(item.getDisplayName()));
            }

			name.setText(item.getDisplayName());
			boolean capped=false;
			String cMessage;
			// Preview rule: at most 30 characters, then only the first line, with "..." added if
			// either cut happened; e.g. "Hi\nthere" becomes "Hi..." and a 40-character line
			// becomes its first 30 characters plus "...".
			if (chat.getLastMessage().length()>30){
				cMessage=chat.getLastMessage().substring(0, 30);
				capped=true;
			}
			else
				cMessage=chat.getLastMessage();
			if (cMessage.contains("\n")){
				String[] s=cMessage.split("\n");
				// A message made only of line breaks splits into an empty array, so it is kept as
				// it is.
				if (s.length>0){
					cMessage = s[0];
					capped=true;
				}
			}
			if (capped)
				cMessage += "...";
				
			message.setText(cMessage);
			
			time.setText(chat.getLastMessageTime());	
			// An unread count above 0 makes the message and time orange and the message bold; at 0
			// the badge is removed from the layout with GONE.
			int color = context.getResources().getColor(chat.getUnreadCount()>0?R.color.orangetheme:R.color.darkgrey);
			message.setTextColor(color);
			time.setTextColor(color);		
			message.setTypeface(null, chat.getUnreadCount()>0?Typeface.BOLD:Typeface.NORMAL);
			int notificationCount=chat.getUnreadCount();    	
	    	notify.setText(String.valueOf(notificationCount));
	    	notify.setVisibility(notificationCount>0?View.VISIBLE:View.GONE);

	    	rowView.setOnClickListener(new View.OnClickListener() {	
	            public void onClick(View v) {
	                	Intent intent = new Intent(context, ConversationActivity.class);
	                	intent.putExtra("name",item.username);
	                	intent.putExtra("fullname",item.getFullname());
	                	intent.putExtra("id",item.userid);
	                	// The opponent's image reaches the conversation through a static field
	                	// rather than the intent extras.
	                	ConversationActivity.Image=item.getImage();
	                	// Marking the chat read and blackening the text here updates this row at
	                	// once, without waiting for a data change.
	                	chat.readAll();
	                	message.setTextColor(context.getResources().getColor(android.R.color.black));
	                    context.startActivity(intent);
	            }
	        });
	    	rowView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
						selectActionForRecentChatItem(item,i,message,item.getFullname());
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
    	}
    	else
    	{
    		rowView=inflater.inflate(R.layout.row_null, viewGroup, false);
    	}

		return rowView;
	}

    public void downloadImage(CircularImageView picture, final User item, String tempImgURL, final User user) {
            // The URL is recorded on the user before downloading; the callback stores the bitmap
            // in memory and in local storage, so the next getView takes the local-copy path. The
            // caller passes the same user as both item and user.
            item.urlProfilePic = tempImgURL;

            picture.downloadImage(tempImgURL,new ImageCache.OnImageDownloadedListener() {

                    @Override
                    public void OnImageDownloaded(Bitmap bitmap) {
                            item.setImage(bitmap);

                            ImageLoader.SaveOtherUserImage(context,user.userid,bitmap);
                    }
                }

            );
    }

	public void selectActionForRecentChatItem(final User rosterObject,final int position,final TextView tv_message,final String fullname) {
		
	}

}
