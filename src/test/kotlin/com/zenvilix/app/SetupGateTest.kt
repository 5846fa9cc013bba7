/*
 * Checks SetupGate's consent rules and the order of its gates, using the shared zenvilix
 * preferences and the grants that openGate makes.
 */
package com.zenvilix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupGateTest {
    @Test
    fun legacyOnboardingCountsAsConsentAndIsStoredButAStoredFalseWins() {
        prefs().edit().putString("auth_token", "t").putBoolean("onboarding_complete", true).commit()
        // A token together with onboarding_complete counts as consent, and that answer is written
        // back under KEY_CONSENT.
        assertTrue(SetupGate.consentGiven(app))
        assertTrue(prefs().getBoolean(SetupGate.KEY_CONSENT, false))
        SetupGate.setConsent(app, false)
        assertFalse(SetupGate.consentGiven(app))
    }

    @Test
    fun blockingGateNamesConsentThenPermissionsThenLogin() {
        assertEquals("consent", SetupGate.blockingGate(app))
        SetupGate.setConsent(app, true)
        assertEquals("permissions", SetupGate.blockingGate(app))
        // openGate grants the role and permissions. The token is then removed to reach the login
        // gate.
        openGate()
        prefs().edit().remove("auth_token").commit()
        assertEquals("login", SetupGate.blockingGate(app))
        prefs().edit().putString("auth_token", "t").commit()
        assertEquals("none", SetupGate.blockingGate(app))
        assertTrue(SetupGate.isLive(app))
    }
}
