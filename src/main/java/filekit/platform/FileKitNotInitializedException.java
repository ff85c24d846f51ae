/*
 * IllegalStateException thrown when FileKit on Android is used before initialization.
 */
package filekit.platform;

public final class FileKitNotInitializedException extends IllegalStateException {

    public FileKitNotInitializedException() {
        super("FileKit not initialized on Android. Please call FileKit.init(activity) first.");
    }

}
