// Stand-in for Google Play billing: the result of a call to the stand-in store.
package com.zennerex.BonAppetit.util.inap;

/**
 * response is a billing response code: 0 is success, anything else a failure.
 */
public class IabResult {
    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isFailure() {
        return response != 0;
    }

    @Override
    public String toString() {
        // This prints the raw response code, where the Google sample IabResult prints the code's
        // description.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
