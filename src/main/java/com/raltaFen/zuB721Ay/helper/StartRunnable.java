/*
 * When run, calls the listener's start. The extractor argument is not stored.
 */
package com.raltaFen.zuB721Ay.helper;

final class StartRunnable implements Runnable {
    private final ExtractListener listener;

    StartRunnable(ZipExtractor extractor, ExtractListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.start();
    }
}
