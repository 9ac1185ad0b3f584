/*
 * Supplies cast buttons whose remote-indicator drawable is tinted with the app's primary color.
 * The creation hook and the getter both send the button through styleRemoteIndicator. That method
 * resolves the MediaRouteButton style under Theme_MediaRouter, reads its external-route drawable,
 * tints it, copies the button's current drawable state and installs it. Each call builds and
 * installs a newly tinted drawable.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import com.world.news.latest_news.R;

/**
 * MediaRouteActionProvider whose Chromecast button has its remote indicator
 * tinted with the app's primary color.
 */
public class MediaRouteActionProviderEx extends MediaRouteActionProvider {

    /**
     * Returns early on null because getMediaRouteButton can return null before the button exists.
     */
    public final void styleRemoteIndicator(@Nullable MediaRouteButton remoteIndicatorButton) {
        if (remoteIndicatorButton == null) {
            return;
        }

        // With a null AttributeSet, the values come from the style that mediaRouteButtonStyle
        // points to in the wrapped theme.
        TypedArray remoteIndicatorDrawableArray = new ContextThemeWrapper(getContext(), R.style.Theme_MediaRouter)
                .obtainStyledAttributes(
                        null,
                        androidx.mediarouter.R.styleable.MediaRouteButton,
                        R.attr.mediaRouteButtonStyle,
                        0);

        // remote indicator drawable of the MediaRouteButton styleable
        Drawable remoteIndicatorDrawable = remoteIndicatorDrawableArray.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The array is recycled once the drawable has been read; the drawable stays usable, but
        // the array must not be read again.
        remoteIndicatorDrawableArray.recycle();

        // change drawable color
        DrawableCompat.setTint(remoteIndicatorDrawable, getContext().getResources().getColor(R.color.primary));

        // Copying the button's state makes the new drawable match the button's current pressed or
        // enabled state before it replaces the old one.
        remoteIndicatorDrawable.setState(remoteIndicatorButton.getDrawableState());
        remoteIndicatorButton.setRemoteIndicatorDrawable(remoteIndicatorDrawable);

    }

    @Nullable
    @Override
    public MediaRouteButton getMediaRouteButton() {
        MediaRouteButton button = super.getMediaRouteButton();
        // Styling on every get, not only at creation, reinstalls a tinted indicator each time the
        // button is fetched.
        styleRemoteIndicator(button);
        return button;
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton button = super.onCreateMediaRouteButton();
        styleRemoteIndicator(button);
        return button;
    }

    public MediaRouteActionProviderEx(Context context) {
        super(context);
    }
}
