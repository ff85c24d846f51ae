package com.rendalia.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthRepository
import app.auth.ThemeMode
import app.core.SharedContentState
import app.webview.ThemeViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.time.Duration
import kotlinx.coroutines.runBlocking
import localserver.SyncStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start as Robolectric launches MainActivity: shared text, startup gate, sign-in, theme, error screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MainActivityTest {
    @After fun stop() { stopKoin(); runBlocking { Firebase.auth.signOut() } }

    /** The last screen the navigation reported (NavGraph tracks each destination). */
    private fun route() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.let { events ->
        synchronized(events) { events.lastOrNull { it.first == FirebaseAnalytics.Event.SCREEN_VIEW }
            ?.second?.getString(FirebaseAnalytics.Param.SCREEN_NAME) }
    }

    /** A shared text at the launch, a signed-out start, a wrong password. */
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

    /** The stand-in account signs in to SRS home, whose side navigation switches the theme. */
    @Test
    fun signInReachesSrsHomeWhereTheThemeSwitches() {
        val screen = AppScreen.signedIn()
        assertEquals("srsHome", route())
        assertNotNull("study page", screen.webView("rendaliaCoreApiTransmit"))
        val themes = ViewModelProvider(screen.activity)[ThemeViewModel::class.java]
        assertEquals(ThemeMode.AUTOMATIC, themes.themeState.value)

        // The menu button (an icon at the top left) opens the side navigation with the theme entry.
        screen.click("")
        assertTrue("side navigation", screen.settle { screen.shows("Theme Automatic") })

        screen.click("Theme")
        assertTrue(screen.settle { themes.themeState.value == ThemeMode.LIGHT && screen.shows("Theme Light") })
        // The stored setting, read back from the user's database
        assertEquals(ThemeMode.LIGHT, runBlocking { GlobalContext.get().get<AuthRepository>().awaitLanguageReady().value })
    }

    /**
     * A signed-in start without a local database pulls it from the sync server first; a server
     * that does not answer keeps the core from coming up: after 15 s the error screen shows, and
     * once the server answers, its retry leads on to SRS home.
     */
    @Test
    fun failedCoreInitShowsTheErrorScreenAndRetryTriesAgain() {
        runBlocking { Firebase.auth.createUserWithEmailAndPassword("user${System.nanoTime()}@test.example", "secret1") }
        val screen = synchronized(SyncStore) { // the stand-in sync server waits on this lock
            val screen = AppScreen.launch()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)) // the app's 15 s wait, on the main looper's clock
            assertTrue("error screen", screen.settle { screen.shows("Something went wrong") })
            assertEquals("somethingWrong", route())
            screen
        }
        screen.click("Retry")
        assertTrue("retried", screen.settle { route() == "srsHome" })
    }

    /** Signing up sends the verification mail and ends on the login form, signed out: the sign-in checks come next. */
    @Test
    fun registerEndsOnTheLoginFormSignedOut() {
        val screen = AppScreen.launch()
        assertTrue(screen.settle { screen.shows("Sign up") })
        screen.tap("Sign up") // a ClickableText: no click action in the semantics tree
        assertTrue("register form", screen.settle { screen.shows("Create your account") })
        val email = "new${System.nanoTime()}@test.example"
        screen.type("E-mail", email)
        screen.type("Password", "secret1")
        screen.type("Confirm password", "secret1")
        screen.click("Sign up")
        val routes = mutableSetOf<String?>()
        assertTrue("login form", screen.settle { routes += route(); screen.shows("Sign in to your account") })
        screen.settle(4) { routes += route(); false } // past the login screen's 2 s watcher
        assertTrue(screen.shows("Sign in to your account"))
        assertEquals(null, Firebase.auth.currentUser)
        assertTrue("srsHome" !in routes)
        assertEquals(listOf("verifyEmail"), Firebase.auth.sentMails().filter { it.email == email }.map { it.kind })
    }
}
