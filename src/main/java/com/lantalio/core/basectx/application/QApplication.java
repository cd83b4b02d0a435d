/*
 * Keeps the application context in a static field for code that has no Context of its own, and
 * starts Fresco with buffer memory chunks when the app is created.
 */
package com.lantalio.core.basectx.application;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The app's Application: keeps the application context and initializes Fresco.
 */
public class QApplication extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until onCreate has reached this line.
        sContext = getApplicationContext();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
