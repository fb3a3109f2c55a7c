/*
 * The launcher screen lists channels from the database and lets the user pick which list to show:
 * All, Frequent, Favorites, or a topic from ResourceData.getSearchableArray. A search box narrows
 * that list, and a switch stores the web light choice in shared preferences. Every load goes
 * through showList, which has dbQueries refill the static DBQueries.NList that the adapter was
 * built over, then notifies the adapter and reapplies the search filter. A tapped row's position
 * goes to dbQueries.getIntent, and onResume reloads the list so changes made on the next screen
 * show on return.
 */
package com.pelsalia.newsbrowzeus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelsalia.adapter.ChannelsListAdapter;
import com.pelsalia.tools.ResourceData;
import com.pelsalia.utils.DBQueries;
import com.pelsalia.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: the channel list, its choice of list, the search box and the web light preference.
 */
public class DisplayChannelsActivity extends AppCompatActivity {

    /**
     * Public and static; the tests poll this label for the count that the adapter's filter
     * publishes.
     */
    public static TextView channelsCount;
    DBQueries dbQueries;
    ChannelsListAdapter channelsListAdapter;
    Spinner channelsSpinner;
    EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_channels);
        channelsCount = (TextView) findViewById(R.id.channels_count);
        dbQueries = new DBQueries();
        // Initiate must run before loadListData or getIntent, and it already fills DBQueries.NList
        // (DBConnectorTest reads it right after), so the adapter created below starts with rows.
        dbQueries.Initiate(this);
        // The spinner's text is passed unchanged to loadListData, so these three labels and the
        // topic names are the exact keys that it receives.
        ArrayList<String> lists = new ArrayList<>(Arrays.asList("All", "Frequent", "Favorites"));
        lists.addAll(Arrays.asList(ResourceData.getSearchableArray(this)));
        channelsSpinner = (Spinner) findViewById(R.id.channels_spinner);
        // Setting the adapter selects position 0, "All", and the spinner then reports that
        // selection to onItemSelected, so the first load goes through showList like every later
        // choice.
        channelsSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lists));
        channelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter keeps this shared list, and showList depends on dbQueries refilling it
        // rather than replacing it.
        channelsListAdapter = new ChannelsListAdapter(this, DBQueries.NList);
        ListView channelsList = (ListView) findViewById(R.id.channels_list);
        channelsList.setAdapter(channelsListAdapter);
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Intent comes from dbQueries for the tapped position; Screens.browse copies
                // its shape: Browser with title, url, id and position extras.
                startActivity(dbQueries.getIntent(position));
            }
        });
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs through android.widget.Filter, which works on a background thread
                // and publishes its result later, so the visible rows and count lag the text.
                channelsListAdapter.getFilter().filter(s);
            }
        });
        Switch webliteSwitch = (Switch) findViewById(R.id.weblite_switch);
        // A key that was never saved reads as false, so web light starts off.
        webliteSwitch.setChecked(Util.retrieveFromSharedPrefrence(this, "weblite"));
        webliteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Browser reads this key when it starts, so the choice applies to the next channel
                // opened, not to one already open.
                Util.saveToSharedPrefrence(DisplayChannelsActivity.this, "weblite", isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The browser's own DBQueries refills the shared NList, so the chosen list is loaded again.
        showList();
    }

    private void showList() {
        // The spinner always has entries and a selection, so getSelectedItem is not null here.
        dbQueries.loadListData(channelsSpinner.getSelectedItem().toString());
        channelsListAdapter.notifyDataSetChanged();
        // The filter runs after the notify so the current search text applies to the rows just
        // loaded; a list switch or a return from Browser keeps the narrowing.
        channelsListAdapter.getFilter().filter(searchText.getText());
    }
}
