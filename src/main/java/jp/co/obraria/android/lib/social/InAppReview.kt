/*
 * Asks Google Play for a review flow and, once the request task completes successfully, launches
 * that flow over the given activity. Both functions follow the same request-then-launch sequence.
 * The real one builds its manager from ReviewManagerFactory and logs a failed request as an error,
 * while the fake one uses FakeReviewManager and ignores failures.
 */
package jp.co.obraria.android.lib.social

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager

class InAppReview {
    companion object {
        private val TAG: String = "InAppReview"

        /**
         * レビュー表示
         */
        fun showInAppReview(activity: Activity) {
            CrashlyticsDLog.d(TAG,"InAppReview#showInAppReview start.")

            // レビューを実行するリクエストを作成
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // The listener runs when the asynchronous request finishes, so the launch has to
            // happen inside it, where the ReviewInfo from task.result is available.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // 返答が正常ならダイアログをリクエスト
                    val reviewInfo = task.result
                    manager.launchReviewFlow(activity, reviewInfo)
                    CrashlyticsDLog.d(TAG,"InAppReview#showInAppReview request successful.")
                } else {
                    CrashlyticsDLog.e(TAG,"InAppReview#showInAppReview request error.")
                }
            }

            // Logged right after the listener is registered, so it does not mean the review flow
            // has run.
            CrashlyticsDLog.d(TAG,"InAppReview#showInAppReview finish.")
        }

        /**
         * Fake レビュー表示
         */
        fun showFakeInAppReview(activity: Activity) {
            CrashlyticsDLog.d(TAG,"InAppReview#showFakeInAppReview start.")

            // レビューを実行するリクエストを作成
            val manager = FakeReviewManager(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // 返答が正常ならダイアログをリクエスト
                    val reviewInfo = task.result
                    manager.launchReviewFlow(activity, reviewInfo)
                    CrashlyticsDLog.d(TAG,"InAppReview#showFakeInAppReview request successful.")
                }
            }

            CrashlyticsDLog.d(TAG,"InAppReview#showFakeInAppReview finish.")
        }
    }
}
