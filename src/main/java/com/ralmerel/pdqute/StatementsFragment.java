/*
 * Shows a date-filtered list of payment statements for the configured outlet, with the turnover
 * for that range. The from and to dates come from DaoConfig, persisted under "from" and "to", and
 * are changed through two DatePickerDialogs that both report to onDateSet. Each date change or
 * spinner selection calls loadData. loadData first pulls any newer statements from the API into
 * the local database in the background, then reads the range back from the database and fills the
 * adapter. Colours and charge settings are re-read on every onResume, and StatementsAdapter reads
 * them from the fragment each time it binds a row.
 */
package com.ralmerel.pdqute;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.Statement;
import com.ralmerel.pdqute.models.StatementDb;
import com.ralmerel.pdqute.models.Statements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatementsFragment extends FragmentExt3 implements DatePickerDialog.OnDateSetListener {

    /**
     * Stores the arguments bundle on the fragment, so Android can restore it when it recreates the
     * fragment.
     */
    public static StatementsFragment newInstance(Bundle arguments) {
        StatementsFragment fragment = new StatementsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The last list returned by the database query; the turnover is summed over it.
     */
    private List<StatementDb> mStatements;
    private StatementsAdapter mAdapter;
    private View mRootView;
    private ListView statementsListView;
    private LinearLayout  bottomBar;
    private List<StatementDb> mData;
    /**
     * Start of the filter range in epoch milliseconds, usually midnight of a day. The background
     * query reads this and mDateTo when it runs, not when loadData is called.
     */
    public Long mDateFrom;
    /**
     * End of the filter range in epoch milliseconds. After a pick it is 23:59:59.999 of the chosen
     * day, but on first use it defaults to the current instant.
     */
    public Long mDateTo;
    private LinearLayout topBar;
    private int mLV_Row_AlternateColor = 0;
    private String mDefaultOutletId;
    private String mDefaultOutletName;
    private int mTextColor;
    private int mPrimaryColor;
    private int mPrimaryColorAlpha;
    private int mSecondaryColorAlpha;
    /**
     * Raw fixed charge per transaction from config; mTransChargeD holds its parsed value and is
     * only set when this string is non-empty.
     */
    public String mTransCharge;
    /**
     * Raw merchant percentage from config; mAquringProfitD is left untouched when this string is
     * empty, and getView shows "--" while it is null.
     */
    public String mAquringProfit;
    public String mTransChargeDis;
    public Double mTransChargeD;
    public Double mAquringProfitD;
    private Spinner yearSpinner;
    private Spinner monthSpinner;
    /**
     * The year whose months the month adapter currently lists; yearSelected compares against it to
     * decide whether the month list must be rebuilt.
     */
    private int mCurrentYear;
    /**
     * Compared with the spinner selection in isDateChanged; set to -1 here and in
     * mCurrentMonthPosition so that the first comparison differs from any real position.
     */
    private int mCurrentYearPosition;
    private int mCurrentMonthPosition;
    private ArrayAdapter<String> yearAdapter;
    private ArrayAdapter<String> monthAdapter;
    static final long ms_week = 7*24*3600000L;
    static final long ms_day = 24*3600000L;
    static final long ms_month = 30*24*3600000L;
    static final long ms_year = 365*24*3600000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached, so when the fragment's view is created again the same tree
        // is returned. The date defaults, adapter and listeners below are set up only the first
        // time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_statements, container, false);
            setContent(mRootView);
            //from dates
            Calendar caldt = Calendar.getInstance();
            // Defaults to the current instant, so an unset "to" value covers everything up to now.
            Calendar caldt_to = Calendar.getInstance();
            int current_year=caldt.get(Calendar.YEAR);
            int current_month=caldt.get(Calendar.MONTH);

            // The default start is the first day of the current month, at the start of that day.
            caldt.set(current_year,current_month,1,0,0,0);
            caldt.set(Calendar.MILLISECOND, 0);
            DaoConfig ccf = new DaoConfig();
            // The stored "from" value wins over the computed default; caldt is then moved to
            // whatever value was loaded so the label shows it.
            mDateFrom   = ccf.getValIDefaultValue("from", getDb(), caldt.getTimeInMillis());
            caldt.setTimeInMillis(mDateFrom);
            mDateTo     = ccf.getValIDefaultValue("to",   getDb(), caldt_to.getTimeInMillis());
            caldt_to.setTimeInMillis(mDateTo);


            String strdt= Utils.formatDateDDMMYYYY(caldt);
            setTextView(R.id.date_from_text,strdt);
            strdt= Utils.formatDateDDMMYYYY(caldt_to);
            setTextView(R.id.date_to_text,strdt);


            mData = new ArrayList<>();
            // mData is the adapter's backing list, so the clear and addAll calls in onSuccess
            // change this same list.
            mAdapter = new StatementsAdapter(getActivity(), inflater, R.layout.statements_row, R.id.text, mData);
            statementsListView = (ListView) mRootView.findViewById(R.id.statementsListView);
            if (statementsListView != null) {
                View headerView = inflater.inflate(R.layout.statement_header, null);

                //change color of the line
                DaoConfig cf =new DaoConfig();
                long color = cf.getValI("primary_color", getDb());
                headerView.findViewById(R.id.line3).setBackgroundColor((int) color);
                // The header is added before setAdapter, which older Android versions require for
                // ListView headers.
                statementsListView.addHeaderView(headerView);

                statementsListView.setAdapter(mAdapter);
                statementsListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            }
                        });
            }

            // mCurrentYear starts at the current year because the month adapter below is built for
            // that year.
            mCurrentYear = Utils.getCurrentYear();
            mCurrentYearPosition = -1;
            mCurrentMonthPosition = -1;

            //attach year spinner on change event
            yearSpinner = (Spinner) mRootView.findViewById(R.id.statementsYearSpinner);
            yearAdapter = Utils.getYearAdapter(getActivity(),6);
            yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yearSpinner.setAdapter(yearAdapter);
            monthSpinner = (Spinner) mRootView.findViewById(R.id.statementsMonthSpinner);
            monthAdapter = Utils.getMonthAdapter(getActivity(), Utils.getCurrentYear());
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(monthAdapter);

            //handle drop down lists click events
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Fires for every selection, including the one the spinner makes when it is
                    // first laid out, so a load can start from here as well as from onResume.
                    yearSelected(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }

            });

            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    monthSelected(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }

            });


            //set line color
            DaoConfig cf = new DaoConfig();
            long color = cf.getValI("primary_color", getDb());
            View ln0 = mRootView.findViewById(R.id.line0);
            ln0.setBackgroundColor((int) color);
            mRootView.findViewById(R.id.line1).setBackgroundColor((int) color);

            //Add calendar to the date from
            LinearLayout from_date = (LinearLayout)mRootView.findViewById(R.id.date_from);
            if (from_date!=null) {
                // Opens a picker on the current start date; the selection arrives in onDateSet.
                from_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar caldt = Calendar.getInstance();
                        caldt.setTimeInMillis(mDateFrom);
                        int int_year = caldt.get(Calendar.YEAR);
                        int int_month = caldt.get(Calendar.MONTH);
                        int day = caldt.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), StatementsFragment.this, int_year, int_month, day);
                        // The upper limit is the current instant, so no future date can be chosen.
                        datepickerdialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                        // The picker's id tells onDateSet which end of the range was picked, since
                        // both dialogs use this fragment as their listener.
                        datepickerdialog.getDatePicker().setId(R.id.from_date_sel);
                        datepickerdialog.show();
                    }
                });
            }

            LinearLayout to_date = (LinearLayout)mRootView.findViewById(R.id.date_to);
            if (to_date!=null) {
                to_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar caldt = Calendar.getInstance();
                        caldt.setTimeInMillis(mDateTo);
                        int int_year = caldt.get(Calendar.YEAR);
                        int int_month = caldt.get(Calendar.MONTH);
                        int day = caldt.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), StatementsFragment.this, int_year, int_month, day);
                        datepickerdialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                        // Marks this picker as the end-date picker so onDateSet applies the
                        // end-of-day time to the result.
                        datepickerdialog.getDatePicker().setId(R.id.to_date_sel);
                        datepickerdialog.show();
                    }
                });
            }
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Config is re-read on each resume, so colour, outlet and charge changes made elsewhere
        // take effect when the user returns to this screen.
        initStyle();

        DaoConfig ccf = new DaoConfig();
        mDefaultOutletId    = ccf.getValS("outlet_id", getDatabase());
        mDefaultOutletName  = ccf.getValS("outlet_name", getDatabase());
        mLV_Row_AlternateColor = ccf.getValInt("primary_color_alpha", getDatabase());

        mTextColor          = ccf.getValInt("body_color", getDatabase());
        mPrimaryColor       = ccf.getValInt("primary_color", getDatabase());
        mPrimaryColorAlpha  = ccf.getValInt("primary_color_alpha", getDatabase());
        mSecondaryColorAlpha  = ccf.getValInt("secondary_color_alpha", getDatabase());

        mTransCharge = ccf.getValS("transaction_charge",getDatabase());
        // The parsed value is only replaced when the string is non-empty, so an empty setting
        // leaves the previous parsed value in place.
        if (!TextUtils.isEmpty(mTransCharge)) {
            mTransChargeD = Utils.parseDouble(mTransCharge);
        }

        mAquringProfit = ccf.getValS("merchant_transaction_percentage",getDatabase());
        if (!TextUtils.isEmpty(mAquringProfit)) {
            mAquringProfitD = Utils.parseDouble(mAquringProfit);
        }

        mTransChargeDis = ccf.getValS("transaction_charge_display",getDatabase());

        // On mobile the title is fixed text; on other devices it shows the outlet name read above.
        if (PDQuteAppCommon.getApplication(getActivity()).isMobile()) {
            setTextView(R.id.title, "Statements");
        } else {
            setTextView(R.id.title, mDefaultOutletName);
        }

        setTextColor(R.id.title, mPrimaryColor);
        setTextColor(R.id.textView16, mTextColor);
        setTextColor(R.id.textView17, mTextColor);
        setTextColor(R.id.textView18, mTextColor);
        setTextColor(R.id.textView19, mTextColor);
        setTextColor(R.id.textView12, mTextColor);
        setTextColor(R.id.turnover, mTextColor);

        setBackground(R.id.bar_top, mPrimaryColorAlpha);
        setBackground(R.id.bar_bottom, mPrimaryColorAlpha);
        // Any exception thrown while the load is being started is logged, so it does not stop
        // onResume.
        try {
            loadData(true);
        }catch (Exception ex) {
            Logger.logError("resume", ex);
        }
    }

    /**
     * Shows the progress indicator and starts the background sync and query. The outlet id is read
     * here on the UI thread, so the query filters by the outlet configured at call time. Errors
     * thrown in the background arrive in onError, not at the caller.
     */
    public void loadData(boolean hide_all) {
        int position = monthSpinner.getSelectedItemPosition();
        String year = yearAdapter.getItem(yearSpinner.getSelectedItemPosition());

        showProgress(true);
        DaoConfig ccf = new DaoConfig();
        mDefaultOutletId    = ccf.getValS("outlet_id", getDatabase());

        Tasks.executeInBackground(this.getActivity(), new BackgroundWork<List<StatementDb>>() {

            @Override
            public List<StatementDb> doInBackground() throws Exception {
                DaoStatement dt = new DaoStatement();
                PDQuteApi api = PDQuteAppCommon.getApplication(getActivity()).getApi();
                //get last result id
                String internal_id = dt.getLastInternalId(getDatabase());
                Statements sts = null;
                if (!TextUtils.isEmpty(internal_id)) {
                    sts= api.get_statements(internal_id);
                }

                //we have statements update local copy
                if (sts!=null) {
                    List<Statement> result = sts.getStatements();
                    //get statements available.

                    //add it to the database.
                    if (result!=null && result.size()>0) {
                        // The API results are saved before the range query below, so new
                        // statements appear in the same load.
                        dt.storeStatements(StatementDb.convertList(result), getDatabase());
                    }
                }

                //return the database data
                return dt.getStatements(mDateFrom,mDateTo, mDefaultOutletId, getDatabase());
            }
        }, new Completion<List<StatementDb>>() {
            @Override
            public void onSuccess(Context context, List<StatementDb> result) {
                showProgress(false);
                if (result != null) {
                    mStatements = result;
                    Double total=0.0;
                    Double aproved = 0.0;
                    Double cancelled = 0.0;
                    Double turnover = 0.0;
                    Double refunded = 0.0;

                    Double adjustments = 0.0;
                    //do calculations
                    for ( StatementDb stDb :mStatements) {

                        // Sums by status code. Codes 1 and 2 add to turnover, and codes 4 and 5
                        // add to refunded. For example, rows of 100 with code 1, 50 with code 2
                        // and -20 with code 4 give turnover 150 and refunded -20.
                        if ( stDb.status==1) {
                            total+= stDb.getAmount();
                        }

                        if ( stDb.status==5) {
                            adjustments+= stDb.getAmount();
                        }

                        if ( stDb.status == 1|| stDb.status==2 ) {
                            turnover+=stDb.getAmount();
                        }

                        if ( stDb.status==4 || stDb.status==5) {
                            refunded+=stDb.getAmount();
                            cancelled+=stDb.getAmount();
                        }
                    }

                    // Math.abs makes the refund subtract whatever its sign, so the example above
                    // shows 150 - 20 = 130. Only turnover is written to the screen.
                    turnover  -= Math.abs(refunded);

                    // Replacing the contents of the adapter refreshes the list; the header view is
                    // not part of the adapter and stays.
                    mAdapter.clear();
                    mAdapter.addAll(mStatements);

                    TextView txtTrunover = (TextView)mRootView.findViewById(R.id.turnover);
                    if (txtTrunover!=null) {
                        txtTrunover.setText(Utils.formatCurrencyDecimalPlaces(turnover, 2));
                    }

                }
            }

            @Override
            public void onError(Context context, Exception error) {
                //error occured
                showProgress(false);

                // Background failures, such as the API call or a database error, are shown to the
                // user as a warning dialog with the exception's message.
                Utils.showMessageDialog(getActivity(), error.getMessage(), R.string.warning, null);
            }
        });
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int mon, int day) {
        //for minimum date update maximum date also
        Calendar caldt;
        Calendar strDate;
        Long start_date;
        Long end_date;
        String strdt;
        // The id given to the picker when the dialog was opened.
        int pickerId = datePicker.getId();

        // From-date branch. The start is saved as midnight of the chosen day.
        if (pickerId == R.id.from_date_sel) {
            Logger.logInfo("AAAA");
            caldt = Calendar.getInstance();
            // The month is zero-based from DatePicker, which matches Calendar. The time of day
            // is set to the start of the day.
            caldt.set(year ,mon ,day, 0, 0, 0);
            caldt.set(Calendar.MILLISECOND, 0);
            start_date = caldt.getTimeInMillis();
            mDateFrom = start_date;
            // This keeps from <= to by moving the other end to the end of the same day. For
            // example, choosing from 10 Mar while to is 5 Mar also sets to 10 Mar.
            if (mDateFrom > mDateTo) {
                mDateTo = mDateFrom + ms_day - 1;
                strDate = Calendar.getInstance();
                strDate.setTimeInMillis(mDateTo);
                strdt = Utils.formatDateDDMMYYYY(strDate);
                setTextView(R.id.date_to_text,strdt);
            }

            // Both ends are persisted after any adjustment, so the saved pair always keeps from <=
            // to and onCreateView restores them next time.
            DaoConfig ccf2 = new DaoConfig();
            ccf2.putValI("from",mDateFrom , getDb());
            ccf2.putValI("to",mDateTo   , getDb());
            strdt= Utils.formatDateDDMMYYYY(caldt);
            setTextView(R.id.date_from_text, strdt);

            loadData(false);
        }

        if (pickerId == R.id.to_date_sel) {
            Logger.logInfo("BBB");
            caldt = Calendar.getInstance();
            // The end is set to the last millisecond of the chosen day, so statements made on that
            // day fall inside the range.
            caldt.set(year ,mon ,day, 23, 59, 59);
            caldt.set(Calendar.MILLISECOND, 999);
            end_date = caldt .getTimeInMillis();
            mDateTo = end_date;
            // This is the mirror of the from-date case: an end before the start drags the start
            // back to the start of that day.
            if (mDateTo < mDateFrom) {
                // Subtracting a day and adding one millisecond turns 23:59:59.999 into
                // 00:00:00.000 of the same day.
                mDateFrom = mDateTo - ms_day + 1;
                strDate = Calendar.getInstance();
                strDate.setTimeInMillis(mDateFrom);
                strdt = Utils.formatDateDDMMYYYY(strDate);
                setTextView(R.id.date_from_text,strdt);
            }

            // Saved after the adjustment, for the same reason as in the from-date branch.
            DaoConfig ccf2 = new DaoConfig();
            ccf2.putValI("from",mDateFrom , getDb());
            ccf2.putValI("to",mDateTo   , getDb());
            strdt= Utils.formatDateDDMMYYYY(caldt);
            setTextView(R.id.date_to_text, strdt);

            loadData(false);
        }
    }

    /**
     * Compares the stored positions with the spinners' current selections; any difference counts
     * as a change and leads to a reload.
     */
    public boolean isDateChanged() {
        return (mCurrentYearPosition != yearSpinner.getSelectedItemPosition() ||
                mCurrentMonthPosition != monthSpinner.getSelectedItemPosition());
    }

    private void monthSelected(int i) {
        if (isDateChanged()) {
            loadData(false);
        }
    }

    private void yearSelected(int i) {
        // The year adapter's entries must be numeric strings, because Integer.parseInt throws on
        // anything else.
        String own_year = yearAdapter.getItem(i);
        int selected_year = Integer.parseInt(own_year);

        // A different year rebuilds the month list for that year and resets the selection to the
        // first month. The reload check below then runs once for both changes.
        if (mCurrentYear!=selected_year) {
            mCurrentYear = selected_year;
            Utils.updateMonthAdapter(monthAdapter, mCurrentYear);
            monthSpinner.setSelection(0);
        }

        if (isDateChanged()) {
            loadData(false);
        }
    }

    /**
     * Inner adapter that binds StatementDb rows. It reads the enclosing fragment's colours and
     * charge settings at bind time, so values loaded in onResume apply to the next rows drawn.
     */
    public class StatementsAdapter extends ArrayAdapter<StatementDb> {

        public LayoutInflater mInflater;
        public Context mCtx;

        public StatementsAdapter(Context ctx, LayoutInflater inflater,
                                 int layout, int bindId, StatementDb[] data) {
            super(ctx, layout, bindId, data);
            mInflater = inflater;
            mCtx = ctx;
        }

        /**
         * With a List, the ArrayAdapter keeps that list as its data, so changes made through the
         * adapter are seen by the caller's list.
         */
        public StatementsAdapter(Context ctx, LayoutInflater inflater,
                                 int layout, int bindId, List<StatementDb> data) {
            super(ctx, layout, bindId, data);
            mInflater = inflater;
            mCtx = ctx;
        }

        /**
         * Rows with an odd position use mPrimaryColorAlpha and rows with an even position use
         * mSecondaryColorAlpha. Recycled views are reused, so each field that is set here is set
         * again for every row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // reuse views
            if (view == null) {
                view = mInflater.inflate(R.layout.statements_row, null);
            }

            //alternate row background
            if ((i % 2)==1) {
                view.setBackgroundColor( mPrimaryColorAlpha);
            } else {
                view.setBackgroundColor( mSecondaryColorAlpha);
            }

            StatementDb statement = getItem(i);
            TextView txtTransCharge = (TextView) view.findViewById(R.id.statementsTransCharge);
            TextView txtDate = (TextView) view.findViewById(R.id.statementsDateLabel);
            TextView txtTime   = (TextView) view.findViewById(R.id.statementsTimeLabel);
            TextView txtAmount = (TextView) view.findViewById(R.id.statementsAmountLabel);
            ImageView imgStatusIcon = (ImageView)view.findViewById(R.id.statusIcon);
            if (statement != null) {

                // The charge is only computed for statuses other than 4; status 4 goes straight to
                // the "--" below.
                if (statement.status!=4) {
                    // A missing or zero fixed charge, or a missing percentage, shows "--" instead
                    // of a computed charge.
                    if (TextUtils.isEmpty(mTransCharge) || Float.valueOf(mTransCharge) == 0 || mAquringProfitD == null) {
                        txtTransCharge.setText("--");
                    } else {
                        // Percentage of the amount plus the fixed charge. For example, an amount
                        // of 200 with 1.5 percent and a fixed 0.20 gives 200 × 0.015 + 0.20 =
                        // 3.20.
                        Double totalCharge = (statement.getAmount()*(mAquringProfitD/100))+mTransChargeD;
                        String transCharge = Utils.formatCurrencyDecimalPlaces( totalCharge, 2);
                        txtTransCharge.setText(transCharge);
                    }
                }
                // Statuses 4 and 5 always show "--". For status 5 this overwrites the charge
                // computed above.
                if (statement.status==4 || statement.status==5) {
                    txtTransCharge.setText("--");
                }

                if ((statement.date != null) && (txtDate != null)) {
                    txtDate.setText(Utils.formatDateDDMMYY(statement.getDate()));
                }

                if ((statement.date!=null) && (txtTime != null)) {
                    Long ltDate  = statement.getDate();
                    String strTime = Utils.formatTime(ltDate);
                    txtTime.setText(strTime);
                }

                if (statement.amount!=null && txtAmount!=null) {
                    txtAmount.setText(Utils.formatCurrencyDecimalPlaces(statement.getAmount(), 2));
                }

                // Text colour is reapplied on every bind because the body colour can change
                // between resumes.
                txtTransCharge.setTextColor(mTextColor);
                txtDate.setTextColor(mTextColor);
                txtTime.setTextColor(mTextColor);
                txtAmount.setTextColor(mTextColor);

                if (imgStatusIcon!= null) {
                    if (statement.status!=null) {

                        // Statuses 1 and lower share one icon, and status 5 reuses the status 4
                        // icon. The tint below is applied whether or not an icon was set.
                        if (Integer.valueOf(statement.status)<=1) {
                            imgStatusIcon.setImageResource(R.drawable.status_1);
                        } else if (Integer.valueOf(statement.status)==2){
                            imgStatusIcon.setImageResource(R.drawable.status_2);
                        } else if (Integer.valueOf(statement.status)==3){
                            imgStatusIcon.setImageResource(R.drawable.status_3);
                        }else if (Integer.valueOf(statement.status)==4){
                            imgStatusIcon.setImageResource(R.drawable.status_4);
                        } else if (Integer.valueOf(statement.status)==5){
                            imgStatusIcon.setImageResource(R.drawable.status_4);
                        }
                    }

                    imgStatusIcon.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            return view;
        }
    }
}
