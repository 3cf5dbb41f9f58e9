package com.raltaFen.zuB721Ay.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a ZipExtractor's listener calls on the main thread.
 */
final class ExtractHandler extends Handler {

    ExtractHandler(ZipExtractor extractor) {
        super(Looper.getMainLooper());
    }
}
