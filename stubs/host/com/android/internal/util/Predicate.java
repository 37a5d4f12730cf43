/*
 * Host stand-in: Android's hidden Predicate interface, which ACRA 4.9.2 uses and which the Android
 * that Robolectric runs (SDK 35) no longer has.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
