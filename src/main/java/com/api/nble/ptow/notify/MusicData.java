/*
 * Describes the track now playing and serialises it as marker, music type, a progress byte, then
 * the singer, song and album strings in that order. Progress starts at 0, and the two-argument
 * constructor sets the album to an empty string, so the album is not null even when none is known.
 * Setters may change any field before getNotifyBytes is called.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

public class MusicData extends SysNotifyToWatch {

    private byte progress;

    private String singer_name_value;

    private String song_name_value;

    private String album_name_value;

    public MusicData(String singer_name_value, String song_name_value) {
        super(TYPE_MUSIC);
        this.singer_name_value = singer_name_value;
        this.song_name_value = song_name_value;
        progress = 0;
        this.album_name_value = "";
    }
    public MusicData(String singer_name_value, String song_name_value,
                     String album_name_value) {
        super(TYPE_MUSIC);
        this.singer_name_value = singer_name_value;
        this.song_name_value = song_name_value;
        progress = 0;
        this.album_name_value = album_name_value;
    }
    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        // The first two bytes, marker then type, come from the base classes. Every system
        // notification in this package writes them first.
        writeHepler.write(init_object);
        writeHepler.write(app_type);
        writeHepler.write(progress);
        writeHepler.write(singer_name_value);
        writeHepler.write(song_name_value);
        writeHepler.write(album_name_value);
        return writeHepler.toBytes();
    }

    public void setProgress(byte progress) {
        this.progress = progress;
    }

    public void setSinger_name_value(String singer_name_value) {
        this.singer_name_value = singer_name_value;
    }

    public void setSong_name_value(String song_name_value) {
        this.song_name_value = song_name_value;
    }

    public void setAlbum_name_value(String album_name_value) {
        this.album_name_value = album_name_value;
    }
}
