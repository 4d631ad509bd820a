package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Reads config.xml in Chifa 2's client folder, where the address of the server PC is kept in the
 * ServerIP tag.
 */
@Service
public class ConfigFileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileService.class);
    private static final String SERVER_IP_TAG = "ServerIP";
    private static final String LOCALHOST_IP = "127.0.0.1";

    public boolean isConfigXmlExist() {
        return new File(getConfigXmlPath()).isFile();
    }

    /**
     * A missing file or tag gives the loopback address.
     */
    public String readServerIP() {
        String path = getConfigXmlPath();
        try {
            String xml = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            // getTagValue throws ArrayIndexOutOfBoundsException when the tag is missing.
            return MyUtil.getTagValue(xml, SERVER_IP_TAG).trim();
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            LOGGER.warn("No server IP in {}, using {}", path, LOCALHOST_IP);
            return LOCALHOST_IP;
        }
    }

    private String getConfigXmlPath() {
        return MyParametre.getChifaClientFolder() + "\\" + "config.xml";
    }
}
