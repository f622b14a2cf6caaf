/*
 * Read-only account view: id, auth token, name, linked providers, user and JSON form.
 */
package net.belnetec.androidsdk.accounts;

import java.util.UUID;

import net.belnetec.androidsdk.users.User;

import org.json.JSONObject;

public interface Account {
    UUID getId();

    String getAuthToken();

    String getName();

    Provider[] getProviders();

    User getUser();

    JSONObject toJson();
}
