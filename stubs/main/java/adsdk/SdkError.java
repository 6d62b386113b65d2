// Stand-in for the ad SDK (no ad service here): the error an ad load fails with.
package adsdk;

public final class SdkError {
    public final int errorCode;
    public final String message;

    public SdkError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
