/*
 * Lists phone contacts as a multiple-choice list and sends an SMS invite to the checked ones.
 * onCreateView takes the contacts given to newInstance, or the loaded contacts, and Populate
 * builds an ArrayAdapter over them plus a parallel invited flag list. The deselect-all view is
 * relabeled as the invite button and starts InviteSelectedContacts. After a confirm dialog, that
 * method marks the checked contacts invited, which disables their rows, opens the messaging app
 * with their numbers and calls the listener.
 */
package com.elderex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.library.UserData;
import com.elderex.media.Text;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.Contact;

import java.util.ArrayList;
import java.util.List;

public class ImportContactFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Called after each confirmed invite, even when no new number was sent.
	 */
	public interface InviteContactsListener {
		public void Invite();
	}
	
	private View root;
	
	private ListView mContactList;
	private TextView mSelectAll;
	private TextView mDeselectAll;
	
	private ArrayAdapter<Contact> adapter;
	private List<Contact> contacts;
	
	private InviteContactsListener listener;
	
	/**
	 * Parallel to contacts by position; a true entry disables that row so it cannot be invited
	 * twice.
	 */
	List<Boolean> invited = new ArrayList<Boolean>();
	
	public ImportContactFragment() {}
	
	public static ImportContactFragment newInstance(List<Contact> contacts, InviteContactsListener listener) {
		ImportContactFragment frag = new ImportContactFragment();
		frag.contacts = contacts;
		frag.listener = listener;
		
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.layout_invite_listview, container, false);
		
		mContactList = (ListView)root.findViewById(R.id.lv_transfers);
		mSelectAll = (TextView)root.findViewById(R.id.tv_select_all);
		mDeselectAll = (TextView)root.findViewById(R.id.tv_deselect_all);
		
		// Only this view gets a click handler; the select-all view is hidden in Populate.
		mDeselectAll.setOnClickListener(this);
		
		// Recreated by the system, the fragment has no contacts of its own; they come from where
		// newInstance's caller takes them.
		if (contacts == null)
			contacts = UserData.getLoadedContacts();
		Populate();
		
		return root;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds one item whose id is the pressed view's id.
		menu.add(0, v.getId(), 0, Text.t(getActivity(), R.string.remove_from_fridge));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AndroidMenu.createInviteIcon(this.getActivity(), menu, -1);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case AndroidMenu.MENU_INVITE:		
				break;			
		    default:
			    return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		mContactList.removeViewInLayout(mContactList.getChildAt(acmi.position));
		
		return super.onContextItemSelected(item);
	}
	
	private void Populate() {
		mSelectAll.setVisibility(View.GONE);
		
		// Refilled with one false per contact, so its size matches contacts and isEnabled can
		// index it by position.
		invited.clear();
		for(Contact c : contacts) 
			invited.add(false);
		
		adapter = new ArrayAdapter<Contact>(getActivity(),  
				android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, contacts) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the default multiple-choice row but shows the contact's Name with a left
				// icon. The 5dp padding is rounded to pixels; for example, density 2.0 gives 5 * 2
				// + 0.5 = 10.5, which becomes 10.
				View v = super.getView(position, convertView, parent);				
				                    
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(contacts.get(position).Name);
				
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_social_links, 0, 0, 0);
				
				int dp5 = (int)(5 *getActivity().getResources().getDisplayMetrics().density + 0.5f);

				tv.setCompoundDrawablePadding(dp5);
				
				return v;
			}

			@Override            
			public boolean isEnabled(int position) {
				// Invited rows are disabled, so they cannot be toggled again.
				return !invited.get(position); 
			}
		
		};
		
		mContactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		mContactList.setAdapter(adapter);
		
		// The deselect-all view is relabeled with the invite text and acts as the invite button.
		mDeselectAll.setText(R.string.invite);
	}
	
	private void InviteSelectedContacts() {		
		// The dialog message is the invite_contacts string followed by a question mark; Cancel
		// only closes the dialog.
		new AlertDialog.Builder(getActivity())
		.setMessage("" + Text.t(getActivity(), R.string.invite_contacts) + "?" )	
		
		.setPositiveButton(Text.t(getActivity(), R.string.invite), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				
				SparseBooleanArray checked = mContactList.getCheckedItemPositions();
				ArrayList<String> inviteNumbers = new ArrayList<String>();
				// The array also holds positions that were checked and then unchecked, so only
				// true values count, and contacts invited before stay checked, so they are
				// skipped. Only each contact's first number is used.
				for (int i = 0; i < checked.size(); i++) {					
					int position = checked.keyAt(i);
					
					if (checked.valueAt(i) && !invited.get(position)) {						
						invited.set(position, true);
						// Each invited contact must have at least one number, or get(0) throws.
						inviteNumbers.add(adapter.getItem(position).Numbers.get(0));
					}
				}
				
				
				if (inviteNumbers.size() > 0) {
					// Numbers are joined with commas; for example, two numbers give "sms:"
					// followed by the first number, a comma, and the second number.
					String sms = "";
					for (int i = 0; i < inviteNumbers.size(); i++) {
						if (i > 0)
							sms += ",";
						
						sms += inviteNumbers.get(i);
					}
					
					// An ACTION_VIEW intent on an sms: URI opens the messaging app with those
					// recipients, and the sms_body extra fills in the invite text.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + sms));
					intent.putExtra("sms_body",
							getResources().getString(R.string.invite_to_elderex));
					startActivity(intent);				
				}
				
				// Redraws the list so newly invited rows show as disabled.
				adapter.notifyDataSetChanged();
				
				if (listener != null)
					listener.Invite();
			}
			
        }).setNegativeButton(Text.t(getActivity(), R.string.cancel), null)
		.create()
		.show();
	}

	@Override
	public void onClick(View view) {
		// show() returns at once; the refresh and the Invite callback run when the user confirms.
		if (view == mDeselectAll) {
			InviteSelectedContacts();
		}
	}
}
