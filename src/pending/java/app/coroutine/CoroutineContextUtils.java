package app.coroutine;

public abstract class CoroutineContextUtils {
    public static final Object findElementOrDefault(pj.e_2 continuation) {
        Object element = (dn.a_2) continuation.getContext().get(dn.a_2.c);
        // Falls back to pj.j_2.a when the context holds no dn.a_2.c element.
        return element == null ? pj.j_2.a : element;
    }
}
