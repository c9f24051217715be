package com.dalsaro.interfaces;

/** Result of an app API call: a success code identifying the call, or an error message. */
public interface ResponseListener {
    void onSuccess(int method);

    void onError(String message);
}
