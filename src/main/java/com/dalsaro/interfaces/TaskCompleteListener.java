package com.dalsaro.interfaces;

/** Receives the raw reply of a Volley request made by ApiRequest. */
public interface TaskCompleteListener {
    void onTaskComplete(String response);

    void onErrorResponse(String error);
}
