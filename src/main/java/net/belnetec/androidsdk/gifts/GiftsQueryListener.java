/*
 * Result callback whose success value is the list of received gifts.
 */
package net.belnetec.androidsdk.gifts;

import java.util.List;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface GiftsQueryListener extends AsyncTaskWithResultListener<List<Gift>> {
}
