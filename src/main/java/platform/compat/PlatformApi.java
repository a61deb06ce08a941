/*
 * Static one-call helpers over newer Android platform APIs. Each takes the builder, view, fence or
 * dispatcher it acts on and applies one fixed setting. The ImageReader helpers each set one
 * property on a builder from newImageReaderBuilder, so callers combine format, usage and an image
 * cap of four or seven before building.
 */
package platform.compat;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformApi {

    public static PackageManager.ResolveInfoFlags defaultResolveInfoFlags() {
        // A flags value of 0 asks for no extra resolve options.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void noOp() {}

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void configureSevenMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void showSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Registers at default priority, so callbacks registered at a higher priority receive back
        // events first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setReaderUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void configureFourMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }
}
