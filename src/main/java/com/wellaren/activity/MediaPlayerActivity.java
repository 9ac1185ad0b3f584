/*
 * Hosts a player fragment that fills the activity's content area and plays the data URI of the
 * intent that started the screen.
 */
package com.wellaren.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.fragment.ExoMediaPlayerFragment;

/**
 * Plays the video or audio URI it is viewed with.
 */
public class MediaPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a first start, because after recreation the fragment manager restores
        // the earlier player fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ExoMediaPlayerFragment.newInstance(getIntent().getData()))
                    .commit();
        }
    }
}
