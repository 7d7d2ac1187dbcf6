/*
 * Reads non-pending images and videos from MediaStore's external Files collection and turns each
 * row into an Item. read(ContentResolver) returns non-trashed media sorted newest first, and
 * readTrash returns trashed media with their expiry, in the order the query sets. Both go through
 * the private read(), which builds the query and maps each row with the supplied function.
 * readItem builds a typed content URI, a local capture time, a mime fallback and a source category
 * guessed from the relative path and the file name.
 */
package com.brivarel.xxphotos.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class Gallery {
  /**
   * Eight labels, one for each value 0 to 7 that source() can return.
   */
  public static final String[] SOURCES = {"相机","截图","录屏","微信","QQ","下载","Telegram","其他应用"};

  public static List<Item> read(ContentResolver resolver) {
    List<Item> result = read(resolver, MediaStore.MATCH_EXCLUDE, Gallery::readItem);
    // The non-trash query sets no sort order, so items are sorted here by time, newest first.
    result.sort((first, second) -> second.time().compareTo(first.time()));
    return result;
  }

  public static List<TrashEntry> readTrash(ContentResolver resolver) {
    // DATE_EXPIRES is read by name and kept in seconds, as the record field name says.
    return read(
        resolver,
        MediaStore.MATCH_ONLY,
        cursor ->
            new TrashEntry(
                readItem(cursor),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_EXPIRES))));
  }

  private static <T> List<T> read(
      ContentResolver resolver, int trashQuery, Function<Cursor, T> reader) {
    ArrayList<T> result = new ArrayList<>();
    // readItem reads columns by position, so this order fixes the indexes: 0 is _ID, 10 is
    // MEDIA_TYPE, 11 is VOLUME_NAME and 12 is DATE_MODIFIED. Reordering the array changes what
    // each index returns.
    var projection =
        new String[] {
          MediaStore.Files.FileColumns._ID,
          MediaStore.MediaColumns.DISPLAY_NAME,
          MediaStore.MediaColumns.MIME_TYPE,
          MediaStore.MediaColumns.RELATIVE_PATH,
          MediaStore.MediaColumns.DATE_TAKEN,
          MediaStore.MediaColumns.DATE_ADDED,
          MediaStore.MediaColumns.SIZE,
          MediaStore.MediaColumns.WIDTH,
          MediaStore.MediaColumns.HEIGHT,
          MediaStore.MediaColumns.DURATION,
          MediaStore.Files.FileColumns.MEDIA_TYPE,
          MediaStore.MediaColumns.VOLUME_NAME,
          MediaStore.MediaColumns.DATE_MODIFIED,
          MediaStore.MediaColumns.DATE_EXPIRES
        };
    Bundle arguments = new Bundle();
    arguments.putString(
        ContentResolver.QUERY_ARG_SQL_SELECTION,
        MediaStore.Files.FileColumns.MEDIA_TYPE
            + " IN ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + ","
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + ") AND "
            + MediaStore.MediaColumns.IS_PENDING
            + "=0");
    // MATCH_EXCLUDE leaves out trashed rows; MATCH_ONLY returns only trashed rows.
    arguments.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, trashQuery);
    // Trash is ordered by expiry, latest first, with ties broken by id, highest first.
    if (trashQuery == MediaStore.MATCH_ONLY)
      arguments.putString(
          ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
          MediaStore.MediaColumns.DATE_EXPIRES + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC");
    // try-with-resources closes the cursor even if the reader throws partway through.
    try (Cursor cursor =
        resolver.query(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
            projection,
            arguments,
            null)) {
      // A null cursor raises an exception instead of producing an empty list.
      if (cursor == null) throw new IllegalStateException("MediaStore query unavailable");
      while (cursor.moveToNext()) result.add(reader.apply(cursor));
    }
    return result;
  }

  private static Item readItem(Cursor cursor) {
    var display = value(cursor, 1);
    var mime = value(cursor, 2);
    var path = value(cursor, 3);
    // Video is decided here by MEDIA_TYPE, while Item.video() checks the mime string.
    var video = cursor.getInt(10) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    var volumeValue = value(cursor, 11);
    // An empty or null volume name falls back to the external volume.
    var volume = volumeValue.isEmpty() ? MediaStore.VOLUME_EXTERNAL : volumeValue;
    // The id is appended to a video or image URI for that volume, not to the Files URI that was
    // queried.
    var base =
        video
            ? MediaStore.Video.Media.getContentUri(volume)
            : MediaStore.Images.Media.getContentUri(volume);
    var taken = cursor.getLong(4);
    // DATE_TAKEN is in milliseconds. If it is 0 or missing, DATE_ADDED in seconds is used and
    // multiplied, so 1700000000 becomes 1700000000000.
    var timestamp = taken > 0 ? taken : cursor.getLong(5) * 1000;
    // Converted with the device's current time zone, so the same row can show a different local
    // time after a zone change.
    var time = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime();
    return new Item(
        ContentUris.withAppendedId(base, cursor.getLong(0)),
        display,
        mime.isEmpty() ? video ? "video/*" : "image/*" : mime,
        path,
        time,
        source(path, display, video),
        cursor.getLong(6),
        cursor.getInt(7),
        cursor.getInt(8),
        cursor.getLong(9),
        volume,
        cursor.getLong(12));
  }

  /**
   * A null column value becomes "", which the empty-string fallbacks above rely on.
   */
  private static String value(Cursor cursor, int column) {
    var result = cursor.getString(column);
    return result == null ? "" : result;
  }

  /**
   * Checks run in a fixed order of priority, and the first match wins. Screen recording (2) and
   * screenshot (1) match against path plus name, so an image in "DCIM/Screenshots/" returns 1, not
   * 0. The later checks look at the path only; for example, "Pictures/WeiXin/" returns 3.
   */
  private static int source(String path, String display, boolean video) {
    var lowerPath = path.toLowerCase(Locale.ROOT);
    var lowerName = display.toLowerCase(Locale.ROOT);
    var combined = lowerPath + lowerName;
    if (video && combined.matches("(?s).*(screen.?record|screen.?captur|录屏).*")) return 2;
    if (!video && combined.matches("(?s).*(screen.?shot|screen.?captur|截屏|截图).*")) return 1;
    if (lowerPath.matches("(?s).*(wechat|weixin|micromsg).*")) return 3;
    if (lowerPath.matches("(?s).*(qq_images|qqfile_recv|/qq/|mobileqq).*")) return 4;
    if (lowerPath.contains("telegram")) return 6;
    // Checked before "dcim/". It is a prefix test, so "Download/" and "Downloads/" both match.
    if (lowerPath.startsWith("download")) return 5;
    if (lowerPath.startsWith("dcim/")) return 0;
    return 7;
  }

  public record TrashEntry(Item item, long expiresAtSeconds) {}

  public record Item(
      Uri uri,
      String name,
      String mime,
      String path,
      LocalDateTime time,
      int source,
      long bytes,
      int width,
      int height,
      long duration,
      String volume,
      long modifiedSeconds) {
    public boolean video() {
      return mime.startsWith("video/");
    }

    public boolean screenshot() {
      // Screen recordings (2) count as screenshots here, as well as still screenshots (1).
      return source == 1 || source == 2;
    }
  }
}
