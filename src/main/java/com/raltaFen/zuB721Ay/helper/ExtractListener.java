package com.raltaFen.zuB721Ay.helper;

/**
 * Told on the main thread how ZipExtractor.extract goes.
 */
public interface ExtractListener {

    void start();

    /**
     * Entry i (from 0) of total is done.
     */
    void progress(int i, int total);

    /**
     * Every entry is done; a failed extraction never gets here.
     */
    void finish();
}
