/*
 * Shows the user's bookings in a list. While the activity is in the foreground it refreshes them
 * from the server every five seconds, and it merges each reply with a booking history saved on the
 * device. The listener built in onCreate handles every reply: it merges the saved entries in,
 * rewrites the history, sorts the list newest first and rebuilds the adapter. A long press offers
 * to remove a row, cancel the booking, or cancel it and reopen the booking form; an options entry
 * hides all past or cancelled bookings. RecentBooks keeps the history as one delimited string in
 * private preferences, and its load must run before buildList or save will do anything.
 */
package com.elderex.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elderex.adapters.BookingAdapter;
import com.elderex.library.APIListener;
import com.elderex.library.Booking;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.UserData;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;
import com.elderex.tools.Generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class BookingsActivity extends FragmentActivity{


    //region  - KEYS

    public static String KEY_LOCATION = "LOCATIONPB";
    public static String KEY_USERID = "USERIDPB";
    public static String KEY_SEARCHTYPE = "SEARCHTYPE";

    public static int SEARCHTYPE_LOCATION = 1;
    public static int SEARCHTYPE_USER = 2;

    /**
     * Set true in onResume and false in onPause, so it reads true only while an instance of this
     * activity is in the foreground; being static, it is shared by all instances.
     */
    public static boolean active = false;

    //endregion

    private static final int MENU_REMOVE = 123;
    private static final int MENU_CANCEL = 124;
    private static final int MENU_MODIFY = 125;
    /**
     * Id of the options-menu entry added in onCreateOptionsMenu; the three MENU_ ids above are
     * context-menu entries.
     */
    private static final int CLEARBOOKING = 523;

    //Progress
    private ProgressDialog dlg;

    private BookingAdapter mAdapter;
    private ListView mlistView;
    private ImageButton mKeyClear;

    /**
     * Set in onCreateContextMenu from the long-pressed row and reset to null at the end of
     * onContextItemSelected, so it holds a value only between opening the menu and choosing an
     * item.
     */
    private Booking selectedBooking;

    /**
     * Built once in onCreate and passed to every timer poll, so onResume relies on onCreate having
     * run first.
     */
    private APIListener mGetBookingListener;

    /**
     * Static so that clearOfflineBookings can stop polling without an instance; each onResume
     * cancels the old timer and replaces it.
     */
    private static Timer refresher;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the same fade in finish, so entering and leaving both fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.layout_listview);

        getActionBar().setDisplayHomeAsUpEnabled(true);


        // The status bar tint is applied only on KitKat and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager mTint = new SystemBarTintManager(this);
            mTint.setStatusBarTintEnabled(true);
            mTint.setStatusBarTintColor(getResources().getColor(R.color.neebbletheme_color));
        }

        getActionBar().setIcon(R.drawable.ic_squirrel_light);

        mlistView = (ListView) findViewById(R.id.lv_transfers);
        getActionBar().setTitle(R.string.bookings);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        final BookingsActivity activity = this;


        final View root = getWindow().getDecorView().findViewById(android.R.id.content);
        // Shows the loading state until the first server reply; the listener turns it off on
        // success and on error alike.
        Generator.setContentLoading(root, true);

        // The list is first filled from the cached offline bookings, so rows can appear before the
        // first poll returns.
        mlistView.setAdapter(mAdapter = new BookingAdapter(this, UserData.getOfflineData().bookings));

        mGetBookingListener = new APIListener()
        {
            @Override
            public void APICallback(RResponse responce)
            {
                if (activity != null) {
                    // Holding the activity's lock makes callbacks that take it run one at a time,
                    // so two overlapping poll replies cannot interleave their rebuilds of the list
                    // and the saved history.
                    synchronized (BookingsActivity.this) {
                        Generator.setContentLoading(root, false);
                        if (responce.Error == ResponceError.NoError) {
                            List<Booking> bookings = ResponceInter.RetrieveBookings(responce);

                            // The same list object is cached, so the entries appended and the sort
                            // done below also show up in the offline data.
                            UserData.getOfflineData().bookings = bookings;

                            RecentBooks books = new RecentBooks();
                            books.load(getBaseContext());


                            // Matching uses indexOf, which relies on Booking's equals. A matched
                            // server entry keeps the server's data but takes the saved ignore
                            // flag. An unmatched saved entry is appended, with State set to -2 if
                            // it was cancelled. Entries that fail to parse are skipped silently.
                            for (String s : books.getRecents()) {
                                try {
                                    Booking b = new Gson().fromJson(s, Booking.class);
                                    int index = bookings.indexOf(b);
                                    if (index > -1) {
                                        bookings.get(index).ignore = b.ignore;
                                    } else {
                                        if(b.isCancelled){
                                            b.State = -2;
                                        }
                                        bookings.add(b);
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // The history is then replaced wholesale by the merged list. Saved
                            // bookings the server no longer returns therefore survive, and save
                            // drops entries that share a getUniqueBookingID.
                            books.clear(getBaseContext());
                            for(Booking booking : bookings){
                                books.addToList(new Gson().toJson(booking));
                            }
                            books.save(getBaseContext());

                            // byDate orders newest first, so upcoming bookings lead and old ones
                            // trail.
                            Collections.sort(bookings, byDate);

                            // A new adapter is made on every reply instead of updating the old
                            // one, so mAdapter always refers to the latest list.
                            mlistView.setAdapter(mAdapter = new BookingAdapter(BookingsActivity.this, bookings));

                            // The context menu is registered only once, on the first successful
                            // reply, so long presses do nothing before data has loaded.
                            if (isFirst) {
                                registerForContextMenu(mlistView);
                            } else {

                                mlistView.setEnabled(true);
                            }

                            isFirst = false;

                            Generator.setNoContent(root, mlistView, Generator.EMPTYVIEW_HIDE, R.string.no_bookings, Generator.EMPTYVIEW_HIDE);
                        } else {

                            // On failure the list keeps whatever adapter it already had; only the
                            // empty view shows the warning icon and the no-connection text.
                            Generator.setNoContent(root, mlistView, R.drawable.ic_alerts_and_states_warning, R.string.no_connection,Generator.EMPTYVIEW_HIDE);
                        }

                        // The title becomes the label, a space, and the adapter's current count
                        // plus a trailing space in the theme colour; with a count of 3 the text
                        // reads "Bookings 3 " with "3 " coloured. If mAdapter were null the count
                        // shown would be "0".
                        String title = getString(R.string.bookings);
                        String currentCount = "0";

                        if(mAdapter != null)
                        {
                            currentCount = String.valueOf(mAdapter.getCurrentCount());
                        }

                        SpannableString sp = new SpannableString(title);
                        SpannableString rc = new SpannableString(currentCount+" ");
                        rc.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellowtheme)), 0, rc.length(), 0);

                        getActionBar().setTitle(TextUtils.concat(sp, " ", rc));
                    }
                }
            }
        };
    }


    /**
     * True until the first successful poll reply; read and cleared by the listener built in
     * onCreate.
     */
    private boolean isFirst = true;

    @Override
    protected void onResume()
    {
        super.onResume();
        active = true;
        // Cancelling the previous timer first keeps a single poller running even if onResume runs
        // again without a matching onPause.
        if(refresher != null)
            refresher.cancel();

        refresher = new Timer();

        // A delay of 0 and a period of 5000 ms means one poll right away and then one every five
        // seconds on the Timer's own thread, each with a new RestAPI; the reply goes to
        // mGetBookingListener.
        refresher.schedule(new TimerTask() {
            public void run() {
                new RestAPI(BookingsActivity.this).Get_Bookings(UserData.getUser(), mGetBookingListener);
            }
        }, 0, 5000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = false;

        // Polling stops here. A fresh, unscheduled Timer is left in the field, and the next
        // onResume cancels and replaces it.
        if(refresher != null)
            refresher.cancel();

        refresher = new Timer();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(mlistView.getId() == v.getId() )
        {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The row's object in the adapter is the same Booking the menu actions later change,
            // so changing it shows up in the list after notifyDataSetChanged.
            Booking booking = (Booking) mlistView.getItemAtPosition(acmi.position);
            selectedBooking = booking;

            // The calendar starts from now and only the date, hour and minute are overwritten, so
            // its seconds and milliseconds are those of the current time, unlike getDate.
            Calendar c = Calendar.getInstance();

            //month goes from 0-11
            c.set(Calendar.MONTH, booking.Month);
            c.set(Calendar.YEAR,booking.Year);
            c.set(Calendar.DAY_OF_MONTH,booking.Day);
            c.set(Calendar.HOUR_OF_DAY,booking.getHour());
            c.set(Calendar.MINUTE,booking.getMinute());

            Date date = c.getTime();

            boolean isOld = date.before(Calendar.getInstance().getTime());

            // A past booking can only be removed. An upcoming one gets cancel when State is 0 or
            // more, otherwise remove, plus change in both cases; an upcoming booking with State -2
            // therefore shows remove and change.
            if(isOld)
            {
                menu.add(0, MENU_REMOVE, 0, Text.t(this,R.string.remove_booking_from_history));
            }
            else
            {
                if(booking.State > -1) {
                    menu.add(0, MENU_CANCEL, 0, Text.t(this,R.string.cancel_booking));
                }
                else{
                    menu.add(0, MENU_REMOVE, 0, Text.t(this,R.string.remove_booking_from_history));
                }

                menu.add(0, MENU_MODIFY, 0, Text.t(this,R.string.change_booking));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position is used only by the remove action, to drop that row from the adapter's
        // list.
        final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Captured as final so that the asynchronous callbacks below still reach the booking after
        // selectedBooking is reset at the end of this method.
        final Booking b = selectedBooking;
        if(b == null)
        {
            if(item.getItemId() == MENU_REMOVE)
            {
                Toast.makeText(getApplicationContext(), R.string.cannot_cancel_booking_at_this_time, Toast.LENGTH_SHORT);
            }
            else if(item.getItemId() == MENU_MODIFY)
            {
                Toast.makeText(getApplicationContext(), R.string.cannot_change_booking_at_this_time, Toast.LENGTH_SHORT);
            }
            else if(item.getItemId() == MENU_REMOVE)
            {
                Toast.makeText(getApplicationContext(), R.string.cannot_remove_booking_at_this_time, Toast.LENGTH_SHORT);
            }
        }

        switch (item.getItemId())
        {
            case MENU_REMOVE:
                // Removal is local only. The ignore flag is written into the saved entry with the
                // same BookingID and RestaurantID, and the poll listener copies that flag back
                // onto the server's copy on later refreshes.
                b.ignore = true;
                RecentBooks books = new RecentBooks();
                books.load(getBaseContext());

                // getRecents is read on each pass because set replaces the array. The history is
                // saved only when a matching entry is found; otherwise nothing is written.
                for(int i = 0; i < books.getRecents().length; i++){
                    Booking booking = new Gson().fromJson(books.getRecents()[i], Booking.class);
                    if(booking != null) {
                        if (b.BookingID == booking.BookingID && b.RestaurantID.equals(booking.RestaurantID)) {
                            books.set(i, new Gson().toJson(b));
                            books.save(getBaseContext());
                            break;
                        }
                    }
                }

                // Removes by the long-pressed position in the adapter's own list, so the row
                // disappears without waiting for a poll.
                mAdapter.bookings.remove(acmi.position);
                mAdapter.notifyDataSetChanged();
                break;
            case MENU_CANCEL:
                // On success the booking is marked cancelled (State -2 and isCancelled), its saved
                // entry is rewritten, and the list is redrawn; on any error a toast is shown and
                // nothing changes.
                new RestAPI(this).Cancel_Booking(UserData.getUser(), b,  new APIListener()
                {
                    @Override
                    public void APICallback(RResponse responce)
                    {
                        if(responce.Error == ResponceError.NoError)
                        {
                            b.State = -2;
                            b.isCancelled = true;

                            RecentBooks books = new RecentBooks();
                            books.load(getBaseContext());

                            for(int i = 0; i < books.getRecents().length; i++){
                                Booking booking = new Gson().fromJson(books.getRecents()[i], Booking.class);
                                if(b.BookingID == booking.BookingID && b.RestaurantID.equals(booking.RestaurantID)){
                                    books.set(i,new Gson().toJson(b));
                                    books.save(getBaseContext());
                                    break;
                                }
                            }

                            mAdapter.notifyDataSetChanged();
                            return;
                        }

                        Toast.makeText(BookingsActivity.this, R.string.cannot_cancel_booking_at_this_time,Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case MENU_MODIFY:
                // Used after a booking is cancelled. It parses the first element of the reply's
                // JSON array into a Place and hands it to BookingFormActivity through its static
                // restaurant field, since the bundle carries nothing. The progress dialog is
                // dismissed on success, on a parse failure and on a server error.
                final APIListener goToBooking = new APIListener() {
                    @Override
                    public void APICallback(RResponse responce)
                    {
                        if (responce.Error == ResponceError.NoError)
                        {
                            try {
                                Place place = Place.jsonToPlace((new JSONArray(responce.Responce)).getJSONObject(0));
                                Intent intent = new Intent(BookingsActivity.this, BookingFormActivity.class);
                                Bundle bundle = new Bundle();

                                BookingFormActivity.restaurant = place;
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(BookingsActivity.this, R.string.cannot_get_restaurant_at_this_time, Toast.LENGTH_SHORT).show();
                            }

                            if (dlg != null) {
                                dlg.dismiss();
                            }
                        }
                        else {
                            Toast.makeText(BookingsActivity.this, R.string.cannot_get_restaurant_at_this_time, Toast.LENGTH_SHORT).show();
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                        }
                    }
                };

                // Changing a booking works as cancel-then-rebook, so the user is warned and must
                // confirm before anything is sent.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setPositiveButton(R.string.change_booking, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A booking that is already cancelled skips the cancel call and
                                // goes straight to fetching its restaurant; the message changes
                                // only if a progress dialog already exists from an earlier step.
                                if(b.isCancelled)
                                {
                                    if (dlg != null)
                                        dlg.setMessage(Text.t(BookingsActivity.this, R.string.fetching_restaurant) + "...");

                                    new RestAPI(BookingsActivity.this).Get_Restaurant(b.RestaurantID, goToBooking);
                                }
                                else
                                {
                                    // Otherwise a progress dialog is shown, the booking is
                                    // cancelled, and only on success is the restaurant fetched,
                                    // with the same dialog kept open and its message changed.
                                    dlg = ProgressDialog.show(BookingsActivity.this, "", Text.t(BookingsActivity.this, R.string.cancelling_booking) + "...", true);

                                    new RestAPI(BookingsActivity.this).Cancel_Booking(UserData.getUser(), b, new APIListener() {
                                        @Override
                                        public void APICallback(RResponse responce) {
                                            if (responce.Error == ResponceError.NoError) {
                                                b.State = -2;
                                                b.isCancelled = true;

                                                RecentBooks books = new RecentBooks();
                                                books.load(getBaseContext());

                                                for (int i = 0; i < books.getRecents().length; i++) {
                                                    Booking booking = new Gson().fromJson(books.getRecents()[i], Booking.class);
                                                    if (b.BookingID == booking.BookingID && b.RestaurantID.equals(booking.RestaurantID)) {
                                                        books.set(i, new Gson().toJson(b));
                                                        books.save(getBaseContext());
                                                        break;
                                                    }
                                                }

                                                mAdapter.notifyDataSetChanged();

                                                if (dlg != null)
                                                    dlg.setMessage(Text.t(BookingsActivity.this, R.string.fetching_restaurant) + "...");

                                                new RestAPI(BookingsActivity.this).Get_Restaurant(b.RestaurantID, goToBooking);
                                                return;
                                            } else {
                                                if (dlg != null) {
                                                    dlg.dismiss();
                                                }
                                                Toast.makeText(BookingsActivity.this, R.string.cannot_cancel_booking_at_this_time, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setMessage(R.string.modify_booking_warning)
                        .show();
                break;
        }

        // Cleared after every choice, whether or not an action ran.
        selectedBooking = null;
        return super.onContextItemSelected(item);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The clear-history entry is added in code after inflating the home menu, with order 1.
        getMenuInflater().inflate(R.menu.home, menu);
        menu.add(0,CLEARBOOKING,1, Text.t(this,R.string.clear_booking_history));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case CLEARBOOKING:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.this_will_delete_all_items_in_your_history)
                        .setPositiveButton(Text.t(BookingsActivity.this,R.string.clear_booking_history), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {


                                RecentBooks books = new RecentBooks();
                                books.load(getBaseContext());

                                // Iterating over a copy lets the loop remove items from
                                // mAdapter.bookings without a ConcurrentModificationException.
                                List<Booking> list = new ArrayList<Booking>(mAdapter.bookings);

                                for(Booking b : list){
                                    Calendar c = Calendar.getInstance();

                                    //month goes from 0-11
                                    c.set(Calendar.MONTH, b.Month);
                                    c.set(Calendar.YEAR,b.Year);
                                    c.set(Calendar.DAY_OF_MONTH,b.Day);
                                    c.set(Calendar.HOUR_OF_DAY,b.getHour());
                                    c.set(Calendar.MINUTE,b.getMinute());
                                    Date date = c.getTime();

                                    // Here any negative State also counts as old, so a cancelled
                                    // future booking with State -2 is cleared too, whereas the
                                    // context menu offers removal only for past bookings or
                                    // upcoming ones with a negative State.
                                    boolean isOld = date.before(Calendar.getInstance().getTime()) || b.State < 0;

                                    if(isOld)
                                    {
                                        b.ignore = true;
                                        // Saved entries are matched by BookingID alone here, while
                                        // the context-menu paths also compare RestaurantID.
                                        for(int i1 = 0; i1 < books.getRecents().length; i1++){
                                            Booking booking = new Gson().fromJson(books.getRecents()[i1], Booking.class);
                                            if(b.BookingID == booking.BookingID)
                                            {
                                                books.set(i1, new Gson().toJson(b));
                                                break;
                                            }
                                        }


                                        mAdapter.bookings.remove(b);
                                    }
                                }

                                // The history is written once after all matching entries have been
                                // flagged.
                                books.save(getBaseContext());

                                mAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(Text.t(BookingsActivity.this,R.string.cancel), null)
                        .create()
                        .show();
        }
        // The home item returns true early; every other item, including the clear entry after its
        // dialog opens, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Network and Utils

    private boolean internetConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo1 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // True when either the Wi-Fi or the mobile network reports a connection.
        return networkInfo1.isConnected() || networkInfo2.isConnected();
    }

    //endregion

    Comparator<Booking> byDate = new Comparator<Booking>() {
        @Override
        public int compare(Booking ord1, Booking ord2) {

            // Both sides go through getDate, so bookings compare by date, hour and minute only.
            Date d1 = getDate(ord1);
            Date d2 = getDate(ord2);

            // Equal times give 0. Newer bookings sort first, so 20:00 comes before 19:30 on the
            // same day.
            return Long.compare(d2.getTime(), d1.getTime()); //descending order
        }
    };

    /**
     * Builds the booking time on the current calendar, with seconds and milliseconds at zero.
     */
    private Date getDate(Booking b)
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        //month goes from 0-11
        c.set(Calendar.MONTH, b.Month);
        c.set(Calendar.YEAR, b.Year);
        c.set(Calendar.DAY_OF_MONTH, b.Day);
        c.set(Calendar.HOUR_OF_DAY, b.getHour());
        c.set(Calendar.MINUTE, b.getMinute());

        return c.getTime();
    }



    /**
     * Stores bookings as Gson JSON strings joined by "~" under one key in a private preferences
     * file. A "~" inside an entry is saved as a JSON unicode escape, so it is not split.
     */
    public static class RecentBooks
    {


        /**
         * Separates entries in the stored string; save escapes it inside entries before joining.
         */
        private static final String splitter = "~";

        /**
         * Name of the private preferences file; KEY_RECENTLIST is the single key inside it that
         * holds the whole history.
         */
        private static final String KEY_SEARCHLIST = "SEARCHLISTKEY";
        private static final String KEY_RECENTLIST = "RECENTLISTKEY";

        private SharedPreferences sharedPref;

        /**
         * Recents List
         */
        public String[] recentList = new String[]{};

        /**
         * Set only by load; until then buildList and save do nothing and return false.
         */
        private boolean isloaded = false;

        public boolean load(Context context)
        {
            sharedPref = context.getSharedPreferences(KEY_SEARCHLIST, Context.MODE_PRIVATE);

            isloaded = true;
            return buildList();
        }

        private boolean buildList()
        {
            boolean done = false;
            if(isloaded)
            {
                // The stored string is split on "~"; for example "A~B" gives the array [A, B]. A
                // missing, empty or blank value gives an empty array and still counts as done.
                String list = sharedPref.getString(KEY_RECENTLIST,"");

                if(list == null || list.trim().isEmpty())
                {
                    recentList = new String[]{};
                    done = true;
                }
                else
                {
                    // The array is sized by the number of split pieces.
                    recentList = new String[list.split(splitter).length];

                    if(!list.isEmpty())
                    {
                        int i = 0;
                        for(String s : list.split(splitter))
                        {
                            if(s != "")
                            {
                                recentList[i++] = s;
                            }
                        }
                        done = true;
                    }
                }
            }
            return done;
        }

        public boolean save(Context context)
        {
            boolean done = false;

            if(isloaded)
            {
                ArrayList<String> list = new ArrayList<String>();
                Dictionary<String, Booking> dict = new Hashtable<String, Booking>();

                // Entries that are null, the text "null", unparseable, or repeat a
                // getUniqueBookingID already seen are dropped, and only the first of each ID is
                // kept. For example [A, A2, B], where A and A2 share an ID, is saved as "A~B".
                for(String s : recentList)
                {
                    if(s == null || s.equals("null"))
                        continue;

                    try{
                        Booking b = new Gson().fromJson(s, Booking.class);

                        if(b != null)
                        {
                            if(dict.get(b.getUniqueBookingID()) == null)
                            {
                                dict.put(b.getUniqueBookingID(),b);
                                list.add(s.replace(splitter, "\\u007e"));
                            }
                        }
                    }
                    catch(Exception ex){

                    }
                }

                // The in-memory array is replaced by the deduplicated list, so getRecents after
                // save matches what was stored.
                recentList = list.toArray(new String[list.size()]);

                String recents = TextUtils.join(splitter, list);

                try
                {
                    SharedPreferences.Editor ed = context.getSharedPreferences(KEY_SEARCHLIST, Context.MODE_PRIVATE).edit();
                    ed.putString(KEY_RECENTLIST, recents);
                    // The result is that of commit, a synchronous write; any exception leaves it
                    // false.
                    done = ed.commit();
                }
                catch (Exception ex){

                }
            }


            return done;
        }



        /**
         * Creates an empty history; load must be called before reading or saving the stored one.
         */
        public RecentBooks(){

        }

        /**
         * Removal is not supported; always returns false.
         */
        private boolean remove(String search)
        {
            return false;
        }

        /**
         * Writes an empty history and empties the array. It works without load, since buildList
         * then does nothing and the empty array already makes the result true.
         */
        public boolean clear(Context context){
            boolean done = false;
            try{
                SharedPreferences.Editor ed = context.getSharedPreferences(KEY_SEARCHLIST,Context.MODE_PRIVATE).edit();
                ed.putString(KEY_RECENTLIST,"");
                ed.commit();
                recentList = new String[0];
                buildList();
                done = recentList.length == 0;
            }
            catch(Exception ex){}

            return done;
        }

        /**
         * Changes only the in-memory array and skips strings that are exactly equal to one already
         * present; save must follow to persist. The list is one longer than recentList, so toArray
         * allocates a new array of the right size.
         */
        public void addToList(String string)
        {
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(recentList));

            if(!list.contains(string)){
                list.add(string);
                recentList = list.toArray(recentList);
            }
        }

        /**
         * Builds a new array with the entry at index replaced; an index out of range leaves an
         * unchanged copy. Nothing is persisted until save.
         */
        private void set(int index, String string){
            String[] b = new String[recentList.length];

            for(int i = 0; i < b.length; i++){
                b[i] = i == index ? string : recentList[i];
            }

            recentList = b;
        }

        /**
         * Returns the field itself, so a caller that keeps this reference will not see later set
         * or addToList calls, which replace the array.
         */
        public String[] getRecents() {
            return recentList;
        }
    }

    /**
     * Stops whichever instance's polling timer is stored in the static field and empties the saved
     * history.
     */
    public static void clearOfflineBookings(Context context){
        if(refresher != null)
            refresher.cancel();


        // clear writes an empty string under the history key without needing load.
        RecentBooks rb = new RecentBooks();
        rb.clear(context);


        rb.save(context);

        SharedPreferences sp = context.getSharedPreferences(RecentBooks.KEY_SEARCHLIST,Context.MODE_PRIVATE);
        sp.edit().putString(RecentBooks.KEY_RECENTLIST,"");
        sp.edit().commit();

    }
}
