/*
 * Fetches users from the server into UsersCache and merges overlapping queries. mUserRequested
 * maps each uid in flight to a shared RequestStatus, and mRequests queues each caller's
 * RequestSingle or RequestMany with the statuses it waits on. A response handler caches the users,
 * marks its statuses, drops them from mUserRequested and calls fireListeners. fireListeners
 * completes each queued request whose statuses are all settled, reading results from the cache.
 * dispose makes pending requests report as cancelled.
 */
package net.belnetec.androidsdk.users;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.QueryLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersManagerImpl implements UsersManager
{	
	private final UsersCache mUsersCache;
	/**
	 * Holds a uid only while a request for it is outstanding; handlers remove it, so a later query
	 * goes back to the server.
	 */
	private final Map<String, RequestStatus> mUserRequested = new HashMap<String, RequestStatus>();
	/**
	 * Callers waiting for results; entries leave only through fireListeners.
	 */
	private final List<Request> mRequests = new LinkedList<Request>();
	private boolean mDisposed;

	public UsersManagerImpl(UsersCache cache) {
		mUsersCache = cache;
	}

	public void dispose() {
		mDisposed = true;
	}

	@Override
	public User getUser(String uid) {
		return mUsersCache.getUser(uid);
	}
	
	@Override
	public User getUserOrStub(String uid) {
		// Caches a placeholder with an empty URL and epoch timestamp. This and later calls return
		// the same holder, whose contents real data replaces.
		if(uid == null) {
			throw new IllegalArgumentException("User id is null!");
		}
		User user = mUsersCache.getUser(uid);
        if(user == null)
        {
        	user = mUsersCache.addUser(new UserImpl(uid, "", new Date(0)));
        }
		return user;
	}
	
	@Override
	public void queryUser(final String uid, UUID gameId, AsyncTaskWithResultListener<User> listener) 
	{
		QueryLogger queryLogger = new QueryLogger("Query user info for '" + uid + "'");
		AsyncTaskWithResultListenerProxy<User> proxy = new AsyncTaskWithResultListenerProxy<User>(listener, queryLogger);
		
		// An empty uid fails at once without touching either queue.
		if (uid == null || uid.length() == 0) 
		{
			proxy.onTaskFailed("User Id is empty");
			return;
		}
		
		// Prevent request duplicating
		RequestStatus requestStatus = mUserRequested.get(uid);
		if(requestStatus != null) 
		{
			// Joins the shared status; no second HTTP call is made.
			mRequests.add(new RequestSingle(requestStatus, proxy));
			return;
		}
		requestStatus = new RequestStatus(uid);
		mUserRequested.put(uid, requestStatus);
        mRequests.add(new RequestSingle(requestStatus, proxy));

        AsyncRequest<User> request = new AsyncRequest<User>(SdkInternal.getAccount(gameId), queryLogger.getId())  
		{
			@Override
			protected void onFailure(Exception ex) 
			{
				final RequestStatus requestStatus = mUserRequested.get(uid);
				requestStatus.result = RequestResult.Failed;
				requestStatus.error = ex;
				// Failure is recorded on the shared status before removal, so every caller waiting
				// on it sees the error.
				mUserRequested.remove(uid);
				fireListeners();
			}
			
			@Override
			protected User parseJson(JSONObject json) throws JSONException, ParseException {
				return new UserImpl(json);
			}

			@Override
			protected void onSuccess(User user) 
			{
				// The mismatch throws before the status is marked or the cache updated.
				if(!EqualsHelper.equals(user.getId(), uid)) {
					throw new AssertionError("User id mismatch (" + user.getId() + " != " + uid + ")");
				}
				// Cached first, so fireListeners finds the new data.
				mUsersCache.addUser(user);
				final RequestStatus requestStatus = mUserRequested.get(uid);
				requestStatus.result = RequestResult.Succeeded;
				mUserRequested.remove(uid);
				fireListeners();
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}
		};
		request.startGet(ClientConfig.getQueryUserUrl(uid));	
	}

	@Override
	public void queryUsers(String[] uids, UUID gameId, AsyncTaskWithResultListener<Collection<User>> listener)
	{
		QueryLogger queryLogger = new QueryLogger("Query info for " + (uids != null ? uids.length : 0) + " users");
		AsyncTaskWithResultListenerProxy<Collection<User>> proxy = new AsyncTaskWithResultListenerProxy<Collection<User>>(listener, queryLogger);

		// A null or empty list succeeds with an empty collection.
		if (uids == null || uids.length == 0) 
		{
			proxy.onTaskSucceeded(new ArrayList<User>());
			return;
		}
		
        final List<RequestStatus> requests = new ArrayList<RequestStatus>(uids.length);
        final List<String> uidsForNewRequest = new ArrayList<String>(uids.length);
        // Uids already in flight join their existing status; the rest go into one new batch.
        for(String uid : uids)
        {
        	RequestStatus record = mUserRequested.get(uid);
        	if(record == null) {
        		// A uid listed twice gets one status and is sent once.
        		if(!uidsForNewRequest.contains(uid))
        			uidsForNewRequest.add(uid);
        	} else {
        		requests.add(record);
        	}
        }
        // Every uid is already in flight, so the caller only waits.
        if(uidsForNewRequest.size() == 0) 
        {
        	mRequests.add(new RequestMany(requests, proxy));
        	return;
        }
        for(String uid : uidsForNewRequest)
        {
        	RequestStatus requestStatus = new RequestStatus(uid);
        	requests.add(requestStatus);
        	mUserRequested.put(uid, requestStatus);
        }
        mRequests.add(new RequestMany(requests, proxy));

		// The body is {"ids": [...]} listing only the newly requested uids.
		JSONObject bodyJson = new JSONObject();
		try 
		{
			JSONArray jsonArray = new JSONArray();
			for (String uid : uidsForNewRequest)
				jsonArray.put(uid);
			bodyJson.put("ids", jsonArray);
		} 
		catch (JSONException e) 
		{
			proxy.onTaskFailed(e.toString());
			return;
		}
		
		AsyncRequestArray<User> request = new AsyncRequestArray<User>(SdkInternal.getAccount(gameId), queryLogger.getId())  
		{
			@Override
			protected void onFailure(Exception ex) 
			{
				// One exception fails every uid of the batch.
				for(String uid : uidsForNewRequest)
				{
					final RequestStatus requestStatus = mUserRequested.get(uid);
					requestStatus.result = RequestResult.Failed;
					requestStatus.error = ex;
					mUserRequested.remove(uid);
				}
				fireListeners();
			}
			
			@Override
			protected User parseJson(JSONObject json) throws JSONException, ParseException {
				return new UserImpl(json);
			}

			@Override
			protected void onSuccess(List<User> users) 
			{
				// Uids the server omitted are still marked Succeeded; fireListeners then leaves
				// them out of results.
				mUsersCache.addUsers(users);
				for(String uid : uidsForNewRequest)
				{
					final RequestStatus requestStatus = mUserRequested.get(uid);
					requestStatus.result = RequestResult.Succeeded;
					mUserRequested.remove(uid);
				}
				fireListeners();
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}
		};
		request.startPost(ClientConfig.getQueryUsersUrl(), bodyJson);
	}
	
	/**
	 * Walks the queue backwards so remove(i) never shifts an unvisited entry. A request with any
	 * None status waits, the first Failed status fails it with that error's message, and otherwise
	 * it succeeds with its users read from the cache. Example: a RequestMany on a and b, where a
	 * has Succeeded and b is None, stays queued; when b's response arrives both are settled and it
	 * gets a and b.
	 */
	private void fireListeners()
	{
		if(mRequests.size() == 0) return;
		requests:
		for(int i = mRequests.size() - 1; i >= 0 ; i--)
		{
			Request request = mRequests.get(i);
			// A request completes only when none of its users is still pending.
			for(RequestStatus status : request.getUids()) {
				if(status.result == RequestResult.None)
					continue requests;
				if(status.result == RequestResult.Failed) {
					mRequests.remove(i);
					request.onTaskFailed(status.error.getLocalizedMessage());
					continue requests;
				}
			}
			List<User> loadedUsers = new ArrayList<User>(request.getUids().size());
			for(RequestStatus status : request.getUids()) {
				User user = mUsersCache.getUser(status.uid);
				// A stub from getUserOrStub counts as found even if the server omitted the uid.
				if(user != null) {
					loadedUsers.add(user);
				}
			}
			mRequests.remove(i);
			request.onTaskSucceeded(loadedUsers);
			
		}
	}
	
	private enum RequestResult {
		/**
		 * The response has not arrived yet.
		 */
		None,
		Succeeded,
		Failed
	}
	
	/**
	 * One instance is shared by all requests waiting on the uid; error is set only with Failed.
	 */
	class RequestStatus {
		public final String uid;
		public RequestResult result = RequestResult.None;
		public Exception error;
		public RequestStatus(String uid) {
			this.uid = uid;
		}
	}
	
	
	interface Request {
		void onTaskSucceeded(List<User> users);
		void onTaskFailed(String error);
		List<RequestStatus> getUids();
	}
	
	class RequestSingle implements Request {
		private List<RequestStatus> uids = new ArrayList<UsersManagerImpl.RequestStatus>(1);
		private AsyncTaskWithResultListener<User> listener;
		@Override
		public List<RequestStatus> getUids() {
			return uids;
		}
		public RequestSingle(RequestStatus uid, AsyncTaskWithResultListener<User> listener) {
			this.uids.add(uid);
			this.listener = listener;
		}
		@Override
		public void onTaskSucceeded(List<User> users) {
			// An empty list means the uid is not in the cache, which is reported as "User not
			// found".
			if(users.size()>0) {
				listener.onTaskSucceeded(users.get(0));
			} else {
				listener.onTaskFailed("User not found");
			}
		}
		@Override
		public void onTaskFailed(String errorMessage) {
			listener.onTaskFailed(errorMessage);
		}		
	}
	
	class RequestMany implements Request {
		private List<RequestStatus> uids;
		private AsyncTaskWithResultListener<Collection<User>> listener;
		@Override
		public List<RequestStatus> getUids() {
			return uids;
		}
		public RequestMany(List<RequestStatus> uids, AsyncTaskWithResultListener<Collection<User>> listener) {
			this.uids = uids;
			this.listener = listener;
		}
		@Override
		public void onTaskSucceeded(List<User> users) {
			// May hold fewer users than were asked for.
			listener.onTaskSucceeded(users);
		}
		@Override
		public void onTaskFailed(String errorMessage) {
			listener.onTaskFailed(errorMessage);
		}		
	}
}
