/*
 * One process-wide MainScope created at class load; coroutines launched in it run on the main
 * dispatcher.
 */
package app.sync;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class AppScope {
    private static final CoroutineScope scope = CoroutineScopeKt.MainScope();

    public static final CoroutineScope getScope() {
        return scope;
    }
}
