package app.coroutine;

public abstract class CoroutineContextUtils {
    public static final Object findElementOrDefault(kotlin.coroutines.Continuation<?> continuation) {
        Object element = (dn.a_2) continuation.getContext().get(dn.a_2.c);
        // Falls back to EmptyCoroutineContext when the context holds no dn.a_2.c element.
        return element == null ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : element;
    }
}
