/*
 * Checks that Evaluate_evaluateApp launches the in-app review flow on the game activity, and that
 * a failed review request is only logged. After init, a FakeReviewManager subclass is put into the
 * module's private manager field by reflection. That subclass records each activity it launches
 * on, and it fails requestReviewFlow with ReviewException(-1) while failRequest is true.
 */
package com.dh.usdk.module.evaluate

import android.app.Activity
import com.dh.ulibrary.awaitMain
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EvaluateModuleTest {
    private val launched = mutableListOf<Activity>()
    private var failRequest = false

    /** The library's fake, recording the launches and failing the request when asked. */
    private inner class RecordingReviewManager(activity: Activity) : FakeReviewManager(activity) {
        override fun requestReviewFlow(): Task<ReviewInfo> =
            if (failRequest) Tasks.forException(ReviewException(-1)) else super.requestReviewFlow()

        override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> =
            super.launchReviewFlow(activity, reviewInfo).also { launched += activity }
    }

    @Test
    fun evaluateAppLaunchesTheReviewFlowOnTheGameActivityAndLogsAFailedRequest() {
        val activity = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()
        val module = USdkSurface.instance.getModules()["Evaluate"]!!
        activity.init("{}", "GameRoot", "OnInit")
        // The replacement is made after init; both evaluate calls that follow go through it.
        EvaluateModule::class.java.getDeclaredField("manager").apply { isAccessible = true }
            .set(module, RecordingReviewManager(activity))

        activity.callFuncWithCallback("Evaluate_evaluateApp", "{}", "GameRoot", "OnEvaluate")
        assertEquals(activity, awaitMain { launched.firstOrNull() })

        failRequest = true
        activity.callFuncWithCallback("Evaluate_evaluateApp", "{}", "GameRoot", "OnEvaluate")
        // The failed request logs "evaluate app error" under the tag dhu_usdk. launched keeps its
        // single entry, so no second flow starts.
        awaitMain { ShadowLog.getLogsForTag("dhu_usdk").firstOrNull { it.msg == "evaluate app error" } }
        assertEquals(1, launched.size)
    }
}
