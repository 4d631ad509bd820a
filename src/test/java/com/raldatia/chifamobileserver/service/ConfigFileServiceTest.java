package com.raldatia.chifamobileserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldatia.chifamobileserver.MyParametre;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileServiceTest {

    @TempDir
    Path dir;

    private String previousFolder;
    /**
     * Built before setUp changes the folder, so these tests rely on the service reading
     * MyParametre at call time.
     */
    private final ConfigFileService service = new ConfigFileService();

    @BeforeEach
    void setUp() {
        previousFolder = MyParametre.getChifaClientFolder();
        // The folder itself is never created. Only the backslash-joined file name is written.
        MyParametre.setChifaClientFolder(dir.resolve("CHIFA_OFFICINE").toString());
    }

    @AfterEach
    void tearDown() {
        MyParametre.setChifaClientFolder(previousFolder);
    }

    /** The file name the code computes: the folder and "config.xml" joined with a backslash. */
    private void writeConfigXml(String xml) throws Exception {
        Files.write(Paths.get(dir.resolve("CHIFA_OFFICINE") + "\\config.xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsTheServerIpFromConfigXml() throws Exception {
        // The value carries spaces around it, and the expected result has none, so readServerIP
        // trims the tag's text.
        writeConfigXml("<?xml version=\"1.0\"?>\n<Config>\n  <ServerIP> 192.168.1.20 </ServerIP>\n</Config>\n");

        assertTrue(service.isConfigXmlExist());
        assertEquals("192.168.1.20", service.readServerIP());
    }

    @Test
    void missingFileOrTagGivesLoopback() throws Exception {
        // Nothing has been written yet, so the file is absent and the loopback default applies.
        assertFalse(service.isConfigXmlExist());
        assertEquals("127.0.0.1", service.readServerIP());

        // A file that exists but has no ServerIP tag gives the same default.
        writeConfigXml("<Config><Database>STOCK</Database></Config>");
        assertEquals("127.0.0.1", service.readServerIP());
    }
}
