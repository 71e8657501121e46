/*
 * Shows the current song's title, artist and progress, which it reads from the static
 * MusicService.musicBean. It sends commands to MusicService as start-service intents, and the
 * "play" extra selects the action. Two receivers are registered in onCreate and unregistered in
 * onDestroy. One refreshes the screen when the song changes, or clears it when a "null" extra
 * arrives. The other moves the seek bar when progress ticks arrive.
 */
package renraro.klyy.bfqc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

// 播放界面：显示当前歌曲，控制暂停/播放与进度
public class Music_playActivity extends Activity {

	private static final String MUSIC_PLAY_MUSIC = "com.ws.play"; // 播放界面广播敏感字符
	private static final String MUSIC_SEEKBAR_CURRENTTIME = "com.ws.seekbar.currenttime";

	private TextView play_title;
	private TextView play_artist;
	private SeekBar play_seekBar;

	// 歌曲切换时更新界面, 列表为空时清空
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any non-null "null" extra marks the empty-list case, and only the texts are cleared;
			// the seek bar keeps its old max and progress.
			if (intent.getStringExtra("null") != null) {
				play_title.setText("");
				play_artist.setText("");
			} else {
				showMusic();
			}
		}
	};

	// 更新SeekBar进度条
	private BroadcastReceiver seekBarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The bar's max is the song duration set in showMusic, so currentTime uses the same
			// unit; if the extra is missing, the bar moves to 0.
			play_seekBar.setProgress(intent.getIntExtra("currentTime", 0));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_play);
		play_title = findViewById(R.id.play_title);
		play_artist = findViewById(R.id.play_artist);
		play_seekBar = findViewById(R.id.play_seekBar);
		// The views must be looked up before showMusic, because it writes into them.
		showMusic();

		play_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) { // 用户拖动进度条 跳到对应时间
					Intent intent = new Intent(Music_playActivity.this, MusicService.class);
					// Code 5 asks the service to seek. Only user drags send it, so setProgress
					// calls from the tick receiver do not loop back into a seek.
					intent.putExtra("play", 5);
					intent.putExtra("play_progress", progress);
					startService(intent);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		registerReceiver(playReceiver, new IntentFilter(MUSIC_PLAY_MUSIC));
		registerReceiver(seekBarReceiver, new IntentFilter(MUSIC_SEEKBAR_CURRENTTIME));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(playReceiver);
		unregisterReceiver(seekBarReceiver);
	}

	private void showMusic() {
		play_title.setText(MusicService.musicBean.getTitle());
		play_artist.setText(MusicService.musicBean.getArtist());
		play_seekBar.setMax(MusicService.musicBean.getDuration());
	}

	// 播放/暂停按钮
	public void playPause(View v) {
		Intent intent = new Intent(this, MusicService.class);
		// mp may be null before anything has loaded, and that case takes the resume branch.
		if (MusicService.mp != null && MusicService.mp.isPlaying()) {
			MusicService.musicBean.setState(0); // 0：暂停播放状态
			intent.putExtra("play", 2);
		} else {
			MusicService.musicBean.setState(1);
			intent.putExtra("play", 1);
			intent.putExtra("play_state", 1); // 继续播放, 不重新加载
		}
		startService(intent);
	}
}
