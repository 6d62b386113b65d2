/*
 * Caps a CharSequence at 5120 characters by keeping its start.
 */
package notification;

public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5120;

    /** Cuts text longer than 5120 characters; null stays null. */
    public static CharSequence limitCharSequenceLength(CharSequence cs) {
        if (cs == null) {
            return null;
        }
        // Text of exactly 5120 characters is returned as it is; 6000 characters come back as the
        // first 5120.
        if (cs.length() > MAX_CHARSEQUENCE_LENGTH) {
            return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return cs;
    }
}
