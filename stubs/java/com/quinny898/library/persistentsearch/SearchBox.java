/*
 * Draws a search bar of a menu button, a single-line text field and a microphone button, with a
 * list of up to five suggestions below it whose titles start, ignoring case, with the typed text;
 * text changes, searches, suggestion clicks and menu clicks go to the registered listeners.
 */
package com.quinny898.library.persistentsearch;

// Stand-in for PersistentSearch's SearchBox view (com.quinny898 PersistentSearch, not served here). A plain search bar: a menu button, a text field that
// reports each change and searches on the keyboard's search/enter key, a microphone button where speech
// recognition exists, and under it the suggestions (up to 5 whose titles start with the text).

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchBox extends LinearLayout {

    public static final int VOICE_RECOGNITION_CODE = 1234;

    private static final int MAX_RESULTS = 5;

    private final EditText search;
    private final ImageButton mic;
    private final ListView results;
    private final List<SearchResult> searchables = new ArrayList<>();
    private final List<SearchResult> shown = new ArrayList<>();
    private final ArrayAdapter<SearchResult> resultsAdapter;

    private MenuListener menuListener;
    private SearchListener listener;
    private Activity voiceActivity;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        ImageButton menu = new ImageButton(context);
        menu.setImageResource(android.R.drawable.ic_menu_revert);
        menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuListener != null) {
                    menuListener.onMenuClick();
                }
            }
        });
        search = new EditText(context);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mic = new ImageButton(context);
        mic.setImageResource(android.R.drawable.ic_btn_speak_now);
        mic.setVisibility(GONE);
        mic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceRecognition();
            }
        });
        bar.addView(menu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(search, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(mic, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        results = new ListView(context);
        resultsAdapter = new ArrayAdapter<SearchResult>(context, android.R.layout.simple_list_item_1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                SearchResult result = getItem(position);
                row.setText(result.title);
                row.setCompoundDrawablesWithIntrinsicBounds(result.icon, null, null, null);
                return row;
            }
        };
        results.setAdapter(resultsAdapter);
        results.setVisibility(GONE);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult result = shown.get(position);
                setSearchString(result.title);
                results.setVisibility(GONE);
                if (listener != null) {
                    listener.onResultClick(result);
                }
            }
        });
        addView(results, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateResults();
                if (listener != null) {
                    listener.onSearchTermChanged(s.toString());
                }
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    submit(getSearchText());
                    return true;
                }
                return false;
            }
        });
    }

    /** The microphone shows where a speech recognizer is installed. */
    public void enableVoiceRecognition(Activity activity) {
        voiceActivity = activity;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        boolean available = !getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        mic.setVisibility(available ? VISIBLE : GONE);
    }

    public void setSearchString(String text) {
        search.setText(text);
        search.setSelection(search.getText().length());
    }

    /** The text heard by voice input is put in and searched for. */
    public void populateEditText(String text) {
        setSearchString(text);
        submit(text);
    }

    /** Shows the suggestions for the current text, with the keyboard if asked. */
    public void openSearch(boolean openKeyboard) {
        updateResults();
        search.requestFocus();
        if (openKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    /** May be called from any thread, the list shows it at the next update. */
    public void addSearchable(SearchResult searchable) {
        synchronized (searchables) {
            if (!searchables.contains(searchable)) {
                searchables.add(searchable);
            }
        }
    }

    public void setHint(String hint) {
        search.setHint(hint);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    private String getSearchText() {
        return search.getText().toString();
    }

    private void submit(String text) {
        results.setVisibility(GONE);
        if (!text.trim().isEmpty()) {
            if (listener != null) {
                listener.onSearch(text);
            }
        } else if (listener != null) {
            listener.onSearchClosed();
        }
    }

    private void updateResults() {
        String prefix = getSearchText().toLowerCase(Locale.ROOT);
        shown.clear();
        synchronized (searchables) {
            for (SearchResult searchable : searchables) {
                if (shown.size() < MAX_RESULTS && searchable.title != null
                        && searchable.title.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    shown.add(searchable);
                }
            }
        }
        resultsAdapter.notifyDataSetChanged();
        results.setVisibility(shown.isEmpty() ? GONE : VISIBLE);
    }

    private void startVoiceRecognition() {
        if (voiceActivity != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            voiceActivity.startActivityForResult(intent, VOICE_RECOGNITION_CODE);
        }
    }

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchTermChanged(String term);

        void onSearchOpened();

        /** A search with no text closes the search instead. */
        void onSearchClosed();

        void onResultClick(SearchResult result);

        void onSearch(String term);
    }
}
