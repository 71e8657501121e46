/*
 * Runs background music playback with one shared MediaPlayer, controlled by start intents rather
 * than by binding. Each onStartCommand call may replace the playlist arrays and the current index,
 * then act on an integer play command. Song changes go through NewMusicDataLoad, which copies the
 * entry at position into the static musicBean, records it in the database, prepares the player and
 * starts it. Other screens learn of changes through broadcasts on fixed action strings, and a
 * self-rescheduling Handler broadcasts the playback position about every 600 ms.
 */
package renraro.klyy.bfqc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.ws.tools.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

	/**
	 * Values of the "play" intent extra; any other value, including the default -1 when the extra
	 * is absent, skips the command switch.
	 */
	private final static int MUSIC_PLAY = 1;
	private final static int MUSIC_PAUSE = 2;
	private final static int MUSIC_PREVIOUS = 3;
	private final static int MUSIC_NEXT = 4;
	private final static int MUSIC_CHANG = 5;

	/**
	 * Static so other classes can read the current song; NewMusicDataLoad overwrites it on each
	 * song change and onDestroy clears it.
	 */
	public static MusicBean musicBean = new MusicBean();
	/**
	 * Static, so it can outlive a service instance; onCreate releases any leftover player before
	 * making a new one.
	 */
	public static MediaPlayer mp = null;

	public static String mActivity;
	/**
	 * Kept between intents and only replaced when an mPosition extra other than -1 arrives.
	 */
	public static int position ; // 当前播放歌曲在列表中的下标
	private String check;

	/**
	 * Parallel arrays replaced together from intent extras; index i in each describes the same
	 * song, and ids.length is used as the playlist length for wrapping.
	 */
	private String[] artists;
	private String[] titles;
	private String[] path;
	private String[] albums;
	private int[] album_id;
	private int[] durations;
	private int[] ids;
	private Uri uri = null;
	/**
	 * Milliseconds; holds either a requested seek target or the last position read by the progress
	 * handler.
	 */
	private int currentTime;

	private static final String MUSIC_MAIN = "com.ws.main"; // 主界面广播敏感字符
	private static final String MUSIC_PLAY_MUSIC = "com.ws.play" ; // 播放界面广播敏感字符

	private static final String MUSIC_ALL_IOC = "com.ws.all.ioc"; // 全部音乐广播敏感字符
	private static final String MUSIC_LOVE_IOC = "com.ws.love.ioc"; // 我的最爱音乐广播敏感字符
	private static final String MUSIC_SEEKBAR_CURRENTTIME = "com.ws.seekbar.currenttime";

	private Handler handler_seekBar = null;

	// 用于电话的广播接收器
	protected BroadcastReceiver InComingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to the two actions registered in onCreate; the call state comes from
			// TelephonyManager, not from the intent.
			if (intent.getAction().equals("android.intent.action.ANSWER")
					|| intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				TelephonyManager telephonymanager = (TelephonyManager) context
						.getSystemService(Service.TELEPHONY_SERVICE);
				// Idle changes nothing; off-hook calls play() and ringing calls pause().
				switch (telephonymanager.getCallState()) { // 获得通话状态
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 通话状态 播放
					play();
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 来电 暂停
					pause();
					break;
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Resetting before release returns any old player to idle so a fresh instance replaces it.
		if (mp != null) {
			mp.reset();
			mp.release();
			mp = null;
		}
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);

		// ==================电话相关========================
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("android.intent.action.ANSWER");
		localIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED); // 通话状态变化的系统广播
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(InComingCallReceiver, localIntentFilter); // 通过电话接收
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.InComingCallReceiver);
		if (handler_seekBar != null) {
			// Removing message 1 ends the progress loop, which otherwise reschedules itself every
			// 600 ms.
			handler_seekBar.removeMessages(1);
			handler_seekBar = null;
		}
		if (mp != null) {
			mp.reset();
			mp.release();
			mp = null;
		}
		musicBean.clearMusicBean();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 is the id Notification() posts with, so this removes the playback notification.
		nm.cancel(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) { // 系统重启粘性服务时 intent 为 null
			return super.onStartCommand(intent, flags, startId);
		}
		// ================接收Intent传递过来参数=====================
		int play = intent.getIntExtra("play", -1);
		String activity = intent.getStringExtra("mActivity");
		if (activity != null) {
			mActivity = activity;
		}
		// -1 means no index was sent, so the previous position is kept.
		int mPosition = intent.getIntExtra("mPosition", -1);
		if (mPosition != -1) {
			position = mPosition;
		}

		// ==============获得数据库JAVABEAN==================
		String data = intent.getStringExtra("data");
		// Only whether "data" is present matters; its value is not read.
		if (data != null) {

			ids = intent.getIntArrayExtra("ids");
			album_id = intent.getIntArrayExtra("album_id");
			durations = intent.getIntArrayExtra("durations");
			titles = intent.getStringArrayExtra("titles");
			albums = intent.getStringArrayExtra("albums");
			artists = intent.getStringArrayExtra("artists");
			path = intent.getStringArrayExtra("path");
		}
		// ========================================================
		// =============根据接收到的参数作用调用相应的函数===============
		if (play != -1) {
			switch (play) {
			case MUSIC_PLAY:

				// A play_state other than 0 resumes the already prepared track; 0 loads the song
				// whose id is in musicBean, not the one at position.
				int play_state = intent.getIntExtra("play_state", 0);
				if (play_state == 0) { // 0表示第一次播放 那么创建一个对应的uri
					uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + musicBean.getId());
					mp.reset();
					DBOperate(musicBean); // 将信息存入数据库
					try {
						mp.setDataSource(this, uri);
						mp.prepare();
					} catch (Exception e) {
						e.printStackTrace();
						break; // 加载失败时不调用 start()
					}
				}
				play();
				break;
			case MUSIC_PAUSE:
				pause();
				break;
			case MUSIC_PREVIOUS:
				// Example with 5 songs: position 0 wraps to 4, and position 3 becomes 2.
				if (position == 0) { // 当当前音乐处于音乐列表的第一首时 ，点击上一首时会播放音乐列表的最后一首
					position = ids.length - 1;
				} else if (position > 0) {
					position--;
				}
				NewMusicDataLoad(); // 加载相应的歌曲数据到musicBean中 以方便程序其他Activity访问
				break;
			case MUSIC_NEXT:
				// With one song position stays put, but NewMusicDataLoad still reloads and
				// restarts that song. Example with 4 songs: 3 wraps to 0, and 1 becomes 2.
				if (ids.length == 1) { // 当只有一首歌曲时,点击下一首无效.
				} else {
					if (position == ids.length - 1) {
						position = 0; // 当当前音乐处于音乐列表的最后时首时 应该从下标为0的开始计数.
					} else if (position < ids.length - 1) {
						position = position + 1;
					}
				}
				NewMusicDataLoad(); // 加载相应的歌曲数据到musicBean中 以方便程序其他Activity访问
				break;
			case MUSIC_CHANG:

				// play_progress is in milliseconds, as MediaPlayer.seekTo expects; -1 means absent
				// and skips the seek.
				currentTime = intent.getIntExtra("play_progress", -1);
				if (currentTime != -1) {
					mp.seekTo(currentTime);
				}
				break;
			}
		}

		// =============改变控制列表界面中ListView中这个值===================
		check = intent.getStringExtra("check");
		if (check != null) {
			if (check.equals("allActivity")) {
				Intent i = new Intent(MUSIC_ALL_IOC);
				i.putExtra("music_play_id", musicBean.getId());
				sendBroadcast(i);
			} else if (check.equals("loveActivity")) {
				Intent i = new Intent(MUSIC_LOVE_IOC);
				i.putExtra("music_play_id", musicBean.getId());
				sendBroadcast(i);
			}
		}
		
		// ===============改变SeekBar进度条的值===========================
		SeekBarData();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; all control goes through start intents.
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("ws", "onCompletion ids.length=" + ids.length);
		Log.d("ws", "onCompletion position=" + position);
		// Halts the progress loop while the next track loads; NewMusicDataLoad restarts it after a
		// successful start.
		handler_seekBar.removeMessages(1);
		// With an empty playlist both the play and main screens get a "null" extra and nothing is
		// loaded.
		if (ids.length < 1) {
			Intent i_play = new Intent(MUSIC_PLAY_MUSIC);
			i_play.putExtra("null", "null");
			sendBroadcast(i_play);
			Intent i = new Intent(MUSIC_MAIN);
			i.putExtra("null", "null");
			sendBroadcast(i);
		} else {
			if (ids.length == 1) {
				// 只有一首歌曲时 position 不变, 重复播放这一首
			} else {
				if (position == ids.length - 1) {
					position = 0; // 当当前音乐处于音乐列表的最后时首时 应该从下标为0的开始计数.
				} else if (position < ids.length - 1) {
					position = position + 1;
				}
			}
			NewMusicDataLoad(); // 加载相应的歌曲数据到musicBean中

			//发送广播，让ListView列表项的背景颜色作出相应变化
			if(mActivity == null) {
				mActivity = "allActivity";
			}
			// Unlike the broadcast in onStartCommand, these also carry an all_bottom or
			// love_bottom marker alongside the new id.
			if (mActivity.equals("allActivity")) {
				Intent i = new Intent(MUSIC_ALL_IOC);
				i.putExtra("music_play_id", musicBean.getId());
				i.putExtra("all_bottom", "all_bottom");
				sendBroadcast(i);
			} else if (mActivity.equals("loveActivity")) {
				Intent i = new Intent(MUSIC_LOVE_IOC);
				i.putExtra("music_play_id", musicBean.getId());
				i.putExtra("love_bottom", "love_bottom");
				sendBroadcast(i);
			}
			//改变底部当前歌曲列表项名称
			Intent i = new Intent(MUSIC_MAIN);
			i.putExtra("main_Activity", "main_Activity");
			sendBroadcast(i);
			// 通知播放界面 对界面中的组件进行更新
			Intent i_play = new Intent(MUSIC_PLAY_MUSIC);
			i_play.putExtra("play", "play");
			sendBroadcast(i_play);
		}
	}

	// ****************************歌曲切换常用方法********************************************************
	// 按当前position加载歌曲信息并开始播放
	private void NewMusicDataLoad() {

		// An empty list returns before any state changes, so musicBean and the player keep the
		// previous song.
		if (ids.length < 1) {
			return;
		}
		Log.d("ws", "NewMusicDataLoad position=" + position);
		// Saves the outgoing id before it is overwritten, so readers can compare the previous and
		// new songs.
		musicBean.setBefore_id(musicBean.getId());

		musicBean.setId(ids[position]);
		musicBean.setAlbum(albums[position]);
		musicBean.setAlbum_id(album_id[position]);
		musicBean.setArtist(artists[position]);
		musicBean.setData(path[position]);
		musicBean.setDuration(durations[position]);
		musicBean.setTitle(titles[position]);
		musicBean.setState(1); // 1为play状态

		// The URI is the external audio table plus the MediaStore id; the path array is stored in
		// musicBean but not used for playback.
		uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + ids[position]);
		// reset() returns the player to idle, which setDataSource needs after an earlier track.
		mp.reset();
		DBOperate(musicBean); // 将信息存入数据库

		try {
			mp.setDataSource(this, uri);
			mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			return; // 加载失败时不调用 start(), 播放器停在未准备状态
		}
		play();

		// 通知Handler更新seekbar进度条中的数据
		SeekBarData();
	}

	// ********************************************************************************
	private void play() {
		// start() runs only when not already playing, but the notification is reposted either way
		// so it shows the current title.
		if (mp != null) {
			if (!mp.isPlaying()) {
				mp.start();
			}
			// 显示一个通知
			Notification();
		}
	}

	private void pause() {
		if (mp != null) {
			// Leaves musicBean and the notification unchanged.
			if (mp.isPlaying()) {
				mp.pause();
			}
		}
	}

	// 显示一个通知
	private void Notification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);// 获取通知管理器
		Notification notification = new Notification(R.drawable.ic_launcher, "快乐音乐播放器", System.currentTimeMillis()); // 实例化一个通知

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification); // 创建RemoteViews的对象，将当前服务的包中的布局文件notification.xml加载到RemoteViews中
		contentView.setTextViewText(R.id.notifi_name, musicBean.getTitle()); // 为指定ID的TextView组件     设置文本
		contentView.setTextViewText(R.id.notifi_player, musicBean.getArtist()); // 为指定ID的TextView组件    设置文本

		notification.contentView = contentView;// 将通知的视图设置为自己定义的布局文件
		Intent intent = new Intent(this, Music_playActivity.class); // 意图对象

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // 设置标识
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, here
		// the app_name resource id.
		PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_CANCEL_CURRENT);// 创建一个PendingIntent对象

		notification.contentIntent = contentIntent; // 点击通知时相应的事件
		Log.d("ws", "Notification  =" + notification.contentIntent);

		// Reusing id 0 updates the single notification in place instead of adding one per song.
		nm.notify(0, notification);// 发送通知
	}

	private void SeekBarData() {
		//用于更新数据
		final Intent intent = new Intent();
		intent.setAction(MUSIC_SEEKBAR_CURRENTTIME);

		// Created once and kept; the final intent captured here is reused for every progress
		// broadcast.
		if (handler_seekBar == null) {
			handler_seekBar = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						// Broadcasts only while musicBean reports state 1; otherwise the loop
						// keeps ticking without sending.
						if (musicBean.getState() == 1) { // 0：表示暂停播放状态
							currentTime = mp.getCurrentPosition();
							intent.putExtra("currentTime", currentTime);
							sendBroadcast(intent);
						}
						// Reschedules itself, so one message keeps the loop alive until onDestroy
						// or onCompletion removes it.
						handler_seekBar.sendEmptyMessageDelayed(1, 600);
					}
				}
			};
		}
		//发送消息 更新SeekBar进度条中的时间 (先移除未处理的消息, 只保留一个循环)
		handler_seekBar.removeMessages(1);
		handler_seekBar.sendEmptyMessage(1);

	}


	private void DBOperate(MusicBean bean) {// 数据库操作
		DBHelper dbHelper = new DBHelper(this);
		// Checks whether this song id already has a row.
		Cursor c = dbHelper.query(bean.getId());

		// ==============获得系统当前时间字符====================
		Date currentTime = new Date();
		// Uses the default time zone and a 24-hour clock.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		// ===================================================

		if (c != null) {
			// An existing row only gets its latest timestamp refreshed; a new song gets a row with
			// id, timestamp, album id and title.
			if (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("latest", dateString);
				dbHelper.update(values, bean.getId());
			} else {

				ContentValues values = new ContentValues();
				values.put("music_id", bean.getId());
				values.put("latest", dateString);
				values.put("album_id", bean.getAlbum_id());
				values.put("title", bean.getTitle());
				dbHelper.insert(values);
			}
		}
		if (c != null) {
			c.close();
		}
		// The cursor is closed before the helper, and a new helper is opened on every call.
		dbHelper.closeDB();
	}

}
