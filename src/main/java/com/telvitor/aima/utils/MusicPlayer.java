/*
 * Plays raw audio resources through one shared MediaPlayer, with an optional second clip that
 * plays once after the current one finishes. getInstance keeps the first context it is given, and
 * each play call releases any earlier player before creating a new one.
 */
package com.telvitor.aima.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicPlayer {

	private static MediaPlayer mMediaPlayer;
	private int secondMusic;
	private Context mContext;
	private static MusicPlayer musicPlayer = null;
	private boolean isSecondPlay = true;
	
	private MusicPlayer(Context context) {
		mContext = context;
	}

	public static MusicPlayer getInstance(Context context) {
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer(context);
		}
		return musicPlayer;
	}
	
	public synchronized void play(int raw_id) {

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = MediaPlayer.create(mContext, raw_id);
		mMediaPlayer.start(); 
		// 播放结束后接着播放第二段音乐，否则释放播放器
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The queued clip is played, then cleared, so when it finishes this listener finds
				// 0 and releases the player instead of repeating it.
				if (secondMusic != 0) {
					play(secondMusic);
					secondMusic = 0;
				} else {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				}
			}
		});
	}
	
	//设置是否在当前音乐结束后播放第二段音乐 ,true播放，false不播放
	public void setSecondPlay(boolean isPlay){
		this.isSecondPlay = isPlay;
		// Turning the second clip off also drops any clip already queued, and setSecondMusic
		// ignores calls until it is turned back on.
		if (!isPlay) secondMusic = 0;
	}
	
	public void setSecondMusic( int raw_id ){
			if (isSecondPlay)
				this.secondMusic = raw_id;
	}
	
	public boolean isEnd(){
		// True once the player has been released, either by completion with nothing queued or by
		// stop.
		if (mMediaPlayer == null) return true;
		return false;
	}
	
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
