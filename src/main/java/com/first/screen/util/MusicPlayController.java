/*
 * Plays music from the device's media store through a cursor of title, artist and file-path rows
 * sorted by title, plus one MediaPlayer created on first play. The cursor position is the current
 * song: next and previous move it with wrap-around and then play, and the completion of a song
 * triggers next. An int state of stopped, playing or paused gates play, pause and stop so each
 * acts only from a valid state. swapCursor replaces the song list, and release frees both the
 * player and the cursor.
 */
package com.first.screen.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * 音乐播放控制：用MediaPlayer播放设备中的音乐
 */
public class MusicPlayController implements MediaPlayer.OnCompletionListener {
    private static final String TAG = MusicPlayController.class.getSimpleName();
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED  = 2;

    private Context mContext;
    private Cursor mCursor = null;
    private MediaPlayer mMediaPlayer = null;
    private int mState = STATE_STOPPED;

    public MusicPlayController(Context context) {
        mContext = context;
        init();
    }

    /**
     * 读取歌曲列表
     */
    public void init() {
        // The selection keeps only rows whose IS_MUSIC flag is non-zero; if the query returns
        // null, swapCursor treats it as having no songs.
        swapCursor(mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE));
    }

    /**
     * 换上新的歌曲列表并关闭旧的，null表示没有歌曲
     */
    public void swapCursor(Cursor cursor) {
        // Closing is skipped when the same cursor is passed again, since that would close the list
        // still in use.
        if (mCursor != null && mCursor != cursor) {
            mCursor.close();
        }
        mCursor = cursor;
        if (hasSongs()) {
            // Each new list starts at its first row.
            mCursor.moveToFirst();
        }
    }

    public void processPlayRequest() {
        // Resuming from pause keeps the position in the track; from stopped, the current row's
        // file is prepared and played from the start.
        if (mState == STATE_PAUSED) {
            mMediaPlayer.start();
            mState = STATE_PLAYING;
        } else if (mState == STATE_STOPPED) {
            playCurrentSong();
        }
    }

    public void processPauseRequest() {
        if (mState == STATE_PLAYING) {
            mMediaPlayer.pause();
            mState = STATE_PAUSED;
        }
    }

    public void processStopRequest() {
        if (mState != STATE_STOPPED) {
            // Works from paused as well as playing; a stopped player needs reset before reuse,
            // which playCurrentSong always does first.
            mMediaPlayer.stop();
            mState = STATE_STOPPED;
        }
    }

    public void processNextRequest() {
        if (hasSongs()) {
            // Wrap-around: with three songs, next from the third fails to move and the first is
            // played, while previous from the first goes to the last.
            if (!mCursor.moveToNext()) {
                mCursor.moveToFirst();
            }
            playCurrentSong();
        }
    }

    public void processPreviousRequest() {
        if (hasSongs()) {
            if (!mCursor.moveToPrevious()) {
                mCursor.moveToLast();
            }
            playCurrentSong();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //一首歌播放完毕，接着播放下一首
        processNextRequest();
    }

    public int getPlaybackState() {
        return mState;
    }

    public Bundle getPlayingSongInfo() {
        Bundle info = new Bundle();
        if (hasSongs()) {
            info.putString(MediaStore.Audio.Media.TITLE, getSongColumn(MediaStore.Audio.Media.TITLE));
            info.putString(MediaStore.Audio.Media.ARTIST, getSongColumn(MediaStore.Audio.Media.ARTIST));
        }
        return info;
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The state is set to stopped before the list is dropped, so a later play request reaches
        // playCurrentSong, which then finds no songs and returns.
        mState = STATE_STOPPED;
        swapCursor(null);
    }

    private boolean hasSongs() {
        return mCursor != null && mCursor.getCount() > 0;
    }

    private String getSongColumn(String column) {
        // Reads the row the cursor is on; callers check hasSongs first, so the cursor is never
        // read while it is null or empty.
        return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
    }

    private void playCurrentSong() {
        if (!hasSongs()) {
            return;
        }
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener(this);
            }
            // Resetting before setDataSource lets the one player be reused across songs whatever
            // state it was left in.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(getSongColumn(MediaStore.Audio.Media.DATA));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mState = STATE_PLAYING;
        } catch (Exception e) {
            LogUtil.d(TAG, "play failed:" + e);
            mState = STATE_STOPPED;
        }
    }
}
