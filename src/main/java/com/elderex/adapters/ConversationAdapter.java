/*
 * Displays chat messages as rows and picks one of four layouts per message: text or image, crossed
 * with incoming or outgoing. A message counts as incoming when it is marked received or addressed
 * to the signed-in user. A date header appears only where the date changes from the previous
 * message. The avatar comes from ConversationActivity's static image. Image messages look up their
 * drawable in Constants.stickers by the message's image string.
 */
package com.elderex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderex.android.ConversationActivity;
import com.elderex.android.R;
import com.elderex.android.chat.utils.Constants;
import com.elderex.library.Message;
import com.elderex.library.User;

import java.util.List;

public class ConversationAdapter extends BaseAdapter{
	static class ViewHolderItem {
		TextView tv_timer;
		TextView msg_tvmessage;
		ImageView msg_tvmessage_img;
		TextView tv_date;
		LinearLayout date_layout;
	}
	private Context mContext;
	private List<Message> messageObjects;
	public ConversationAdapter(Context c){
		mContext =c;
	}
	/**
	 * Keeps the given list itself rather than a copy, so the caller's later changes appear on the
	 * next getView.
	 */
	public ConversationAdapter(Context c,List<Message> messageObject){
		mContext =c;
		messageObjects= messageObject;
		
	}

	@Override
	public int getCount() {
		return messageObjects.size();
	}
	@Override
	public Message getItem(int position) {
		return messageObjects.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		// Each call inflates a new row, and convertView is never read.
		View view = null;

		LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Message messageObject = messageObjects.get(position);

		if(!messageObject.isImage())
		{
			// Incoming messages use conversation_msg_item. All others use the send layout.
			if(messageObject.isReceived() || messageObject.getReceiverId().equals(User.self.userid))

			{

				view = vi.inflate(R.layout.conversation_msg_item, null);
			}
			else
			{
				view = vi.inflate(R.layout.conversation_msg_senditem, null);
			}


			final TextView msg_tvmessage = (TextView) view.findViewById(R.id.msg_tvmessage);
			final TextView tv_timer =  (TextView) view.findViewById(R.id.tv_timer);
			final LinearLayout date_layout =  (LinearLayout) view.findViewById(R.id.date_layout);
			final TextView tv_date =  (TextView) view.findViewById(R.id.tv_date);

			// The header hides when the previous message has an equal date string, and the first
			// row always shows it. For example, dates A, A, B give headers on rows 0 and 2 only.
			if(position!=0 && (messageObject.getDate().equals(messageObjects.get(position-1).getDate())))			
			{
				date_layout.setVisibility(View.GONE);
			}
			else
			{
				tv_date.setText(messageObject.getDate());
			}

			final ImageView picture =  (ImageView) view.findViewById(R.id.user_pic);
			if(picture!=null && ConversationActivity.instance!=null && ConversationActivity.Image != null )
			{
				// The avatar is set on the first row, after a message that was not received, or at
				// a date change. Otherwise the picture keeps its inflated default.
				if(position==0 || !messageObjects.get(position-1).isReceived() || !(messageObject.getDate().equals(messageObjects.get(position-1).getDate())))			
				{
					picture.setImageBitmap(ConversationActivity.Image);
				}
			}
			else if(picture!=null)
			{
				// With no activity instance or no image, the avatar is set to null.
				picture.setImageBitmap(null);
			}
			msg_tvmessage.setText(messageObject.getBody());
			tv_timer.setText(messageObject.getTime());

		}
		else
		{
			if(messageObject.isReceived() || messageObject.getReceiverId().equals(User.self.userid))
			{
				view = vi.inflate(R.layout.conversation_msg_item_pic, null);
			}
			else
			{
				view = vi.inflate(R.layout.conversation_send_item_pic, null);
			}


			final ImageView msg_tvmessage_img = (ImageView) view.findViewById(R.id.msg_tvmessage);
			final TextView tv_timer =  (TextView) view.findViewById(R.id.tv_timer);
			final LinearLayout date_layout =  (LinearLayout) view.findViewById(R.id.date_layout);
			final TextView tv_date =  (TextView) view.findViewById(R.id.tv_date);

			// Unlike the text branch, this also guards against a null previous message and a null
			// date.
			if(position!=0 && messageObjects.get(position-1)!=null && messageObject.getDate()!=null && (messageObject.getDate().equals(messageObjects.get(position-1).getDate())))			
			{
				date_layout.setVisibility(View.GONE);
			}
			else
			{
				tv_date.setText(messageObject.getDate());
			}

			ImageView picture =  (ImageView) view.findViewById(R.id.user_pic);
			if(picture!=null && ConversationActivity.instance!=null && ConversationActivity.Image!=null)
			{
				if(position==0 || !messageObjects.get(position-1).isReceived() || messageObject.getDate()==null || !(messageObject.getDate().equals(messageObjects.get(position-1).getDate())))			
				{
					picture.setImageBitmap(ConversationActivity.Image);
				}
			}
			else if(picture!=null)
			{
				picture.setImageBitmap(null);
			}
			// The image string is a key into Constants.stickers, which yields a drawable resource.
			// A null or unknown key leaves the image view as it was inflated.
			if(messageObject.getImageString()!=null && Constants.stickers.get(messageObject.getImageString())!=null)
			msg_tvmessage_img.setImageDrawable(mContext.getResources().getDrawable(Constants.stickers.get(messageObject.getImageString())));
			tv_timer.setText(messageObject.getTime());
		}
		return view;

	}



}
