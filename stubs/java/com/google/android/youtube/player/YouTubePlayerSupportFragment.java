/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment of the
 * YouTube Android Player API (not served here, DESIGN.md, Stand-ins). It is a stand-in
 * for the player, not a renderer: it needs no video and shows a black box.
 * initialize() hands the listener a player once the fragment has started; the player's
 * loadVideo drives the listeners on the main thread as the real player would: loading,
 * loaded, video started and playing at once, then video ended after PLAY_MILLIS of
 * playing time. A new loadVideo or release() drops the video in progress.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    /** Playing time of every video in the stand-in. */
    public static final long PLAY_MILLIS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.OnInitializedListener initListener;
    private Player player;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        initListener = listener;
        if (isResumed() || getView() != null) {
            deliverPlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A black box where the real player draws its video.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (initListener != null && player == null) {
            deliverPlayer();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private void deliverPlayer() {
        handler.post(new Runnable() {
            public void run() {
                if (initListener == null) {
                    return;
                }
                YouTubePlayer.OnInitializedListener listener = initListener;
                initListener = null;
                if (player != null) {
                    player.release();
                }
                player = new Player();
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private PlaylistEventListener playlistListener;
        private Runnable starting, ending;
        private boolean released;

        public void setFullscreen(boolean fullscreen) {
        }

        public void setPlayerStyle(PlayerStyle style) {
        }

        public void setFullscreenControlFlags(int flags) {
        }

        public void loadVideo(final String videoId) {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
            stop();
            starting = new Runnable() {
                public void run() {
                    starting = null;
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(videoId);
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                    ending = new Runnable() {
                        public void run() {
                            ending = null;
                            if (stateListener != null) {
                                stateListener.onVideoEnded();
                            }
                        }
                    };
                    handler.postDelayed(ending, PLAY_MILLIS);
                }
            };
            handler.post(starting);
        }

        public void release() {
            stop();
            released = true;
        }

        private void stop() {
            if (starting != null) {
                handler.removeCallbacks(starting);
                starting = null;
            }
            if (ending != null) {
                handler.removeCallbacks(ending);
                ending = null;
            }
        }

        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        public void setPlaylistEventListener(PlaylistEventListener listener) {
            playlistListener = listener;
        }

        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}
