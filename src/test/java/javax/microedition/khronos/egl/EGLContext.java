// Test-only stand-in for the platform's javax.microedition.khronos.egl.EGLContext: Robolectric runs
// no EGL (EGLImpl's native class init fails, an Error the cropper does not catch), and it loads javax.*
// from the test class path, so this one is found first. getEGL() throws, and the cropper's
// BitmapUtils.getMaxTextureSize falls back to its default size, as on a device without EGL.
package javax.microedition.khronos.egl;

public abstract class EGLContext {
    public static EGL getEGL() {
        throw new UnsupportedOperationException("no EGL under Robolectric");
    }
}
