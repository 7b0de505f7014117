/*
 * Keeps an in-memory list of crumbs fetched from the REST API and shown through a CrumbAdapter in
 * a pull-to-refresh list, fetching both the newest items and further pages. Both fetch paths share
 * one downloading flag, so only one request runs at a time and later calls return until the
 * callback clears it. The lastnewcheck timestamp, set after each new-items response, drives the
 * five-minute timing that requiresNewCheck and checkNext report. Each callback ends the list's
 * refresh animation and shows or hides the empty-state view depending on whether the list is
 * empty.
 */
package com.elderex.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderex.adapters.CrumbAdapter;
import com.elderex.android.R;
import com.elderex.library.APIListener;
import com.elderex.library.Crumb;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.User;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrumbHelper implements CrumbAdapter.MoreListener {
    /**
     * Number of crumbs requested per call by both fetch paths.
     */
    private final int CRUMBFETCHCOUNT = 10;
    /**
     * Five minutes in milliseconds (300000), the interval between checks for new crumbs.
     */
    private final int TIMERTICK = 1000 * 60 * 5;
    /**
     * Base count and cap (MAXNEWCRUMBFETCHCOUNT below) used by crumbsToGet.
     */
    private final int NEWCRUMBFETCHCOUNT = 10;
    private final int MAXNEWCRUMBFETCHCOUNT = 20;
    private View root;
    /**
     * Set to the list size after each successful fetch and lowered when a user's crumbs are
     * removed.
     */
    private int Offset = 0;
    private PullToRefreshListView listView;
    private CrumbAdapter crumbAdapter;
    private List<Crumb> crumbs;
    /**
     * Millisecond timestamp of the last new-items response, success or failure; a value of 0 makes
     * a check due at once.
     */
    private long lastnewcheck = 0;
    private User user;
    /**
     * Set before a request and cleared at the end of its callback in both branches.
     */
    private boolean downloading = false;

    public CrumbHelper(long lastnewcheck, int offset, Context context, View root, PullToRefreshListView mCrumbList, User user) {
        this.root = root;
        this.lastnewcheck = lastnewcheck;
        this.Offset = offset;
        this.listView = mCrumbList;
        this.crumbs = new ArrayList<Crumb>();
        this.crumbAdapter = new CrumbAdapter(context, this.crumbs);
        this.user = user;
        // Registers this helper so the adapter's more row reaches morePressed.
        this.crumbAdapter.setMoreListener(this);
    }

    public CrumbAdapter getAdapter() {
        return this.crumbAdapter;
    }

    public boolean requiresNewCheck() {
        return (System.currentTimeMillis() - lastnewcheck) >= TIMERTICK;
    }

    public int checkNext() {
        // Milliseconds until the next check, or 1 when one is due; with two minutes elapsed this
        // gives 300000 - 120000 = 180000.
        return requiresNewCheck() ? 1 : (TIMERTICK - (int) (System.currentTimeMillis() - lastnewcheck));
    }

    private int crumbsToGet() {
        // More than ten minutes since the last check gives 20; otherwise whole five-minute ticks
        // times 10, at least 10, so seven minutes gives 1 tick and 10 crumbs.
        return (System.currentTimeMillis() - lastnewcheck) > (TIMERTICK * 2) ? MAXNEWCRUMBFETCHCOUNT : Math.max(NEWCRUMBFETCHCOUNT, (int) (System.currentTimeMillis() - lastnewcheck) / TIMERTICK * NEWCRUMBFETCHCOUNT);
    }

    public void makeAllVisible() {
        // Reveals every real crumb, including ones fetched hidden by a check-only pass, while
        // placeholders with the EMPTY id stay hidden.
        for (Crumb c : crumbs) c.Hidden = (c.CrumbId.equals(Crumb.EMPTY));
        crumbAdapter.notifyDataSetChanged();
    }

    public void getNewCrumbs(boolean checkOnly) {
        // Clears the adapter's hide-more state, then fetches from the top of the list.
        crumbAdapter.setHideMore(false);
        getNewCrumbs(0, checkOnly);
    }

    public void removeUserCrembs(String userid) {
        int countremoved = 0;
        // After a removal j is stepped back so the element that shifted into index j is also
        // tested; otherwise two adjacent matches would leave the second one in place.
        for (int j = 0; j < crumbs.size(); j++) {
            Crumb c1 = crumbs.get(j);
            if (userid.equals(c1.UserId)) {
                crumbs.remove(j);
                j--;
                countremoved++;
            }
        }
        // Lowers Offset by the number removed so it matches the shorter list.
        Offset -= countremoved;
        crumbAdapter.notifyDataSetChanged();
    }

    public void getNewCrumbs(final int offsetDelta, final boolean checkOnly) {
        // Offsets above 20 are ignored without any request.
        if (offsetDelta > 20) return;

        // A non-check call reveals hidden crumbs even if a download is running and the call then
        // returns.
        if (!checkOnly)
            makeAllVisible();

        if (downloading)
            return;
        downloading = true;

        String GUIDEKEY = "GUIDE_";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(crumbAdapter.getContext());
        // The guide dialog is currently always treated as already shown
        boolean hasBeenShown = true || !sp.getBoolean(GUIDEKEY, false);
        if (!hasBeenShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.crumbAdapter.getContext())
                    .setTitle(R.string.welcome).setMessage(R.string.guide_info)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(GUIDEKEY,true);
            editor.commit();
        }

        RestAPI api = new RestAPI(crumbAdapter.getContext());
        // Requests CRUMBFETCHCOUNT crumbs starting at offsetDelta; the callback below handles both
        // success and failure.
        api.Get_Crumb(
                user,
                offsetDelta,
                CRUMBFETCHCOUNT,
                new APIListener() {
                    @Override
                    public void APICallback(RResponse responce) {
                        if (responce.Error == ResponceError.NoError) {
                            List<Crumb> newlist = new ArrayList<Crumb>();
                            try {
                                JSONArray r = new JSONArray(responce.Responce);

                                for (int i = 0; i < r.length(); i++) {
                                    try {
                                        Crumb c = Crumb.jsonToCrumb(((JSONObject) r.get(i)));
                                        // Crumbs whose CrumbId is already listed are skipped; in
                                        // check-only mode new ones are added hidden until
                                        // makeAllVisible runs.
                                        if (!containsCrumb(c, crumbs)) {
                                            c.Hidden = checkOnly;
                                            newlist.add(c);
                                        }
                                    } catch (Exception e) {
                                        // An element that fails to parse becomes a hidden
                                        // placeholder with the EMPTY id, which makeAllVisible
                                        // keeps hidden.
                                        Crumb placeholder = new Crumb();
                                        placeholder.CrumbId = Crumb.EMPTY;
                                        placeholder.Hidden = true;
                                        newlist.add(placeholder);
                                    }
                                }

                            } catch (JSONException e) {
                                // If the body is not a JSON array, newlist stays empty and the
                                // list is unchanged, but the timestamp and refresh handling below
                                // still run.
                                e.printStackTrace();
                            }
                            if (newlist.size() > 0) {
                                // Inserted at offsetDelta and then the whole list is re-sorted, so
                                // the final order depends only on TimeStamp.
                                crumbs.addAll(offsetDelta, newlist);
                                Collections.sort(crumbs, new Comparator<Crumb>() {
                                    @Override
                                    public int compare(Crumb c1, Crumb c2) {
                                        // Comparing c2 to c1 sorts newest first.
                                        return c2.TimeStamp.compareTo(c1.TimeStamp);
                                    }
                                });
                                Offset = crumbs.size();
                                crumbAdapter.notifyDataSetChanged();
                            }
                            setNoContent(root, crumbs.size() == 0, Generator.EMPTYVIEW_DEFAULT, Generator.EMPTYVIEW_DEFAULT, Generator.EMPTYVIEW_DEFAULT);
                            lastnewcheck = System.currentTimeMillis();
                            listView.onRefreshComplete();
                        } else {
                            // A failed call still stamps lastnewcheck, so the next check waits a
                            // full five minutes.
                            lastnewcheck = System.currentTimeMillis();
                            listView.onRefreshComplete();
                            // Shows a warning image and a no-connection header with the footer
                            // hidden, but only when the list is empty.
                            setNoContent(root, crumbs.size() == 0, R.drawable.ic_alerts_and_states_warning, R.string.no_connection, Generator.EMPTYVIEW_HIDE);
                        }
                        downloading = false;
                    }
                });
    }

    /**
     * Linear scan comparing CrumbId, so each new-items response costs list size times response
     * size comparisons.
     */
    public boolean containsCrumb(Crumb c, List<Crumb> cc) {
        boolean exists = false;
        for (Crumb cc1 : cc) {
            if (cc1.CrumbId.equals(c.CrumbId)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    public void GetMoreCrumbs() {
        crumbAdapter.setHideMore(false);
        // Continues from the count of crumbs held now; rows the adapter removed no longer count.
        Offset = crumbs.size();
        getMoreCrumbs(Offset, CRUMBFETCHCOUNT);
    }

    public void getMoreCrumbs(int offset, int count) {
        // A count below 1 or a running download returns without a request.
        if (count < 1 || downloading)
            return;
        downloading = true;
        RestAPI api = new RestAPI(crumbAdapter.getContext());
        api.Get_Crumb(
                user,
                offset,
                count,
                new APIListener() {
                    @Override
                    public void APICallback(RResponse responce) {
                        if (responce.Error == ResponceError.NoError) {
                            List<Crumb> c = new ArrayList<Crumb>();
                            try {
                                JSONArray r = new JSONArray(responce.Responce);
                                int startoffset = 0;
                                // Find where the first returned crumb already sits in the list
                                if (r.length() > 0 && crumbs.size() > 0) {
                                    Crumb child = Crumb.jsonToCrumb(((JSONObject) r.get(0)));
                                    for (; startoffset < crumbs.size(); startoffset++) {
                                        if (child.CrumbId.equals(crumbs.get(startoffset).CrumbId))
                                            break;
                                    }
                                }
                                // If the first returned crumb sits at index s, the last size - s
                                // returned entries are taken as already listed and skipped; with
                                // 25 crumbs and s = 20 parsing starts at i = 5, and if it is not
                                // found s equals the size so parsing starts at 0.
                                for (int i = crumbs.size() - startoffset; i < r.length(); i++) {
                                    try {
                                        Crumb c1 = Crumb.jsonToCrumb(((JSONObject) r.get(i)));
                                        c.add(c1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Crumb c1 = new Crumb();
                                        c1.CrumbId = Crumb.EMPTY;
                                        c1.Hidden = true;
                                        c.add(c1);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not a JSON array appends a single hidden
                                // placeholder.
                                Crumb c1 = new Crumb();
                                c1.CrumbId = Crumb.EMPTY;
                                c1.Hidden = true;
                                c.add(c1);
                            }
                            // Appended at the end without sorting or a duplicate check, unlike the
                            // new-items path.
                            crumbs.addAll(c);
                            Offset = crumbs.size();
                            crumbAdapter.notifyDataSetChanged();
                            setNoContent(root, crumbs.size() == 0, Generator.EMPTYVIEW_DEFAULT, Generator.EMPTYVIEW_DEFAULT, Generator.EMPTYVIEW_DEFAULT);
                            listView.onRefreshComplete();
                        } else {
                            // A failure leaves Offset and the list unchanged and shows the
                            // no-connection state only when the list is empty.
                            setNoContent(root, crumbs.size() == 0, R.drawable.ic_alerts_and_states_warning, R.string.no_connection, Generator.EMPTYVIEW_HIDE);
                            listView.onRefreshComplete();
                        }
                        downloading = false;
                    }
                });
    }

    /**
     * Fills the empty-state view under v; an image, header or footer argument below 0 leaves that
     * view's current content, and the container is shown only when show is true.
     */
    private void setNoContent(View v, boolean show, int image, int header, int footer) {
        RelativeLayout rl = (RelativeLayout) v.findViewById(android.R.id.empty);
        TextView tvh = (TextView) v.findViewById(R.id.tv_no_content_header);
        TextView tvf = (TextView) v.findViewById(R.id.tv_no_content_footer);
        ImageView siv = (ImageView) v.findViewById(R.id.siv_no_content_image);

        if (image > -1) siv.setImageResource(image);
        if (header > -1) tvh.setText(header);
        if (footer > -1) tvf.setText(footer);

        // The footer is hidden only when footer equals EMPTYVIEW_HIDE.
        tvf.setVisibility((footer != Generator.EMPTYVIEW_HIDE) ? View.VISIBLE : View.GONE);
        rl.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void morePressed() {
        // Triggered by the adapter's more row; pages on from the current list size.
        GetMoreCrumbs();
    }
}
