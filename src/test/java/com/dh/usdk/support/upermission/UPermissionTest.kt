/*
 * Tests UPermission under Robolectric, and provides two helpers that UAlbumTest uses as well.
 * answerPermission answers the last permission request the activity started with one code for
 * every name, after granting the names on the shadow application if the answer is yes. tapDialog
 * clicks a view in the latest dialog. Both idle the main looper so that queued work runs before
 * the asserts. setUp denies CAMERA and stores false under LOCAL_UPERMISSION_KEY. request builds a
 * new UPermission titled "Settings?" that appends each answer to results.
 */
package com.dh.usdk.support.upermission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Plays the system's part: answers the permission request that the activity started last. */
fun answerPermission(activity: Activity, granted: Boolean) {
    // Idling first lets a request that was posted to the main looper start its activity before it
    // is read.
    ShadowLooper.idleMainLooper()
    val request = shadowOf(activity).nextStartedActivityForResult
    // The framework's extra for the requested names; the !! fails the test if the last started
    // request carries none.
    val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    // A denial leaves the permission state as it was, denied in setUp.
    if (granted) shadowOf(activity.application).grantPermissions(*names)
    // Each name gets the same code, e.g. two denied names give [-1, -1].
    val code = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // RESULT_OK even for a denial: the denial is carried only in the results array.
    shadowOf(activity).receiveResult(
        request.intent, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { code })
    )
    ShadowLooper.idleMainLooper()
}

/** Taps a button of the dialog shown last. */
fun tapDialog(id: Int) {
    ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!.performClick()
    ShadowLooper.idleMainLooper()
}

@RunWith(RobolectricTestRunner::class)
class UPermissionTest {
    private val permission = Manifest.permission.CAMERA
    private lateinit var activity: Activity
    private val results = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(permission)
        // With false here, a first lasting denial only answers false. The tests that save true
        // start where a single denial already offers the settings.
        saveBool(app, UPermission.LOCAL_UPERMISSION_KEY, false)
    }

    /**
     * Each call makes a new asker; only ensureAsksTheSystem reuses one.
     */
    private fun request(reason: PermissionReason? = null) = UPermission().apply {
        permissionReason = reason
        title = "Settings?"
        request(activity, permission) { results += it }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun grantedAnswersTrueAtOnce() {
        shadowOf(activity.application).grantPermissions(permission)
        request()
        assertEquals(listOf(true), results)
        // A granted permission starts no system request.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun theReasonComesFirstAndItsCancelAnswersFalse() {
        request(PermissionReason("Why", "Because", "No", "Yes"))
        assertEquals("Because", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content)!!.text)
        tapDialog(R.id.tv_cancel)
        assertEquals(listOf(false), results)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun ensureAsksTheSystem() {
        val asker = request(PermissionReason("Why", "Because", "No", "Yes"))
        tapDialog(R.id.tv_ensure)
        answerPermission(activity, true)
        assertEquals(listOf(true), results)
        // The fragment that took the answer is gone again, and the same asker asks anew.
        assertTrue(activity.fragmentManager.fragments.isEmpty())
        // The permission is now granted, so this answer comes at once, without answerPermission.
        asker.request(activity, permission) { results += it }
        assertEquals(listOf(true, true), results)
    }

    @Test
    fun anotherAskerWhileTheSettingsAreOfferedGetsItsAnswer() {
        saveBool(activity, UPermission.LOCAL_UPERMISSION_KEY, true)
        request()
        answerPermission(activity, false)
        UPermission().request(activity, Manifest.permission.RECORD_AUDIO) { results += it }
        answerPermission(activity, true)
        // Only the RECORD_AUDIO asker answered: the camera request's denial offered the settings
        // and gave no answer.
        assertEquals(listOf(true), results)
    }

    @Test
    fun aSecondLastingDenialOffersTheSettings() {
        request()
        answerPermission(activity, false)
        assertEquals(listOf(false), results)

        request()
        answerPermission(activity, false)
        // The second denial in a row shows the settings dialog, with the title that request set.
        assertEquals("Settings?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title)!!.text)
        tapDialog(R.id.tv_ensure)
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        // Opening the settings adds no answer to the earlier false.
        assertEquals(listOf(false), results)
    }

    @Test
    fun aRequestAfterTheSettingsReturnGetsItsAnswer() {
        saveBool(activity, UPermission.LOCAL_UPERMISSION_KEY, true)
        request()
        answerPermission(activity, false)
        tapDialog(R.id.tv_ensure)
        // The settings return cancelled with no data. The pending request then answers false,
        // since the permission is still denied.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(false), results)
        request()
        answerPermission(activity, true)
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun aDenialWithRationaleNeverOffersTheSettings() {
        // With a rationale to show, each denial only answers false and no settings dialog appears.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        repeat(2) {
            request()
            answerPermission(activity, false)
        }
        assertEquals(listOf(false, false), results)
        // Passes whether no dialog was ever shown or the last one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)
    }
}
