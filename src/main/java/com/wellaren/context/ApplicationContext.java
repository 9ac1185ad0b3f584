/*
 * Application subclass that builds the shared managers once in onCreate. Screens reach them by
 * casting getApplicationContext(). The image pipeline is set up first. The public fields are null
 * until onCreate has run.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.activity.BottomBarController;

import app.core.analytics.Analytics;
import app.core.api.ForumManager;
import app.core.data.forum.ForumState;
import app.core.settings.CredentialStore;
import app.core.settings.ModuleManager;
import app.core.settings.ThemeManager;
import app.core.settings.UiSettings;

/**
 * The application: holds the objects the screens share.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public UiSettings uiSettings;
    public Analytics analytics;
    public BottomBarController bottomBarController;
    public ModuleManager moduleManager;
    public ForumManager forumManager;
    public ForumState forumState;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Encoded images in Java buffers and the Java transcoder: no native library is needed.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
        themeManager = new ThemeManager(this);
        uiSettings = new UiSettings(this);
        analytics = new Analytics();
        bottomBarController = new BottomBarController();
        moduleManager = new ModuleManager(this);
        // The forum manager takes the module manager, so the module manager must be built first.
        forumManager = new ForumManager(moduleManager);
        forumState = new ForumState();
        credentialStore = new CredentialStore(this);
    }

    /**
     * Screens started from the application, outside any activity, open in a new task, as Android
     * requires.
     */
    @Override
    public void startActivity(Intent intent) {
        // The flag is added to the caller's own Intent object, not to a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
