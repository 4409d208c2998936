// Stand-in for the LinkedIn mobile SDK: receives the outcome of an API call.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError liApiError);
}
