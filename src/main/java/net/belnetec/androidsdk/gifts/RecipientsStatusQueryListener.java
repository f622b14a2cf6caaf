/*
 * Result callback whose success value is the list of recipient statuses.
 */
package net.belnetec.androidsdk.gifts;

import java.util.List;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface RecipientsStatusQueryListener extends AsyncTaskWithResultListener<List<RecipientStatus>> {
}
