// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.utils;

/**
 * Checks of a payment card number.
 */
public final class iM3CreditCardHelper {

    private iM3CreditCardHelper() {
    }

    /**
     * True for 12 to 19 digits (spaces and dashes ignored) that pass the Luhn check.
     */
    public static boolean isValidCardNumber(String cardNumber) {
        String digits = cardNumber.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * The security code's length for the card's type: 4 for American Express (34, 37), else 3.
     */
    public static int getCvvLength(String cardNumber) {
        String digits = cardNumber.replaceAll("[ -]", "");
        return digits.startsWith("34") || digits.startsWith("37") ? 4 : 3;
    }
}
