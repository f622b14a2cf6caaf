/*
 * Keeps one UserHolder per user id, with every access locked on the map. Adding a user whose id is
 * already cached swaps the data inside the existing holder instead of replacing it, so a User
 * returned earlier shows later updates. The add methods return holders, not the objects passed in.
 */
package net.belnetec.androidsdk.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONObject;

public class UsersCache
{
	/**
	 * Maps a user id to its holder; every method here locks on this map.
	 */
	Map<String, UserHolder> _users = new HashMap<String, UserHolder>();
	
	public User getUser(String uid)
	{
		synchronized (_users) 
		{
			return _users.get(uid);
		}
	}
	
	public User addUser(User user) 
	{
		synchronized (_users) 
		{
			return addUserImpl(user);
		}
	}

	/**
	 * Returns holders in input order under one lock; a null element or null id throws midway and
	 * leaves earlier elements added.
	 */
	public Collection<User> addUsers(Collection<User> users) 
	{
		if(users == null) {
			throw new IllegalArgumentException("users is null!");
		}
		List<User> holders = new ArrayList<User>(users.size());
		synchronized (_users) 
		{
			for(User user: users) {
				holders.add(addUserImpl(user));
			}
		}
		return holders;
	}
	
	/**
	 * Callers must hold the lock on _users.
	 */
	private User addUserImpl(User user)
	{
		if(user == null) {
			throw new IllegalArgumentException("user is null!");
		}
		if(user.getId() == null) {
			throw new IllegalArgumentException("user with null id!");
		}
		UserHolder holder = _users.get(user.getId());
		if(holder != null) {
			Log.fv("Update user in cache %s", user);
			holder.update(user);
		} else {
			Log.fv("Add user to cache %s", user);
			_users.put(user.getId(), holder = new UserHolder(user));
		}
		Log.fv("Holder: " + holder);
		return holder;
	}
	
	/**
	 * Mutable wrapper whose identity stays fixed while its data is replaced; every getter
	 * delegates to the current data.
	 */
	class UserHolder implements User
	{
		private User _user;
		
		public UserHolder(User user) {
			if(user == null) {
				throw new IllegalArgumentException("user is null!");
			}
			_user = user;
		}
		
		public void update(User user) {
			if(user == null) {
				throw new IllegalArgumentException("user is null on update!");
			}
			if(!EqualsHelper.equals(user.getId(),getId())) {
				throw new IllegalArgumentException("user id mismatch on update! ("+user.getId() + "!="+ getId()+")");
			}
			// Equal data keeps the existing object.
			if(!equals(user)) {
				_user = user;
			}	
		}
		
		@Override
		public String getId() {
			return _user.getId();
		}
		@Override
		public String getAvatarUrl() {
			return _user.getAvatarUrl();
		}			
		@Override
		public Date getAvatarTimestamp() {
			return _user.getAvatarTimestamp();
		}
		@Override
		public JSONObject toJson() {
			return _user.toJson();
		}
		@Override
		public String toString() {
			return _user.toString();
		}
		/**
		 * Delegates, so a holder equals any User with the same fields.
		 */
		@Override
		public boolean equals(Object other) {
			return _user.equals(other);
		}
	}
}
