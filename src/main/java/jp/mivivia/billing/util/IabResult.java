package jp.mivivia.billing.util;

/**
 * The outcome of an IabHelper operation: a store response code (0 is success) or one of
 * IabHelper's own negative codes, such as -1005 for a purchase that the user cancelled.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only 0 is success; every store error and every negative IabHelper code is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
