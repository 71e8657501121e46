/*
 * Drives MusicService under Robolectric with the same intents its screens send. It checks the
 * static player mp, the static song musicBean, the recently played table, the notification and the
 * broadcasts the service sends. setUp registers playable media with the shadow player and builds a
 * fresh service controller. Each test then calls start, which delivers one command and drains the
 * main looper. Timed behaviour, such as progress ticks and moving on when a song ends, is checked
 * by advancing the looper clock with idleFor. The last two tests also build Music_playActivity
 * against the running service.
 */
package renraro.klyy.bfqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ws.tools.DBHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

// 通过界面发送的Intent驱动MusicService (Robolectric 的 MediaPlayer 代替设备的播放器)
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	/**
	 * Each registered song lasts 10000 ms, so idling the looper this long runs a playing song to
	 * its end.
	 */
	private static final int DURATION = 10000;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicService> controller;

	@Before
	public void setUp() {
		// Only ids 1 to 3 get media info; id 4 is made unreadable per test through missing().
		for (int id = 1; id <= 3; id++) { // 设备上的媒体
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(id)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}
		// mActivity is static, so it is reset here to keep a value from an earlier test from
		// carrying over.
		MusicService.mActivity = null;
		controller = Robolectric.buildService(MusicService.class).create();
	}

	private static Uri uri(int id) {
		// The service is expected to load exactly this URI for a song id, as assertPlaying
		// compares data sources.
		return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
	}

	private Intent command(int play) {
		return new Intent(app, MusicService.class).putExtra("play", play);
	}

	// 列表界面发送的歌曲列表
	private Intent list(int play, int mPosition, int... ids) {
		// Titles are "歌" plus the id, for example id 2 gives 歌2. The same array also fills albums,
		// artists and path, and ids doubles as album_id.
		String[] titles = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			titles[i] = "歌" + ids[i];
		}
		int[] durations = new int[ids.length];
		Arrays.fill(durations, DURATION);
		// Every array has ids.length entries, so the index mPosition names the same song in each
		// of them.
		return command(play).putExtra("mPosition", mPosition).putExtra("data", "data").putExtra("ids", ids)
				.putExtra("album_id", ids).putExtra("durations", durations).putExtra("titles", titles)
				.putExtra("albums", titles).putExtra("artists", titles).putExtra("path", titles);
	}

	private void start(Intent intent) {
		// Runs onStartCommand with flags 0 and start id 1, then idles the main looper so that work
		// the command posted for now runs before the asserts.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> broadcasts(String action) {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
				.collect(Collectors.toList());
	}

	private void assertPlaying(int id) {
		assertEquals(DataSource.toDataSource(app, uri(id)), shadowOf(MusicService.mp).getDataSource());
		assertTrue(MusicService.mp.isPlaying());
		assertEquals(id, MusicService.musicBean.getId());
	}

	// 文件不见了: 像设备一样, 未准备时调用 start() 会出错
	private void missing(int id) {
		// Setting this URI as the data source throws IOException. In ASSERT mode, a later start()
		// on the unprepared player would fail the test, so an IDLE state shows the service skipped
		// start().
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, uri(id)), new IOException());
		shadowOf(MusicService.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
	}

	private Notification notification() {
		// Notification id 0 is the one the service posts, and this returns null once that
		// notification is cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void playLoadsChosenSongRecordsItAndPostsNotification() {
		MusicService.musicBean.setId(2);
		MusicService.musicBean.setTitle("歌2");
		MusicService.musicBean.setArtist("人2");
		// Code 1 with play_state 0 loads the song whose id musicBean holds, and sending it twice
		// must still leave one table row.
		start(command(1).putExtra("play_state", 0));
		start(command(1).putExtra("play_state", 0));
		assertPlaying(2);

		DBHelper db = new DBHelper(app);
		Cursor c = db.query(2);
		assertEquals(1, c.getCount()); // 第二次播放只更新 latest
		assertTrue(c.moveToNext());
		assertEquals("歌2", c.getString(c.getColumnIndex("title")));
		c.close();
		db.closeDB();

		Notification n = notification();
		// Inflating the RemoteViews into a throwaway parent lets the test read the texts the
		// service put into the notification layout.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("歌2", text(v, R.id.notifi_name));
		assertEquals("人2", text(v, R.id.notifi_player));
		assertEquals(Music_playActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		missing(4); // 读不到的歌不调用 start()
		MusicService.musicBean.setId(4);
		start(command(1).putExtra("play_state", 0));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(MusicService.mp).getState());
	}

	@Test
	public void pauseAndResume() {
		// Code 4 plays the song after index mPosition, here id 2. Code 2 pauses it, and code 1
		// with play_state 1 resumes the same song.
		start(list(4, 0, 1, 2));
		start(command(2));
		assertFalse(MusicService.mp.isPlaying());
		start(command(1).putExtra("play_state", 1));
		assertPlaying(2);
	}

	@Test
	public void firstNextAndPreviousWrapThroughTheList() {
		start(list(4, 2, 1, 2, 3)); // 新服务的第一个命令: 最后一首的下一首是第一首
		assertPlaying(1);
		assertEquals("歌1", MusicService.musicBean.getTitle());
		assertEquals(1, broadcasts("com.ws.seekbar.currenttime").size());
		// Code 3 steps back: from id 1 it wraps to the last id, 3, and then goes to 2.
		start(command(3));
		assertPlaying(3);
		start(command(3));
		assertPlaying(2);
		start(list(4, 0, 3)); // 只有一首: 重新播放
		assertPlaying(3);
		missing(4);
		// The song after id 1 is id 4, whose load fails, so the player stays IDLE.
		start(list(4, 0, 1, 4));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(MusicService.mp).getState());
	}

	@Test
	public void seekMovesToProgressAndMissingProgressStays() {
		start(list(4, 1, 1, 2));
		// Code 5 seeks to play_progress in ms; without that extra, the position stays at 6000
		// instead of jumping to 0.
		start(command(5).putExtra("play_progress", 6000));
		assertEquals(6000, MusicService.mp.getCurrentPosition());
		start(command(5));
		assertEquals(6000, MusicService.mp.getCurrentPosition());
	}

	@Test
	public void checkBroadcastsThePlayingId() {
		// A check extra makes the service broadcast the playing id: allActivity on com.ws.all.ioc,
		// and loveActivity on com.ws.love.ioc.
		start(list(4, 0, 1, 2).putExtra("check", "allActivity"));
		assertEquals(2, broadcasts("com.ws.all.ioc").get(0).getIntExtra("music_play_id", -1));
		start(command(3).putExtra("check", "loveActivity"));
		assertEquals(1, broadcasts("com.ws.love.ioc").get(0).getIntExtra("music_play_id", -1));
	}

	@Test
	public void oneProgressBroadcastEvery600msWhilePlaying() {
		start(list(1, 0, 1, 2).putExtra("play_state", 0));
		start(command(4));
		start(command(5).putExtra("play_progress", 1000));
		MusicService.musicBean.setState(1);
		shadowOf(app).clearBroadcastIntents();
		// At one tick per 600 ms, 1800 ms gives exactly three ticks, and the last one carries the
		// player's position. With state 0 the same span gives none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
		List<Intent> ticks = broadcasts("com.ws.seekbar.currenttime");
		assertEquals(3, ticks.size());
		assertEquals(MusicService.mp.getCurrentPosition(), ticks.get(2).getIntExtra("currentTime", -1));
		MusicService.musicBean.setState(0);
		shadowOf(app).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
		assertEquals(0, broadcasts("com.ws.seekbar.currenttime").size());
	}

	@Test
	public void songEndAdvancesAndBroadcastsAndEmptyListBroadcastsNull() {
		start(list(4, 0, 1, 2).putExtra("mActivity", "loveActivity"));
		shadowOf(app).clearBroadcastIntents();
		// Idling a full DURATION lets song 2, the last in the list, finish, and the service then
		// wraps to id 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertPlaying(1); // 最后一首结束后回到第一首
		assertEquals(1, broadcasts("com.ws.love.ioc").get(0).getIntExtra("music_play_id", -1));
		assertEquals(1, broadcasts("com.ws.main").size());
		assertEquals("play", broadcasts("com.ws.play").get(0).getStringExtra("play"));

		// Code -1 with an empty ids array. After the current song ends, the "null" extra goes out
		// on com.ws.play and com.ws.main.
		start(list(-1, 0));
		shadowOf(app).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals("null", broadcasts("com.ws.play").get(0).getStringExtra("null"));
		assertEquals("null", broadcasts("com.ws.main").get(0).getStringExtra("null"));
	}

	@Test
	public void ringingPausesAndOffHookPlays() {
		start(list(4, 0, 1, 2));
		ShadowTelephonyManager phone = Shadow.extract(app.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing arrives as the system phone-state broadcast read together with the shadow call
		// state, and off-hook arrives through the ANSWER action.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)); // 系统的来电广播
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MusicService.mp.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent("android.intent.action.ANSWER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MusicService.mp.isPlaying());
	}

	@Test
	public void destroyReleasesPlayerClearsSongAndCancelsNotification() {
		start(list(4, 0, 1, 2));
		controller.destroy();
		assertNull(MusicService.mp);
		assertEquals(0, MusicService.musicBean.getId());
		assertNull(MusicService.musicBean.getTitle());
		assertNull(notification());

		// The new controller stands for the system recreating the service, and onStartCommand with
		// a null intent must return without throwing.
		controller = Robolectric.buildService(MusicService.class).create(); // 系统重启粘性服务
		controller.get().onStartCommand(null, 0, 2);
	}

	@Test
	public void playScreenOpensFromNotificationAndFollowsTheSong() {
		start(list(4, 0, 1, 2));
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		// Launching the screen with the notification's own content intent shows that it opens on
		// the playing song, id 2.
		Music_playActivity screen = Robolectric.buildActivity(Music_playActivity.class, tap).setup().get();
		View v = screen.getWindow().getDecorView();
		assertEquals("歌2", text(v, R.id.play_title));
		SeekBar seekBar = screen.findViewById(R.id.play_seekBar);
		assertEquals(DURATION, seekBar.getMax());

		// After 1200 ms of ticks, the bar's progress equals the last currentTime broadcast,
		// because the screen's receiver copies that value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		List<Intent> ticks = broadcasts("com.ws.seekbar.currenttime");
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(ticks.get(ticks.size() - 1).getIntExtra("currentTime", -1), seekBar.getProgress());

		// When song 2 ends, the com.ws.play broadcast makes the screen reload 歌1, and the empty
		// list later clears both texts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals("歌1", text(v, R.id.play_title));
		start(list(-1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals("", text(v, R.id.play_title));
		assertEquals("", text(v, R.id.play_artist));
	}

	@Test
	public void playScreenButtonAndSeekBarControlTheService() {
		start(list(4, 0, 1, 2));
		Music_playActivity screen = Robolectric.buildActivity(Music_playActivity.class).setup().get();
		// performClick runs playPause, which changes musicBean's state at once but only queues a
		// start-service intent; getNextStartedService then delivers that intent.
		screen.findViewById(R.id.play_pause).performClick();
		assertEquals(0, MusicService.musicBean.getState());
		start(shadowOf(app).getNextStartedService());
		assertFalse(MusicService.mp.isPlaying());

		screen.findViewById(R.id.play_pause).performClick();
		Intent resume = shadowOf(app).getNextStartedService();
		assertEquals(1, resume.getIntExtra("play_state", 0));
		start(resume);
		assertPlaying(2);
		assertEquals(1, MusicService.musicBean.getState());

		SeekBar seekBar = screen.findViewById(R.id.play_seekBar);
		// Calling the listener with fromUser true stands for a drag to 7000 ms, and the resulting
		// code 5 intent seeks the player there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		start(shadowOf(app).getNextStartedService());
		assertEquals(7000, MusicService.mp.getCurrentPosition());
	}
}
