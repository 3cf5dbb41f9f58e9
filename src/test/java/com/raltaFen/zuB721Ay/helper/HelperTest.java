package com.raltaFen.zuB721Ay.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.github.megatronking.stringfog.lib.Base64Fog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String logged(String debugFlag) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(C0nstant.FLAG_ISDEBUG, debugFlag).commit();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            LogUtil.log("hello");
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void logPrintsOnlyWithTheExpectedFlagStored() {
        assertTrue(logged(Base64Fog.decode("eQ==", "Hello World")).trim().endsWith("hello"));
        assertEquals("", logged("other"));
        assertEquals("", logged(null));
    }

    /**
     * The charset name is one of the hidden strings, so extraction fails before the first entry,
     * and a failed extraction doesn't finish.
     */
    @Test
    public void extractStopsAtTheHiddenCharsetWithoutFinishing() throws Exception {
        File zip = temp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(1);
        }
        File dest = new File(temp.getRoot(), "out");
        List<String> calls = new ArrayList<String>();
        new ZipExtractor().extract(zip.getPath(), dest.getPath(), "", new ExtractListener() {
            @Override
            public void start() {
                calls.add("start");
            }

            @Override
            public void progress(int i, int total) {
                calls.add("progress");
            }

            @Override
            public void finish() {
                calls.add("finish");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), calls);
        assertFalse(new File(dest, "a.txt").exists());
    }
}
