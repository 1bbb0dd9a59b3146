/*
 * Shows a dashboard for a chosen date range: a list of money figures computed from stored
 * statements, and a line chart of statement counts across that range. The range lives in mDateFrom
 * and mDateTo. It is read from DaoConfig when the view is first built, changed by the two date
 * dialogs through onDateSet, and written back in onPause. Each onResume rereads the colours and
 * calls loadData, which may fetch statements from the API in a background task, then reads the
 * ones in range for the stored outlet from the database; its completion callback fills mListSales,
 * mListBanked, the adapter and the chart. The sales and banked toggles only swap which prepared
 * list the adapter shows, through updateUIButtons. loadChart picks a bucket size from the length
 * of the range and counts statements per bucket with the static filter helpers.
 */
package com.ralmerel.pdqute;

import android.app.DatePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.DashboardFigures;
import com.ralmerel.pdqute.models.Statement;
import com.ralmerel.pdqute.models.StatementDb;
import com.ralmerel.pdqute.models.Statements;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance serves as the click listener for both toggle buttons and as the date-set listener
 * for both date dialogs.
 */
public class DashboardFragment extends FragmentExt3 implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Colours read from DaoConfig in onResume. They are set before loadData runs there, and both
     * DashAdapter.getView and loadChart read them.
     */
    private int mTextColor;
    private int mPrimaryColor;
    private int mPrimaryColorAlpha;
    private int mSecondaryColorAlpha;
    /**
     * Used as the screen title when the application does not report itself as mobile; refreshed
     * from config at every loadData.
     */
    private String mDefaultOutletName;

    /**
     * The statement list from the last successful load; loadChart passes it to the filter helpers.
     */
    private List<StatementDb> mStatements;
    /**
     * Backing list of mAdapter, so the adapter's clear, add and addAll calls change this list.
     */
    private List<DashboardFigures> mData;
    private ListView dashListView;
    private DashAdapter mAdapter;
    private LineChart mChart;

    /**
     * Selected range in epoch milliseconds. The statement query and graphMode use it, and it is
     * stored in DaoConfig and in state bundles under the keys from and to.
     */
    public Long mDateFrom;
    public Long mDateTo;
    public int mDateFromId;
    public int mDateToId;
    private int mLV_Row_AlternateColor;

    /**
     * Inflated once and then reused, so a recreated view gets the same hierarchy without running
     * the setup again.
     */
    private View mRootView;

    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private ArrayAdapter<String> monthAdapter;
    private ArrayAdapter<String> yearAdapter;
    private TextView monthLabel;
    private TextView yearLabel;
    private LinearLayout monthSelect;
    private LinearLayout yearSelect;
    /**
     * The year whose months monthAdapter holds; yearSelected compares against it to decide whether
     * the month list must be rebuilt.
     */
    private int mCurrentYear;
    /**
     * Spinner positions recorded at the last loadData. They start at -1, so isDateChanged reports
     * a change before the first load.
     */
    private int mCurrentYearPosition;
    private int mCurrentMonthPosition;
    /**
     * Outlet id from config, refreshed at each loadData and used to filter the range query.
     */
    private String mDefaultOutletId;

    /**
     * Fixed lengths used by graphMode and onDateSet. A month is 30 days and a year 365 days, not
     * calendar lengths, so a 31-day range is longer than ms_month.
     */
    final static long ms_day = 1000L * 60 * 60 * 24;
    final static long ms_week = ms_day * 7;
    final static long ms_month = ms_day * 30;
    final static long ms_year = ms_day * 365;

    /**
     * Prepared rows for the two toggle views. loadData rebuilds them only when a transaction
     * charge is configured.
     */
    List<DashboardFigures> mListSales;
    List<DashboardFigures> mListBanked;


    /**
     * Passes args through setArguments, so the fragment framework keeps them with the instance.
     */
    public static DashboardFragment newInstance(Bundle args) {
        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole setup runs only on the first call. Later calls return the cached view, and its
        // listeners and adapters stay as they were.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
            setContent(mRootView);

            mListSales = new ArrayList<>();
            mListBanked = new ArrayList<>();

            Calendar c = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            // The default start is January 1 of the current year. Only year, month and day are
            // set, so the time of day stays that of now.
            c.set(c.get(Calendar.YEAR), 0, 1);

            DaoConfig dc = new DaoConfig();
            // A stored value wins over the default; the default end is the current time.
            mDateFrom = dc.getValIDefaultValue("from", getDb(), c.getTimeInMillis());
            // c and c2 are moved to the values actually loaded, so the labels show the range that
            // will be queried.
            c.setTimeInMillis(mDateFrom);
            mDateTo = dc.getValIDefaultValue("to", getDb(), c2.getTimeInMillis());
            c2.setTimeInMillis(mDateTo);

            String strDate = Utils.formatDateDDMMYYYY(c);
            setTextView(R.id.date_from_text, strDate);
            strDate = Utils.formatDateDDMMYYYY(c2);
            setTextView(R.id.date_to_text, strDate);

            mChart = (LineChart) mRootView.findViewById(R.id.chart);

            mData = new ArrayList<>();
            // onCreateView uses the List constructor with mData as the backing list; getView
            // inflates dashboard_row itself.
            mAdapter = new DashAdapter(getActivity(), inflater, R.layout.dashboard_row, R.id.text, mData);
            dashListView = (ListView) mRootView.findViewById(R.id.dashboardListView);
            if (dashListView != null) {
                dashListView.setAdapter(mAdapter);
                dashListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });
            }

            mCurrentYear = Utils.getCurrentYear();
            mCurrentYearPosition = -1;
            mCurrentMonthPosition = -1;

            yearSpinner = (Spinner) mRootView.findViewById(R.id.dashYearSpinner);

            yearAdapter = Utils.getYearAdapter(getActivity(), 6);
            yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yearSpinner.setAdapter(yearAdapter);

            monthSpinner = (Spinner) mRootView.findViewById(R.id.dashMonthSpinner);
            monthAdapter = Utils.getMonthAdapter(getActivity(), mCurrentYear);
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(monthAdapter);

            // Selection callbacks go to yearSelected and monthSelected. These reload only when
            // isDateChanged finds a position that differs from the one recorded at the last
            // loadData.
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    yearSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    monthSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            LinearLayout date_from = (LinearLayout) mRootView.findViewById(R.id.date_from);
            if (date_from != null) {
                date_from.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog opens on the current start date. The picker id set below is
                        // how onDateSet tells this dialog apart from the end-date one.
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(mDateFrom);
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog dlg = new DatePickerDialog(getActivity(), DashboardFragment.this, year, month, day);
                        dlg.getDatePicker().setId(R.id.from_date_sel);
                        dlg.show();
                    }
                });
            }

            LinearLayout date_to = (LinearLayout) mRootView.findViewById(R.id.date_to);
            if (date_to != null) {
                date_to.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same as the start dialog, but it opens on mDateTo and is tagged with
                        // to_date_sel.
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(mDateTo);
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog dlg = new DatePickerDialog(getActivity(), DashboardFragment.this, year, month, day);
                        dlg.getDatePicker().setId(R.id.to_date_sel);
                        dlg.show();
                    }
                });
            }

            // Both toggles report to this fragment's onClick.
            setOnClick(R.id.sales, this);
            setOnClick(R.id.banked, this);

            // -1 is the initial state: sales checked, the same as a click on sales.
            updateUIButtons(-1);

            DaoConfig dc2 = new DaoConfig();
            // The theme colour is optional. With no stored primary_color, the divider lines and
            // buttons keep the colours from the layout.
            Long lPriCol = dc2.getValI("primary_color", getDb());
            if (lPriCol != null) {

                mRootView.findViewById(R.id.line0).setBackgroundColor(lPriCol.intValue());
                mRootView.findViewById(R.id.line1).setBackgroundColor(lPriCol.intValue());

                Button btnSales = (Button) mRootView.findViewById(R.id.sales);
                Button btnBanked = (Button) mRootView.findViewById(R.id.banked);
                View btnSwitch = mRootView.findViewById(R.id.btn_switch);

                LoginActivity.setButtonBgColor1(getActivity(), btnSales, R.drawable.btn_left_red, lPriCol.intValue());
                LoginActivity.setButtonBgColor1(getActivity(), btnBanked, R.drawable.btn_right_red, lPriCol.intValue());
                // btn_switch may not be in the layout, so it is the only one null-checked.
                if (btnSwitch != null) {
                    LoginActivity.setButtonBgColor2(getActivity(), btnSwitch, R.drawable.btn_red_stroke, lPriCol.intValue());
                }
            }
        }

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // Uses the same keys as the DaoConfig entries.
        outstate.putLong("from", mDateFrom);
        outstate.putLong("to", mDateTo);
    }

    @Override
    public boolean onSaveFragmentState(Bundle savedState) {
        // Writes the range first, then returns whatever FragmentExt3 returns.
        savedState.putLong("from", mDateFrom);
        savedState.putLong("to", mDateTo);
        return super.onSaveFragmentState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        initStyle();
        DaoConfig dc = new DaoConfig();
        mLV_Row_AlternateColor = dc.getValIntDefaultValue("primary_color_alpha", getDatabase(), 0);
        // Colours are reread on every resume. They must be set before loadData, because the
        // adapter rows and the chart built from its results use them.
        mTextColor = dc.getValInt("body_color", getDatabase());
        mPrimaryColor = dc.getValInt("primary_color", getDatabase());
        mPrimaryColorAlpha = dc.getValInt("primary_color_alpha", getDatabase());
        mSecondaryColorAlpha = dc.getValInt("secondary_color_alpha", getDatabase());

        setTextColor(R.id.title, mPrimaryColor);

        // Every resume triggers a full reload, including a possible network fetch.
        loadData(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves both ends. The end-date dialog stores only the end, so a start it moved reaches
        // storage here.
        DaoConfig dc = new DaoConfig();
        dc.putValI("from", mDateFrom, getDb());
        dc.putValI("to", mDateTo, getDb());
    }

    /**
     * True when either spinner's position differs from the one recorded at the last loadData.
     */
    public boolean isDateChanged() {
        return (mCurrentYearPosition != yearSpinner.getSelectedItemPosition()) || (mCurrentMonthPosition != monthSpinner.getSelectedItemPosition());
    }

    public void loadData(boolean bFirst) {
        int iSelectedMonth = monthSpinner.getSelectedItemPosition();
        String mSelectedYear = yearAdapter.getItem(yearSpinner.getSelectedItemPosition());
        // Recording the positions here keeps isDateChanged false until a spinner moves again. The
        // query below uses mDateFrom and mDateTo, not the spinner values.
        mCurrentYearPosition = yearSpinner.getSelectedItemPosition();
        mCurrentMonthPosition = monthSpinner.getSelectedItemPosition();

        // The progress indicator is hidden again in both onSuccess and onError.
        showProgress(true);

        DaoConfig dc = new DaoConfig();
        mDefaultOutletId = dc.getValS("outlet_id", getDatabase());
        mDefaultOutletName = dc.getValS("outlet_name", getDatabase());
        if (PDQuteAppCommon.getApplication(getActivity()).isMobile()) {
            setTextView(R.id.title, "Dashboard");
        } else {
            setTextView(R.id.title, mDefaultOutletName);
        }

        // The value returned by doInBackground goes to onSuccess; an exception thrown there goes
        // to onError instead.
        Tasks.executeInBackground(getActivity(), new BackgroundWork<List<StatementDb>>() {

            @Override
            public List<StatementDb> doInBackground() throws Exception {

                DaoStatement ds = new DaoStatement();
                PDQuteApi api = PDQuteAppCommon.getApplication(getActivity()).getApi();
                final Statements statements;
                // A fetch happens only when the database already holds a statement with an
                // internal id. An empty store skips the network entirely and shows only local
                // data.
                String s_id = ds.getLastInternalId(getDatabase());
                if (!TextUtils.isEmpty(s_id)) {
                    Statements remote = null;
                    try {
                        remote = api.get_statements(s_id);
                    } catch (Exception e) {
                        // network failures fall back to the stored statements
                        if (!(e instanceof UnknownHostException) && !(e instanceof IOException)) {
                            // Any other exception ends the work and reaches onError, so no local
                            // query runs for this load.
                            throw e;
                        }
                    }
                    // After a swallowed network error, remote is still null, so nothing is stored
                    // and only stored data is queried.
                    statements = remote;
                } else {
                    statements = null;
                }

                getDatabase();

                if (statements != null) {
                    List<Statement> statementList = statements.getStatements();

                    // A null or empty list from the API writes nothing.
                    if (statementList != null && statementList.size() > 0) {
                        // store online statements
                        List<StatementDb> statementListDb = StatementDb.convertList(statementList);
                        // Fetched rows are written before the range query, so they show up in the
                        // results of this same load.
                        ds.storeStatements(statementListDb, getDatabase());
                    }
                }

                // Filters the stored statements by the selected range and by the outlet id read at
                // the start of loadData.
                final List<StatementDb> statementListDb3 = ds.getStatements(mDateFrom, mDateTo, mDefaultOutletId, getDatabase());
                return statementListDb3;
            }
        }, new Completion<List<StatementDb>>() {

            @Override
            public void onSuccess(Context context, List<StatementDb> statements) {

                showProgress(false);
                // showProgress(false) runs first, so the indicator clears even when the list is
                // null. A null list leaves the previous figures and chart in place.
                if (statements != null) {

                    mStatements = statements;

                    Logger.logInfo("======");
                    Logger.logInfo("Records: " + mStatements.size());
                    // Logs one line per statement with its date, week of month, amount and status.
                    for (StatementDb db : mStatements) {
                        Logger.logInfo("statement id:" + db.internal_id + " - " + Utils.formatDateDDMMYY(db.getDate()) + " week: " + db.getCalendar().get(Calendar.WEEK_OF_MONTH) + " amount: " + db.getAmount() + " status: " + db.status);
                    }
                    Logger.logInfo("======");

                    Double dSettled = 0d;
                    Double dTotal = 0d;

                    Double dRefund = 0d;
                    Double dRefunded = 0d;

                    Double dAmountPendingSettlement = 0d;

                    Double dAvgPerStatement = 0d;

                    Double dTurnover = 0d;
                    int iTurnoverTransCount = 0;

                    Double dRefundTransAmount = 0d;

                    Double dRefundGrossAmount = 0d;
                    int iRefundGrossCount = 0;

                    Double dAvgPerSale = 0d;

                    // The totals come from one pass keyed on the numeric status, and one statement
                    // can add to several totals. Status 1 adds to pending settlement, turnover,
                    // total and settled, and counts in i_num_trans_per_day and
                    // iTurnoverTransCount. Status 2 adds to turnover and total. Status 4 adds to
                    // gross refunds and refunded. Status 5 adds to dRefund and gross refunds.
                    // Statuses 4 and 5 both count in iRefundGrossCount.
                    Double dNumStatements = (double) mStatements.size();
                    int i_num_trans_per_day = 0;
                    for (StatementDb db : mStatements) {
                        if (db.status != null && db.status.intValue() == 1) {
                            i_num_trans_per_day++;
                            dAmountPendingSettlement += db.getAmount();
                        }

                        if (db.status != null && db.status.intValue() == 5) {
                            dRefund += db.getAmount();
                        }

                        if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2)) {
                            dTurnover += db.getAmount();
                            iTurnoverTransCount++;
                        }

                        if (db.status != null && (db.status.intValue() == 4 || db.status.intValue() == 5)) {

                            dRefundGrossAmount += db.getAmount();
                            dRefundTransAmount += db.getAmount();
                            iRefundGrossCount++;
                        }

                        // A statement with no status still adds to dTotal, although it counts in
                        // no other total.
                        if (db.status == null) {
                            dTotal += db.getAmount();
                        } else {
                            if (Integer.valueOf(db.status) == 1 || Integer.valueOf(db.status) == 2)
                                dTotal += db.getAmount();

                            if (Integer.valueOf(db.status) == 4) {
                                dRefunded += db.getAmount();
                            }

                            if (Integer.valueOf(db.status) == 1) {
                                dSettled += db.getAmount();
                            }
                        }
                    }


                    DaoConfig dc = new DaoConfig();
                    String s_trans_charge = dc.getValS("transaction_charge", getDatabase());
                    // The detailed sales and banked lists need a transaction_charge setting.
                    // Without it, the else branch fills the adapter directly, and mListSales and
                    // mListBanked keep their earlier contents.
                    if (!TextUtils.isEmpty(s_trans_charge)) {

                        Double trans_charge = Utils.parseDouble(s_trans_charge);

                        String s_merchant_transaction_percentage = dc.getValS("merchant_transaction_percentage", getDatabase());
                        Double merchant_transaction_percentage = Utils.parseDouble(s_merchant_transaction_percentage);

                        String s_transaction_charge_display = dc.getValS("transaction_charge_display", getDatabase());

                        if (dNumStatements > 0) {
                            dAvgPerStatement = dTotal / dNumStatements;
                        }

                        Double dECalcSettlement = dTurnover - dRefundGrossAmount;
                        Double dECalcTransactionCharge = i_num_trans_per_day * trans_charge;
                        Double dECalcMerchantCharge = dAmountPendingSettlement * (merchant_transaction_percentage / 100d);

                        // Example: four status-1 statements worth 200 in all, a charge of 0.5 and
                        // a percentage of 2 give a transaction charge of 2 and a merchant charge
                        // of 4. The estimate is then 200 - 2 - 4 + dRefund, that is 194 + dRefund.
                        Double dEstimatedForNextSettlement = dAmountPendingSettlement - dECalcTransactionCharge - dECalcMerchantCharge + dRefund;
                        // Math.abs makes gross refunds reduce turnover whatever sign their amounts
                        // carry. Example: turnover 100 over 3 sales and refunds of 10 over 1
                        // refund give (100 - 10) / 4 = 22.5. With no matching statements the
                        // result is 0/0, which is NaN and is reset to 0 below.
                        dAvgPerSale = (dTurnover - Math.abs(dRefundGrossAmount)) / (iTurnoverTransCount + iRefundGrossCount);

                        if (dAvgPerSale.isNaN()) {
                            dAvgPerSale = 0d;
                        }

                        // The lists are rebuilt in place because selectSales and selectBanked read
                        // these same objects.
                        if (mListSales == null) mListSales = new ArrayList<>();
                        mListSales.clear();
                        mListSales.add(new DashboardFigures("Gross Turnover:", Utils.formatCurrencyDecimalPlaces(dTurnover, 2), R.drawable.icon_1));
                        mListSales.add(new DashboardFigures("Gross Refunds", Utils.formatCurrencyDecimalPlaces(dRefundGrossAmount, 2), R.drawable.icon_4));
                        mListSales.add(new DashboardFigures("Net Turnover", Utils.formatCurrencyDecimalPlaces(dTurnover - Math.abs(dRefundGrossAmount), 2), R.drawable.icon_1));
                        mListSales.add(new DashboardFigures("Average per transaction", Utils.formatCurrencyDecimalPlaces(dAvgPerSale, 2), R.drawable.icon_3));

                        if (mListBanked == null) mListBanked = new ArrayList<>();
                        mListBanked.clear();
                        mListBanked.add(new DashboardFigures("Est Gross Settlement:", Utils.formatCurrencyDecimalPlaces(dAmountPendingSettlement, 2), R.drawable.icon_6));
                        // A zero charge or percentage hides its row. Float.valueOf parses the raw
                        // config strings, separately from the doubles used in the sums.
                        if (Float.valueOf(s_trans_charge) != 0) {
                            // Charges are shown negated, as deductions from the settlement.
                            mListBanked.add(new DashboardFigures("Transactions:" + String.valueOf(i_num_trans_per_day) + " @" + s_transaction_charge_display, Utils.formatCurrencyDecimalPlaces(-dECalcTransactionCharge, 2), R.drawable.icon_2));
                        }
                        if (Float.valueOf(s_merchant_transaction_percentage) != 0) {
                            mListBanked.add(new DashboardFigures("Transaction Fee @" + s_merchant_transaction_percentage + "%", Utils.formatCurrencyDecimalPlaces(-dECalcMerchantCharge, 2), R.drawable.icon_5));
                        }
                        mListBanked.add(new DashboardFigures("Net refunds", Utils.formatCurrencyDecimalPlaces(dRefund, 2), R.drawable.icon_4));
                        mListBanked.add(new DashboardFigures("Est. Net Settlement to bank", Utils.formatCurrencyDecimalPlaces(dEstimatedForNextSettlement, 2), R.drawable.icon_6));

                        // The adapter gets the list that matches the checked toggle, so a reload
                        // keeps the current choice.
                        mAdapter.clear();
                        if (isCheckedSales()) {
                            mAdapter.addAll(mListSales);
                        } else {
                            mAdapter.addAll(mListBanked);
                        }

                    } else {

                        // Here refunds are subtracted as stored, without Math.abs, and the average
                        // divides by sales only. Example: turnover 90 over 3 sales with no refunds
                        // gives 30. With no sales, 0/0 is NaN and a nonzero total over 0 is
                        // infinite; both are shown as 0.
                        Double dNoSettlementPending = dTurnover - dRefundGrossAmount;
                        dAvgPerSale = (dTurnover - dRefundGrossAmount) / iTurnoverTransCount;
                        if (dAvgPerSale.isNaN() || dAvgPerSale.isInfinite()) {
                            dAvgPerSale = 0d;
                        }

                        mAdapter.clear();
                        mAdapter.add(new DashboardFigures("Turnover", Utils.formatCurrencyDecimalPlaces(dNoSettlementPending, 2), R.drawable.icon_1));
                        // The refund count is shown as a plain number, not as currency.
                        mAdapter.add(new DashboardFigures("No. of Refunds", String.valueOf(iRefundGrossCount), R.drawable.icon_2));
                        mAdapter.add(new DashboardFigures("Average value per Transaction", Utils.formatCurrencyDecimalPlaces(dAvgPerSale, 2), R.drawable.icon_3));
                        mAdapter.add(new DashboardFigures("Refunds", Utils.formatCurrencyDecimalPlaces(dRefundGrossAmount, 2), R.drawable.icon_4));
                    }

                    // The chart reads mStatements, which was set above.
                    loadChart();

                    // The headline turnover label shows dTotal, which includes statements with no
                    // status.
                    TextView tv = (TextView) mRootView.findViewById(R.id.turnover);
                    if (tv != null) {
                        tv.setText(Utils.formatCurrencyDecimalPlaces(dTotal, 2));
                    }

                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);

                // network failures are ignored silently
                if (!(e instanceof UnknownHostException) && !(e instanceof IOException)) {
                    // Failures other than network ones include any exception from storeStatements
                    // or from the range query.
                    Utils.showMessageDialog(getActivity(), e.getMessage(), R.string.warning, null);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the two toggle ids are handled. Switching views does not reload any data.
        switch (view.getId()) {
            case R.id.sales:
                updateUIButtons(0);

                break;
            case R.id.banked:
                updateUIButtons(1);

                break;
        }
    }

    public void updateUIButtons(int checkId) {
        DaoConfig dc2 = new DaoConfig();
        // When no primary_color is stored, the default -1 becomes the colour int 0xFFFFFFFF,
        // opaque white.
        Long lPriCol = dc2.getValIDefaultValue("primary_color", getDb(), -1l);

        // butTo holds the sales toggle and butFrom the banked toggle.
        ToggleButton butTo = (ToggleButton) mRootView.findViewById(R.id.sales);
        ToggleButton butFrom = (ToggleButton) mRootView.findViewById(R.id.banked);
        // -1 and 0 both select sales, 1 selects banked, and any other value changes nothing. The
        // checked button gets white text and the other one the primary colour.
        if (checkId == -1) {
            butTo.setChecked(true);
            butTo.setTextColor(Color.parseColor("#ffffff"));
            butFrom.setChecked(false);
            butFrom.setTextColor(lPriCol.intValue());

            selectSales();
        } else if (checkId == 0) {
            butTo.setChecked(true);
            butTo.setTextColor(Color.parseColor("#ffffff"));
            butFrom.setChecked(false);
            butFrom.setTextColor(lPriCol.intValue());

            selectSales();
        } else if (checkId == 1) {
            butTo.setChecked(false);
            butTo.setTextColor(lPriCol.intValue());
            butFrom.setChecked(true);
            butFrom.setTextColor(Color.parseColor("#ffffff"));

            selectBanked();
        }
    }

    /**
     * Returns false when the sales toggle is missing from the view, so loadData would then show
     * the banked list.
     */
    public boolean isCheckedSales() {
        boolean checked = false;
        ToggleButton butTo = (ToggleButton) mRootView.findViewById(R.id.sales);
        if (butTo != null) {
            checked = butTo.isChecked();
        }
        return checked;
    }

    public void selectSales() {
        // Does nothing before onCreateView has created the adapter and the lists.
        if (mAdapter == null || mListSales == null) return;

        mAdapter.clear();
        mAdapter.addAll(mListSales);
        // Scrolls back to the first row after the content is swapped.
        mAdapter.notifyDataSetChanged();
        dashListView.setSelection(0);
    }

    public void selectBanked() {
        if (mAdapter == null || mListBanked == null) return;

        mAdapter.clear();
        mAdapter.addAll(mListBanked);
        mAdapter.notifyDataSetChanged();
        dashListView.setSelection(0);
    }

    /**
     * Both date dialogs report here, and the DatePicker id set before show() tells which end of
     * the range was picked. A start date begins at midnight and an end date ends at the last
     * millisecond of its day. The code keeps mDateFrom
     * <= mDateTo by moving the other end to the other end of the same day.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        int idDatePicker = view.getId();

        if (idDatePicker == R.id.from_date_sel) {

            Calendar c = Calendar.getInstance();
            // Calendar.set does not touch milliseconds, so they are cleared separately; otherwise
            // the start would carry the milliseconds of the current time.
            c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            mDateFrom = c.getTimeInMillis();
            // Example: with the end on the 5th and a new start on the 10th at 00:00, the end
            // becomes the 10th at 23:59:59.999.
            if (mDateFrom > mDateTo) {
                mDateTo = mDateFrom + ms_day - 1;
                Calendar c2 = Calendar.getInstance();
                c2.setTimeInMillis(mDateTo);
                String strDate = Utils.formatDateDDMMYYYY(c2);
                setTextView(R.id.date_to_text, strDate);
            }

            // Both ends are stored, because the end may just have moved.
            DaoConfig dc = new DaoConfig();
            dc.putValI("from", mDateFrom, getDb());
            dc.putValI("to", mDateTo, getDb());

            String strDate = Utils.formatDateDDMMYYYY(c);
            setTextView(R.id.date_from_text, strDate);

            // Refetches and recomputes for the new range; the spinners play no part in the query.
            loadData(false);
        }

        if (idDatePicker == R.id.to_date_sel) {

            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
            c.set(Calendar.MILLISECOND, 999);
            mDateTo = c.getTimeInMillis();
            // Example: an end picked on the 5th while the start is on the 10th moves the start to
            // 23:59:59.999 minus ms_day - 1, which is the 5th at 00:00:00.000 on a 24-hour day.
            if (mDateTo < mDateFrom) {
                mDateFrom = mDateTo - ms_day + 1;
                Calendar c2 = Calendar.getInstance();
                c2.setTimeInMillis(mDateFrom);
                String strDate = Utils.formatDateDDMMYYYY(c2);
                setTextView(R.id.date_from_text, strDate);
            }

            DaoConfig dc = new DaoConfig();
            // Only the end is written here; a start moved above reaches DaoConfig in onPause.
            dc.putValI("to", mDateTo, getDb());

            String strDate = Utils.formatDateDDMMYYYY(c);
            setTextView(R.id.date_to_text, strDate);

            loadData(false);
        }

    }

    private void monthSelected(int position) {

        // The position argument is not needed, because isDateChanged reads both spinners directly.
        boolean bDateChanged = isDateChanged();
        if (bDateChanged) {
            loadData(false);
        }
    }

    private void yearSelected(int position) {
        // Year spinner items are year strings parsed as integers.
        int year = Integer.parseInt(yearAdapter.getItem(position));
        if (mCurrentYear != year) {
            mCurrentYear = year;
            // A new year rebuilds the month list for that year and moves the month spinner back to
            // its first entry.
            Utils.updateMonthAdapter(monthAdapter, mCurrentYear);
            monthSpinner.setSelection(0);
        }

        boolean bDateChanged = isDateChanged();
        if (bDateChanged) {
            loadData(false);
        }
    }

    /**
     * Chart bucket sizes chosen by graphMode: hours for SAME_DAY, days for SAME_WEEK, weeks for
     * MONTH, months for YEAR and calendar years for MOREYEAR.
     */
    public enum GRAPH_MODE {SAME_DAY, SAME_WEEK, MONTH, YEAR, MOREYEAR}

    public GRAPH_MODE graphMode() {

        // The bounds are inclusive. Example: 1 Jan 00:00 to 7 Jan 23:59:59.999 is 7 days less 1
        // ms, so SAME_WEEK. A full 31-day month is longer than the 30-day ms_month and gives YEAR.
        long el_time = mDateTo - mDateFrom;
        if (el_time <= ms_day) {
            return GRAPH_MODE.SAME_DAY;
        } else if (el_time <= ms_week) {
            return GRAPH_MODE.SAME_WEEK;
        } else if (el_time <= ms_month) {
            return GRAPH_MODE.MONTH;
        } else if (el_time <= ms_year) {
            return GRAPH_MODE.YEAR;
        } else {
            return GRAPH_MODE.MOREYEAR;
        }
    }

    public void loadChart() {

        // Passed to the point value formatter; only SAME_DAY changes it, to 2.
        int valueDigits = 1;

        GRAPH_MODE mode = graphMode();
        Logger.logInfo("Graph mode: " + mode.name());

        if (mChart != null) {
            mChart.setTouchEnabled(false);

            XAxis xAxis = mChart.getXAxis();


            YAxis leftAxis = mChart.getAxisLeft();
            YAxis rightAxis = mChart.getAxisRight();

            xAxis.setAxisMinValue(0f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextSize(12f);
            xAxis.setTextColor(mTextColor);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);
            xAxis.setGranularity(1f);

            Calendar cSelStart = Calendar.getInstance();
            cSelStart.setTimeInMillis(mDateFrom);
            Calendar cSelEnd = Calendar.getInstance();
            cSelEnd.setTimeInMillis(mDateTo);

            Long tEnd = cSelEnd.getTimeInMillis();
            Long tStart = cSelStart.getTimeInMillis();
            // Counts the calendar years the range touches, both ends included. Example: 2019 to
            // 2021 gives 3.
            int el_years = (cSelEnd.get(Calendar.YEAR) - cSelStart.get(Calendar.YEAR)) + 1;
            Logger.logInfo("Years: " + el_years);
            Logger.logInfo("WEEK_OF_MONTH: " + cSelStart.getActualMaximum(Calendar.WEEK_OF_MONTH));

            // unitCount is the number of x positions. Every mode sets the axis maximum to
            // unitCount - 1, so the indices run from 0.
            int unitCount = 24;
            Calendar c_scroller = Calendar.getInstance();
            List<Week> listWeeks = new ArrayList<>();
            switch (mode) {
                case SAME_DAY:
                    unitCount = 24;
                    xAxis.setAxisMaxValue(unitCount - 1);
                    xAxis.setValueFormatter(new DayAxisValueFormatter(mChart, mode, cSelStart.getTimeInMillis(), null));
                    valueDigits = 2;

                    break;
                case SAME_WEEK:

                    c_scroller.setTimeInMillis(cSelStart.getTimeInMillis());
                    // Steps back from the start date to the first day of its week, as the default
                    // locale's Calendar defines it.
                    while (c_scroller.get(Calendar.DAY_OF_WEEK) != cSelStart.getFirstDayOfWeek()) {
                        c_scroller.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    // The five-argument set leaves seconds and milliseconds as they were at
                    // getInstance, so the scroller sits within a minute after midnight.
                    c_scroller.set(c_scroller.get(Calendar.YEAR), c_scroller.get(Calendar.MONTH), c_scroller.get(Calendar.DAY_OF_MONTH), 0, 0);

                    // One unit per day, from that first day to the end date. Example: Monday the
                    // 3rd to the 9th gives 7 units.
                    unitCount = (int) ((tEnd - c_scroller.getTimeInMillis()) / ms_day) + 1;
                    xAxis.setAxisMaxValue(unitCount - 1);
                    xAxis.setValueFormatter(new DayAxisValueFormatter(mChart, mode, c_scroller.getTimeInMillis(), null));
                    break;
                case MONTH:
                    int iCntWeeks = 0;

                    // Walks day by day from midnight of the start date up to mDateTo and groups
                    // consecutive days by WEEK_OF_YEAR. Each Week keeps the midnight of its first
                    // day and the end of its last day. The x index of a chart point is the
                    // position of its Week in listWeeks.
                    c_scroller.set(cSelStart.get(Calendar.YEAR), cSelStart.get(Calendar.MONTH), cSelStart.get(Calendar.DAY_OF_MONTH), 0, 0);
                    // The first Week opens at midnight of the start date; the loop below adds a
                    // new one whenever WEEK_OF_YEAR changes.
                    listWeeks.add(new Week(c_scroller.get(Calendar.WEEK_OF_YEAR), c_scroller.getTimeInMillis(), c_scroller.getTimeInMillis()));
                    while (c_scroller.getTimeInMillis() < mDateTo) {
                        if (listWeeks.get(iCntWeeks).week_of_year != c_scroller.get(Calendar.WEEK_OF_YEAR)) {
                            listWeeks.add(new Week(c_scroller.get(Calendar.WEEK_OF_YEAR), c_scroller.getTimeInMillis(), c_scroller.getTimeInMillis()));
                            iCntWeeks++;
                        }
                        listWeeks.get(iCntWeeks).setEndTime(c_scroller.getTimeInMillis());
                        c_scroller.add(Calendar.DAY_OF_MONTH, +1);
                    }


                    unitCount = listWeeks.size();
                    xAxis.setAxisMaxValue(unitCount - 1);
                    xAxis.setValueFormatter(new DayAxisValueFormatter(mChart, mode, c_scroller.getTimeInMillis(), listWeeks));
                    break;
                case YEAR:
                    // The scroller starts on the 1st of the start month; the chart loop later
                    // moves it forward one month per point.
                    c_scroller.set(cSelStart.get(Calendar.YEAR), cSelStart.get(Calendar.MONTH), 1, 0, 0);

                    if (cSelStart.get(Calendar.YEAR) < cSelEnd.get(Calendar.YEAR)) {
                        // A range that crosses a year end counts the months from the start month
                        // to December, plus January up to the end month. Example: November 2020 to
                        // February 2021 gives (1 + 1) + (12 - 10) = 4.
                        unitCount = (cSelEnd.get(Calendar.MONTH) + 1) + (12 - cSelStart.get(Calendar.MONTH));
                    } else {
                        // Same-year example: March to June gives (5 + 1) - 2 = 4.
                        unitCount = (cSelEnd.get(Calendar.MONTH) + 1) - (cSelStart.get(Calendar.MONTH));
                    }

                    xAxis.setAxisMaxValue(unitCount - 1);
                    xAxis.setValueFormatter(new DayAxisValueFormatter(mChart, mode, c_scroller.getTimeInMillis(), null));
                    break;
                case MOREYEAR:
                    // One point per calendar year counted in el_years.
                    unitCount = el_years;
                    xAxis.setAxisMaxValue(unitCount - 1);
                    xAxis.setValueFormatter(new DayAxisValueFormatter(mChart, mode, cSelStart.getTimeInMillis(), null));
                    break;
            }


            // Both y axes start at 0 with a step of 1.
            leftAxis.setAxisMinValue(0f);
            leftAxis.setDrawAxisLine(true);
            leftAxis.setDrawGridLines(false);
            leftAxis.setGranularity(1f);
            leftAxis.setValueFormatter(new IntegerAxisValueFormatter(mChart));
            leftAxis.setTextSize(12f);


            rightAxis.setAxisMinValue(0f);
            rightAxis.setDrawAxisLine(true);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularity(1f);
            rightAxis.setValueFormatter(new IntegerAxisValueFormatter(mChart));
            rightAxis.setTextSize(12f);

            ArrayList<Entry> entries1 = new ArrayList<>();
            ArrayList<Entry> entries2 = new ArrayList<>();

            // day
            if (mode == GRAPH_MODE.SAME_DAY) {
                int yearNumber = cSelStart.get(Calendar.YEAR);
                int monthNumber = cSelStart.get(Calendar.MONTH);
                int dayNumber = cSelStart.get(Calendar.DAY_OF_MONTH);
                // Gives 24 hourly points for the start day. The month is passed 1-based because
                // the helper subtracts 1.
                for (int k1 = 0; k1 < 24; k1++) {
                    List<StatementDb> statementsHour = getStatementsByHour(yearNumber, monthNumber + 1, dayNumber, k1, mStatements);
                    entries1.add(new Entry(k1, statementsHour.size()));
                }
            }

            // week
            if (mode == GRAPH_MODE.SAME_WEEK) {
                for (int k2 = 0; k2 < unitCount; k2++) {
                    // c_scroller still holds the first day of the week from the switch above, so
                    // the points start there and move on one day each.
                    List<StatementDb> statementsDay = getStatementsByDay(c_scroller.get(Calendar.YEAR), c_scroller.get(Calendar.MONTH) + 1, c_scroller.get(Calendar.DAY_OF_MONTH), mStatements);
                    entries1.add(new Entry(k2, statementsDay.size()));
                    c_scroller.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            // month
            if (mode == GRAPH_MODE.MONTH) {
                int iCntGroup = 0;
                for (Week w : listWeeks) {
                    // Each week point counts the statements whose time lies between the Week's two
                    // bounds, both included.
                    List<StatementDb> statementsWeek = getStatementsByWeek1(w.mFrom, w.mTo, mStatements);
                    entries1.add(new Entry(iCntGroup, statementsWeek.size()));
                    iCntGroup++;
                }
            }

            // year
            if (mode == GRAPH_MODE.YEAR) {
                int cntMonth = 0;
                for (int k = 0; k < unitCount; k++) {
                    // Counts the month under the scroller, passed 1-based, then moves the scroller
                    // forward one month.
                    List<StatementDb> statementsMonth = getStatementsByMonth(c_scroller.get(Calendar.YEAR), c_scroller.get(Calendar.MONTH) + 1, mStatements);
                    entries1.add(new Entry(cntMonth, statementsMonth.size()));
                    // add next month
                    c_scroller.add(Calendar.MONTH, 1);
                    cntMonth++;
                }
            }

            // more years
            if (mode == GRAPH_MODE.MOREYEAR) {
                int yearNumber = cSelStart.get(Calendar.YEAR);
                for (int k = 0; k < el_years; k++) {
                    // One point per year, from the start year onward.
                    List<StatementDb> statementsYear = getStatementsByYear(yearNumber + k, mStatements);
                    entries1.add(new Entry(k, statementsYear.size()));
                }
            }

            // create a dataset and give it a type
            LineDataSet setSupp = new LineDataSet(entries1, "Number of Transactions");
            setSupp.setAxisDependency(YAxis.AxisDependency.LEFT);
            setSupp.setColor(mPrimaryColor);
            setSupp.setCircleColor(mPrimaryColor);
            setSupp.setDrawFilled(true);
            setSupp.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            setSupp.setValueFormatter(new MyIntegerValueFormatter(mChart, valueDigits));
            setSupp.setFillColor(mPrimaryColorAlpha);
            setSupp.setValueTextSize(16f);

            LineDataSet set2 = new LineDataSet(entries2, "Turnover");
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(mPrimaryColor);
            set2.setCircleColor(mPrimaryColor);
            set2.setDrawFilled(true);
            set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set2.setValueFormatter(new IntegerValueFormatter(mChart));
            setSupp.setValueTextSize(16f);
            set2.setFillColor(mPrimaryColorAlpha);

            // Only the count dataset goes into the chart data.
            List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(setSupp);

            LineData data = new LineData(dataSets);
            Legend legend = mChart.getLegend();
            if (legend != null) {
                legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
            }

            mChart.setData(data);
            // An empty description string keeps the chart from drawing a description label.
            mChart.setDescription("");
            // redraw
            mChart.animateY(500);
            mChart.invalidate();
        }
    }

    /**
     * The chart counting helpers share one filter: statuses 1, 2 and 4 pass, while null and any
     * other status are dropped. The month argument is 1-based and converted to Calendar's 0-based
     * months. Here the hour is compared with HOUR_OF_DAY, from 0 to 23.
     */
    public static List<StatementDb> getStatementsByHour(int year, int month, int day, int hour, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == (month - 1) && c.get(Calendar.DAY_OF_MONTH) == day && c.get(Calendar.HOUR_OF_DAY) == hour) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Matches year, month and day of month; the result's size is the point value of one day.
     */
    public static List<StatementDb> getStatementsByDay(int year, int month, int day, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == (month - 1) && c.get(Calendar.DAY_OF_MONTH) == day) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Matches year, month and WEEK_OF_MONTH, whose numbering depends on the first day of the week
     * of the statement's Calendar.
     */
    public static List<StatementDb> getStatementsByWeek(int year, int month, int week, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == (month - 1) && c.get(Calendar.WEEK_OF_MONTH) == week) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Matches by absolute time instead of calendar fields, with from and to both inclusive.
     */
    public static List<StatementDb> getStatementsByWeek1(long from, long to, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar d = db.getCalendar();
                if (d.getTimeInMillis() >= from && d.getTimeInMillis() <= to) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Matches year and month; loadChart uses it for YEAR mode points.
     */
    public static List<StatementDb> getStatementsByMonth(int year, int month, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == (month - 1)) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Matches the calendar year only; it gives the MOREYEAR points.
     */
    public static List<StatementDb> getStatementsByYear(int year, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.YEAR) == year) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Uses the same filter as getStatementsByMonth and gives the same result.
     */
    public static List<StatementDb> getStatementsByDate(int year, int month, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == (month - 1)) {
                    statementsResult.add(db);
                }
            }
        }
        return statementsResult;
    }

    /**
     * Ignores year and month, so it matches WEEK_OF_MONTH across all dates. It also logs each
     * statement that the status filter drops.
     */
    public static List<StatementDb> getStatementsByWeek(int week, List<StatementDb> mStatements) {
        List<StatementDb> statementsResult = new ArrayList<>();
        for (StatementDb db : mStatements) {
            if (db.status != null && (db.status.intValue() == 1 || db.status.intValue() == 2 || db.status.intValue() == 4)) {
                Calendar c = db.getCalendar();
                if (c.get(Calendar.WEEK_OF_MONTH) == week) {
                    statementsResult.add(db);
                }
            } else {
                Logger.logInfo("Statement omitted: " + db.status);
            }
        }
        return statementsResult;
    }

    /**
     * Adds every amount whatever its status; an empty list gives 0.
     */
    public static Double sumStatementGroup(List<StatementDb> statements) {
        Double dSum = 0d;
        for (StatementDb db : statements) {
            dSum += db.getAmount();
        }
        return dSum;
    }

    /**
     * An inner, non-static class, so getView reads the fragment's colour fields as they stand when
     * a row is drawn.
     */
    public class DashAdapter extends ArrayAdapter<DashboardFigures> {
        public LayoutInflater mInflater;
        public Context mCtx;

        public DashAdapter(Context context, LayoutInflater inflater, int resource, int itemLayoutResourceId, DashboardFigures[] objects) {
            super(context, resource, itemLayoutResourceId, objects);

            this.mInflater = inflater;
            this.mCtx = context;
        }

        /**
         * The constructor that onCreateView uses, with mData as the backing list.
         */
        public DashAdapter(Context context, LayoutInflater inflater, int resource, int itemLayoutResourceId, List<DashboardFigures> objects) {
            super(context, resource, itemLayoutResourceId, objects);

            this.mInflater = inflater;
            this.mCtx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. New rows are inflated with no parent, so the layout params
            // of the row root are not applied.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dashboard_row, null);
            }

            // Even positions use the primary alpha colour and odd ones the secondary, which gives
            // alternating stripes. Both branches set a colour because a recycled row keeps its old
            // one.
            if (position % 2 == 1) {
                convertView.setBackgroundColor(mSecondaryColorAlpha);
            } else {
                convertView.setBackgroundColor(mPrimaryColorAlpha);
            }

            DashboardFigures dashboardFigures = getItem(position);

            TextView tvValue = (TextView) convertView.findViewById(R.id.dashboardValueLabel);
            TextView tvType = (TextView) convertView.findViewById(R.id.dashboardTitleLabel);
            ImageView iconRes = (ImageView) convertView.findViewById(R.id.dashRowImage);

            tvValue.setTextColor(mTextColor);
            tvType.setTextColor(mTextColor);

            if (dashboardFigures != null) {
                if (!TextUtils.isEmpty(dashboardFigures.amount) && tvValue != null) {
                    tvValue.setText(dashboardFigures.amount);
                }
                if (!TextUtils.isEmpty(dashboardFigures.type) && tvType != null) {
                    tvType.setText(dashboardFigures.type);
                }
            }

            if (iconRes != null) {
                // The icon is tinted with the body text colour, drawn over the image with
                // SRC_ATOP.
                iconRes.setImageResource(dashboardFigures.mRes);
                iconRes.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
            }

            return convertView;
        }
    }

}
