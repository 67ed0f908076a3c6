/*
 * Static wrappers that each make one call into the Android platform: they build a video
 * performance point, read from a MediaParser input, create a tracing config builder, or set a
 * bitmap decode colour space. They share no state and can be called in any order.
 */
package androidx.webkit.internal;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.webkit.TracingConfig;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static int readIntoBuffer(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // Returns the number of bytes read, or -1 at the end of input.
        return inputReader.read(buffer, offset, length);
    }

    public static void doNothing() {
    }

    public static long getInputLength(MediaParser.InputReader inputReader) {
        // Gives -1 when the input length is unknown.
        return inputReader.getLength();
    }

    public static MediaParser.InputReader castToInputReader(Object obj) {
        // Throws ClassCastException if obj is not an InputReader.
        return (MediaParser.InputReader) obj;
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        // Changes the passed options in place, so only later decodes that use these options are
        // affected.
        options.inPreferredColorSpace = colorSpace;
    }
}
