package app.context

import android.content.Context
import org.koin.core.context.GlobalContext

/** The application context the app registers with Koin when it starts (androidContext). */
object ContextProvider {
    fun getContext(): Context = GlobalContext.get().get()
}
