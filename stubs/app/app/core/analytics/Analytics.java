package app.core.analytics;

import java.util.ArrayList;
import java.util.List;

import app.core.constant.Constants;

/**
 * Stand-in for the analytics service, which can't be had here: it records the screens tracked
 * and sends nothing.
 */
public class Analytics {
    public final List<Constants.ScreenType> trackedScreens = new ArrayList<Constants.ScreenType>();

    public synchronized void trackScreen(Constants.ScreenType screen) {
        trackedScreens.add(screen);
    }
}
