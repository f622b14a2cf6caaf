/*
 * Receives the downloaded avatar file, or an error message.
 */
package net.belnetec.androidsdk.users;

import java.io.File;

public interface AvatarListener {
    void onDownloadSucceeded(File file);

    void onDownloadFailed(String error);
}
