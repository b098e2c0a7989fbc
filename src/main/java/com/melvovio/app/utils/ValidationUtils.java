package com.melvovio.app.utils;

import android.util.Patterns;

/**
 * Checks of what the user types.
 */
public class ValidationUtils {

    public static boolean isValidEmail(String email) {
        // Null is invalid, and matches() requires the whole string to be an address, not just part
        // of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
