/*
 * Checks that DirectoryWatcherService, watching one bordereau folder, parses a new facture XML
 * through CnasSignedService and inserts the result into AppChifaMdbService. It also checks that
 * bordereau XMLs in both name forms write a temporary signature with the number and centre taken
 * from the name. Both services are mocks, the watcher runs on its own thread, and closeAll after
 * each test releases it.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.service.AppChifaMdbService;
import com.raldatia.chifamobileserver.service.CnasSignedService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DirectoryWatcherServiceTest {
    @TempDir
    Path cnasSigned;
    private Path bordereau;

    @AfterEach
    void closeWatchers() {
        DirectoryWatcherService.closeAll();
    }

    /**
     * The dates are read from the Windows name the code joins with "\\", laid out beside it here.
     */
    private void bordereauXml(String name) throws Exception {
        // Created before the watched file, so it already exists when the event makes the watcher
        // read the dates.
        Files.createFile(Path.of(bordereau + "\\" + name));
        Files.createFile(bordereau.resolve(name));
    }

    @Test
    void newFactureIsParsedIntoAppChifaAndBothBordereauNameFormsGiveTheirNumberAndCentre() throws Exception {
        CnasSignedService cnasSignedService = mock(CnasSignedService.class);
        AppChifaMdbService appChifaMdbService = mock(AppChifaMdbService.class);
        ParsingResult parsed = mock(ParsingResult.class);
        bordereau = Files.createDirectory(cnasSigned.resolve("16001_1600012345_000042"));
        when(cnasSignedService.parseXml(any())).thenReturn(parsed);
        new Thread(new DirectoryWatcherService(bordereau, cnasSignedService, appChifaMdbService)).start();
        // Gives the watcher thread time to register the folder before files appear.
        Thread.sleep(200);

        Files.createFile(bordereau.resolve("16001_1600012345_000042_000301_123456789012.xml"));
        // The parsed result is inserted as a one-element list, with null as the second argument.
        verify(appChifaMdbService, timeout(5000)).insertFactures(eq(List.of(parsed)), isNull());

        bordereauXml("16001_1600012345_000042.xml");
        // 16001_1600012345_000042 gives number 000042 from the third part and centre 16001 from
        // the first; the N_ form below gives 000043 and 16002.
        verify(appChifaMdbService, timeout(5000)).writeBordTempSignature(eq("000042"), eq("16001"), any(), any());
        bordereauXml("N_16002_1600012345_000043.xml");
        verify(appChifaMdbService, timeout(5000)).writeBordTempSignature(eq("000043"), eq("16002"), any(), any());
    }
}
