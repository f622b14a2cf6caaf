/*
 * Reads and writes the default push notification settings (title, small icon, large icon and
 * sound) as strings in the SharedPreferences returned by ClientConfig, each stored under a shared
 * key prefix. Setters stage values into one lazily created editor, and nothing is stored until
 * commit applies it. Getters read the stored preferences, so staged values are not visible before
 * commit.
 */
package net.belnetec.androidsdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import net.belnetec.androidsdk.common.ClientConfig;

public class PushDefaults {
    private static final String _prefix = "belnetec.net.push.";
    private static final String _titleKey = "title";
    private static final String _smallIconKey = "smallIcon";
    private static final String _largeIconKey = "largeIcon";
    private static final String _soundKey = "sound";

    private SharedPreferences _settings;

    /**
     * Created by the first set and kept for all later ones, so several setters are batched into a
     * single commit; it stays non-null after commit and is reused.
     */
    private SharedPreferences.Editor _editor;

    public PushDefaults(Context context) {
        _settings = ClientConfig.getSharedPrefs(context);
    }

    public String getTitle() {
        return get(_titleKey);
    }

    public String getSmallIcon() {
        return get(_smallIconKey);
    }

    public String getLargeIcon() {
        return get(_largeIconKey);
    }

    public String getSound() {
        return get(_soundKey);
    }

    public void setTitle(String title) {
        set(_titleKey, title);
    }

    public void setSmallIcon(String icon) {
        set(_smallIconKey, icon);
    }

    public void setLargeIcon(String icon) {
        set(_largeIconKey, icon);
    }

    public void setSound(String sound) {
        set(_soundKey, sound);
    }

    /**
     * Writes asynchronously through apply; if no setter has been called the editor is still null
     * and nothing happens.
     */
    public void commit() {
        if (_editor != null)
            _editor.apply();
    }

    private String get(String key) {
        // Keys are namespaced, e.g. "title" is stored as "belnetec.net.push.title". Returns null
        // when the value was never set.
        return _settings.getString(_prefix + key, null);
    }

    private void set(String key, String value) {
        if (_editor == null) {
            _editor = _settings.edit();
        }
        _editor.putString(_prefix + key, value);
    }
}
