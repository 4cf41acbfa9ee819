package com.seldelio.mystreaming.ostfilmindia.madhubala;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

/**
 * The screen that the player's notification opens; PlayerService swaps its play/pause image.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so PlayerService can reach it. It stays null until onCreate runs, then holds the
     * button of the newest instance.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = findViewById(R.id.play_pause_button);
    }
}
