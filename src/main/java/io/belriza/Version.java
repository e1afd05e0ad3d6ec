/*
 * Major and minor numbers of the SDK or of the app.
 */
package io.belriza;

public interface Version {
    int getMajor();

    int getMinor();
}
