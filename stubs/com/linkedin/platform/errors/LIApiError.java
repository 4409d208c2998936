// Stand-in for the LinkedIn mobile SDK: a failed API call, with its HTTP status and reply body.
package com.linkedin.platform.errors;

public class LIApiError {
    private final int httpStatusCode;
    private final String message;

    public LIApiError(int httpStatusCode, String message) {
        this.httpStatusCode = httpStatusCode;
        this.message = message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "HTTP " + httpStatusCode + ": " + message;
    }
}
