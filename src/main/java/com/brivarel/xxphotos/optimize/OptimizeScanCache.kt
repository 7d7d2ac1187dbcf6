/*
 * Persists the last optimize scan as one JSON string in private preferences, and restores it only
 * while it still matches the current gallery. save and read both hash the items and the starred
 * set into a signature. read returns null when no scan is saved, when the signature differs, or
 * when parsing or lookup fails. Restored findings are rebuilt from the live items and checked
 * again.
 */
package com.brivarel.xxphotos.optimize

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.brivarel.xxphotos.media.Gallery
import java.security.MessageDigest
import java.time.LocalDate
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class OptimizeScanCache(context: Context) {
  private val store = context.getSharedPreferences("optimize_results", Context.MODE_PRIVATE)

  internal suspend fun read(items: List<Gallery.Item>, starred: Set<String>): Scan? = withContext(Dispatchers.IO) {
    val expected = signature(items, starred)
    // With nothing saved the result is null, the same as a mismatch.
    val raw = store.getString(KEY, null) ?: return@withContext null
    kotlin.runCatching {
      val root = JSONObject(raw)
      if (root.getString("signature") != expected) return@runCatching null
      // getValue throws when a saved URI is no longer among items, and runCatching turns that into
      // null.
      val byUri = items.associateBy { it.uri().toString() }
      val checks = root.getJSONObject("checks")
      val cachedTools = OptimizeTool.entries.filter { checks.has(it.name) }
      val findings = cachedTools.associateWith { tool ->
        val array = checks.getJSONArray(tool.name)
        val saved = List(array.length()) { index ->
          val row = array.getJSONArray(index)
          // Each row holds the item URI plus, when the finding has a reference, the reference URI,
          // e.g. ["a"] or ["a","b"].
          Finding(byUri.getValue(row.getString(0)), if (row.length() == 2) byUri.getValue(row.getString(1)) else null)
        }
        // Duplicate rows are grouped under their reference and checked again through duplicatesIn;
        // every other tool keeps a finding only if isLargeImage still holds.
        if (tool == OptimizeTool.DUPLICATE) saved.groupBy { requireNotNull(it.reference) }.flatMap { (original, copies) -> duplicatesIn(listOf(original) + copies.map(Finding::item)) }
        else saved.filter { isLargeImage(it.item) }
      }
      val unreadable = root.optJSONObject("unreadable")
      // Tools missing from the saved unreadable object get zero.
      Scan(findings, findings.keys.associateWith { tool -> unreadable?.optInt(tool.name) ?: 0 })
    }.getOrNull()
  }

  internal suspend fun save(items: List<Gallery.Item>, starred: Set<String>, scan: Scan) = withContext(Dispatchers.IO) {
    val signed = signature(items, starred)
    val checks = JSONObject()
    scan.findings.forEach { (tool, findings) ->
      ensureActive()
      val rows = JSONArray()
      findings.forEach { finding ->
        rows.put(JSONArray().put(finding.item.uri().toString()).also { finding.reference?.let { reference -> it.put(reference.uri().toString()) } })
      }
      checks.put(tool.name, rows)
    }
    val unreadable = JSONObject()
    scan.unreadable.forEach { (tool, count) -> unreadable.put(tool.name, count) }
    val root = JSONObject().put("signature", signed).put("checks", checks).put("unreadable", unreadable)
    ensureActive()
    // apply writes asynchronously and replaces the single KEY entry.
    store.edit().putString(KEY, root.toString()).apply()
  }

  // Changes with the current date and with any item's metadata or starred state.
  private suspend fun signature(items: List<Gallery.Item>, starred: Set<String>): String {
    val today = LocalDate.now()
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update("optimize-v1:$today".toByteArray())
    // Sorting by URI makes the hash independent of item order.
    items.sortedBy { it.uri().toString() }.forEach { item ->
      coroutineContext.ensureActive()
      val uri = item.uri().toString()
      val row =
        JSONArray()
          .put(uri)
          .put(item.name())
          .put(item.mime())
          .put(item.path())
          .put(item.time().toString())
          .put(item.source())
          .put(item.bytes())
          .put(item.width())
          .put(item.height())
          .put(item.volume())
          .put(uri in starred)
          .toString()
      digest.update(row.toByteArray())
    }
    return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
  }

  private companion object {
    const val KEY = "last_scan"
  }
}
