/*
 * Defers a call to YoutubeScreenKt.createState: the constructor captures nineteen arguments in
 * final fields, and invoke later passes them back in the same positional order and returns
 * whatever createState returns. Nothing happens at construction beyond the assignments, so the
 * work runs only when the Function0 is invoked, and each invocation calls createState again with
 * the same captured references. The MutableState and Function1 fields are held by reference, so
 * changes made to them elsewhere are visible when invoke runs.
 */
package app.youtube;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import en.PlayerConfig;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

/**
 * Captures the arguments of a deferred YouTube screen call.
 */
public final class PlayerLauncher implements Function0 {
    /**
     * Field names do not line up with the constructor parameter names; for example player holds
     * playerState, but state holds onTitleUpdate and onPauseMode holds the CoroutineScope passed
     * in as playlist.
     */
    public final YoutubeScreenState player;
    public final Function1 state;
    public final Function1 dictionary;
    public final CoroutineScope config;
    public final String scope;
    public final Function0 args;
    public final Function0 onPlayMode;
    public final CoroutineScope onPauseMode;
    public final Context context;
    public final ExoPlayer exoPlayer;
    public final SurfaceView playlist;
    public final MutableState url;
    public final String audio;
    public final PlayerConfig videoId;
    public final boolean subtitle;
    public final MutableState title;
    public final MutableState duration;
    public final Function1 playbackPosition;
    public final MutableState box;

    public PlayerLauncher(
        YoutubeScreenState playerState,
        Function1 onTitleUpdate,
        Function1 onDurationUpdate,
        CoroutineScope scope,
        String args,
        Function0 onPlayMode,
        Function0 onPauseMode,
        CoroutineScope playlist,
        Context context,
        ExoPlayer exoPlayer,
        SurfaceView surfaceView,
        MutableState url,
        String audio,
        PlayerConfig videoId,
        boolean subtitle,
        MutableState title,
        MutableState duration,
        Function1 playbackPosition,
        MutableState box
    ) {

        this.player = playerState;
        this.state = onTitleUpdate;
        this.dictionary = onDurationUpdate;
        this.config = scope;
        this.scope = args;
        this.args = onPlayMode;
        this.onPlayMode = onPauseMode;
        this.onPauseMode = playlist;
        this.context = context;
        this.exoPlayer = exoPlayer;
        this.playlist = surfaceView;
        this.url = url;
        this.audio = audio;
        this.videoId = videoId;
        this.subtitle = subtitle;
        this.title = title;
        this.duration = duration;
        this.playbackPosition = playbackPosition;
        this.box = box;
    }

    @Override
    public final Object invoke() {
        // Fields are passed in declaration order, which matches the constructor's parameter order,
        // so adding or reordering a field needs the same change in the constructor and in this
        // argument list.
        return YoutubeScreenKt.createState(
            this.player,
            this.state,
            this.dictionary,
            this.config,
            this.scope,
            this.args,
            this.onPlayMode,
            this.onPauseMode,
            this.context,
            this.exoPlayer,
            this.playlist,
            this.url,
            this.audio,
            this.videoId,
            this.subtitle,
            this.title,
            this.duration,
            this.playbackPosition,
            this.box
        );
    }
}
