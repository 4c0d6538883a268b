package app.network;

/**
 * The reply of one HTTP request made by {@link ApiClient}: the body text and the HTTP status code.
 * Callers also build a placeholder ("", AppUtils.sessionCounter) before a request that may throw.
 */
public class ApiResponse {

    private final String body;
    private final int statusCode;

    public ApiResponse(String body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
