package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.CourseSupport;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.BookPurchaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/**
 * What the cart, checkout and gateway tests share: the organisation's payment settings for one test, a store item
 * put in the cart from a screen as the store lists do, the billing screen driven to its order, and the web pages
 * of the gateways as a browser would follow them (the stand-in's pages fetched, their JavaScript bridge call made
 * on the screen's bridge).
 */
public final class PaymentTestSupport {

    private static final Map<String, Object> saved = new HashMap<>();

    private PaymentTestSupport() {
    }

    /** Sets organisation settings (the payment gateway, its keys, options) for this test; see {@link #restore()}. */
    public static void organisation(Object... keysAndValues) throws Exception {
        JSONObject organisation = organisation();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            if (!saved.containsKey(key)) {
                saved.put(key, organisation.has(key) ? organisation.get(key) : JSONObject.NULL);
            }
            organisation.put(key, keysAndValues[i + 1]);
        }
    }

    /** Puts back the organisation settings a test changed. */
    public static void restore() throws Exception {
        JSONObject organisation = organisation();
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            if (entry.getValue() == JSONObject.NULL) {
                organisation.remove(entry.getKey());
            } else {
                organisation.put(entry.getKey(), entry.getValue());
            }
        }
        saved.clear();
    }

    private static JSONObject organisation() throws Exception {
        return Backend.get().data().getJSONObject("organisation").getJSONObject("response");
    }

    /** Signs in from the app's start and opens the home screen the login leads to. */
    public static HomeScreenActivity home(String email, String password) throws Exception {
        LoginScreenActivity login = signIn(email, password);
        return launch(HomeScreenActivity.class, nextScreen(login));
    }

    /** A course of this area's catalogue as the store lists parse it. */
    public static BookEntity course(Activity activity, String id) throws Exception {
        JSONObject course = CourseSupport.find(Backend.get().data().getJSONArray("paymentCourses"), "_id", id);
        return AppUtils.parseCourseProduct(AppSettingsStore.getInstance(activity), new JSONObject(course.toString()),
                AppSettingsStore.getInstance(activity).getCountryCode(), AppSettingsStore.getInstance(activity).getGstRate());
    }

    /** Buys a paid course from a store screen as its list does: the course goes to the cart and the cart shows. */
    public static ShoppingCartDialogFragment addToCart(FragmentActivity store, String courseId) throws Exception {
        BookPurchaseHelper.addBookToLibrary(course(store, courseId), store, false);
        waitFor(() -> ShoppingCartDialogFragment.getInstance().getDialog() != null);
        return ShoppingCartDialogFragment.getInstance();
    }

    /** Fills the billing form's state, confirms the details and waits for the payment step's promo codes and credits. */
    public static void confirmDetails(BillingDetailsActivity billing) throws Exception {
        waitFor(() -> billing.findViewById(R.id.billing_progress).getVisibility() != View.VISIBLE);
        ((Spinner) billing.findViewById(R.id.state_spinner)).setSelection(2);
        billing.findViewById(R.id.next_button).performClick();
    }

    /** Taps Pay and returns the screen the order leads to (a gateway, or the result when nothing is left to pay). */
    public static Intent pay(BillingDetailsActivity billing) throws Exception {
        billing.findViewById(R.id.payment_button).performClick();
        final Intent[] next = new Intent[1];
        try {
            waitFor(() -> (next[0] = nextScreen(billing)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("No next screen; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        return next[0];
    }

    /**
     * Signs in with a course in the cart (as the store's buy button leaves it) and opens the billing screen as the
     * cart's Checkout does.
     */
    public static BillingDetailsActivity billing(String email, String password, String courseId) throws Exception {
        LoginScreenActivity login = signIn(email, password);
        nextScreen(login);
        ShoppingCartDialogFragment.getInstance().addItem(course(login, courseId));
        return launch(BillingDetailsActivity.class, new Intent());
    }

    /** The cart of one course, confirmed and paid for: the gateway screen's intent. */
    public static Intent orderFromCart(String email, String password, String courseId) throws Exception {
        BillingDetailsActivity billing = billing(email, password, courseId);
        confirmDetails(billing);
        return pay(billing);
    }

    /** The stand-in's record of an order. */
    public static JSONObject order(String orderId) throws Exception {
        return CourseSupport.find(Backend.get().data().getJSONArray("paymentOrders"), "ORDERID", orderId);
    }

    /** The ids of the items a user has bought, oldest first. */
    public static String bought(String userId) throws Exception {
        StringBuilder ids = new StringBuilder();
        JSONArray orders = Backend.get().data().getJSONArray("paymentOrders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("userId").equals(userId) && order.optString("RESPCODE").equals("01")) {
                for (int j = 0; j < order.getJSONArray("items").length(); j++) {
                    ids.append(order.getJSONArray("items").getJSONObject(j).getString("id")).append(' ');
                }
            }
        }
        return ids.toString().trim();
    }

    // The web side of the gateways

    /** A URL on the app's server (any host the app names for it) as the stand-in serves it. */
    public static String onStandIn(String url) {
        int path = url.indexOf("/readerapi/");
        return Backend.start() + url.substring(path + "/readerapi/".length()).replaceAll("^/+", "");
    }

    /** Fetches a page or answer of the stand-in, as the browser or a gateway's server does. */
    public static String fetch(String method, String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
        }
        if (method.equals("GET") && body.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + body;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }

    public static Map<String, String> form(String... keysAndValues) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    /** The value of one hidden field of a form page, or of an attribute such as action. */
    public static String field(String page, String name) {
        Matcher input = Pattern.compile("name='" + Pattern.quote(name) + "' (?:type='hidden' )?value='([^']*)'").matcher(page);
        if (input.find()) {
            return input.group(1).replace("&amp;", "&");
        }
        Matcher attribute = Pattern.compile(Pattern.quote(name) + "='([^']*)'").matcher(page);
        return attribute.find() ? attribute.group(1).replace("&amp;", "&") : null;
    }

    /** Submits the payment form of a gateway's page (the buyer pays, or not, and is sent back). */
    public static String submitForm(String page, String... extra) throws Exception {
        Map<String, String> form = new HashMap<>();
        Matcher inputs = Pattern.compile("name='([^']*)' type='hidden' value='([^']*)'").matcher(page);
        while (inputs.find()) {
            form.put(inputs.group(1), inputs.group(2));
        }
        form.putAll(form(extra));
        return fetch(field(page, "method"), field(page, "action"), form);
    }

    /**
     * The buyer at the gateway's page the screen's WebView shows (served by the stand-in): the page's link back to
     * the app's server is followed, as the WebView would, through the screen's WebViewClient.
     */
    public static void leaveGatewayPage(Activity screen) throws Exception {
        WebView webView = webView(screen);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String page = fetch("GET", shadowOf(webView).getLastLoadedUrl(), form());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, field(page, "href"));
    }

    /** The WebView a gateway screen shows. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs a page's script the way the WebView would for the pages here, which only call a bridge the screen
     * registered ("PayUMoney.success();"): the call is made on that bridge.
     */
    public static void runScript(WebView webView, String page) throws Exception {
        Matcher call = Pattern.compile("<script>(\\w+)\\.(\\w+)\\(\\);</script>").matcher(page);
        if (!call.find()) {
            throw new AssertionError("No bridge call in " + page);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface(call.group(1));
        Method method = bridge.getClass().getMethod(call.group(2));
        method.invoke(bridge);
    }
}
