// Stands in for the user answering the system's dialogs, which Robolectric only records: the media
// permission dialog, the document picker and MediaStore's trash / restore / write confirmation. Each
// answer goes back the way the system sends it (Robolectric's ShadowActivity and the activity's
// result dispatch), so the app's ActivityResult launchers receive it.
package com.brivarel.xxphotos.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowActivity

object SystemDialogs {
    val MEDIA_PERMISSIONS = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
    )

    // Activity.requestPermissions starts this system activity for a result (PackageManager, hidden).
    private const val ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

    /** Grants [permissions] (by default all media permissions) as if the user had allowed them earlier. */
    fun grantMediaPermissions(app: Application = RuntimeEnvironment.getApplication(), vararg permissions: String = MEDIA_PERMISSIONS) {
        shadowOf(app).grantPermissions(*permissions)
    }

    /**
     * Answers the permission dialog the app is showing. [grant] allows everything asked; with [selected]
     * the user chose "select photos": only READ_MEDIA_VISUAL_USER_SELECTED is granted and the media
     * provider shows just those items. Otherwise the asked permissions are denied.
     */
    fun answerPermissionRequest(activity: Activity, grant: Boolean = true, selected: Collection<Uri>? = null) {
        val shadow = shadowOf(activity)
        val dialog = takeStarted(shadow) { it.action == ACTION_REQUEST_PERMISSIONS } ?: error("No permission dialog is showing")
        val asked = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        val allowed = when {
            selected != null -> asked.filter { it == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
            grant -> asked.toList()
            else -> emptyList()
        }
        val app = activity.application
        shadowOf(app).grantPermissions(*allowed.toTypedArray())
        shadowOf(app).denyPermissions(*(asked.toList() - allowed.toSet()).toTypedArray())
        if (selected != null) MediaProviderStub.current().selectForPartialAccess(selected)
        val results = IntArray(asked.size) { if (asked[it] in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadow.receiveResult(dialog, Activity.RESULT_OK, data)
        idle()
    }

    /**
     * Answers the confirmation dialog of the last MediaStore request (trash, restore or write) the app
     * launched. Accepting applies the request in the media provider and returns RESULT_OK; otherwise
     * nothing changes and the app gets RESULT_CANCELED.
     */
    fun confirm(activity: Activity, accept: Boolean = true) {
        val shadow = shadowOf(activity)
        val request = shadow.lastIntentSenderRequest ?: error("The app launched no confirmation dialog")
        val dialog = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        check(dialog.action == MediaProviderStub.ACTION_CONFIRM) { "The last request is not a MediaStore confirmation: $dialog" }
        takeStarted(shadow) { it.filterEquals(dialog) }
        val id = dialog.getIntExtra(MediaProviderStub.EXTRA_REQUEST, 0)
        val provider = MediaProviderStub.current()
        val answered = if (accept) provider.confirm(id) else provider.cancel(id)
        check(answered) { "The confirmation dialog of request $id was already answered" }
        shadow.callOnActivityResult(request.requestCode, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
    }

    /**
     * Answers the document picker (ACTION_OPEN_DOCUMENT) with [uris]: one arrives as data, several as
     * clip data, none as a cancel.
     */
    fun pickDocuments(activity: Activity, uris: List<Uri>) {
        val shadow = shadowOf(activity)
        val picker = takeStarted(shadow) { it.action == Intent.ACTION_OPEN_DOCUMENT } ?: error("No document picker is showing")
        val data = Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        if (uris.size == 1) data.data = uris.single()
        if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadow.receiveResult(picker, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, if (uris.isEmpty()) null else data)
        idle()
    }

    // The system activity the app started last, taken off Robolectric's record of started activities.
    private fun takeStarted(shadow: ShadowActivity, matches: (Intent) -> Boolean): Intent? {
        val started = shadow.peekNextStartedActivity()?.takeIf(matches) ?: return null
        shadow.nextStartedActivity
        if (shadow.peekNextStartedActivityForResult()?.intent === started) shadow.nextStartedActivityForResult
        return started
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
