/*
 * Loads user-defined groups plus starred, hidden and migrated-album string sets from
 * SharedPreferences when constructed, and writes all four back when save() is called. Callers
 * change the package-visible collections directly and must call save() to persist them. Groups are
 * stored as one JSON array string. When loading, a group with id "sys" is dropped, and an entry
 * with an older "sources" integer list is turned into "source:N" album keys.
 */
package com.brivarel.xxphotos.collections;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists collection membership without touching MediaStore records. */
final class GroupStore {
  /**
   * All four collections keep insertion order, and save() writes groups in list order.
   */
  final ArrayList<Group> groups = new ArrayList<>();
  final Set<String> starred = new LinkedHashSet<>();
  final Set<String> hidden = new LinkedHashSet<>();
  final Set<String> migratedAlbums = new LinkedHashSet<>();
  private final SharedPreferences preferences;

  GroupStore(SharedPreferences preferences) {
    this.preferences = preferences;
    // Copied into this object's own sets because SharedPreferences forbids modifying the set
    // returned by getStringSet.
    starred.addAll(preferences.getStringSet("starred", Set.of()));
    hidden.addAll(preferences.getStringSet("hidden", Set.of()));
    migratedAlbums.addAll(preferences.getStringSet("migratedAlbums", Set.of()));
    try {
      JSONArray value = new JSONArray(preferences.getString("groups", "[]"));
      for (int index = 0; index < value.length(); index++) {
        JSONObject item = value.getJSONObject(index);
        Group group = new Group(item.getString("id"), item.getString("name"));
        // A "sys" group is never loaded, so the next save() leaves it out of storage.
        if (!group.id.equals("sys")) {
          JSONArray albums = item.optJSONArray("albums");
          if (albums != null) {
            for (int album = 0; album < albums.length(); album++)
              group.albums.add(albums.getString(album));
          } else {
            // An entry with no "albums" array must have "sources"; for example, sources [0,3]
            // become albums "source:0" and "source:3". If neither array is present, getJSONArray
            // throws.
            JSONArray sources = item.getJSONArray("sources");
            for (int source = 0; source < sources.length(); source++)
              group.albums.add("source:" + sources.getInt(source));
          }
          groups.add(group);
        }
      }
    } catch (JSONException ignored) {
      // One malformed entry discards every group, including those parsed before it. The three
      // string sets stay loaded.
      groups.clear();
    }
  }

  void save() {
    JSONArray value = new JSONArray();
    for (Group group : groups)
      try {
        value.put(
            new JSONObject()
                .put("id", group.id)
                .put("name", group.name)
                .put("albums", new JSONArray(group.albums)));
      } catch (JSONException exception) {
        throw new IllegalStateException(exception);
      }
    // apply() updates memory at once and writes to disk in the background without reporting
    // failure.
    preferences
        .edit()
        .putString("groups", value.toString())
        .putStringSet("starred", new LinkedHashSet<>(starred))
        .putStringSet("hidden", new LinkedHashSet<>(hidden))
        .putStringSet("migratedAlbums", new LinkedHashSet<>(migratedAlbums))
        .apply();
  }

  /**
   * Id is fixed while name can change; albums holds ordered keys, possibly in "source:N" form.
   */
  static final class Group {
    final String id;
    String name;
    final Set<String> albums = new LinkedHashSet<>();

    Group(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }
}
