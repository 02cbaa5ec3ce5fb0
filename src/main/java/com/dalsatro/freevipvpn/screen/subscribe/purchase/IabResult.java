package com.dalsatro.freevipvpn.screen.subscribe.purchase;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is OK) or one of
 * IabHelper's own negative codes, with a message saying what happened.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
