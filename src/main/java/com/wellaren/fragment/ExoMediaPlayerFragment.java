package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

public class ExoMediaPlayerFragment extends Fragment {

    public static void showTimerDialog(ExoMediaPlayerFragment fragment) {
    }

    public static void showSpeedDialog(ExoMediaPlayerFragment fragment) {
    }

    public static void enterPictureInPicture(ExoMediaPlayerFragment fragment) {
    }
}
