/*
 * Holds one song's fields as plain private state with accessors, and clearMusicBean resets every
 * field to zero or null. before_id, album and data have setters but no getters here.
 */
package renraro.klyy.bfqc;

// 当前播放歌曲的信息, 由MusicService保存, 供各界面访问
public class MusicBean {

	private int id;
	private int before_id; // 上一首歌曲的id
	private int album_id;
	private int duration;
	private int state; // 1：播放状态 0：暂停播放状态
	private String title;
	private String artist;
	private String album;
	private String data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBefore_id(int before_id) {
		this.before_id = before_id;
	}

	public int getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(int album_id) {
		this.album_id = album_id;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setData(String data) {
		this.data = data;
	}

	// 清空歌曲信息
	public void clearMusicBean() {
		// Puts the object back into its freshly built state, so afterwards getId() returns 0 and
		// getTitle() returns null.
		id = 0;
		before_id = 0;
		album_id = 0;
		duration = 0;
		state = 0;
		title = null;
		artist = null;
		album = null;
		data = null;
	}
}
