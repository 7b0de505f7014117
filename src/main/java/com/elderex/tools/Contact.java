/*
 * Reads the device address book into Contact entries of names, international phone numbers and
 * emails. It keeps two lists in app-private files with Java serialization: plain contacts, and
 * SuggestedUser records for app users found by number. checkForNewContacts merges new phone
 * entries into the stored contacts, findUsers sends all numbers to the server and adds the
 * returned users to UserData's loaded users, and getNewSuggestedUsers hands out suggestions in
 * batches. A user's isSuggested moves from SUGGESTED_NEW to SUGGESTED_SUGGESTING, and each step
 * that changes a list saves it back.
 */
package com.elderex.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.elderex.fragments.MoreFragment;
import com.elderex.library.APIListener;
import com.elderex.library.Phones;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class Contact implements Serializable
{
	/**
	 * Values of isSuggested. SUGGESTED_NONE_ELDEREX is also the default for a fresh contact.
	 */
	public static final int SUGGESTED_NEW = 0;
	public static final int SUGGESTED_NONE_ELDEREX = -1;
	public static final int SUGGESTED_SUGGESTING = 1;
	public static final int SUGGESTED_IGNORE = 2;
	public static final int NEWCONTACTCOUNT = 40;
	/**
	 * Cap on how many users getNewSuggestedUsers returns per call.
	 */
	public static final int NEWSUGGESTIONCOUNT = 10;

	public String Name;
	public List<String> Numbers = new ArrayList<>();
	public List<String> Emails = new ArrayList<>();
	public String FacebookID = "";
	public String TwitterID = "";
	public boolean isElderex = false;
	public int isSuggested = SUGGESTED_NONE_ELDEREX;
	public boolean isChecked;

	public static final String FILENAME = "Contacts";
	public static final String USERFILENAME = "UserContacts";

	/**
	 * The same address-book entry: same name, numbers and emails. The suggestion state is not
	 * compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof Contact && Objects.equals(Name, ((Contact) o).Name) && Numbers.equals(((Contact) o).Numbers) && Emails.equals(((Contact) o).Emails);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(Name, Numbers, Emails);
	}

	/**
	 * Builds one Contact per address-book row. Numbers are queried only when the row reports a
	 * phone, emails are always queried, and a row with neither is dropped. Numbers keep provider
	 * order, which matters because equals compares the lists in order. Querying ContactsContract
	 * needs the contacts read permission.
	 */
	public static List<Contact> GetContactsFromPhone(Context context, boolean findNeebblers)
	{
		List<Contact> contacts = new ArrayList<>();

		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				Contact c = new Contact();
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				c.Name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
				{
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

					while (pCur.moveToNext())
					{
						String MainNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						System.out.println("PHN " + Phones.getInternationalNumber(MainNumber, context));
						c.Numbers.add(Phones.getInternationalNumber(MainNumber, context));
					}
					pCur.close();
				}
				Cursor emailCur = cr.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (emailCur.moveToNext())
				{
					String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					System.out.println("PHN " + email);

					c.Emails.add(email);
				}
				emailCur.close();

				if (c.Numbers.size() != 0 || c.Emails.size() != 0) contacts.add(c);
			}
			return contacts;
		}
		return contacts;
	}

	/**
	 * Overwrites the Contacts file with the whole list and returns false, without throwing, if
	 * opening or writing fails. Every element must be serializable.
	 */
	public static boolean saveList(Context context, List<Contact> contacts)
	{
		boolean saved = false;
		try
		{
			FileOutputStream fos = context.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(contacts);
			os.close();
			saved = true;
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Returns an empty list when the file is missing or unreadable, so a first run looks like an
	 * empty store. The cast is unchecked and relies on the file holding what saveList wrote.
	 */
	public static List<Contact> loadList(Context context)
	{
		List<Contact> contacts = new ArrayList<>();
		try
		{
			FileInputStream fis = context.getApplicationContext().openFileInput(FILENAME);
			ObjectInputStream is = new ObjectInputStream(fis);
			contacts = (List<Contact>) is.readObject();
			is.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		return contacts;
	}

	/**
	 * Same as saveList, for the UserContacts file. SuggestedUser is an inner class, so each
	 * element is written together with its enclosing Contact instance, which works because Contact
	 * is Serializable too.
	 */
	public static boolean saveUserList(Context context, List<SuggestedUser> contacts)
	{
		boolean saved = false;
		try
		{
			FileOutputStream fos = context.getApplicationContext().openFileOutput(USERFILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(contacts);
			os.close();
			saved = true;
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return saved;
	}


	/**
	 * Counterpart of loadList for the UserContacts file, with the same empty-list fallback.
	 */
	public static List<SuggestedUser> loadUserList(Context context)
	{
		List<SuggestedUser> contacts = new ArrayList<>();
		try
		{
			FileInputStream fis = context.getApplicationContext().openFileInput(USERFILENAME);
			ObjectInputStream is = new ObjectInputStream(fis);
			contacts = (List<SuggestedUser>) is.readObject();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return contacts;
	}

	/**
	 * Merges phone contacts into the stored list and saves it. Stored entries keep their place and
	 * are all reset to SUGGESTED_NONE_ELDEREX, new phone entries are appended, and entries no
	 * longer on the phone stay.
	 */
	public static List<Contact> checkForNewContacts(Context context)
	{
		List<Contact> contacts = loadList(context);

		if (contacts == null)
		{
			contacts = new ArrayList<>();
		}

		List<Contact> phoneContacts = GetContactsFromPhone(context, false);

		//Create a tempory list
		List<Contact> tempCont = new ArrayList<>(contacts);

		//Reset the suggestion state of the known contacts
		for (int i = 0; i < tempCont.size(); i++)
		{
			// The copy is shallow, so this resets the same objects held in contacts, and the saved
			// list gets the reset states.
			tempCont.get(i).isSuggested = SUGGESTED_NONE_ELDEREX;
		}

		//..and add only those that are not in that match
		for (int i = 0; i < phoneContacts.size(); i++)
		{
			// contains checks only the snapshot taken before appending, using equals on name,
			// numbers and emails, so changing any of these makes the phone entry count as new.
			Contact contact = phoneContacts.get(i);

			if (!tempCont.contains(contact))
			{
				contacts.add(contact);
			}
		}

		//Save the new Contact list
		saveList(context, contacts);

		return contacts;
	}

	/**
	 * Returns the contacts still marked SUGGESTED_NONE_ELDEREX and saves the list unchanged.
	 */
	public static List<Contact> getNewContacts(Context context,List<Contact> contacts)
	{
		List<Contact> newContacts = new ArrayList<>();
		Contact c;

		for (int i = 0; i < contacts.size(); i++)
		{
			c = contacts.get(i);

			if (c.isSuggested == SUGGESTED_NONE_ELDEREX)
			{
				//Not Elderex app user..
				newContacts.add(c);
			}
		}

		//Save the new Contact list
		saveList(context, contacts);

		return newContacts;
	}

	/**
	 * Returns up to NEWSUGGESTIONCOUNT users: first those already SUGGESTED_SUGGESTING, in list
	 * order, then SUGGESTED_NEW ones, which are switched to SUGGESTED_SUGGESTING and saved.
	 * Example: 7 suggesting and 5 new return all 7 plus the first 3 new, and the other 2 stay new
	 * for a later call. Once 10 or more are suggesting, no new user is promoted.
	 */
	public static List<SuggestedUser> getNewSuggestedUsers(Context context,List<SuggestedUser> contacts)
	{
		List<Contact.SuggestedUser> newContacts = new ArrayList<>();
		Contact.SuggestedUser c;

		for (int i = 0; i < contacts.size() && newContacts.size() < NEWSUGGESTIONCOUNT; i++)
		{
			c = contacts.get(i);

			if (c.isSuggested == SUGGESTED_SUGGESTING)
			{
				newContacts.add(c);
			}
		}

		for (int i = 0; i < contacts.size() && newContacts.size() < NEWSUGGESTIONCOUNT; i++)
		{
			if (contacts.get(i).isSuggested == SUGGESTED_NEW)
			{
				contacts.get(i).isSuggested = SUGGESTED_SUGGESTING;
				newContacts.add(contacts.get(i));
			}
		}

		//Save the new Contact list
		saveUserList(context, contacts);

		return newContacts;
	}

	/**
	 * Users already followed are not counted as unseen.
	 */
	public static int getUnseenCount(List<SuggestedUser> contacts)
	{
		int unSeenCount = 0;
		for(int i = 0;i<contacts.size();i++)if(contacts.get(i).isSuggested == SUGGESTED_SUGGESTING && !contacts.get(i).Follow)unSeenCount++;
		return unSeenCount;
	}

	/**
	 * Asks the server which of the contacts' numbers belong to users. Users not loaded yet join
	 * the loaded users as SUGGESTED_NEW, and the list is saved.
	 */
	public static void findUsers(final Context context, List<Contact> contacts)
	{
		String phones = "";
		// Numbers of all contacts are joined with commas, and with no numbers at all no request is
		// made.
		for (Contact c : contacts)
			for (String number : c.Numbers)
				phones += (phones.isEmpty() ? "" : ",") + number;
		if (phones.isEmpty()) return;

		new RestAPI().Get_People(phones, new APIListener()
		{
			@Override
			public void APICallback(RResponse responce)
			{
				// On an error response nothing is saved and the fragment is not notified.
				if (responce.Error != ResponceError.NoError) return;
				try
				{
					JSONArray array = new JSONArray(responce.Responce);
					for (int i = 0; i < array.length(); i++)
					{
						// SuggestedUser is a non-static inner class, so a throwaway Contact serves
						// as its enclosing instance.
						SuggestedUser u = User.jsonToUser(array.getJSONObject(i), new Contact().new SuggestedUser());
						u.isSuggested = SUGGESTED_NEW;
						// contains uses the new user's equals, which matches by userid, so a user
						// already loaded keeps its earlier isSuggested state instead of going back
						// to SUGGESTED_NEW.
						if (!UserData.getLoadedUsers().contains(u)) UserData.getLoadedUsers().add(u);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Also reached after a JSON error, so users parsed before the bad entry are saved
				// and the fragment is still notified.
				saveUserList(context, UserData.getLoadedUsers());
				if (MoreFragment.instance != null) MoreFragment.instance.usersLoaded();
			}
		});
	}

	/**
	 * An app user found through the contacts, with its own suggestion state; findUsers sets it to
	 * SUGGESTED_NEW.
	 */
	public class SuggestedUser extends User implements Serializable
	{
		public int isSuggested = SUGGESTED_NONE_ELDEREX;

		@Override
		public boolean equals(Object o)
		{
			// Two users are equal when their userid values are equal or both null. A SuggestedUser
			// argument also passes the User branch with the same result, so any User with the same
			// id matches, and other types never do.
			boolean same = false;
			if(o != null && o instanceof SuggestedUser)
			{
				if(userid == null ? ((SuggestedUser) o).userid == null : userid.equals(((SuggestedUser) o).userid))
				{
					same = true;
				}
				else
				{
					same = false;
				}
			}
			if(o != null && o instanceof User)
			{
				if(userid == null ? ((User) o).userid == null : userid.equals(((User) o).userid))
				{
					same = true;
				}
				else
				{
					same = false;
				}
			}
			return same;
		}
	}
}
