package com.raldatia.chifamobileserver.service;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WindowsApiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsApiService.class);

    /**
     * Keeps Windows from sleeping for as long as the calling thread lives. On other systems it
     * does nothing.
     */
    public void makePcAwakeForever() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return;
        }
        // 0 means the call failed; otherwise it is the previous state.
        int previous = Kernel32.INSTANCE.SetThreadExecutionState(WinBase.ES_CONTINUOUS | WinBase.ES_SYSTEM_REQUIRED);
        if (previous == 0) {
            LOGGER.error("SetThreadExecutionState failed, the PC may go to sleep");
        } else {
            LOGGER.info("PC kept awake while the server runs");
        }
    }
}
