/*
 * Lets the user filter transactions by status, channel and one item picked from server
 * suggestions, and reports the choice to a FilterListener. Starting values come from the ITEM_ID,
 * STATUS, CHANNEL and ITEM_TITLE arguments. The spinners and a clicked suggestion then overwrite
 * those fields, and apply passes all four to the listener before dismissing. Typing posts a
 * delayed message to handler, which calls fetchSuggestions; each fetch cancels the previous
 * SuggestionTask, whose onPostExecute loads the parsed suggestions into the dropdown adapter.
 * Clear only notifies the listener and dismisses.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.ApiClient;
import app.network.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.videomeetings.R;

public class TransactionFilterSheet extends BottomSheetDialogFragment {

    private AutoCompleteTextView titleInput;

    /**
     * Written by SuggestionTask on a background thread and read by its onPostExecute on the main
     * thread. The serial executor keeps fetches from running at the same time.
     */
    private List<AutoSuggestEntity> suggestions = new ArrayList<>();
    /**
     * params and response are shared by every SuggestionTask, and each fetch rewrites them.
     */
    Map<String, String> params = new HashMap<>();
    ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
    private ArrayAdapter suggestionAdapter;
    private SuggestionTask suggestionTask;
    private FilterListener filterListener;

    /**
     * The "All" defaults hold only when there are no arguments. With arguments, a missing key
     * gives null.
     */
    private String status = "All";
    private String channel = "All";
    /**
     * Changed only by the arguments or by a clicked suggestion, so editing the text afterwards
     * leaves the chosen id and title in place.
     */
    private String itemId = "";
    private String itemTitle = "";

    private ApplicationLevel appLevel;

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.galridex.neeraj.reader.R.layout.transactions_bottom_sheet, container, false);

        titleInput = view.findViewById(com.galridex.neeraj.reader.R.id.item_title);
        Spinner statusSpinner = view.findViewById(com.galridex.neeraj.reader.R.id.status_spinner);
        Spinner channelSpinner = view.findViewById(com.galridex.neeraj.reader.R.id.channel_spinner);
        Button clearButton = view.findViewById(com.galridex.neeraj.reader.R.id.clear_filter_button);
        Button postButton = view.findViewById(com.galridex.neeraj.reader.R.id.apply_filter_button);
        TextView filterLabel = view.findViewById(com.galridex.neeraj.reader.R.id.filters);
        TextView statusLabel = view.findViewById(com.galridex.neeraj.reader.R.id.status);
        TextView channelLabel = view.findViewById(com.galridex.neeraj.reader.R.id.channel);

        appLevel = ApplicationLevel.getInstance();
        titleInput.setHint(appLevel.getLocalizedString(com.galridex.neeraj.reader.R.string.item_title, "item_title"));
        clearButton.setText(appLevel.getLocalizedString(com.galridex.neeraj.reader.R.string.clear_filters, "clear_filters"));
        postButton.setText(appLevel.getLocalizedString(com.galridex.neeraj.reader.R.string.apply_filters, "apply_filters"));
        filterLabel.setText(appLevel.getLocalizedString(com.galridex.neeraj.reader.R.string.filters, "filters"));
        statusLabel.setText(appLevel.getLocalizedString(com.galridex.neeraj.reader.R.string.status, "status"));
        channelLabel.setText(appLevel.getLocalizedString(com.galridex.neeraj.reader.R.string.channel, "channel"));

        Bundle arguments = getArguments();

        if (arguments != null) {
            itemId = arguments.getString("ITEM_ID");
            status = arguments.getString("STATUS");
            channel = arguments.getString("CHANNEL");
            itemTitle = arguments.getString("ITEM_TITLE");

        }

        postButton.setOnClickListener(this::onApplyClicked);
        clearButton.setOnClickListener(this::onClearClicked);

        ArrayAdapter<CharSequence> channelAdapter = ArrayAdapter.createFromResource(getContext(),
                com.galridex.neeraj.reader.R.array.transaction_channel_list, android.R.layout.simple_spinner_item);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(channelAdapter);
        // getPosition returns -1 for a value not in the list, including null, and the list then
        // falls back to its first entry.
        channelSpinner.setSelection(Math.max(0, channelAdapter.getPosition(channel)));

        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial selection, so a fallback to the first entry
                // is written back into channel; the status spinner does the same.
                TransactionFilterSheet.this.channel = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(getContext(),
                com.galridex.neeraj.reader.R.array.transaction_status_list, android.R.layout.simple_spinner_item);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setSelection(Math.max(0, statusAdapter.getPosition(status)));

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TransactionFilterSheet.this.status = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        suggestionAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line,
                new ArrayList<AutoSuggestEntity>());
        // The dropdown appears only after at least two characters are typed.
        titleInput.setThreshold(2);
        titleInput.setAdapter(suggestionAdapter);
        titleInput.setOnItemClickListener(this::onSuggestionClicked);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Restart the delay so suggestions are fetched only once typing pauses.
                handler.removeMessages(100);
                // Example: typing "ab" quickly sends one request, 300 ms after the b, instead of
                // two.
                handler.sendEmptyMessageDelayed(100, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    private void onApplyClicked(View view) {
        // Passes the current fields, which are still the argument values if nothing was changed.
        filterListener.onApplyFilters(status, channel, itemId, itemTitle);
        dismiss();
    }

    private void onClearClicked(View view) {
        filterListener.onClearFilters();
        dismiss();
    }

    /**
     * Keeps the clicked course's id and title for the apply step.
     */
    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
        AutoSuggestEntity e = (AutoSuggestEntity) parent.getItemAtPosition(position);
        itemId = e.getId();
        itemTitle = e.getFname();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    /**
     * Created along with the fragment on the creating thread's looper. Only message 100 is acted
     * on, and nothing is fetched while the box is empty.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 100) {
                if (!TextUtils.isEmpty(titleInput.getText())) {
                    fetchSuggestions(titleInput.getText().toString());
                }
            }
            return false;
        }
    });

    private void fetchSuggestions(String term) {
        // Cancelling stops the old task's onPostExecute from running. With the serial executor,
        // the new task starts only once the old one's doInBackground returns.
        if (suggestionTask != null) {
            suggestionTask.cancel(true);
        }
        suggestionTask = new SuggestionTask();
        suggestionTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, term);
    }

    // Opens the sheet fully and keeps it from collapsing to a peek height.
    private void expandSheet() {
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog())
                .findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    private class SuggestionTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {

            params.clear();
            // The term is lowercased before it is sent.
            params.put("name", strings[0].toLowerCase());
            params.put("onlyPublished", "true");
            params.put("packages", "true");

            try {
                response = ApiClient.sendGet("courses/suggestions", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            if (response.getStatusCode() == 200) {

                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    JSONArray courses = jsonObject.getJSONArray("data");
                    // Cleared only after the data array has been read, so a body without it keeps
                    // the previous list.
                    suggestions.clear();
                    for (int i = 0; i < courses.length(); i++) {
                        AutoSuggestEntity entity = new AutoSuggestEntity();
                        // Each course needs galridex:resource.galridex:title and _id. A missing key
                        // throws and the whole fetch returns false.
                        entity.setFname(courses.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:title"));
                        entity.setId(courses.getJSONObject(i).getString("_id"));
                        suggestions.add(entity);
                    }

                    return true;

                } catch (Exception e) {
                    // Any parsing exception returns false and leaves the dropdown unchanged.
                    return false;
                }

            } else {
                // A non-200 status still returns true, so onPostExecute refills the adapter with
                // whatever suggestions the last parsed response left.
                return true;
            }

        }

        @Override
        protected void onPostExecute(Boolean hasResult) {
            super.onPostExecute(hasResult);
            // Only a true result refills the adapter: its entries are replaced by the current
            // suggestions.
            if (hasResult && suggestionAdapter != null) {
                suggestionAdapter.clear();
                suggestionAdapter.addAll(suggestions);
                suggestionAdapter.notifyDataSetChanged();
                // The adapter keeps what it was given apart from what it last filtered for the typed
                // text, so it filters again; the dropdown shows when that is done.
                suggestionAdapter.getFilter().filter(titleInput.getText(), titleInput);
            }
        }
    }

    /**
     * Implemented by the host to receive the chosen filters or a request to clear them.
     */
    public interface FilterListener {
        void onApplyFilters(String status, String channel, String itemId, String itemTitle);
        void onClearFilters();
    }
}
