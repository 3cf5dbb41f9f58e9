/*
 * When run, calls the listener's finish. The extractor argument is not stored.
 */
package com.raltaFen.zuB721Ay.helper;

final class FinishRunnable implements Runnable {
    private final ExtractListener listener;

    FinishRunnable(ZipExtractor extractor, ExtractListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.finish();
    }
}
