/*
 * Shows stickers as image cells. Each cell is a new ImageView whose drawable is the resource id
 * returned by the sticker's getId. Tapping a cell hands that sticker to the owning conversation's
 * sendImageMessage.
 */
package com.elderex.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elderex.android.ConversationActivity;
import com.elderex.android.ElderexApplication;
import com.elderex.library.Sticker;

import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {

    private ConversationActivity mContext;
    private ArrayList<Sticker> stickerObjects;

    public StickersAdapter(ConversationActivity context) {
        mContext = context;
    }

    public StickersAdapter(ConversationActivity context, ArrayList<Sticker> shopObjects) {
        mContext = context;
        // The list is copied with null entries dropped, so getView never dereferences a null
        // sticker.
        stickerObjects = new ArrayList<Sticker>();

        for (Sticker sticker : shopObjects) {
            if (sticker != null) {
                stickerObjects.add(sticker);
            }
        }
    }

    @Override
    public int getCount() {
        return stickerObjects.size();
    }

    @Override
    public Sticker getItem(int position) {
        return stickerObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored: every call builds a new view from the application context.
        ImageView imageView = new ImageView(ElderexApplication.getInstance());

        final Sticker stickerObject = stickerObjects.get(position);
        // getId is used directly as a drawable resource id.
        imageView.setImageDrawable(ElderexApplication.getInstance().getResources().getDrawable(
                stickerObject.getId()
        ));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity reference is null-checked before sending, so a tap does nothing if
                // no activity was given.
                if (mContext != null) {
                    mContext.sendImageMessage(stickerObject);
                }
            }
        });

        return imageView;
    }
}
