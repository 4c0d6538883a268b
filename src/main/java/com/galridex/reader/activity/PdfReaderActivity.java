/*
 * Hosts a paged reader for an encrypted .spk book. onCreate works out the book id and file path
 * from the intent extras or from a viewed file URI, then wires up the toolbar, the
 * table-of-contents drawer, the pager and the seek bar. loadBookContent then opens a shared
 * PdfFileDecryptManager, returns the TOC JSON and fills documentIds from the metadata. setupReader
 * then sizes the seek bar, restores the last read position and attaches the pager adapter. Pager,
 * seek bar and drawer callbacks keep the page label, the seek bar position and
 * TocTreeAdapter.currentSection in step with the current page, while the static controlsVisible
 * flag records whether the toolbar and seek bar are on screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.SamplePagerAdapter;
import app.reader.adapters.TocTreeAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.PdfFileDecryptManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderActivity extends AppCompatActivity {
    ApplicationLevel appLevel;
    /**
     * Static, so every instance of this activity shares it. onCreate reloads it from saved state
     * and then from the intent extras.
     */
    public static boolean isSample = false;
    /**
     * Tracks whether the toolbar and seek bar are shown. hideControls and showControls never
     * change it, so each caller updates it itself.
     */
    public static boolean controlsVisible = true;
    AppSettingsStore settings;
    /**
     * Ids of the pages readable in a sample. When isSample is set, goToDocument and the seek bar
     * clamp positions to the size of this list.
     */
    private ArrayList<String> previewIds =  new ArrayList<String>();
    /**
     * Ordered page ids of the book. A pager position is an index into this list, and both the seek
     * bar maximum and the page label total come from its size.
     */
    private ArrayList<String> documentIds = new ArrayList<String>();
    private String filePath = "";
    private String bookId;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private String title  = "";
    private DrawerLayout drawerLayout;
    private ReaderBookView bookView;
    private BookEntity book;
    private ActionBarDrawerToggle drawerToggle;
    private String bookWebUrl;

    private AppCompatSeekBar seekBar;
    private TextView pageNumberView;
    private LinearLayout toolbarContainer;
    private RelativeLayout seekBarContainer;
    private SamplePagerAdapter pagerAdapter;
    /**
     * Static so that the static readDecryptedBytes can reach it. It stays null until
     * loadBookContent assigns it.
     */
    private static PdfFileDecryptManager decryptManager;
    Handler handler = new Handler();
    /**
     * setupReader posts this with a 1500 ms delay, so the controls slide away on their own once
     * the book opens.
     */
    Runnable hideControlsTask = () -> autoHideControls();

    /**
     * Linear search that returns the position of the first equal id, or -1 when there is none. A
     * null id never matches because equals(null) is false, so it also yields -1.
     */
    private int indexOfDocument(String documentId) {
        for (int index = 0; index < documentIds.size(); index++)
            if (documentIds.get(index).equals(documentId)) return index;
        return -1;
    }

    /**
     * Returns the decrypted bytes for a page id, or null when the manager call throws. If
     * loadBookContent has not run yet, decryptManager is null and the resulting exception is
     * caught the same way.
     */
    public static byte[] readDecryptedBytes(String url) {
        byte[] bookBytes = null;
        try {
            bookBytes = decryptManager.getDocumentBytes(url);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return bookBytes;
    }

    /**
     * Target of hideControlsTask. Clearing controlsVisible lets a later toggleControls show the
     * controls again instead of trying to hide them a second time.
     */
    private void autoHideControls() {
        hideControls();
        controlsVisible = false;
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
        // syncState sets the toolbar navigation icon from the drawer state, so the custom
        // table-of-contents icon must be applied after it to take effect.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
    }

    private void setupDrawer() {
        // The toggle ties the drawer to the toolbar button, and both opening and closing the
        // drawer rebuild the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar to half opacity as the drawer opens: slideOffset 0 gives alpha
                // 1, and a fully open drawer (offset 1) gives 0.5.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Posted so the sync runs from the message queue after onCreate has finished building the
        // views.
        drawerLayout.post(() -> syncDrawerState());
    }

    /**
     * Shows a 1-based position over the page count, so position 0 of 12 pages displays "1 / 12".
     * Returns quietly if the label view is not bound.
     */
    private void updatePageNumber(int numPage) {
        if (pageNumberView == null) return;
        pageNumberView.setText(String.format("%d / %d", numPage+1, documentIds.size()));

    }

    /**
     * Opens the decrypt manager for the current bookId and filePath, so both must be set first.
     * Returns the TOC JSON, takes the title from the metadata, and appends one trimmed id per
     * document entry to documentIds. Any failure is printed and swallowed. The result is then ""
     * or whatever was read before the failure, and documentIds may be only partly filled.
     */
    public String loadBookContent() {
        String bookContent = "";
        decryptManager = PdfFileDecryptManager.getInstance(this, bookId, filePath);
        try {
            bookContent = decryptManager.getTocJson();
            JSONObject metadata = new JSONObject(decryptManager.getMetaJson());
            JSONObject bookMeta = metadata.getJSONObject("galridex:resource");
            title = bookMeta.getString("galridex:title");
            JSONArray documents = bookMeta.getJSONObject("galridex:documents").getJSONArray("galridex:document");
            for(int i = 0; i < documents.length(); i++) {
                documentIds.add(documents.getJSONObject(i).getString("id").trim());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return bookContent;
    }

    /**
     * Moves the pager to the page whose id equals url. An unknown url does nothing at all, not
     * even closing the drawer.
     */
    public void goToDocument(String url) {
        int index = -1;
        if (documentIds != null && documentIds.size() > 0) {
            for (int i = 0; i < documentIds.size(); i++) {
                if (url.equals(documentIds.get(i))) {
                    index = i;
                    break;
                }
            }
        }

        if (index >= 0) {
            closeDrawer();
            // In a sample the target is clamped to the preview count: with 3 preview ids, a TOC
            // entry at index 7 lands on position 3.
            bookView.setCurrentItem(isSample ? Math.min(index, previewIds.size()) : index);

            if (PdfReaderActivity.controlsVisible) {
                PdfReaderActivity.controlsVisible = false;
                hideControls();
            }

        }
    }

    /**
     * Exact membership test against the trimmed preview ids, so an id with surrounding spaces does
     * not match.
     */
    public boolean isPreviewPage(String url) {
        return previewIds.contains(url);
    }

    /**
     * Slides the toolbar up by its own height and the seek bar down by its own height over 200 ms,
     * marking each INVISIBLE when its animation ends. It does nothing without an action bar, and
     * returns early once the toolbar is already invisible, so repeated calls do not replay the
     * animation.
     */
    public void hideControls() {
        if (getSupportActionBar() != null) {
            if (toolbarContainer.getVisibility() == View.INVISIBLE)
                return;
            // The label is hidden at once rather than sliding with the bar. The seek bar
            // animation's start listener then switches it from GONE to INVISIBLE.
            pageNumberView.setVisibility(View.GONE);
            Animation toolbarAnimation = new TranslateAnimation(0f, 0f, 0f, -toolbarContainer.getHeight());
            toolbarAnimation.setDuration(200);
            toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toolbarContainer.startAnimation(toolbarAnimation);
            Animation seekBarAnimation = new TranslateAnimation(0f, 0f, 0f, seekBarContainer.getHeight());
            seekBarAnimation.setDuration(200);
            seekBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    pageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    seekBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            seekBarContainer.startAnimation(seekBarAnimation);
        }
    }


    /**
     * Closes the left drawer and, if the controls are shown, hides them so the page is uncovered.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
        if (PdfReaderActivity.controlsVisible) {
            PdfReaderActivity.controlsVisible = false;
            hideControls();
        }
    }

    /**
     * Expects documentIds to be filled already, since the seek bar range runs from 0 to
     * documentIds.size() - 1, one step per page (0..11 for 12 pages). A full book resumes at the
     * online last-read page, falls back to the offline one, and stays at 0 if neither id is in
     * documentIds. A sample starts at 0 and gets a new SamplePagerAdapter over the preview ids;
     * otherwise whatever pagerAdapter holds is attached.
     */
    public void setupReader() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        progressBar.setVisibility(View.GONE);
        seekBar.setMax(documentIds.size() - 1);
        int currentIndex = 0;
        try {
            if (!isSample) {
                int lastIndex = indexOfDocument(settings.getLastReadLocationOnline(bookId));
                if (lastIndex == -1)
                    lastIndex = indexOfDocument(settings.getLastReadLocationOffline(bookId));
                if (lastIndex != -1) {
                    currentIndex = lastIndex;
                }
            } else {
                // Only the sample path sets the label here. For a full book the label is written
                // when a page is selected.
                updatePageNumber(currentIndex);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        if (isSample) {
            pagerAdapter = new SamplePagerAdapter(getSupportFragmentManager(), previewIds, bookId, book);
        }
        bookView.setAdapter(pagerAdapter);
        // Position 0 is the pager's starting page, so only a later resume point needs an explicit,
        // smoothly scrolled move.
        if (currentIndex > 0) bookView.setCurrentItem(currentIndex, true);
        handler.postDelayed(hideControlsTask, 1500);
    }

    public void setBook(BookEntity book) {
        this.book = book;
    }

    /**
     * Appends trimmed ids in array order, keeping existing entries and any duplicates.
     */
    public void addPreviewIds(JSONArray previewIds) throws JSONException {
        for(int i = 0; i < previewIds.length(); i++) {
            this.previewIds.add(previewIds.getString(i).trim());
        }
    }

    /**
     * Same as addPreviewIds but for documentIds, which also drives the seek bar range and page
     * label.
     */
    public void addDocumentIds(JSONArray documentIds) throws JSONException {
        for(int i = 0; i < documentIds.length(); i++) {
            this.documentIds.add(documentIds.getString(i).trim());
        }
    }

    /**
     * Mirror of hideControls: each container is made VISIBLE when its slide-in starts, so it is on
     * screen while it moves in from off the edge. There is no early return, so calling it while
     * the controls are shown replays the slide.
     */
    public void showControls() {
        if (getSupportActionBar() != null) {
            Animation toolbarAnimation = new TranslateAnimation(0f, 0f, -toolbarContainer.getHeight(), 0f);
            toolbarAnimation.setDuration(200);
            toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    toolbarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toolbarContainer.startAnimation(toolbarAnimation);
            Animation seekBarAnimation = new TranslateAnimation(0f, 0f, seekBarContainer.getHeight(), 0f);
            seekBarAnimation.setDuration(200);
            seekBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    seekBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            seekBarContainer.startAnimation(seekBarAnimation);
            // Shows the label right away as well, before the seek bar animation's end listener
            // sets it VISIBLE again.
            pageNumberView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips controlsVisible and then runs the matching animation, so the flag and the screen stay
     * in agreement.
     */
    public void toggleControls() {
        if (controlsVisible) {
            controlsVisible = false;
            hideControls();
        }
        else {
            controlsVisible = true;
            showControls();
        }
    }

    @Override
    public void onBackPressed() {

        // When AppUtils.isTopActivity reports true, a destination is started before finishing. A
        // sample goes to the store detail page for its web URL, and an owned book goes to the home
        // screen opened on its "My eBooks" tab.
        if (AppUtils.isTopActivity(this)){
            Intent readerIntent = null;
            if ( (isSample)){
                readerIntent = new Intent(this, StoreBookDetailActivity.class);
                readerIntent.putExtra("BOOK_WEB_URL",bookWebUrl);
            }
            else {
                readerIntent = new Intent(this, HomeScreenActivity.class);
                readerIntent.putExtra("GO_TO_TAB", "My eBooks");
            }
            startActivity(readerIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        settings =  AppSettingsStore.getInstance(this);
        // These restored values are overwritten below whenever the launching intent carries
        // extras.
        if (savedInstanceState != null){
            isSample = savedInstanceState.getBoolean("isSample");
            bookWebUrl =  savedInstanceState.getString("bookWebUrl");
        }
        if (appLevel.isMobileDataAllowed()) {
            // Block screenshots and screen recording
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pdf_reader);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookId = extras.getString("BOOK_ID_EXIST");
            title = extras.getString("BOOK_TITLE");
            isSample = extras.getBoolean("IS_SAMPLE");
            bookWebUrl = extras.getString("BOOK_WEB_URL");
            // Owned books live at <download base>/<user id>/<book id>.spk. Samples leave filePath
            // empty.
            if (!isSample)
                filePath = settings.getDownloadBasePath("") + File.separator + appLevel.getUserId() + File.separator + bookId + ".spk";
        }
        else {
            // Without extras, the activity was opened to view a file or URI, and the book id and
            // path must be derived from the data string.
            String action = getIntent().getAction();
            String data = getIntent().getDataString();
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {
                title = "";
                // A name without the .spk suffix is resolved through the download folder, using
                // only the text after the last slash.
                if (!data.endsWith(".spk"))
                    data = AppUtils.getDownloadedFilePath(this, data.substring(data.lastIndexOf("/") + 1, data.length()));
                if (data.startsWith("file://")) {
                    filePath = data.substring(7, data.length());
                }
                else
                {
                    filePath = data;
                }
                // The id is the last path segment minus its 4-character suffix, so
                // ".../abc123.spk" gives "abc123". It is written back into the intent so later
                // reads of BOOK_ID_EXIST find it.
                bookId = data.substring(data.lastIndexOf("/") + 1, data.length() - 4);
                getIntent().putExtra("BOOK_ID_EXIST", bookId);
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_toc));
        }
        // The TOC's current section belongs to the last book read; this book starts with none.
        TocTreeAdapter.currentSection = "";
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        progressBar = (ProgressBar) findViewById(R.id.reader_home_progress_bar);
        seekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        seekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        pageNumberView = (TextView) findViewById(R.id.pageNumber);
        // The page label stays hidden until a page is selected or the controls slide in.
        pageNumberView.setVisibility(View.GONE);
        setupDrawer();
        bookView = (ReaderBookView) findViewById(R.id.pdfViewPager);
        // Every page change hides the controls, refreshes the label and seek bar, and marks the
        // page's id as the TOC's current section.
        bookView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                if (PdfReaderActivity.controlsVisible) {
                    PdfReaderActivity.controlsVisible = false;
                    hideControls();
                }
                updatePageNumber(i);
                seekBar.setProgress(i);
                TocTreeAdapter.currentSection = documentIds.get(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags update the label live. Programmatic setProgress calls come from
                // onPageSelected, which has already updated it.
                if (b) {
                    updatePageNumber(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pager moves only when the finger lifts, not during the drag.
                bookView.setCurrentItem(seekBar.getProgress());

                // reset progress value to preview boundary
                if (isSample)
                    seekBar.setProgress(previewIds.size() < seekBar.getProgress() ? previewIds.size() : seekBar.getProgress());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PdfFileDecryptManager.deleteExtractedBook(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSample", isSample);
        outState.putString("bookWebUrl", bookWebUrl);
    }
}
