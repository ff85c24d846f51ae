package com.rendalia.android

import app.core.SharedContentState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start as Robolectric launches MainActivity: shared text, startup gate, a refused sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun appBuilt() = assumeAppBuilt()
    }

    @After fun stop() { stopKoin() }

    /**
     * One test: Koin's Compose scope is cached for the sandbox's life, so one sandbox starts the app
     * once. A shared text at the launch, a signed-out start, a wrong password.
     */
    @Test
    fun startSignInAndShare() {
        val screen = AppScreen.launch("見てください")
        assertEquals("見てください", GlobalContext.get().get<SharedContentState>().text.value)
        assertTrue("login screen", screen.settle { screen.shows("Sign in to your account") })

        screen.type("E-mail", "nobody@example.com")
        screen.type("Password", "wrong-pw")
        screen.click("Sign in")
        assertTrue(screen.settle { screen.shows("Wrong e-mail or password.") })
    }
}
