/*
 * Converts between price text, floats and whole cents, and formats amounts with two decimals, a
 * dropped ".00" and an optional currency sign.
 */
package com.telralor.game.util;

public class MoneyUtil {
    public static int toInt(String moneyText) {
        // The cast truncates toward zero: "3.99" gives 3 and "-1.5" gives -1.
        float value = toFloat(moneyText);
        return (int) value;
    }

    public static float toFloat(String moneyText) {
        // Null or unparsable text gives 0, so bad input cannot be told apart from a zero price.
        float price = 0.0f;
        if (moneyText != null) {
            try {
                price = Float.parseFloat(moneyText);
            } catch (Exception ex) {
            }
        }
        return price;
    }

    public static int toCents(float amount) {
        // The float product is rounded to the nearest cent, so 0.29f gives 29.
        return Math.round(amount * 100.0f);
    }

    public static int parseCents(String text) {
        if (text == null || text.equals("")) {
            return 0;
        }
        float amount = toFloat(text);
        return toCents(amount);
    }

    public static String multiplyAndFormat(String singlePriceText, int count) {
        float singlePrice = toFloat(singlePriceText);
        // E.g. "2.50" and 3 give 7.5, formatted as "7.50"; "2" and 3 give 6.0, formatted as "6".
        float total = singlePrice * count;
        return formatMoney(total, false);
    }

    public static String formatMoney(float price, boolean withCurrency) {
        // String.format uses the default locale for the decimal separator.
        String priceText = String.format("%.2f", price);
        return formatMoneyText(priceText, withCurrency);
    }

    public static String formatMoneyText(String priceText, boolean withCurrency) {
        if (priceText == null || priceText.length() == 0) {
            priceText = "";
        }

        // "12.00" becomes "12", while "12.50" is kept.
        if (priceText.endsWith(".00")) {
            priceText = priceText.substring(0, priceText.length() - 3);
        }

        if (withCurrency) {
            // Empty text becomes "0" before the U+00A5 sign is prefixed, so empty input with
            // currency reads as a zero price.
            if (priceText.length() == 0) {
                priceText = "0";
            }
            priceText = "\u00a5" + priceText;
        }

        return priceText;
    }

    public static String truncate(String value, int length) {
        // "abcdef" with length 3 gives "abc..."; a null value throws NullPointerException.
        if(value.length() > length) {
            return value.substring(0, length) + "...";
        } else {
            return value;
        }
    }
}
