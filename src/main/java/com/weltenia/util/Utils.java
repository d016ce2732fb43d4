package com.weltenia.util;

/**
 * The code's own string hiding. Nothing is decoded here: the argument is handed back as it is.
 */
public class Utils {

    public static String c(String text) {
        return text;
    }
}
