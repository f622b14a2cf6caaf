/*
 * A ClientSideException subtype whose four constructors (message, cause, both or neither) pass
 * straight to the matching superclass constructor.
 */
package net.belnetec.androidsdk.rcontent;

import net.belnetec.androidsdk.common.exceptions.ClientSideException;

public class DownloadingAlreadyStarted extends ClientSideException {

    public DownloadingAlreadyStarted() {
    }

    public DownloadingAlreadyStarted(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DownloadingAlreadyStarted(String detailMessage) {
        super(detailMessage);
    }

    public DownloadingAlreadyStarted(Throwable throwable) {
        super(throwable);
    }
}
