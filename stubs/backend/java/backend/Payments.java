package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The backend stand-in's paths for the cart, billing, orders and payment gateways, purchase history, subscriptions,
 * the wallet, redeem codes, the sales dashboard.
 *
 * <p>Orders ("paymentOrders") are created by POST pretransactions after the server checks the session, the items
 * (prices from "paymentCourses"), the promo code and the credits against the amount the app sends. An order is paid
 * only when promo and credits cover it all, or when the gateway has a captured payment for it
 * ("gatewayPayments"). No gateway can be reached from here, so the stand-in's gateways capture nothing: only a
 * test's own call to {@link #markPaidForTest(String)}, which nothing in the app calls, captures a payment. Each
 * gateway's confirmation path (rzp/checkout/final, the PayU return pages, paystack/checkout/final, ...) then asks
 * that record, exactly as the server asks the gateway, and records the order paid (RESPCODE 01) with its items
 * bought by the buyer; otherwise it answers unpaid and nothing is bought.
 */
public final class Payments {

    private static final long DAY = 24L * 3600 * 1000;

    private Payments() {
    }

    /**
     * Test-only: the buyer completes the payment of an order at its gateway, so the gateway holds a captured payment
     * for it (the amount of the order) and the next confirmation of that order is answered paid. Returns the
     * gateway's payment id (what Razorpay hands to onPaymentSuccess). Nothing in the app calls this.
     */
    public static String markPaidForTest(String orderId) {
        Backend backend = Backend.get();
        synchronized (backend) {
            try {
                JSONObject order = order(backend, orderId);
                if (order == null) {
                    throw new IllegalStateException("No order " + orderId);
                }
                String paymentId = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
                gatewayPayments(backend).put(orderId, new JSONObject()
                        .put("paymentId", paymentId)
                        .put("orderId", orderId)
                        .put("amount", order.optDouble("TXNAMOUNT", 0))
                        .put("status", "captured"));
                return paymentId;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void register(final Backend backend) {
        try {
            prepare(backend);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        registerCheckout(backend);
        registerGateways(backend);
        registerPageGateways(backend);
        registerAccount(backend);
        registerSales(backend);
    }

    // Data

    /**
     * Adds this area's users to the users, and turns the relative days of the seeded records into dates (so "last 7
     * days" always holds the same records).
     */
    private static void prepare(Backend backend) throws JSONException {
        JSONObject data = backend.data();
        JSONArray users = data.getJSONArray("users");
        JSONArray own = data.getJSONArray("paymentUsers");
        for (int i = 0; i < own.length(); i++) {
            if (Backend.find(users, "email", own.getJSONObject(i).getString("email")) == null) {
                users.put(own.getJSONObject(i));
            }
        }
        long now = System.currentTimeMillis();
        JSONArray wallet = data.getJSONArray("walletTransactions");
        for (int i = 0; i < wallet.length(); i++) {
            JSONObject entry = wallet.getJSONObject(i);
            long created = now - entry.optLong("createdDaysAgo", 0) * DAY;
            entry.put("createdDate", date(created));
            if (entry.has("validForDays")) {
                entry.put("validTill", date(created + entry.getLong("validForDays") * DAY));
            }
        }
        List<JSONObject> byDate = list(wallet);
        sortByDate(byDate, "createdDate", false);
        for (JSONObject entry : byDate) {
            entry.put("balance", balanceBefore(wallet, entry) + entry.getLong("amount"));
        }
        JSONArray subscriptions = data.getJSONArray("courseSubscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.getJSONObject(i);
            subscription.put("startDate", new JSONObject().put("time", now - subscription.optLong("startDaysAgo") * DAY));
            subscription.put("nextBillingDate", day(now + subscription.optLong("nextBillingDaysAhead") * DAY));
        }
        JSONArray orders = data.getJSONArray("paymentOrders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            order.put("createdDate", date(now - order.optLong("createdDaysAgo", 0) * DAY));
        }
        data.put("gatewayPayments", new JSONObject());
        data.put("accessGrants", new JSONArray());
    }

    private static JSONObject gatewayPayments(Backend backend) throws JSONException {
        return backend.data().getJSONObject("gatewayPayments");
    }

    private static JSONObject order(Backend backend, String orderId) throws JSONException {
        return Backend.find(backend.data().getJSONArray("paymentOrders"), "ORDERID", orderId);
    }

    private static JSONObject course(Backend backend, String id) throws JSONException {
        return Backend.find(backend.data().getJSONArray("paymentCourses"), "_id", id);
    }

    private static JSONObject settings(Backend backend) throws JSONException {
        return backend.data().getJSONObject("paymentSettings");
    }

    // Checkout: promo codes, credits, the order

    private static void registerCheckout(final Backend backend) {
        backend.route("POST", "promocodes/{code}/redeem", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            JSONObject promo = Backend.find(backend.data().getJSONArray("promoCodes"), "code", request.path(0).toUpperCase(Locale.ROOT));
            double amount = Double.parseDouble(request.param("amount"));
            String error = promo == null ? "Invalid promo code" : promoError(promo, user.getString("_id"), amount);
            if (error != null) {
                return Backend.json(new JSONObject().put("valid", false).put("error", error));
            }
            double discount = discount(promo, amount);
            return Backend.json(new JSONObject().put("valid", true).put("_id", promo.getString("_id"))
                    .put("code", promo.getString("code")).put("discount", discount).put("total", round(amount - discount)));
        });
        backend.route("GET", "promocodes/applicable/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            double amount = Double.parseDouble(request.param("amount"));
            JSONArray codes = new JSONArray();
            JSONArray promos = backend.data().getJSONArray("promoCodes");
            for (int i = 0; i < promos.length(); i++) {
                JSONObject promo = promos.getJSONObject(i);
                if (promo.optBoolean("listed") && promoError(promo, user.getString("_id"), amount) == null) {
                    codes.put(new JSONObject().put("_id", promo.getString("_id")).put("code", promo.getString("code"))
                            .put("description", promo.optString("description")));
                }
            }
            return Backend.json(codes);
        });
        backend.route("GET", "transactions/credits/applicable/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            double creditValue = settings(backend).getDouble("creditValue");
            long balance = balance(backend, user.getString("_id"));
            long applicable = Math.min(balance, (long) Math.floor(Double.parseDouble(request.param("amount")) / creditValue));
            return Backend.json(new JSONObject().put("creditsApplicable", applicable)
                    .put("creditsValue", applicable * creditValue).put("monetaryValue", String.valueOf((long) creditValue)));
        });
        backend.route("POST", "pretransactions", request -> pretransaction(backend, request));
    }

    /** Null when the promo code applies to this user and amount, else the reason it does not. */
    private static String promoError(JSONObject promo, String userId, double amount) throws JSONException {
        if (!promo.optBoolean("active")) {
            return "This promo code has expired";
        }
        if (contains(promo.getJSONArray("usedBy"), userId)) {
            return "You have already used this promo code";
        }
        if (amount < promo.optDouble("minAmount", 0)) {
            return "This promo code needs an order of at least " + promo.optDouble("minAmount", 0);
        }
        return null;
    }

    private static double discount(JSONObject promo, double amount) throws JSONException {
        double value = promo.getDouble("value");
        return round(promo.getString("discountType").equals("percent") ? amount * value / 100 : Math.min(value, amount));
    }

    /**
     * POST pretransactions {transaction, allowSub}: records an order after checking it. A signed-in buyer needs a
     * valid session; a guest (single-click checkout, no userId) needs an email. 409 for an order id already used;
     * 200 {response:false, message} when an item is already bought; 406 with a message when the promo code, the
     * credits or the amount do not hold. An order that promo and credits cover in full is paid at once.
     */
    private static Backend.Reply pretransaction(Backend backend, Backend.Request request) throws JSONException {
        JSONObject transaction = new JSONObject(request.param("transaction"));
        JSONObject user = null;
        if (!request.param("userId").isEmpty()) {
            user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
        } else if (!transaction.optString("userEmail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new Backend.Reply(406, "A valid email is needed for the order");
        }
        String orderId = transaction.optString("ORDERID");
        if (orderId.isEmpty() || order(backend, orderId) != null) {
            return Backend.status(409, "The order id " + orderId + " is already used");
        }
        JSONArray items = transaction.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return new Backend.Reply(406, "The order has no items");
        }
        JSONObject buyer = user != null ? user
                : Backend.find(backend.data().getJSONArray("users"), "email", transaction.getString("userEmail"));
        boolean subscription = request.param("allowSub").equals("true");
        double total = 0;
        boolean trial = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (buyer != null && bought(backend, buyer.getString("_id"), item.getString("id"))) {
                return Backend.json(new JSONObject().put("response", false)
                        .put("message", "You have already bought " + item.optString("title")));
            }
            JSONObject variant = variant(backend, item);
            if (variant != null && subscription) {
                trial = variant.optBoolean("freeTrial");
                total += (trial ? 0 : variant.getDouble("price")) + variant.optDouble("setupFee", 0);
            } else {
                total += price(backend, item);
            }
        }
        double discount = 0;
        if (!transaction.optString("promocodeId").isEmpty()) {
            JSONObject promo = Backend.find(backend.data().getJSONArray("promoCodes"), "_id", transaction.getString("promocodeId"));
            String error = promo == null ? "Invalid promo code"
                    : promoError(promo, buyer == null ? "" : buyer.getString("_id"), total);
            if (error != null) {
                return new Backend.Reply(406, error);
            }
            discount = discount(promo, total);
        }
        long creditsUsed = transaction.optLong("creditsUsed", 0);
        if (creditsUsed > 0 && (user == null || creditsUsed > balance(backend, user.getString("_id")))) {
            return new Backend.Reply(406, "Not enough credits in the wallet");
        }
        double payable = Math.max(0, round(total - discount - creditsUsed * settings(backend).getDouble("creditValue")));
        if (Math.abs(transaction.optDouble("TXNAMOUNT", -1) - payable) > 0.01) {
            return new Backend.Reply(406, "The order amount " + transaction.optDouble("TXNAMOUNT", -1)
                    + " does not match the payable amount " + payable);
        }
        JSONObject order = new JSONObject(transaction.toString());
        order.put("userId", buyer == null ? "" : buyer.getString("_id"));
        order.put("createdDate", date(System.currentTimeMillis()));
        order.put("STATUS", "PENDING");
        order.put("subscription", subscription);
        order.put("guest", user == null);
        if (!order.has("currencyCode")) {
            order.put("currencyCode", settings(backend).getString("currencyCode"));
        }
        backend.data().getJSONArray("paymentOrders").put(order);
        if (payable == 0 && !(subscription && trial)) {
            complete(backend, order, creditsUsed > 0 ? "CREDITS" : "PROMO", "free_" + orderId);
        }
        return Backend.json(new JSONObject().put("response", true).put("message", "Transaction initiated"));
    }

    /** The validity variant an item (from a subscription checkout) names with pid and vid, or null. */
    private static JSONObject variant(Backend backend, JSONObject item) throws JSONException {
        JSONObject course = course(backend, item.getString("id"));
        if (course == null || !item.has("vid")) {
            return null;
        }
        JSONArray products = course.getJSONObject("galridex:resource").optJSONArray("galridex:productVariants");
        for (int i = 0; products != null && i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(item.optString("pid"))) {
                return Backend.find(products.getJSONObject(i).getJSONArray("validityVariants"), "id", item.getString("vid"));
            }
        }
        return null;
    }

    /** The catalogue price of an item; an item the catalogue does not hold keeps the price it was offered at. */
    private static double price(Backend backend, JSONObject item) throws JSONException {
        JSONObject course = course(backend, item.getString("id"));
        return course == null ? item.optDouble("price", 0) : course.getJSONObject("galridex:resource").getDouble("galridex:price");
    }

    static boolean bought(Backend backend, String userId, String itemId) throws JSONException {
        JSONArray orders = backend.data().getJSONArray("paymentOrders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("userId").equals(userId) && order.optString("RESPCODE").equals("01")
                    && Backend.find(order.getJSONArray("items"), "id", itemId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records an order paid: its items become the buyer's, the promo code and the credits are used, a subscription
     * starts. A guest's order goes to the account of its email (made for a new email, signed in). Returns the
     * "order" object the confirmations answer with.
     */
    private static JSONObject complete(Backend backend, JSONObject order, String paymentMode, String txnId) throws JSONException {
        JSONObject summary = new JSONObject().put("orderId", order.getString("ORDERID"))
                .put("email", order.optString("userEmail")).put("phone", order.optString("userPhone"));
        if (order.optString("RESPCODE").equals("01")) {
            return summary.put("userId", order.getString("userId"));
        }
        JSONArray users = backend.data().getJSONArray("users");
        if (order.getString("userId").isEmpty()) {
            JSONObject user = Backend.find(users, "email", order.getString("userEmail"));
            if (user == null) {
                user = new JSONObject().put("_id", "user-" + UUID.randomUUID()).put("email", order.getString("userEmail"))
                        .put("password", UUID.randomUUID().toString()).put("fname", order.optString("userName"))
                        .put("phone", order.optString("userPhone")).put("role", "student").put("emailVerified", true);
                users.put(user);
                summary.put("authToken", backend.newSession(user.getString("_id")));
            }
            order.put("userId", user.getString("_id"));
        }
        String userId = order.getString("userId");
        summary.put("userId", userId);
        order.put("RESPCODE", "01").put("RESPMSG", "Txn Success").put("STATUS", "TXN_SUCCESS")
                .put("TXNID", txnId).put("PAYMENTMODE", paymentMode).put("isOrderProcessed", true);
        if (!order.optString("promocodeId").isEmpty()) {
            Backend.find(backend.data().getJSONArray("promoCodes"), "_id", order.getString("promocodeId"))
                    .getJSONArray("usedBy").put(userId);
        }
        if (order.optLong("creditsUsed", 0) > 0) {
            useCredits(backend, userId, order.getLong("creditsUsed"), "Used for order " + order.getString("ORDERID"));
        }
        if (order.optBoolean("subscription")) {
            JSONObject item = order.getJSONArray("items").getJSONObject(0);
            JSONObject variant = variant(backend, item);
            long now = System.currentTimeMillis();
            JSONObject subscription = new JSONObject().put("_id", "sub-" + order.getString("ORDERID")).put("userId", userId)
                    .put("courseId", item.getString("id")).put("cname", item.optString("title")).put("paid", 1)
                    .put("planName", item.optString("description", variant == null ? "" : variant.optString("label")))
                    .put("status", "Running").put("startDate", new JSONObject().put("time", now))
                    .put("nextBillingDate", day(now + (variant != null && variant.optString("recurPeriod").equals("yearly") ? 365 : 30) * DAY));
            subscription.put(order.optString("paymentGateway").equalsIgnoreCase("stripe") ? "stripeSubscriptionId" : "razorpaySubscriptionId",
                    order.optString("subscriptionId", "sub_" + order.getString("ORDERID")));
            backend.data().getJSONArray("courseSubscriptions").put(subscription);
        }
        return summary;
    }

    /** A failed or cancelled payment leaves the order unpaid, marked as failed. */
    private static void fail(JSONObject order, String message) throws JSONException {
        if (!order.optString("RESPCODE").equals("01")) {
            order.put("RESPCODE", "141").put("RESPMSG", message).put("STATUS", "TXN_FAILURE");
        }
    }

    /** The captured payment the gateway holds for an order, or null. */
    private static JSONObject captured(Backend backend, String orderId) throws JSONException {
        JSONObject payment = gatewayPayments(backend).optJSONObject(orderId);
        return payment != null && payment.getString("status").equals("captured") ? payment : null;
    }

    /** The order of the request's buyer (the session's, or a guest order for a request without a user). */
    private static JSONObject ownOrder(Backend backend, Backend.Request request, String orderId) throws JSONException {
        JSONObject order = order(backend, orderId);
        if (order == null) {
            return null;
        }
        if (request.param("userId").isEmpty()) {
            return order.optBoolean("guest") ? order : null;
        }
        JSONObject user = backend.signedInUser(request);
        return user != null && user.getString("_id").equals(order.getString("userId")) ? order : null;
    }

    // Gateways with an SDK or a server-side confirmation: Razorpay, Paytm, PayU, PayU ZA, PayPal, TrakNPay

    private static void registerGateways(final Backend backend) {
        backend.route("GET", "subscription/{orderId}/init", request -> {
            JSONObject order = ownOrder(backend, request, request.path(0));
            if (order == null) {
                return Backend.status(404, "No order " + request.path(0));
            }
            if (!order.optBoolean("subscription")) {
                return Backend.json(new JSONObject().put("message", "The order is not a subscription"));
            }
            String subscriptionId = order.optString("subscriptionId", "sub_" + UUID.randomUUID().toString().substring(0, 14));
            order.put("subscriptionId", subscriptionId);
            return Backend.json(new JSONObject().put("data", new JSONObject().put("subscription_id", subscriptionId)));
        });
        backend.route("POST", "rzp/checkout/final", request -> {
            String paymentId = request.param("paymentId");
            JSONObject payments = gatewayPayments(backend);
            for (Iterator<String> keys = payments.keys(); keys.hasNext(); ) {
                JSONObject payment = payments.getJSONObject(keys.next());
                if (payment.getString("paymentId").equals(paymentId) && payment.getString("status").equals("captured")) {
                    JSONObject order = order(backend, payment.getString("orderId"));
                    return Backend.json(new JSONObject().put("response", true)
                            .put("order", complete(backend, order, "razorpay", paymentId)));
                }
            }
            return Backend.status(400, "The payment " + paymentId + " is not captured");
        });
        backend.route("GET", "generate/checksum", request -> {
            JSONObject order = ownOrder(backend, request, request.param("ORDER_ID"));
            if (order == null || Math.abs(order.getDouble("TXNAMOUNT") - Double.parseDouble(request.param("TXN_AMOUNT"))) > 0.01) {
                return Backend.status(400, "No such order for this amount");
            }
            String checksum = sha512(request.param("MID") + "|" + request.param("ORDER_ID") + "|" + request.param("TXN_AMOUNT")
                    + "|" + settings(backend).getString("merchantSalt"));
            order.put("checksum", checksum);
            return Backend.json(new JSONObject().put("CHECKSUMHASH", checksum).put("ORDER_ID", request.param("ORDER_ID")));
        });
        // Paytm's server posts the result of a transaction to the CALLBACK_URL the app gave it.
        backend.route("POST", "validate/checksum", request -> {
            JSONObject order = order(backend, request.param("ORDERID"));
            if (order == null || !order.optString("checksum").equals(request.param("CHECKSUMHASH"))) {
                return Backend.status(400, "The checksum does not match");
            }
            if (request.param("STATUS").equals("TXN_SUCCESS") && captured(backend, order.getString("ORDERID")) != null) {
                complete(backend, order, "paytm", request.param("TXNID"));
                return Backend.json(new JSONObject().put("response", true));
            }
            fail(order, request.param("RESPMSG"));
            return Backend.json(new JSONObject().put("response", false));
        });
        for (final String route : new String[]{"payum/hash", "payub/hash"}) {
            backend.route("POST", route, request -> {
                JSONObject order = ownOrder(backend, request, request.param("txnid"));
                if (order == null || Math.abs(order.getDouble("TXNAMOUNT") - Double.parseDouble(request.param("amount"))) > 0.01) {
                    return Backend.status(400, "No such order for this amount");
                }
                return new Backend.Reply(200, sha512(request.param("key") + "|" + request.param("txnid") + "|" + request.param("amount")
                        + "|" + request.param("productinfo") + "|" + request.param("firstname") + "|" + request.param("email")
                        + "|" + request.param("udf1") + "|" + request.param("udf2") + "|" + request.param("udf3") + "|"
                        + request.param("udf4") + "|||||||" + settings(backend).getString("merchantSalt")));
            });
        }
        // PayU posts the buyer back to surl, furl or curl; the page answered there tells the app through the
        // "PayUMoney" bridge. Success is believed only when PayU holds a captured payment for the order.
        for (final String route : new String[]{"payum/checkout/final", "payub/mobile/checkout/final"}) {
            backend.route("POST", route, request -> {
                JSONObject order = order(backend, request.param("txnid"));
                if (order != null && request.param("status").equals("success") && captured(backend, request.param("txnid")) != null) {
                    complete(backend, order, "payu", request.param("mihpayid"));
                    return bridgePage("PayUMoney", "success()");
                }
                if (order != null) {
                    fail(order, "The payment was not completed");
                }
                return bridgePage("PayUMoney", "failure()");
            });
        }
        for (final String outcome : new String[]{"failure", "cancel"}) {
            for (final String prefix : new String[]{"payum", "payub"}) {
                backend.route("POST", prefix + "/checkout/" + outcome, request -> {
                    JSONObject order = order(backend, request.param("txnid"));
                    if (order != null) {
                        fail(order, "The payment was " + (outcome.equals("cancel") ? "cancelled" : "declined"));
                    }
                    return bridgePage("PayUMoney", outcome + "()");
                });
            }
        }
        backend.route("POST", "payuza/checkout", request -> {
            JSONObject details = new JSONObject(request.param("data"));
            JSONObject order = ownOrder(backend, request, details.optString("orderId"));
            if (order == null || Math.abs(order.getDouble("TXNAMOUNT") - details.optDouble("totalAmount", -1)) > 0.01) {
                return Backend.status(400, "No such order for this amount");
            }
            String reference = "PAYU" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            order.put("payuReference", reference);
            return new Backend.Reply(200, reference);
        });
        for (final String action : new String[]{"final", "cancel"}) {
            backend.route("POST", "payuza/checkout/" + action, request -> {
                JSONObject order = Backend.find(backend.data().getJSONArray("paymentOrders"), "payuReference", request.param("payuReference"));
                if (order == null) {
                    return Backend.status(400, "No payment with the reference " + request.param("payuReference"));
                }
                if (action.equals("final") && captured(backend, order.getString("ORDERID")) != null) {
                    complete(backend, order, "payuza", request.param("payuReference"));
                    return Backend.json(new JSONObject().put("successful", true).put("transactionState", "SUCCESSFUL"));
                }
                fail(order, action.equals("cancel") ? "Cancelled" : "The payment failed");
                return Backend.json(new JSONObject().put("successful", true)
                        .put("transactionState", action.equals("cancel") ? "CANCELLED" : "FAILED"));
            });
        }
        // PayPal: the checkout button's page creates the payment and, once the buyer approves it, executes it;
        // the app then asks for the order's confirmation.
        backend.route("POST", "paypal/{orderId}/payment/init", request -> {
            JSONObject order = ownOrder(backend, request, request.path(0));
            if (order == null) {
                return Backend.status(404, "No order " + request.path(0));
            }
            String paymentId = "PAYID-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
            order.put("paypalPaymentId", paymentId);
            return Backend.json(new JSONObject().put("id", paymentId));
        });
        backend.route("POST", "paypal/payment/execute", request -> {
            JSONObject order = Backend.find(backend.data().getJSONArray("paymentOrders"), "paypalPaymentId", request.param("paymentId"));
            if (order == null || captured(backend, order.getString("ORDERID")) == null) {
                return Backend.status(400, "The payment was not approved by the payer");
            }
            order.put("paypalExecuted", true);
            return Backend.json(new JSONObject().put("state", "approved").put("id", request.param("paymentId")));
        });
        backend.route("POST", "paypal/checkout/final", request -> {
            JSONObject order = ownOrder(backend, request, request.param("orderId"));
            if (order == null || !order.optBoolean("paypalExecuted")) {
                return Backend.status(400, "The order is not paid");
            }
            complete(backend, order, "paypal", order.getString("paypalPaymentId"));
            return Backend.json(new JSONObject().put("response", true));
        });
        backend.route("POST", "traknpay/hash", request -> {
            JSONObject order = ownOrder(backend, request, request.param("order_id"));
            if (order == null || Math.abs(order.getDouble("TXNAMOUNT") - Double.parseDouble(request.param("amount"))) > 0.01) {
                return Backend.status(400, "No such order for this amount");
            }
            return new Backend.Reply(200, sha512(settings(backend).getString("merchantSalt") + "|" + request.param("amount")
                    + "|" + request.param("api_key") + "|" + request.param("order_id")).toUpperCase(Locale.ROOT));
        });
        backend.route("POST", "mobile/traknpay/checkout/final", request -> {
            JSONObject order = order(backend, request.param("order_id"));
            if (order != null && request.param("response_code").equals("0") && captured(backend, request.param("order_id")) != null) {
                complete(backend, order, "traknpay", request.param("transaction_id"));
                return bridgePage("TraknPay", "success()");
            }
            if (order != null) {
                fail(order, request.param("response_message"));
            }
            return bridgePage("TraknPay", "failure()");
        });
    }

    // Gateways whose hosted page the app shows: PayStack, Stripe, FedaPay, Instamojo, CCAvenue, SslCommerz, eSewa

    private static void registerPageGateways(final Backend backend) {
        for (final String gateway : new String[]{"paystack", "stripe", "fedapay", "instamojo"}) {
            backend.route("GET", gateway + "/{orderId}/request/get", request -> {
                JSONObject order = ownOrder(backend, request, request.path(0));
                if (order == null || order.optString("RESPCODE").equals("01")) {
                    return Backend.status(400, "No unpaid order " + request.path(0));
                }
                // The reference is made up here from the gateway's first two letters and a random
                // part, not issued by the gateway as the real services' payment requests do.
                String reference = gateway.substring(0, 2) + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                order.put("gatewayReference", reference);
                return Backend.json(new JSONObject().put("data", new JSONObject()
                        .put("authorization_url", Backend.start() + gateway + "/" + order.getString("ORDERID") + "/checkout")
                        .put("reference", reference)));
            });
            // The gateway's hosted page: the buyer pays there and is sent back to the return URL.
            backend.route("GET", gateway + "/{orderId}/checkout", request -> {
                JSONObject order = order(backend, request.path(0));
                if (order == null || !order.has("gatewayReference")) {
                    return Backend.status(404, "No payment request for " + request.path(0));
                }
                String reference = order.getString("gatewayReference");
                String back = gateway.equals("paystack") ? "payments/paystack/checkout/final?trxref=" + reference + "&reference=" + reference
                        : gateway + "/checkout/final?reference=" + reference + "&status=completed";
                return gatewayPage(gateway, order, "GET", Backend.start() + back);
            });
            backend.route("POST", gateway + "/checkout/final", request -> {
                JSONObject order = Backend.find(backend.data().getJSONArray("paymentOrders"), "gatewayReference", request.param("reference"));
                if (order == null || (!request.param("orderId").isEmpty() && !request.param("orderId").equals(order.getString("ORDERID")))) {
                    return Backend.status(400, "No payment with the reference " + request.param("reference"));
                }
                if (captured(backend, order.getString("ORDERID")) == null) {
                    fail(order, "The payment was not completed");
                    return Backend.json(new JSONObject().put("response", false).put("message", "The payment was not completed"));
                }
                return Backend.json(new JSONObject().put("response", true)
                        .put("order", complete(backend, order, gateway, request.param("reference"))));
            });
        }
        backend.route("GET", "mobile/ccavenue/checkout", request -> {
            JSONObject order = ownOrder(backend, request, request.param("orderId"));
            if (order == null) {
                return Backend.status(404, "No order " + request.param("orderId"));
            }
            return gatewayPage("ccavenue", order, "POST", Backend.start() + "ccavenue/mobile/checkout/final");
        });
        backend.route("POST", "ccavenue/mobile/checkout/final", request -> {
            JSONObject order = order(backend, request.param("orderId"));
            if (order != null && captured(backend, order.getString("ORDERID")) != null) {
                complete(backend, order, "ccavenue", "cc_" + order.getString("ORDERID"));
                return bridgePage("CCAvenue", "success()");
            }
            if (order != null) {
                fail(order, "The payment was not completed");
            }
            return bridgePage("CCAvenue", "failure()");
        });
        backend.route("GET", "sslcommerz/{orderId}/session/get", request -> {
            JSONObject order = ownOrder(backend, request, request.path(0));
            if (order == null) {
                return Backend.status(404, "No order " + request.path(0));
            }
            JSONObject user = Backend.find(backend.data().getJSONArray("users"), "_id", order.getString("userId"));
            for (String key : new String[]{"address", "city", "zipCode", "country"}) {
                if (user == null || user.optString(key).isEmpty()) {
                    return new Backend.Reply(400, "The billing address, city, post code and country are needed");
                }
            }
            return Backend.json(new JSONObject().put("status", "success").put("sessionkey", UUID.randomUUID().toString())
                    .put("redirectGatewayURL", Backend.start() + "sslcommerz/" + order.getString("ORDERID") + "/gateway"));
        });
        backend.route("GET", "sslcommerz/{orderId}/gateway", request -> {
            JSONObject order = order(backend, request.path(0));
            return order == null ? Backend.status(404, "No order " + request.path(0))
                    : gatewayPage("sslcommerz", order, "POST", Backend.start() + "sslcommerz/checkout/final");
        });
        backend.route("POST", "sslcommerz/checkout/final", request -> {
            JSONObject order = order(backend, request.param("orderId"));
            if (order != null && captured(backend, order.getString("ORDERID")) != null) {
                complete(backend, order, "sslcommerz", "ssl_" + order.getString("ORDERID"));
                return bridgePage("SSLCOMMERZ", "success()");
            }
            if (order != null) {
                fail(order, "The payment was not completed");
            }
            return bridgePage("SSLCOMMERZ", "failure()");
        });
        // eSewa sends the buyer back to su/fu with oid (the order), amt and refId; the app fetches that URL.
        backend.route("GET", "esewa/mobile/checkout/final", request -> {
            JSONObject order = order(backend, request.param("oid"));
            if (order != null && captured(backend, order.getString("ORDERID")) != null
                    && Math.abs(order.getDouble("TXNAMOUNT") - Double.parseDouble(request.param("amt"))) <= 0.01) {
                complete(backend, order, "esewa", request.param("refId"));
                return Backend.json(new JSONObject().put("response", true));
            }
            if (order != null) {
                fail(order, "The payment was not completed");
            }
            return Backend.json(new JSONObject().put("response", false));
        });
    }

    // History, subscriptions, wallet, codes

    private static void registerAccount(final Backend backend) {
        backend.route("GET", "users/transactions/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                Backend.Reply error = backend.sessionError(request);
                return error.status == 401 ? new Backend.Reply(200, error.body) : error;
            }
            List<JSONObject> bought = new ArrayList<>();
            JSONArray orders = backend.data().getJSONArray("paymentOrders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.getString("userId").equals(user.getString("_id")) && order.optString("RESPCODE").equals("01")) {
                    bought.add(order);
                }
            }
            sortByDate(bought, "createdDate", true);
            return Backend.json(new JSONObject().put("data", page(bought, request)).put("total", bought.size()));
        });
        backend.route("GET", "user/courses/subscriptions/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            JSONObject query = new JSONObject(request.param("queries").isEmpty() ? "{}" : request.param("queries"));
            List<JSONObject> found = new ArrayList<>();
            JSONArray subscriptions = backend.data().getJSONArray("courseSubscriptions");
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.getJSONObject(i);
                if (subscription.getString("userId").equals(user.getString("_id"))
                        && (!query.has("status") || query.getString("status").equals(subscription.getString("status")))) {
                    found.add(subscription);
                }
            }
            found.sort((a, b) -> Long.compare(b.optJSONObject("startDate").optLong("time"), a.optJSONObject("startDate").optLong("time")));
            return Backend.json(new JSONObject().put("data", page(found, request)));
        });
        backend.route("GET", "users/wallet/transactions/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            JSONObject query = new JSONObject(request.param("queryData").isEmpty() ? "{}" : request.param("queryData"));
            long minUnused = query.has("unused") ? query.getJSONObject("unused").getLong("$gt") : Long.MIN_VALUE;
            List<JSONObject> entries = new ArrayList<>();
            JSONArray wallet = backend.data().getJSONArray("walletTransactions");
            for (int i = 0; i < wallet.length(); i++) {
                JSONObject entry = wallet.getJSONObject(i);
                if (entry.getString("userId").equals(user.getString("_id"))
                        && (minUnused == Long.MIN_VALUE || entry.optLong("unused", 0) > minUnused)) {
                    entries.add(entry);
                }
            }
            if (request.param("sortBy").equals("validTill")) {
                sortByDate(entries, "validTill", false);
            } else {
                sortByDate(entries, "createdDate", true);
            }
            return Backend.json(new JSONObject().put("data", page(entries, request)));
        });
        backend.route("POST", "creditcodes/redeem", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            JSONObject code = Backend.find(backend.data().getJSONArray("creditCodes"), "code", request.param("code").trim().toUpperCase(Locale.ROOT));
            if (code == null) {
                return Backend.json(new JSONObject().put("response", false).put("error", "This credit code is not valid"));
            }
            if (contains(code.getJSONArray("redeemedBy"), user.getString("_id"))) {
                return Backend.json(new JSONObject().put("response", false).put("error", "You have already redeemed this code"));
            }
            code.getJSONArray("redeemedBy").put(user.getString("_id"));
            long now = System.currentTimeMillis();
            long credits = code.getLong("credits");
            backend.data().getJSONArray("walletTransactions").put(new JSONObject().put("_id", "wallet-" + UUID.randomUUID())
                    .put("userId", user.getString("_id")).put("amount", credits).put("unused", credits)
                    .put("balance", balance(backend, user.getString("_id")) + credits)
                    .put("message", "Credit code " + code.getString("code")).put("createdDate", date(now))
                    .put("validTill", date(now + code.getLong("validForDays") * DAY)));
            return Backend.json(new JSONObject().put("response", true).put("message", credits + " credits added"));
        });
        for (final String route : new String[]{"v2/coupans/code", "v1/coupans/code"}) {
            backend.route("POST", route, request -> {
                JSONObject user = backend.signedInUser(request);
                if (user == null) {
                    return backend.sessionError(request);
                }
                JSONObject code = Backend.find(backend.data().getJSONArray("accessCodes"), "code", request.param("code").trim().toUpperCase(Locale.ROOT));
                if (code == null) {
                    return Backend.json(new JSONObject().put("response", false).put("error", "This access code is not valid"));
                }
                if (contains(code.getJSONArray("redeemedBy"), user.getString("_id"))) {
                    return Backend.json(new JSONObject().put("response", false).put("error", "You have already used this access code"));
                }
                code.getJSONArray("redeemedBy").put(user.getString("_id"));
                backend.data().getJSONArray("accessGrants").put(new JSONObject().put("userId", user.getString("_id"))
                        .put("code", code.getString("code")).put("courseIds", code.getJSONArray("courseIds"))
                        .put("createdDate", date(System.currentTimeMillis())));
                return Backend.json(new JSONObject().put("response", true).put("message", "Access granted"));
            });
        }
    }

    /** The user's credits left: the unused part of the entries not yet expired. */
    private static long balance(Backend backend, String userId) throws JSONException {
        long balance = 0;
        String now = date(System.currentTimeMillis()).getString("$date");
        JSONArray wallet = backend.data().getJSONArray("walletTransactions");
        for (int i = 0; i < wallet.length(); i++) {
            JSONObject entry = wallet.getJSONObject(i);
            if (entry.getString("userId").equals(userId) && entry.optLong("unused", 0) > 0
                    && (!entry.has("validTill") || entry.getJSONObject("validTill").getString("$date").compareTo(now) > 0)) {
                balance += entry.getLong("unused");
            }
        }
        return balance;
    }

    private static long balanceBefore(JSONArray wallet, JSONObject until) throws JSONException {
        long balance = 0;
        for (int i = 0; i < wallet.length(); i++) {
            JSONObject entry = wallet.getJSONObject(i);
            if (entry != until && entry.getString("userId").equals(until.getString("userId"))
                    && entry.getJSONObject("createdDate").getString("$date").compareTo(until.getJSONObject("createdDate").getString("$date")) < 0) {
                balance += entry.getLong("amount");
            }
        }
        return balance;
    }

    /** Takes credits from the entries that expire first, and writes the debit entry. */
    private static void useCredits(Backend backend, String userId, long credits, String message) throws JSONException {
        JSONArray wallet = backend.data().getJSONArray("walletTransactions");
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < wallet.length(); i++) {
            if (wallet.getJSONObject(i).getString("userId").equals(userId) && wallet.getJSONObject(i).optLong("unused", 0) > 0) {
                entries.add(wallet.getJSONObject(i));
            }
        }
        sortByDate(entries, "validTill", false);
        long left = credits;
        for (JSONObject entry : entries) {
            long taken = Math.min(left, entry.getLong("unused"));
            entry.put("unused", entry.getLong("unused") - taken);
            left -= taken;
        }
        wallet.put(new JSONObject().put("_id", "wallet-" + UUID.randomUUID()).put("userId", userId).put("amount", -credits)
                .put("unused", 0).put("balance", balance(backend, userId)).put("message", message)
                .put("createdDate", date(System.currentTimeMillis())));
    }

    // The sales dashboard of an affiliate

    private static void registerSales(final Backend backend) {
        backend.route("GET", "transactions/{orgId}/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            if (!request.path(0).equals(Accounts.organisation(backend).getString("_id"))) {
                return Backend.status(403, "Not an organisation of this user");
            }
            JSONObject query = new JSONObject(request.param("queryData").isEmpty() ? "{}" : request.param("queryData"));
            String[] range = dateRange(query.optString("createdDate"), request.param("timezoneOffset"));
            List<JSONObject> found = new ArrayList<>();
            JSONObject successful = new JSONObject();
            JSONArray orders = backend.data().getJSONArray("paymentOrders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                String created = order.getJSONObject("createdDate").getString("$date");
                if (!user.optString("affCode").equals(order.optString("affiliateCode"))
                        || (query.has("RESPCODE") && !query.getString("RESPCODE").equals(order.optString("RESPCODE")))
                        || (query.has("CHANNELID") && !query.getString("CHANNELID").equals(order.optString("CHANNELID")))
                        || (query.has("items.id") && Backend.find(order.getJSONArray("items"), "id", query.getString("items.id")) == null)
                        || (range != null && (created.compareTo(range[0]) < 0 || created.compareTo(range[1]) >= 0))) {
                    continue;
                }
                found.add(order);
                if (order.optString("RESPCODE").equals("01")) {
                    String currency = order.optString("currencyCode", "INR");
                    JSONObject sum = successful.optJSONObject(currency);
                    if (sum == null) {
                        sum = new JSONObject().put("count", 0).put("amount", 0.0);
                        successful.put(currency, sum);
                    }
                    sum.put("count", sum.getInt("count") + 1).put("amount", round(sum.getDouble("amount") + order.getDouble("TXNAMOUNT")));
                }
            }
            // No paid order: the organisation's currency with nothing in it, as the dashboard reads one entry a currency.
            if (successful.length() == 0) {
                successful.put(Accounts.organisation(backend).getString("currencyCode"), new JSONObject().put("count", 0).put("amount", 0.0));
            }
            sortByDate(found, "createdDate", !request.param("sortDir").equals("1"));
            return Backend.json(new JSONObject().put("total", found.size()).put("successfulTransactionData", successful)
                    .put("data", page(found, request)));
        });
        backend.route("GET", "courses/suggestions", request -> {
            if (backend.signedInUser(request) == null) {
                return backend.sessionError(request);
            }
            String name = request.param("name").toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            JSONArray courses = backend.data().getJSONArray("paymentCourses");
            for (int i = 0; i < courses.length(); i++) {
                JSONObject course = courses.getJSONObject(i);
                JSONObject resource = course.getJSONObject("galridex:resource");
                boolean isPackage = resource.optString("galridex:courseType").equals("package");
                if (resource.getString("galridex:title").toLowerCase(Locale.ROOT).contains(name)
                        && (!isPackage || request.param("packages").equals("true"))) {
                    found.put(new JSONObject().put("_id", course.getString("_id"))
                            .put("galridex:resource", new JSONObject().put("galridex:title", resource.getString("galridex:title"))));
                }
            }
            return Backend.json(new JSONObject().put("data", found));
        });
    }

    /**
     * The [from, to) ISO bounds of "7days", "30days" or "custom-d/m/y-d/m/y" (dates of the app's zone, whose offset
     * is given as JavaScript's getTimezoneOffset), or null for no bound.
     */
    private static String[] dateRange(String days, String timezoneOffset) throws JSONException {
        long now = System.currentTimeMillis();
        if (days.equals("7days") || days.equals("30days")) {
            return new String[]{date(now - Long.parseLong(days.replace("days", "")) * DAY).getString("$date"), date(now + 1).getString("$date")};
        }
        if (days.startsWith("custom-")) {
            String[] parts = days.substring("custom-".length()).split("-");
            long offset = (timezoneOffset.isEmpty() ? 0 : Long.parseLong(timezoneOffset)) * 60000L;
            try {
                SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long from = format.parse(parts[0]).getTime() + offset;
                long to = format.parse(parts[1]).getTime() + offset + DAY;
                return new String[]{date(from).getString("$date"), date(to).getString("$date")};
            } catch (ParseException | ArrayIndexOutOfBoundsException e) {
                return new String[]{"", ""};
            }
        }
        return null;
    }

    // Pages

    private static Backend.Reply html(String html) {
        Backend.Reply reply = new Backend.Reply(200, html);
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    /** The page a gateway returns the buyer to: its script tells the app through the named JavaScript bridge. */
    private static Backend.Reply bridgePage(String bridge, String call) {
        return html("<html><body><p>Returning to the app...</p><script>" + bridge + "." + call + ";</script></body></html>");
    }

    /**
     * The gateway's hosted payment page of an order: the buyer pays and goes back to the return URL, by a link
     * (a redirect) or by posting the page's form.
     */
    private static Backend.Reply gatewayPage(String gateway, JSONObject order, String method, String returnUrl) throws JSONException {
        // Unlike a real gateway's hosted page, this page shows only the order id, currency and
        // amount and has no payment fields; its Pay link or form goes straight to the return URL,
        // and whether the order is then paid depends only on a captured record in gatewayPayments.
        String amount = String.format(Locale.US, "%.2f", order.getDouble("TXNAMOUNT"));
        // For GET the return URL is a plain link with its ampersands escaped for HTML; for POST
        // the form sends only orderId, not the signed result fields that a real gateway posts
        // back.
        String back = method.equals("GET") ? "<a id='return' href='" + returnUrl.replace("&", "&amp;") + "'>Pay</a>"
                : "<form id='pay' method='POST' action='" + returnUrl + "'><input name='orderId' type='hidden' value='"
                + order.getString("ORDERID") + "' /><button type='submit'>Pay</button></form>";
        return html("<html><body><h1>" + gateway + " checkout</h1><p>Order " + order.getString("ORDERID") + ": "
                + order.optString("currencyCode") + " " + amount + "</p>" + back + "</body></html>");
    }

    // Helpers

    private static JSONArray page(List<JSONObject> items, Backend.Request request) {
        int skip = request.param("skip").isEmpty() ? 0 : Integer.parseInt(request.param("skip"));
        int limit = request.param("limit").isEmpty() ? items.size() : Integer.parseInt(request.param("limit"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** Sorts by a {$date} field; records without it go last. */
    private static void sortByDate(List<JSONObject> list, final String key, final boolean newestFirst) {
        list.sort((a, b) -> {
            JSONObject x = a.optJSONObject(key);
            JSONObject y = b.optJSONObject(key);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : 1) : -1;
            }
            int order = x.optString("$date").compareTo(y.optString("$date"));
            return newestFirst ? -order : order;
        });
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject date(long millis) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("$date", format.format(new Date(millis)));
    }

    private static String day(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(millis));
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
