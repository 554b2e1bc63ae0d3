/*
 * Static helpers that turn path strings into lowercase char arrays, compare arrays by prefix or by
 * suffix, and map characters to slot indexes 0 to 38 for child arrays sized by
 * CHILDREN_ARRAY_LENGTH. formatString and getValidTriePath clean user-supplied text, while the
 * char-array helpers work on values already built by removeInvalidChars.
 */
package se.draletro.assembly64.trie;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class TrieUtils {
    /**
     * One slot per position getPosition can return, 0 to 38.
     */
    public static final int CHILDREN_ARRAY_LENGTH = 39;

    /**
     * Only lowercases and prepends 't'; no character is dropped. For example, "Foo" with
     * addSlashAtEnd true becomes "tfoo/", and "Foo/" stays "tfoo/" with no doubled slash.
     */
    public static char[] removeInvalidChars(String path, boolean addSlashAtEnd) {
        char[] charArray = ("t" + path.toLowerCase()).toCharArray();

        if (!addSlashAtEnd) {
            // We have nothing more to do
            return charArray;
        }

        // If a slash needs to be at the end of the path
        if (charArray[charArray.length - 1] == '/') {
            return charArray;
        }

        // Add a slash
        char[] fixedCharArray = Arrays.copyOf(charArray, charArray.length + 1);
        fixedCharArray[fixedCharArray.length - 1] = '/';

        return fixedCharArray;
    }

    public static char[] removeInvalidChars(String path) {
        return removeInvalidChars(path, false);
    }

    public static boolean endMatch(char[] value, char[] endsWith) {

        char[] valOne = getStrippedPathValue(value);
        char[] valTwo = getStrippedPathValue(endsWith);

        if (valTwo.length > valOne.length) {
            return false;
        }

        for (int i = 0; i < valTwo.length; i++) {

            // Aligns the end of valTwo with the end of valOne, which simplifies to i +
            // valOne.length - valTwo.length.
            final int loc = i + valOne.length - (valTwo.length - 1) - 1;

            if (
                    valTwo[i] != valOne[loc]
            ) {
                return false;
            }
        }

        return true;
    }

    private static char[] getStrippedPathValue(char[] v) {
        char[] val = v;

        if (val.length == 2 && val[0] == '*' && val[1] == '/') {
            return new char[0];
        }

        if (
                val[0] == '*' && val[1] == '/' && val[val.length - 1] == '/'
        ) {
            // Strip out the leading "*/" and the trailing "/"

            // Now make val only what is in between (i.e everything after "*/" but not the last char)
            val = Arrays.copyOfRange(val, 2, val.length - 1);
        } else {
            if (val[0] == '*' && val[1] == '/') {
                val = Arrays.copyOfRange(val, 2, val.length);
            }
        }

        return val;
    }

    /**
     * Returns the first index where the arrays differ within the shorter length, so "abc" against
     * "abx" gives 2. It returns -1 when one array is a prefix of the other or they are equal.
     */
    public static int findMismatchPosition(char[] val1, char[] val2) {
        final char[] shortest = val1.length >= val2.length ? val2 : val1;
        final char[] longest = val2.length <= val1.length ? val1 : val2;

        for (int i = 0; i < shortest.length; i++) {
            if (shortest[i] != longest[i]) {
                return i;
            }
        }

        return -1;
    }

    public static char getLastChar(char[] value) {
        return value[value.length - 1];
    }

    public static boolean isLastCharSlash(char[] value) {
        return getLastChar(value) == '/';
    }

    /**
     * 'z' is mapped to 38 so that 25 can hold the space. The specific cases are tested before the
     * ch > 'z' check, so any char above 'z' gives -1.
     */
    public static int getPosition(char ch) {

        if (ch == ' ') {
            return 25;
        } else if (ch == '/') {
            return 26;
        } else if (ch == '1') {
            return 27;
        } else if (ch == '2') {
            return 28;
        } else if (ch == '3') {
            return 29;
        } else if (ch == '4') {
            return 30;
        } else if (ch == '5') {
            return 31;
        } else if (ch == '6') {
            return 32;
        } else if (ch == '7') {
            return 33;
        } else if (ch == '8') {
            return 34;
        } else if (ch == '9') {
            return 35;
        } else if (ch == '0') {
            return 36;
        } else if (ch == '-') {
            return 37;
        } else if (ch == 'z') {
            return 38;
        } else if (ch > 'z') {
            return -1;
        }

        // 'a' gives 0 and 'y' gives 24. Chars below 'a' or above 'z' give a negative number, so
        // callers range-check as formatString does.
        return ch - 'a';

        // 25 = ' '
        // 26 = '/'
        // 27 = '1'
        // 28 = '2'
        // 29 = '3'
        // 30 = '4'
        // 31 = '5'
        // 32 = '6'
        // 33 = '7'
        // 34 = '8'
        // 35 = '9'
        // 36 = '0'
        // 37 = '-'
        // 38 = 'z'
    }

    public static String formatString(String token) {
        // Slashes are removed here, so slot 26 is never kept. For example, "Ab-1.x" becomes
        // "ab-1x" because '.' maps to a negative slot.
        final String tmp = token.toLowerCase().replace("/", "");

        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < tmp.length(); i++) {
            char c = tmp.charAt(i);

            int ch = getPosition(c);
            if (ch > -1 && ch < TrieUtils.CHILDREN_ARRAY_LENGTH) {
                // Max allowed char in array
                builder.append(c);
            }
        }

        String result = builder.toString();

        // Input such as "//" or "..." leaves nothing behind and throws.
        if (result.length() == 0) {
            throw new IllegalStateException("Invalid tokenformat [" + token + "]");
        }

        return result;
    }

    /**
     * A startAt at or past the end returns -1 without looping.
     */
    public static int findNextSlash(char[] value, int startAt) {
        for (int i = startAt; i < value.length; i++) {
            if (value[i] == '/') {
                return i;
            }
        }

        return -1;
    }

    public static String getValidTriePath(String p) {
        // Spaces, '-' and '*' are removed here along with everything else that is not an ASCII
        // letter, digit or slash.
        String path = p.replaceAll("[^a-zA-Z0-9/]", "");
        path = path.toLowerCase();

        // Make sure trie path starts with a / and does not end with one
        path = StringUtils.prependIfMissing(path, "/");
        // Only one trailing slash is removed, so "a//" ends as "/a/". An empty input becomes "/"
        // and then "".
        path = StringUtils.removeEnd(path, "/");
        path = StringUtils.removeEnd(path, "*"); // Remove a trailing *

        return path;
    }
}
