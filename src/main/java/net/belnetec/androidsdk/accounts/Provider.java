/*
 * Linked authentication provider, exposing its name and a JSON form.
 */
package net.belnetec.androidsdk.accounts;

import org.json.JSONObject;

public interface Provider {
    String getName();

    JSONObject toJson();
}
