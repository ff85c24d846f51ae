/*
 * Enumerates native UI commands, each bound to a fixed hyphenated string; toString returns that
 * string instead of the constant name, so concatenating SHOW_PLAY into a string yields show-play.
 */
package app.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Commands for the native UI, each carrying its string value.
 */
public enum UiCommand {
    SHOW_TOOLBAR_ADDRESS("show-toolbar-address"),
    SHOW_TOOLBAR_LOADING("show-toolbar-loading"),
    SHOW_TOOLBAR_PLAYBACK("show-toolbar-playback"),
    SHOW_PLAY("show-play"),
    SHOW_PAUSE("show-pause"),
    SHOW_SIDE_MENU("show-side-menu"),
    /**
     * This value does not follow the constant's name: it is show-video-url-modal.
     */
    SHOW_PASTE_YOUTUBE_LINK("show-video-url-modal");

    private final String value;
    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());

    private UiCommand(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
