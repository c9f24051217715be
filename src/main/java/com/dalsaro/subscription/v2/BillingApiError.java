package com.dalsaro.subscription.v2;

/** A failed billing backend call: the HTTP status (0 without a response) and the backend's error code. */
public final class BillingApiError {
    public final int httpStatus;
    public final String code;

    public BillingApiError(int httpStatus, String code) {
        this.httpStatus = httpStatus;
        this.code = code == null ? "" : code;
    }
}
