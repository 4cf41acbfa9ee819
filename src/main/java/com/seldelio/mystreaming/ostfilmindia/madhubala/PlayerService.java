/*
 * Plays a list of tracks through one shared MediaPlayer and keeps a foreground notification with
 * previous, play, pause, next and close buttons. onStartCommand reads the list, the start index
 * and an activity tag from the intent, broadcasts the start, posts the notification through noti,
 * and prepares the player asynchronously. Later tracks come from changeTrack (called by bound
 * clients or the notification receiver) and from onCompletion; each recomputes the index and URL,
 * broadcasts the new index and replaces the player. Static fields hold the list, index, URL,
 * player and duration, so other classes can read them directly.
 */
package com.seldelio.mystreaming.ostfilmindia.madhubala;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Also used as the notification channel id; the two bare action strings below carry no such
     * prefix.
     */
    public static final String INTENT_BASE_NAME = "com.seldelio.mystreaming.ostfilmindia.madhubala.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Replaced by a new instance on every start, change and completion; null before the first
     * start and after onDestroy.
     */
    public static MediaPlayer mediaPlayer = null;

    public static int currentSelected;
    public static String trackID;
    public static String currentActivity;
    public static String track_url_start;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * Duration in milliseconds, written only when a prepare finishes, so it reads 0 before the
     * first track and holds the previous track's length until the next one is prepared.
     */
    public static int durt = 0;

    final IBinder mBinder = new PlayerBinder();
    /**
     * Actions sent by the notification buttons and handled by playerReceiver.
     */
    public static final String NOTIFY_PREVIOUS = "com.seldelio.mystreaming.ostfilmindia.madhubala.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_CLOSE = "com.seldelio.mystreaming.ostfilmindia.madhubala.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE = "com.seldelio.mystreaming.ostfilmindia.madhubala.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_PLAY = "com.seldelio.mystreaming.ostfilmindia.madhubala.PlayerServicemusicplayer.play";
    public static final String NOTIFY_NEXT = "com.seldelio.mystreaming.ostfilmindia.madhubala.PlayerServicemusicplayer.next";
    /**
     * Both are created in noti; until onStartCommand has run, not is null.
     */
    RemoteViews contentView;
    NotificationCompat.Builder not;


    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent must carry a serializable track list under "SONGS" and a non-null "ACTIVITY"
        // tag, because equals is called on that tag; "SELECTED" defaults to index 0.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED",0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops the previous notification before noti posts a new one.
        stopForeground(true);
        // Spaces are encoded for streamed URLs, e.g. "a b.mp3" becomes "a%20b.mp3"; with the
        // "offline" tag the URL is used unchanged.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Tells listeners which index started, under "SELECT".
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        PlayerService.this.sendBroadcast(intents);

        noti(songArray,currentSelected);

        // A second start releases the player that the static field still holds.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        if (!mediaPlayer.isPlaying()) {
            try {
                // A failure here is only printed: the player stays unprepared, durt keeps its old
                // value, and later calls on it may throw from the wrong state.
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                // Setting the listener after prepareAsync still works, since MediaPlayer posts the
                // prepared callback through the looper of the thread that created it.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback, then shows the pause icon if playback started or the play icon if it
     * paused; does nothing while no player exists, and leaves the activity button alone when it is
     * null.
     */
    public void pauseTrack(){
        if(mediaPlayer!=null){
            Drawable drawable;
            // Resumes at the paused position, in milliseconds.
            boolean button = PlayerService.this.mPausePlay(mediaPlayer.getCurrentPosition());
            if(button){
                Resources res = PlayerService.this.getResources();
                // API 21 and above take the theme-aware overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                }else{
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if(PreviewActivity.playPauseButton!=null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }else{
                Resources res = PlayerService.this.getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                }else{
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if(PreviewActivity.playPauseButton!=null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * With the "main" tag the given index is ignored and a random one in [0, size) is picked, e.g.
     * 0 to 4 for five tracks, possibly the same track again. The change is broadcast with index,
     * track id and lyrics, the player is rebuilt as in onStartCommand, and the notification title
     * is updated.
     */
    public void changeTrack(int changesSelect){

        currentSelected=changesSelect;
        if(currentActivity.equals("main")) {
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }

        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        PlayerService.this.sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Bound clients can call this before any start, when no notification has been built yet.
        if(not!=null){
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            // Id 5 is shared by every startForeground call, so each call replaces the one
            // notification.
            startForeground(5, not.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused. When resuming, it seeks
     * first to the given millisecond position, which pauseTrack takes from the player itself.
     * Needs a non-null player.
     */
    public boolean mPausePlay(int seek){
        boolean play=false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            play=false;
        } else {

            mediaPlayer.seekTo(seek);
            mediaPlayer.start();
            play=true;
        }
        return play;
    }

    /**
     * Jumps to the position in milliseconds and starts playback even if the player was paused.
     */
    public void seekPosition(int position){
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }
    public int maxDurations(){
        return  durt;
    }
    /**
     * Needs a non-null player.
     */
    public int currentPositions(){
        return  mediaPlayer.getCurrentPosition();
    }


    /**
     * Bound clients reach this instance through PlayerBinder and call its methods directly.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances with wraparound: with four tracks, index 3 goes to 0 and index 1 to 2. The "main"
     * tag overrides this with a random index. The broadcast carries index and track id but no
     * lyrics, and the notification text is not updated here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {


        if(currentSelected==songArray.size()-1){
            currentSelected=0;
        }else{
            currentSelected=currentSelected+1;
        }
        if(currentActivity.equals("main")) {
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }

        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        PlayerService.this.sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only a playing player before releasing it, then clears the static field so the next
     * start builds a fresh one.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // playerReceiver is assigned at construction and registered in onCreate, so this
        // unregisters the receiver added there.
        if(playerReceiver!=null){
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once for the service's life, started or only bound; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, intentFilter);
        }
    }

    /**
     * Builds the custom notification for the track at position and makes the service foreground
     * with it. Tapping it opens PreviewActivity with the index, lyrics and a "notification"
     * marker. Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent and
     * replaces its extras.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position){
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT",position);
        notificationIntent.putExtra("LYRICS",searchArray.get(position).getTrackLyrics());
        notificationIntent.putExtra("NOTI","notification");

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());
        setListeners(contentView);
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above the notification is shown only in a channel; a low one, as the
        // builder sets no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(INTENT_BASE_NAME, getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            not.setChannelId(INTENT_BASE_NAME);
        }
        startForeground(5, not.build());
    }

    /**
     * Each button gets its own broadcast PendingIntent; they all share request code 0 but stay
     * distinct because their actions differ. setPackage limits delivery to this app, which the
     * not-exported receiver needs. Any failure is only printed, leaving some buttons without
     * actions.
     */
    public void setListeners(RemoteViews view){
        try{
            PendingIntent previous = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PREVIOUS).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

            view.setOnClickPendingIntent(R.id.player_previous, previous);
            PendingIntent close = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_CLOSE).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

            view.setOnClickPendingIntent(R.id.player_close, close);

            PendingIntent pause = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PAUSE).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pause);

            PendingIntent next = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_NEXT).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, next);
            PendingIntent play = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PLAY).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, play);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only reached from the notification buttons, which exist only after noti has set not.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent ){
            // PLAY and PAUSE both call the same toggle; they differ only in which button the
            // notification shows afterwards.
            if(intent.getAction().equals(NOTIFY_PLAY)){
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }else if(intent.getAction().equals(NOTIFY_PAUSE)){
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }else if(intent.getAction().equals(NOTIFY_NEXT)){
                // Wraps forward, e.g. with three tracks index 2 becomes 0; changeTrack may then
                // replace it with a random index under the "main" tag, and the title below reads
                // the final value.
                if(currentSelected==songArray.size()-1){
                    currentSelected=0;
                }else{
                    currentSelected=currentSelected+1;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }else if(intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole app process rather than only this service.
                System.exit(0);
            }else if(intent.getAction().equals(NOTIFY_PREVIOUS)){
                // Wraps backward: index 0 goes to the last track, size minus 1.
                if(currentSelected==0){
                    currentSelected=songArray.size()-1;
                }else{
                    currentSelected=currentSelected-1;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
        }
    };

    /**
     * Hands bound clients this service instance.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

}
