package com.raldatia.chifamobileserver.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FbCopyServiceTest {

    private static final Preferences PREFERENCES = Preferences.userRoot().node("chifamobilepref");

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        PREFERENCES.remove("chifamobilepath");
    }

    /** fbcopy reads the field list, then prints a progress line per row: more than a pipe holds. */
    @Test
    void copyEndsWhenFbcopyPrintsMoreThanAPipeHolds() throws Exception {
        installFbcopy("#!/bin/sh\ncat > \"$0.in\"\nseq 100000\n");

        new FbCopyService().copyItem(dir + "/OFFICINE.GDB", FbCopyService.BENEFICIAIRE_FIELDS_TO_COPY)
                .get(20, TimeUnit.SECONDS);
        assertEquals(FbCopyService.BENEFICIAIRE_FIELDS_TO_COPY, Files.readString(dir.resolve("fbcopy.exe.in")));
    }

    /** A copy that fbcopy fails is not reported as done, so its caller does not mark it copied. */
    @Test
    void copyFailsWhenFbcopyFails() throws Exception {
        installFbcopy("#!/bin/sh\ncat > /dev/null\nexit 1\n");

        assertThrows(ExecutionException.class, () -> new FbCopyService()
                .copyItem(dir + "/OFFICINE.GDB", FbCopyService.BENEFICIAIRE_FIELDS_TO_COPY).get(20, TimeUnit.SECONDS));
    }

    /** Puts a fake fbcopy.exe, running the given script, in the install folder. */
    private void installFbcopy(String script) throws Exception {
        PREFERENCES.put("chifamobilepath", dir.toString());
        final Path fbcopy = dir.resolve("fbcopy.exe");
        Files.writeString(fbcopy, script);
        assertTrue(fbcopy.toFile().setExecutable(true));
    }
}
