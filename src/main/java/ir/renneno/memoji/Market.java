/*
 * Lists the app stores a build can target; BuildConfig.MARKET names one of them.
 */
package ir.renneno.memoji;

public enum Market {
    CAFEBAZAAR,
    MYKET,
}
