/*
 * Checks how MainActivity answers getInstallReferrer for each response the install-referrer client
 * can report. recordStore writes the client's static response and details, which every later
 * connection reads. The After hook therefore resets them to SERVICE_UNAVAILABLE, so one test's
 * recorded answer cannot leak into the next.
 */
package com.android.installreferrer.api

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.caldelin.compass.INSTALL_REFERRER
import com.caldelin.compass.call
import com.caldelin.compass.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lies beside the stand-in so that it can record what the Play Store would hand back. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private fun recordStore(response: Int, details: ReferrerDetails? = null) {
        InstallReferrerClient.storeResponse = response
        InstallReferrerClient.storeDetails = details
    }

    @After
    fun noStore() = recordStore(InstallReferrerResponse.SERVICE_UNAVAILABLE)

    @Test
    fun recordedInstallAnswersItsReferrer() {
        // With OK and details, each field comes back under its own key, and googlePlayInstantParam
        // comes back as instantExperienceLaunched.
        recordStore(InstallReferrerResponse.OK, ReferrerDetails("utm_source=site", 1000L, 1100L, "2.1.0", true))
        val expected = mapOf(
            "status" to "ok",
            "referrer" to "utm_source=site",
            "referrerClickTimestampSeconds" to 1000L,
            "installBeginTimestampSeconds" to 1100L,
            "installVersion" to "2.1.0",
            "instantExperienceLaunched" to true,
        )
        assertEquals(expected, launch().call(INSTALL_REFERRER, "getInstallReferrer").value)
    }

    @Test
    fun storeWithoutServiceOrFeatureAnswersSo() {
        val activity = launch()
        // Nothing is recorded yet, so the default SERVICE_UNAVAILABLE gives the error code
        // REFERRER_SERVICE_UNAVAILABLE instead of a value.
        assertEquals("REFERRER_SERVICE_UNAVAILABLE", activity.call(INSTALL_REFERRER, "getInstallReferrer").errorCode)
        // The same activity asks again after a new response is recorded, which shows the answer is
        // read on each call, not kept from launch.
        recordStore(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        assertEquals(mapOf("status" to "unsupported"), activity.call(INSTALL_REFERRER, "getInstallReferrer").value)
    }
}
