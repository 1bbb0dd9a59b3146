/*
 * Lists the PIN pads paired through the CardEaseMobile library and records the one the user taps.
 * The chosen name is saved both in the app config under "pin_pad_name" and in the CardEaseMobile
 * properties. The activity then finishes with a result code telling the caller whether the pad
 * changed. The refresh button rebuilds the list from the library.
 */
package com.ralmerel.pdqute;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.PropertyFormatException;
import com.tellalix.cardeasemobile.StorageException;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.service.AnalyticsService;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectPinPadActivity extends ListActivity {

    public static final int ACTIVITY_REQUEST_CODE = 1;
    /**
     * These codes differ from Activity's own (Activity.RESULT_OK is -1), so callers must compare
     * results against the constants in this class.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = 0;
    public static final int UPDATE = 2;

    private ArrayAdapter<String> listViewAdapter = null;
    private Button refreshButton;

    private ArrayList<String> listValues = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pin_pad);
        setUpGui();
        AnalyticsService.sendAnalytics(this, this.getClass().getSimpleName(), "");
    }

    private void setUpGui(){
        this.refreshButton = (Button) findViewById(R.id.refesh);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    CardEaseMobileProperties cardEaseProperties = CardEaseMobileProperties.fetch();
                    PDQuteAppCommon app = PDQuteAppCommon.getApplication(SelectPinPadActivity.this);

                    DaoConfig config = new DaoConfig();
                    config.putValS("pin_pad_name", listValues.get(position), app.getDb());

                        // Compared before setPinPad saves the new choice, so UPDATE means a
                        // different, non-empty pad was set before; a first selection, or picking
                        // the same pad again, gives RESULT_OK.
                        if(cardEaseProperties.getPinPadName() != null && cardEaseProperties.getPinPadName().length() > 0
                            && !cardEaseProperties.getPinPadName().equals(listValues.get(position)))

                            SelectPinPadActivity.this.setResult(UPDATE);
                        else {
                            SelectPinPadActivity.this.setResult(RESULT_OK);
                        }
                    cardEaseProperties.setPinPad(listValues.get(position));
                    cardEaseProperties.save();

                } catch (PropertyFormatException | StorageException e) {
                    // A property or storage error reports RESULT_FAILED instead of a success code.
                    SelectPinPadActivity.this.setResult(RESULT_FAILED);
                    SelectPinPadActivity.this.finish();
                }

                SelectPinPadActivity.this.finish();

            }
        });


        // The adapter wraps listValues itself, so refresh edits that list in place and only needs
        // to notify the adapter.
        listViewAdapter = new ArrayAdapter<String>(this, R.layout.row_layout, R.id.row_label, listValues);
        this.setListAdapter(listViewAdapter);

        refresh();
    }

    private void refresh() {
        // Clearing and refilling keeps the same list instance the adapter holds; replacing the
        // list would leave the adapter showing the old one.
        listValues.clear();
        String[] pairedPinPads = CardEaseMobile.getInstance().getPairedPinPads();
        listValues.addAll(Arrays.asList(pairedPinPads));
        updateListView();
    }

    private void updateListView() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread, which the adapter's change notification requires.
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }
}
