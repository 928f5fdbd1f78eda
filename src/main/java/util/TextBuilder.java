/*
 * Wraps the given text in a new StringBuilder for appending.
 */
package util;

/**
 * Starts a string to append to.
 */
public class TextBuilder {
    public static StringBuilder from(String text) {
        return new StringBuilder(text);
    }
}
