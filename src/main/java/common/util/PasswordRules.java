/*
 * Checks a chosen password against fixed rules in order and returns the first failing rule as a
 * message, or null when all pass.
 */
package common.util;

/**
 * Policy for a chosen password.
 *
 * <p>{@code ,} and {@code #} are refused, as are leading or trailing spaces
 * and passwords outside the allowed length.
 */
public final class PasswordRules {
    private PasswordRules() {
    }

    /** Longest accepted password. */
    public static final int MAX_LENGTH = 128;

    /**
     * The reason a chosen password is refused, or null if it is acceptable.
     *
     * @param minLength the configured minimum length; never below 8.
     */
    public static String whyRefused(final String password, final int minLength) {
        // The configured minimum is floored at 8: 4 gives 8, while 12 stays 12.
        final int min = Math.max(8, minLength);
        if (null == password) {
            return "Please choose a password.";
        }
        if ((password.indexOf('#') >= 0) || (password.indexOf(',') >= 0)) {
            return "Passwords can't contain # or , characters."
                    + " Please pick another.";
        }
        // trim() strips any leading or trailing character up to U+0020, so tabs and other control
        // characters at either end are refused too.
        if (!password.equals(password.trim())) {
            return "Passwords can't start or end with a space.";
        }
        // Length counts UTF-16 chars; with the minimum at 8, a 7-character password fails and
        // lengths 8 to 128 pass.
        if ((password.length() < min) || (password.length() > MAX_LENGTH)) {
            return "Passwords must be between " + min + " and "
                    + MAX_LENGTH + " characters.";
        }
        return null;
    }
}
