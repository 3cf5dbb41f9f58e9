/*
 * Captures one entry index and the entry total at construction. When run, it reports them to the
 * listener's progress.
 */
package com.raltaFen.zuB721Ay.helper;

final class ProgressRunnable implements Runnable {
    private final ExtractListener listener;
    private final int i;
    private final int total;

    ProgressRunnable(ZipExtractor extractor, ExtractListener listener, int i, int total) {
        this.listener = listener;
        this.i = i;
        this.total = total;
    }

    @Override
    public void run() {
        listener.progress(i, total);
    }
}
