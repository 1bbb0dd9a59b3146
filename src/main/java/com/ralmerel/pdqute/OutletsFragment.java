/*
 * Lists outlets fetched from the server and makes the tapped one the default. Each resume reloads
 * theme colours from config and calls loadData, which records the stored default outlet id,
 * fetches the list in the background and refills the adapter; getView ticks the row whose id
 * matches that stored id. Tapping a row calls selectOutLet, which asks the server to set the
 * default and, on a true status, stores the outlet's id and name and passes the outlet to
 * showFragment. Both background calls show progress until they complete and report exceptions in a
 * warning dialog.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Outlet;
import com.ralmerel.pdqute.models.Outlets;
import com.ralmerel.pdqute.models.Reply;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OutletsFragment extends FragmentExt3 {

    private ListView outletsListView;
    private List<Outlet> mData;
    private List<Outlet> mOutlets;
    private OutletsAdapter mAdapter;
    private View mRootView;
    /**
     * These defaults cover any drawing before onResume replaces them with config colours.
     */
    private int mLV_Row_AlternateColor = Color.WHITE;
    private int mTextColor = Color.BLACK;
    private int mPrimaryColor = Color.BLACK;
    private int mPrimaryColorAlpha = Color.WHITE;
    private int mSecondaryColorAlpha = Color.WHITE;
    /**
     * Re-read at the start of each loadData; getView compares it case-insensitively with each
     * outlet id to decide whether the tick shows.
     */
    private String mDefaultOutletId;

    public static OutletsFragment newInstance(Bundle args) {
        OutletsFragment frag = new OutletsFragment();
        // setArguments must be called before the fragment is attached, so it is done here, right
        // after construction.
        frag.setArguments(args);
        return frag;
    }

    public OutletsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and the list wiring are built only once; later calls return the cached view.
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_outlets, container, false);
            // add the bar
            setContent(mRootView);
            // create the view
            mData = new ArrayList<>();
            // Backed by mData, so the clear and addAll calls in loadData edit that list.
            mAdapter = new OutletsAdapter(getActivity(), inflater, R.layout.outlet_row, R.id.text, mData);
            // find the list view
            outletsListView = (ListView) mRootView.findViewById(R.id.outletsListView);
            // set the adapter
            if (outletsListView != null) {
                outletsListView.setAdapter(mAdapter);
                // The tapped row's Outlet goes straight to selectOutLet; nothing changes locally
                // until the server accepts it.
                outletsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        // handle the click
                        Outlet i = mAdapter.getItem(index);
                        selectOutLet(i);
                    }
                });
            }
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DaoConfig dao = new DaoConfig();
        // Colours load before loadData so rows filled from the result draw in the current theme.
        mLV_Row_AlternateColor = dao.getValInt("primary_color_alpha", getDatabase());
        mTextColor = dao.getValInt("body_color", getDatabase());
        mPrimaryColor = dao.getValInt("primary_color", getDatabase());
        mPrimaryColorAlpha = dao.getValInt("primary_color_alpha", getDatabase());
        mSecondaryColorAlpha = dao.getValInt("secondary_color_alpha", getDatabase());


        // load the list of outlets
        loadData();
    }


    public void loadData() {
        // show progress
        showProgress(true);
        // Read on the main thread before the task starts, so rows drawn when the result arrives
        // compare against the current default.
        mDefaultOutletId = new DaoConfig().getValS("outlet_id", getDatabase());
        Tasks.executeInBackground(getActivity(), new BackgroundWork<List<Outlet>>() {
            @Override
            public List<Outlet> doInBackground() throws Exception {
                PDQuteAppCommon app = PDQuteAppCommon.getApplication(getActivity());
                // request the outlet list
                Outlets outlets = app.getApi().list_outlets();
                // A null reply produces a null result, which onSuccess ignores, leaving the
                // previous rows on screen.
                if (outlets != null) {
                    return outlets.getOutlets();
                }
                return null;
            }
        }, new Completion<List<Outlet>>() {
            @Override
            public void onSuccess(Context context, List<Outlet> result) {
                // dismiss
                showProgress(false);
                // clear then addAll replaces all rows; ArrayAdapter notifies the list on each
                // change by default, so no explicit notify call is made.
                if (result != null) {
                    mOutlets = result;
                    // clear previous data
                    mAdapter.clear();
                    // update the data
                    mAdapter.addAll(result);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                // Progress is dismissed before the dialog so the indicator does not stay up behind
                // it.
                showProgress(false);
                Utils.showMessageDialog(getActivity(), e.getMessage(), R.string.warning, null);
            }
        });


    }

    /**
     * outlet is final so both the background work and the completion can capture it.
     */
    public void selectOutLet(final Outlet outlet) {
        showProgress(true);
        Tasks.executeInBackground(getActivity(), new BackgroundWork<Reply>() {
            @Override
            public Reply doInBackground() throws Exception {
                PDQuteAppCommon app = PDQuteAppCommon.getApplication(getActivity());
                // set the default outlet
                return app.getApi().set_default_outlet(outlet.outlet_id);
            }
        }, new Completion<Reply>() {
            @Override
            public void onSuccess(Context context, Reply result) {
                // dismiss
                showProgress(false);
                // Only a non-null reply whose status is true stores the outlet and moves on; a
                // false status just dismisses the progress and leaves the list as it is.
                if (result != null) {
                    if (result.getStatus()) {
                        // store the selected outlet and send it on as a bundle
                        DaoConfig dao = new DaoConfig();
                        dao.putValS("outlet_id", outlet.outlet_id, getDatabase());
                        dao.putValS("outlet_name", outlet.outlet_name, getDatabase());
                        Bundle args = new Bundle();
                        // The Outlet goes into the bundle as a Parcelable under the key outlet,
                        // and the bundle is passed to showFragment with id 0.
                        args.putParcelable("outlet", outlet);
                        showFragment(0, args);
                    }
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                Utils.showMessageDialog(getActivity(), e.getMessage(), R.string.warning, null);
            }
        });

    }

    /**
     * An inner class, so getView reads the fragment's colour fields and mDefaultOutletId directly.
     */
    public class OutletsAdapter extends ArrayAdapter<Outlet> {
        public LayoutInflater mInflater;
        public Context mCtx;

        public OutletsAdapter(Context context, LayoutInflater Inflater,
                              int resource, int textViewResourceId, Outlet[] objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = Inflater;
            mCtx = context;

        }

        public OutletsAdapter(Context context, LayoutInflater Inflater,
                              int resource, int textViewResourceId, List<Outlet> list) {
            super(context, resource, textViewResourceId, list);
            mInflater = Inflater;
            mCtx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // assign the view we are converting to a local variable
            View v = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            if (v == null) {
                v = mInflater.inflate(R.layout.outlet_row, null);
            }
            // alternate row colours
            if (position % 2 == 1) {
                v.setBackgroundColor(mSecondaryColorAlpha);
            } else {
                v.setBackgroundColor(mPrimaryColorAlpha);
            }
            Outlet i = (Outlet) getItem(position);

            /*
             * Recall that the variable position is sent in as an argument to this method.
             * The variable simply refers to the position of the current object in the list. (The ArrayAdapter
             * iterates through the list we sent it)
             *
             * Therefore, i refers to the current Outlet object.
             */

            TextView t = (TextView) v.findViewById(R.id.outletNameLabel);
            TextView u = (TextView) v.findViewById(R.id.shopIDUpdateLabel);

            t.setTextColor(mTextColor);
            u.setTextColor(mTextColor);

            // Icons are tinted with the body text colour; SRC_ATOP keeps each icon's shape and
            // replaces its colour.
            ImageView iv = (ImageView) v.findViewById(R.id.imageView11);
            if (iv != null) {
                iv.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
            }

            ImageView iv2 = (ImageView) v.findViewById(R.id.check_box);
            if (iv2 != null) {
                iv2.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
            }

            String uStr = "";

            if (i != null) {

                // check to see if each individual textview is null.
                // if not, assign some text!
                if (!TextUtils.isEmpty(i.outlet_name) && t != null) {
                    t.setText(i.outlet_name);
                } else if (t != null) {
                    t.setText("");
                }
                if (!TextUtils.isEmpty(i.outlet_id) && u != null) {
                    // The shop ID shown is the 1-based row position, and the update date is
                    // today's date at draw time; for example the third row reads Shop ID: 3
                    // followed by the current date from Utils.formatDateDDMMYYYY.
                    uStr += "Shop ID: " + (position + 1) + " | Last Update: " + Utils.formatDateDDMMYYYY(Calendar.getInstance());
                    u.setText(uStr);
                } else if (u != null) {
                    // uStr is still empty here, which clears text left over from a recycled row.
                    u.setText(uStr);
                }
                // The tick is updated only when a default id is stored; equalsIgnoreCase returns
                // false for a null outlet_id, so such rows hide the tick.
                if (!TextUtils.isEmpty(mDefaultOutletId)) {
                    View check_box = v.findViewById(R.id.check_box);
                    if (mDefaultOutletId.equalsIgnoreCase(i.outlet_id)) {
                        check_box.setVisibility(View.VISIBLE);
                    } else {
                        check_box.setVisibility(View.GONE);
                    }
                }
            }

            // the view must be returned to our activity
            return v;

        }

    }
}
