/*
 * Receives the queried content item, or an error message on failure.
 */
package net.belnetec.androidsdk.rcontent;

public interface ContentInfoQueryListener {
    void querySucceeded(ContentImpl content);

    void queryFailed(String errorMessage);
}
