/*
 * Handles taps in the media player's bottom-sheet menu. It closes the dialog first, then compares
 * the item id with the timer, speed and picture-in-picture ids and calls the matching static
 * helper on ExoMediaPlayerFragment with the stored fragment.
 */
package app.listener;

import android.view.MenuItem;

import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.world.news.latest_news.R;

import app.menu.MenuBuilder;

public class PlayerMenuClickListener implements MenuBuilder.OnMenuItemClickListener {

    public final ExoMediaPlayerFragment fragment;
    public final MenuBottomSheetDialog dialog;

    public PlayerMenuClickListener(ExoMediaPlayerFragment exoMediaPlayerFragment, MenuBottomSheetDialog dialog) {
        this.fragment = exoMediaPlayerFragment;
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The dialog is closed for every item, including ids not matched below.
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
        if (item.getItemId() == R.id.menu_exo_media_player_timer){
            ExoMediaPlayerFragment.showTimerDialog(fragment);
            return true;
        }
        if (item.getItemId() == R.id.menu_exo_media_player_speed){
            ExoMediaPlayerFragment.showSpeedDialog(fragment);
            return true;
        }
        if (item.getItemId() == R.id.menu_exo_media_player_pip){
            ExoMediaPlayerFragment.enterPictureInPicture(fragment);
            return true;
        }
        // Unmatched ids are still reported as handled.
        return true;
    }
}
