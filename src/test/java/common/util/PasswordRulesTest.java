/*
 * Checks that PasswordRules.whyRefused returns the refusal text, or null for an acceptable
 * password, given the password and a minimum length.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PasswordRulesTest {

    @Test
    void saysWhyAPasswordIsRefused() {
        assertEquals("Passwords can't contain # or , characters. Please pick another.",
                PasswordRules.whyRefused("abc#defgh", 8));
        assertEquals("Passwords can't start or end with a space.", PasswordRules.whyRefused(" abcdefgh", 8));
        // The message gives 8 when 4 is passed and 12 when 12 is passed, so the reported lower
        // bound is never under 8.
        assertEquals("Passwords must be between 8 and 128 characters.", PasswordRules.whyRefused("abcdefg", 4));
        assertNull(PasswordRules.whyRefused("abcdefgh", 8));
        assertEquals("Passwords must be between 12 and 128 characters.", PasswordRules.whyRefused("abcdefghij", 12));
        assertEquals("Please choose a password.", PasswordRules.whyRefused(null, 8));
    }
}
