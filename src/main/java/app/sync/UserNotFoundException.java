/*
 * Single shared exception; its stack trace is recorded once, when INSTANCE is created.
 */
package app.sync;

public final class UserNotFoundException extends Exception {
    public static final UserNotFoundException INSTANCE = new UserNotFoundException();

    private UserNotFoundException() {
        super("User not existed after signed in");
    }
}
