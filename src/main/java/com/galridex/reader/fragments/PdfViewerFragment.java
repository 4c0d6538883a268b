/*
 * Loads the bytes of one PDF page and shows them in a PDFView. onCreateView reads the page id,
 * book id and position from the arguments and starts PdfLoadTask. The task reads the page locally
 * or, for sample books, downloads it, then on the main thread hands the bytes to the viewer with
 * vertical, non-snapping scrolling. A tap on the page toggles the host activity's controls, and
 * onDestroyView cancels a task that is still running.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import app.network.ApiClient;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.PdfReaderActivity;

import java.io.IOException;
import java.util.HashMap;

public class PdfViewerFragment extends Fragment {

    private PDFView pdfView;
    private PdfReaderActivity readerActivity;
    private PdfLoadTask loadTask;
    /**
     * Set from the "BOOK_ID_EXIST" argument and used only in the sample download path.
     */
    private String bookId = "";
    private LinearLayout progressLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be PdfReaderActivity; any other activity throws
        // ClassCastException here.
        this.readerActivity = (PdfReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
        pdfView = (PDFView) rootView.findViewById(R.id.pdfView);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_bar_layout);
        String pdfPageId = "";
        int startPage = -1;
        Bundle bundle = getArguments();
        // Without arguments, the page id stays empty and the start page stays -1.
        if (bundle != null) {
            pdfPageId = bundle.getString("PAGE_ID");
            bookId = bundle.getString("BOOK_ID_EXIST");
            startPage = bundle.getInt("POSITION");
        }
        loadTask = new PdfLoadTask(startPage);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfPageId);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling with true keeps onPostExecute from running against a view that is being torn
        // down.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }
    private class PdfLoadTask extends AsyncTask<String, Void, byte[]> {
        public PdfLoadTask(int startPage) {
        }

        @Override
        protected byte[] doInBackground(String... arg) {
            byte[] pdfBytes = null;
            // Sample books are downloaded; otherwise the page is read locally.
            if (!PdfReaderActivity.isSample) {
                // isSample is a static flag on PdfReaderActivity, read when the task runs rather
                // than when it was created.
                pdfBytes = PdfReaderActivity.readDecryptedBytes(arg[0]);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    // A failed download leaves pdfBytes null, which onPostExecute reports with a
                    // toast.
                    pdfBytes = ApiClient.requestBytes("free/pdf/books/" + bookId + "/" + arg[0], params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return pdfBytes;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            if (bytes != null) {
                try {
                    PDFView.Configurator config = pdfView.fromBytes(bytes);
                    config.enableDoubletap(false);
                    config.swipeHorizontal(false);
                    config.enableAntialiasing(true);
                    config.pageSnap(false);
                    config.autoSpacing(true);
                    config.pageFling(false);
                    // The bytes hold the page to show, so the viewer opens at their first page.
                    config.defaultPage(0);
                    config.enableAntialiasing(true);
                    config.onTap(new OnTapListener() {
                        @Override
                        public boolean onTap(MotionEvent motionEvent) {
                            // Each tap shows or hides the reader's controls in the activity.
                            readerActivity.toggleControls();
                            return false;
                        }
                    });
                    config.load();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(readerActivity, readerActivity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(readerActivity, readerActivity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
            // Hidden on both the success path and the failure path.
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress layout stays visible
            // for the whole load.
            progressLayout.setVisibility(View.VISIBLE);
        }
    }
}
