/*
 * Runs the gift web calls for an account: listing received gifts, consuming one, sending one and
 * checking which recipients may receive a bundle. Each method wraps the caller's listener in a
 * proxy tied to a QueryLogger and rejects bad arguments through that proxy before any request is
 * made. It then starts an asynchronous request whose callbacks forward to the proxy. All requests
 * share the mDisposed flag through isCancelled, and gift senders are resolved through one
 * UserProvider built over the UsersCache given to the constructor.
 */
package net.belnetec.androidsdk.gifts;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.StringHelper;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftManagerImpl implements GiftManager {

	public GiftManagerImpl(final UsersCache usersCache) {
		// Adapts the users cache to the UserProvider interface used by GiftImpl: a null sender
		// JSON yields null, otherwise a UserImpl is built and passed through addUser, whose return
		// value becomes the gift's sender.
		_userProvider = new UserProvider() {
			@Override
			public User getUser(final JSONObject json) throws JSONException {
				return json != null ? usersCache
						.addUser(new UserImpl(json)) : null;
			}
		};
	}

	/**
	 * Only sets the flag; requests already started read it through isCancelled, as do requests
	 * started afterwards.
	 */
	public void dispose() {
		mDisposed = true;
	}

	@Override
	public void queryGifts(final UUID accountId,
			final GiftsQueryListener listener) {
		final QueryLogger logger = new QueryLogger("Query gifts");
		final AsyncTaskWithResultListenerProxy<List<Gift>> proxy = new AsyncTaskWithResultListenerProxy<List<Gift>>(
				listener, logger);

		// The logger id is passed to the request so its log lines match this query, and each
		// element of the returned array is parsed by parseJson below.
		new AsyncRequestArray<Gift>(SdkInternal.getAccount(accountId),
				logger.getId()) {
			@Override
			protected void onSuccess(final List<Gift> result) {
				// The gift id loop runs only when verbose logging is enabled, so it costs nothing
				// otherwise.
				if (Log.checkLogLevel(LogLevel.Verbose)) {
					Log.v("Gifts received:");
					for (final Gift gift : result) {
						Log.v(gift.getId());
					}
				}
				proxy.onTaskSucceeded(result);
			}

			@Override
			protected void onFailure(final Exception e) {
				proxy.onTaskFailed(e);
			}

			@Override
			protected Gift parseJson(final JSONObject json)
					throws ParseException, JSONException {
				return new GiftImpl(json, _userProvider);
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}
		}.startGet(ClientConfig.getQueryGiftsUrl());
	}

	@Override
	public void consumeGift(final String giftId, final UUID accountId,
			final AsyncTaskListener listener) {
		final QueryLogger logger = new QueryLogger("Consume gift '" + giftId
				+ "'");
		final AsyncTaskListenerProxy proxy = new AsyncTaskListenerProxy(
				listener, logger);
		// A null or empty id fails through the proxy synchronously and no request is sent.
		if (giftId == null || giftId.length() == 0) {
			proxy.onTaskFailed("Empty consumable gift ID");
			return;
		}

		// Consuming is a PATCH to the gift's own URL with no body; success carries no result.
		new AsyncPost(SdkInternal.getAccount(accountId), logger.getId()) {
			@Override
			protected void onSuccess() {
				proxy.onTaskSucceeded();
			}

			@Override
			protected void onFailure(final Exception ex) {
				proxy.onTaskFailed(ex);
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}
		}.startPatch(ClientConfig.getConsumeGiftUrl(giftId), null);
	}

	@Override
	public void sendGift(final String bundleId, final String recipientId,
			final String payload, final UUID accountId,
			final AsyncTaskListener listener) {
		// The payload part of the log label appears only when a payload is given.
		final QueryLogger logger = new QueryLogger("Sending gift '" + bundleId
				+ "' to '" + recipientId
				+ (payload != null ? "' with payload '" + payload + "'" : ""));
		final AsyncTaskListenerProxy proxy = new AsyncTaskListenerProxy(
				listener, logger);
		// Bundle id is checked before recipient id, so with both empty the caller sees only the
		// bundle error.
		if (bundleId == null || bundleId.length() == 0) {
			proxy.onTaskFailed("Empty gift bundle ID");
			return;
		}
		if (recipientId == null || recipientId.length() == 0) {
			proxy.onTaskFailed("Empty gift recipient ID");
			return;
		}

		final JSONObject params = new JSONObject();
		try {
			params.put("bundle_id", bundleId);
			params.put("player_id", recipientId);
			// putOpt skips a null payload, so the key is left out of the request body instead of
			// being sent as null.
			params.putOpt("payload", payload);
		} catch (final JSONException e) {
			// Building the body failed, so the error text is reported and no request is sent.
			proxy.onTaskFailed(e.toString());
			return;
		}
		new AsyncPost(SdkInternal.getAccount(accountId), logger.getId()) {
			@Override
			protected void onSuccess() {
				proxy.onTaskSucceeded();
			}

			@Override
			protected void onFailure(final Exception ex) {
				proxy.onTaskFailed(ex);
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}
		}.startPost(ClientConfig.getSendGiftUrl(), params);
	}

	@Override
	public void sendGift(final String bundleId, final String recipientId,
			final UUID accountId, final AsyncTaskListener listener) {
		// Same as the full overload with no payload.
		sendGift(bundleId, recipientId, null, accountId, listener);
	}

	@Override
	public void queryRecipientsStatus(final String bundleId,
			final String[] recipients, final UUID accountId,
			final RecipientsStatusQueryListener listener) {
		final QueryLogger logger = new QueryLogger("Query recipients status");
		final AsyncTaskWithResultListenerProxy<List<RecipientStatus>> proxy = new AsyncTaskWithResultListenerProxy<List<RecipientStatus>>(
				listener, logger);
		if (bundleId == null || bundleId.length() == 0) {
			proxy.onTaskFailed("Empty gift bundle ID");
			return;
		}
		// No recipients means nothing to ask the server, so an empty list is reported as success
		// without a request.
		if (recipients == null || recipients.length == 0) {
			proxy.onTaskSucceeded(new ArrayList<RecipientStatus>());
			return;
		}
		// Body example: bundle "b" with recipients p1 and p2 becomes
		// {"bundle_id":"b","player_ids":["p1","p2"]}.
		final JSONObject params = new JSONObject();
		try {
			params.put("bundle_id", bundleId);
			final JSONArray playerIds = new JSONArray();
			for (final String recipientId : recipients) {
				playerIds.put(recipientId);
			}
			params.put("player_ids", playerIds);
		} catch (final JSONException e) {
			proxy.onTaskFailed(e.toString());
			return;
		}
		new AsyncRequestArray<RecipientStatus>(
				SdkInternal.getAccount(accountId), logger.getId()) {

			@Override
			protected void onSuccess(final List<RecipientStatus> result) {
				if (Log.checkLogLevel(LogLevel.Verbose)) {
					Log.v("Recipients status received: "
							+ StringHelper.join(", ", result));
				}
				proxy.onTaskSucceeded(result);
			}

			@Override
			protected void onFailure(final Exception e) {
				proxy.onTaskFailed(e);
			}

			@Override
			protected RecipientStatus parseJson(final JSONObject json)
					throws ParseException, JSONException {
				RecipientStatus result;
				// A malformed status entry is logged as a warning and null is returned for that
				// element instead of the JSONException propagating.
				try {
					result = new RecipientStatusImpl(json);
				} catch (final JSONException e) {
					Log.w("Error while parsing recipient status json: ", e);
					result = null;
				}
				return result;
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}

		}.startPost(ClientConfig.getQueryAvailableRecipientsUrl(), params);
	}

	/**
	 * Built once in the constructor and shared by every GiftImpl this manager parses.
	 */
	private final UserProvider _userProvider;
	/**
	 * Set by dispose and read by every request's isCancelled; never reset.
	 */
	private boolean mDisposed;
}
