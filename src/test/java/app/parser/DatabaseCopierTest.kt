package app.parser

import android.app.Application
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseCopierTest {
    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun copiesOnceAndAgainWhenTheChecksumChanges() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        startKoin { androidContext(app) }
        val asset = app.assets.open("core/zh.sqlite").use { it.readBytes() }
        val path = DatabaseCopier.openDatabase("zh.sqlite")
        assertArrayEquals(asset, File(path).readBytes())
        // The first copy stores no checksum: the next open stores it and copies once more.
        File(path).writeText("local")
        DatabaseCopier.openDatabase("zh.sqlite")
        assertArrayEquals(asset, File(path).readBytes())
        // Same checksum: the file is left as it is.
        File(path).writeText("local")
        DatabaseCopier.openDatabase("zh.sqlite")
        assertEquals("local", File(path).readText())
        // A stored checksum that differs from the asset's: copied again.
        app.getSharedPreferences("rendalia.db", Context.MODE_PRIVATE).edit().putString("checksum", "old").commit()
        DatabaseCopier.openDatabase("zh.sqlite")
        assertArrayEquals(asset, File(path).readBytes())
    }
}
