/*
 * Shows an item's HTML description in a nested WebView, taken either from the fragment arguments
 * or, when the item is flagged as downloaded, requested from the server in a background task.
 * onCreateView inflates the layout and keeps the WebView. onActivityCreated then configures it,
 * reads a raw CSS resource into cssStyle, and picks one of the two paths. Both paths wrap the text
 * in the same HTML page with that CSS in the head and load it against the organisation domain as
 * base URL. FullscreenChromeClient moves web video players full screen over the window's decor
 * view and restores the saved UI flags and orientation when they close.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.network.ApiClient;
import app.network.ApiResponse;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDescriptionFragment extends Fragment {

	/**
	 * Built in onActivityCreated and read by both page builders; stays null if reading the raw
	 * resource fails.
	 */
	String cssStyle = null;
	/**
	 * Assigned in onCreateView, which runs before onActivityCreated, so the settings code below
	 * can use it.
	 */
	private NestedWebView webView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		WebSettings settings = webView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Mixed content mode only exists from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// Sizes the buffer from available() and reads the resource in one call; try-with-resources
		// closes the stream on every path.
		try (InputStream cssFile = getResources().openRawResource(R.raw.course_activity_css)) {
			int css = cssFile.available();
			byte[] buffer = new byte[css];
			cssFile.read(buffer);
			cssStyle = new String(buffer);
			cssStyle = "<style type=\"text/css\">\n\n" + cssStyle + "\n\n</style>";

			// The pattern matches a literal backslash followed by a double quote, so content:
			// \"x\" becomes content: &quot;x&quot;.
			cssStyle = cssStyle.replaceAll("\\\\\"", "&quot;");

		} catch (Exception e) {
			e.printStackTrace();
		}
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new FullscreenChromeClient());

		Bundle args = getArguments();

		String description = "";
		String courseId = "";
		String itemId = "";
		boolean isSample = false;
		boolean isItemDownloaded = false;
		// With no arguments the defaults select the inline path with an empty description, which
		// becomes the localized placeholder.
		if (args != null) {
			description = args.getString("ITEM_DESCRIPTION");
			courseId = args.getString("COURSE_ID");
			itemId = args.getString("ITEM_ID");
			isSample = args.getBoolean("IS_SAMPLE");
			isItemDownloaded = args.getBoolean("IS_ITEM_DOWNLOADED");
		}
		// Downloaded items ignore ITEM_DESCRIPTION and fetch the text by course and item id.
		if (isItemDownloaded) {
			loadDescription(courseId, itemId, isSample);
		} else {
			// Only an empty string is replaced; a null from a missing key skips this check.
			if (description != null && description.isEmpty()) {
				description = ApplicationLevel.getInstance().getLocalizedString(R.string.nodescavailable, "nodescavailable");
			}

			String data = "<html> <head>\n" + "\n" + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n"
					+ cssStyle + "\n" + "</head><body>" + description + "</body></html>";

			String baseUrl = ApplicationLevel.getInstance().getOrganisationDomain();
			if (!baseUrl.contains("http")) {
				baseUrl = "https://" + baseUrl;
			}

			webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.plain_webview, container, false);
		webView = (NestedWebView) view.findViewById(R.id.webview);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.setNestedScrollingEnabled(true);
		}

		return view;
	}

	/**
	 * Chrome client that swaps the page's video player into a full-screen overlay;
	 * onHideCustomView relies on the fields set in onShowCustomView.
	 */
	private class FullscreenChromeClient extends WebChromeClient {

		private View customView;
		private int originalSystemUiVisibility;
		private int originalOrientation;
		private CustomViewCallback customViewCallback;

		@Override
		public Bitmap getDefaultVideoPoster() {
			return BitmapFactory.decodeResource(getResources(), R.drawable.background);
		}

		/**
		 * Undoes onShowCustomView: removes the overlay, restores the saved flags and orientation,
		 * then tells the WebView the view is gone.
		 */
		@Override
		public void onHideCustomView() {
			((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.customView);
			this.customView = null;
			getActivity().getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
			getActivity().setRequestedOrientation(this.originalOrientation);
			this.customViewCallback.onCustomViewHidden();
			this.customViewCallback = null;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show request while one overlay is up closes the current one and does not
			// show the new view.
			if (this.customView != null) {
				onHideCustomView();
				return;
			}
			this.customView = view;
			// Saved before anything changes so onHideCustomView can restore it.
			this.originalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
			this.originalOrientation = getActivity().getRequestedOrientation();
			this.customViewCallback = callback;
			((FrameLayout) getActivity().getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Produces either the description or one of the sentinel strings "no_internet", "false" or
	 * "Auth token do not match", which onPostExecute turns into a fallback page.
	 */
	private void loadDescription(final String courseId, final String itemId, final boolean sample) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				if (!AppUtils.isNetworkConnected(getActivity())) {
					return "no_internet";
				}

				ApiClient api = null;
				int session = AppUtils.sessionCounter;
				ApiResponse response = null;

				Map<String, String> paramMap = new HashMap<String, String>();

				try {
					// Samples use the preview endpoint; other items add apiVersion=2 and go
					// through the logged-in request.
					if (sample) {
						response = api.sendGet("preview/courses/" + courseId + "/videos/" + itemId + "/get", paramMap);
					} else {
						paramMap.put("apiVersion", "2");
						response = api.sendGetAfterLogin("courses/" + courseId + "/videos/" + itemId + "/get", paramMap, true);
					}

				} catch (IllegalStateException e) {
					e.printStackTrace();
					return "false";
				} catch (IOException e) {
					e.printStackTrace();
					return "false";
				}

				// Checked before the status code, so this body wins regardless of status.
				if (response.getBody().equals("Auth token do not match")) {
					return "Auth token do not match";
				}

				String json = null;
				String description = null;
				if (response.getStatusCode() == 200) {
					json = response.getBody();
					try {
						JSONObject jObject = new JSONObject(json);
						JSONObject galridexResource = jObject.getJSONObject("galridex:resource");
						// A missing description yields "", which onPostExecute treats the same as
						// a failure.
						description = galridexResource.optString("galridex:description", "");

					} catch (JSONException ex) {
						ex.printStackTrace();
						return "false";
					}

				} else {
					return "false";
				}
				return description;
			}

			@Override
			protected void onPostExecute(String description) {
				super.onPostExecute(description);
				// equalsIgnoreCase means a description whose text is literally "false" also shows
				// the fallback page.
				if (description.isEmpty() || description.equalsIgnoreCase("no_internet") || description.equalsIgnoreCase("false") || description.equalsIgnoreCase("Auth token do not match")) {
					webView.loadDataWithBaseURL("https://reader-server.example/readerapi/", "<html><body>No description found." + "</body></html>", "text/html", "UTF-8", null);
				} else {
					// Same page template and base-URL rule as the inline path in
					// onActivityCreated.
					String data = "<html> <head>\n" + "\n" + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n"
							+ cssStyle + "\n" + "</head><body>" + description + "</body></html>";

					String baseUrl = ApplicationLevel.getInstance().getOrganisationDomain();
					if (!baseUrl.contains("http")) {
						baseUrl = "https://" + baseUrl;
					}
					webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
				}
			}
		}.execute(null, null, null);

	}
}
