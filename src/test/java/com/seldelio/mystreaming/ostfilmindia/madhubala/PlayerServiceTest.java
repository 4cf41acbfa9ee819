/*
 * Drives the real PlayerService under Robolectric, with ShadowMediaPlayer as the media engine, and
 * checks it only through what it leaves behind: the static mediaPlayer, recorded broadcasts, the
 * inflated foreground-notification layout and started activities. Each test builds a three-track
 * list and starts the service with SONGS, SELECTED and ACTIVITY extras. It then idles the main
 * looper so that posted callbacks run before it asserts. Tests that need a playback position or a
 * track's end advance time with idleFor.
 */
package com.seldelio.mystreaming.ostfilmindia.madhubala;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Duration in ms registered for every track. Idling this long ends a track, and maxDurations
     * is expected to report it.
     */
    private static final int LENGTH = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ItemListTrack> songs = new ArrayList<>();

    @Before
    public void setUp() {
        // The player and durt are static fields that outlive a test, so each test starts from no
        // player and zero.
        PlayerService.mediaPlayer = null;
        PlayerService.durt = 0;
        for (int i = 0; i < 3; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://localhost/song " + i + ".mp3", "lyrics " + i));
            register("http://localhost/song%20" + i + ".mp3");
        }
    }

    private static void register(String url) {
        // ShadowMediaPlayer needs media info for a data source before it can play it. This
        // registers a 60000 ms track with zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    private Intent intent(String activity, int selected) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs).putExtra("SELECTED", selected)
                .putExtra("ACTIVITY", activity);
    }

    private ServiceController<PlayerService> start(String activity, int selected) {
        // startCommand(0, 1) passes flags 0 and start id 1. The idle afterwards runs the work
        // posted to the main looper, such as prepare callbacks and broadcast delivery.
        ServiceController<PlayerService> controller =
                Robolectric.buildService(PlayerService.class, intent(activity, selected)).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static void assertPlays(String url) {
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    private static void assertPlays(int index) {
        assertPlays("http://localhost/song%20" + index + ".mp3");
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found.add(sent);
            }
        }
        return found;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Fails the test with an index error if no broadcast with this action was sent. The newest
        // match is the last in the recorded list.
        return found.get(found.size() - 1);
    }

    private View notificationView(PlayerService service) {
        // Inflates the current foreground notification's RemoteViews into a fresh layout on every
        // call, so text and visibility reflect the latest update.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String songName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private void click(PlayerService service, int button) {
        // Clicking the inflated view fires the pending intent the service bound to that button.
        // Idling lets the service handle it.
        notificationView(service).findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startPlaysTheSelectedTrackStreamedOrOffline() {
        ServiceController<PlayerService> streamed = start("search", 1);
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals("Song 1", songName(streamed.get()));
        String channel = shadowOf(streamed.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        assertPlays(1);
        assertEquals(LENGTH, streamed.get().maxDurations());
        streamed.destroy();

        // Offline mode is expected to play the URL unencoded, so the raw-space form needs its own
        // media info.
        register("http://localhost/song 2.mp3");
        start("offline", 2);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertPlays("http://localhost/song 2.mp3");
    }

    @Test
    public void pauseTrackThroughTheBinderResumesWherePlaybackPaused() {
        PlayerService service = ((PlayerService.PlayerBinder) start("search", 0).get().onBind(new Intent())).getService();
        // Setting up the preview fills PreviewActivity.playPauseButton, which pauseTrack updates.
        // Advancing 30 s moves the shadow player to at least 30000 ms.
        Robolectric.buildActivity(PreviewActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30000));

        service.pauseTrack();
        int paused = service.currentPositions();
        assertTrue(paused >= 30000);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        // A second pauseTrack toggles back to playing and must resume from the paused position,
        // not from the start.
        service.pauseTrack();
        shadowOf(getMainLooper()).idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(paused, service.currentPositions());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationButtonsWrapAroundTheListAndToggleBetweenPauseAndPlay() {
        // Starting at the last of three tracks makes next wrap to index 0 and previous wrap back
        // to 2.
        PlayerService service = start("search", 2).get();
        MediaPlayer old = PlayerService.mediaPlayer;

        click(service, R.id.player_next);
        // END state shows the old MediaPlayer was released when next switched tracks.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertPlays(0);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals("Song 0", songName(service));

        click(service, R.id.player_previous);
        assertPlays(2);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("Song 2", songName(service));

        // Pause and play are two separate buttons whose visibility is swapped in the notification.
        click(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_play).getVisibility());

        click(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_play).getVisibility());
    }

    @Test
    public void changeTrackInMainModeBroadcastsTheRandomTrackThatPlays() {
        PlayerService service = start("main", 0).get();
        // Main mode picks a random track, so each round checks that the broadcast SELECT, the
        // TRACKID and the playing URL all name the same track.
        for (int i = 0; i < 10; i++) {
            service.changeTrack(1);
            shadowOf(getMainLooper()).idle();
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            assertPlays(select);
        }
    }

    @Test
    public void seekPositionMovesPlaybackAndPlays() {
        PlayerService service = start("search", 0).get();
        assertEquals(LENGTH, service.maxDurations());
        // Pausing first shows that seekPosition restarts playback as well as moving the position.
        PlayerService.mediaPlayer.pause();

        service.seekPosition(45000);
        shadowOf(getMainLooper()).idle();
        assertEquals(45000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void trackEndPlaysTheNextAndTheLastWrapsToTheFirst() {
        start("search", 1);
        // One full track length completes track 1. The completion broadcast carries the index and
        // id of the track that plays next, here 2.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertPlays(2);
        Intent completed2 = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(2, completed2.getIntExtra("SELECT", -1));
        assertEquals("id2", completed2.getStringExtra("TRACKID"));

        // Another 60000 ms ends track 2, the last in the list, and playback wraps to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertPlays(0);
        Intent completed0 = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed0.getIntExtra("SELECT", -1));
        assertEquals("id0", completed0.getStringExtra("TRACKID"));
    }

    @Test
    public void secondStartReplacesThePlayerAndNextStillMovesOneTrack() {
        ServiceController<PlayerService> controller = start("search", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start command, with start id 2 and selection 1, must release the first player.
        controller.withIntent(intent("search", 1)).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlays(1);

        click(controller.get(), R.id.player_next);
        // Exactly one change broadcast and index 2 show that next moved one step from the new
        // selection 1.
        assertEquals(1, broadcasts(PlayerService.ACTION_PLAY_CHANGE).size());
        assertPlays(2);
    }

    @Test
    public void stopReleasesThePlayerAndUnregistersTheReceiverAfterAStartOrABind() {
        ServiceController<PlayerService> started = start("search", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        started.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Destroy must also clear the static player and unregister every receiver.
        assertNull(PlayerService.mediaPlayer);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        // A service that is only created and bound, never started, must still leave no receiver
        // registered after destroy.
        Robolectric.buildService(PlayerService.class).create().bind().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void tappingTheNotificationOpensThePreviewOfTheTrack() throws Exception {
        PlayerService service = start("search", 1).get();
        // Sending the content intent acts as a tap on the notification. The opened activity must
        // carry the selected index, its lyrics and the NOTI marker.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("lyrics 1", opened.getStringExtra("LYRICS"));
        assertEquals("notification", opened.getStringExtra("NOTI"));
    }

    @Test
    public void closeButtonSendsNotifyCloseToTheServicesReceiver() {
        ServiceController<PlayerService> controller = start("search", 0);
        boolean registered = false;
        // Searches for the service's own playerReceiver registered with a filter that contains
        // NOTIFY_CLOSE.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver == controller.get().playerReceiver
                    && wrapper.intentFilter.hasAction(PlayerService.NOTIFY_CLOSE);
        }
        assertTrue(registered);
        View close = notificationView(controller.get()).findViewById(R.id.player_close);
        // The receiver ends the process on NOTIFY_CLOSE, so the service is stopped before the click.
        controller.destroy();
        close.performClick();
        shadowOf(getMainLooper()).idle();
        // Only the sending of exactly one NOTIFY_CLOSE broadcast is checked; the receiver's
        // reaction is not exercised.
        assertEquals(1, broadcasts(PlayerService.NOTIFY_CLOSE).size());
    }
}
