package search;

public final class StringSearch {

    /** Index of the first word in text at or after from, or -1. */
    public static int indexOf(String text, String word, int from, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.indexOf(word, from);
        }
        for (int i = Math.max(from, 0); i <= text.length() - word.length(); i++) {
            if (text.regionMatches(true, i, word, 0, word.length())) {
                return i;
            }
        }
        return -1;
    }
}
