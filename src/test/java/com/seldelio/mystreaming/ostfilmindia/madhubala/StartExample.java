/*
 * Starts PlayerService once with three tracks, selecting the second in search mode, and prints
 * what it produced. The output covers the PLAY_START broadcast's SELECT, the notification title
 * and song-name view, the static start URL compared with the player's data source, whether the
 * player is playing, and the reported maximum duration.
 */
package com.seldelio.mystreaming.ostfilmindia.madhubala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * The README's start: Robolectric is the Android host, ShadowMediaPlayer the media engine. It starts the
 * real PlayerService as a calling app would and prints what comes back. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        songs.add(new ItemListTrack("t1", "Opening Theme", "http://localhost/opening.mp3", "la la"));
        songs.add(new ItemListTrack("t2", "Rain Song", "http://localhost/rain song.mp3", "drip drop"));
        songs.add(new ItemListTrack("t3", "Finale", "http://localhost/finale.mp3", "the end"));
        // Registers durations of 180000, 240000 and 200000 ms with no preparation delay. The
        // second is registered percent-encoded because search mode plays the encoded form of "rain
        // song".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/opening.mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/rain%20song.mp3"), new ShadowMediaPlayer.MediaInfo(240000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/finale.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class);
        intent.putExtra("SONGS", songs);
        // Index 1 selects "Rain Song", so the printed SELECT should be 1 and maxDurations 240000.
        intent.putExtra("SELECTED", 1);
        intent.putExtra("ACTIVITY", "search");
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        // Idling runs the service's posted work, so the broadcast and playback state exist before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (PlayerService.ACTION_PLAY_START.equals(sent.getAction())) {
                System.out.println("PLAY_START broadcast, SELECT = " + sent.getIntExtra("SELECT", -1));
            }
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's custom layout to read the text view. The title extra and
        // this view are printed separately.
        TextView songName = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.player_song_name);
        System.out.println("notification title = " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("notification player_song_name = " + songName.getText());
        System.out.println("URL = " + PlayerService.track_url_start + ", the player's data source: "
                + shadowOf(PlayerService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(PlayerService.track_url_start)));
        System.out.println("playing = " + PlayerService.mediaPlayer.isPlaying());
        System.out.println("maxDurations() = " + service.maxDurations() + " ms");
    }
}
