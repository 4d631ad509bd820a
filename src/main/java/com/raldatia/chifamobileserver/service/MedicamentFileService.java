/*
 * Keeps a medicine list as a semicolon-separated CSV file in the backup folder and imports it when
 * a newer version has been downloaded. downloadMedicamentCSV saves the file from a URL.
 * copyMedicament asks needUpdate to compare the downloaded and imported version numbers stored in
 * config, then parses the CSV into one map per row and passes the rows and the version to
 * insertMedicament. Both steps use the same path, the backup folder plus "/medicament.csv".
 */
package com.raldatia.chifamobileserver.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MedicamentFileService {
    @Autowired
    AppChifaMdbService appChifaMdbService;

    private static final String MEDICAMENT_FILE_NAME = "medicament.csv";

    /**
     * The first line supplies the column names, and each later line is split on ';' and matched to
     * them by position.
     */
    private List<HashMap<String, String>> readCSV() {
        String backupFolder = appChifaMdbService.getBackupPath();
        String filePath = backupFolder + "/" + MEDICAMENT_FILE_NAME;
        List<HashMap<String, String>> data = new ArrayList<>();
        String line;
        String csvSplitBy = ";";
        // Read the CSV file
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            // Get the headers
            String[] headers = br.readLine().split(csvSplitBy);

            // Read the data
            while ((line = br.readLine()) != null) {
                // String.split drops trailing empty fields, e.g. "A;B;;" gives ["A","B"], so a row
                // can be shorter than the header; the loop stops at the shorter of the two.
                String[] row = line.split(csvSplitBy);
                HashMap<String, String> map = new HashMap<>();

                    // Keep only the known columns, truncated where needed
                    for (int i = 0; i < headers.length && i < row.length; i++) {
                        // Empty cells are left out, so a missing value shows up as an absent key
                        // rather than "".
                        if(!row[i].isEmpty()){
                            // Headers are matched with contains, so a padded or prefixed header
                            // still matches. These first four are stored under fixed keys, while
                            // the later group uses the raw header text.
                            if(headers[i].contains("N_ENREGISTREMENT")){
                                map.put("N_ENREGISTREMENT", row[i]);
                            }else if(headers[i].contains("NOM_COMMERCIAL")){
                                // The value is cut to 199 characters before apostrophes are
                                // removed, so a 250-character name becomes its first 199
                                // characters minus any apostrophes.
                                if(row[i].length()>199){
                                    map.put("NOM_COMMERCIAL", row[i].substring(0,199).replace("'",""));
                                }else{
                                    map.put("NOM_COMMERCIAL", row[i].replace("'",""));
                                }
                            }else if(headers[i].contains("NOM_DCI")){
                                if(row[i].length()>199){
                                    map.put("NOM_DCI", row[i].substring(0,199).replace("'",""));
                                }else{
                                    map.put("NOM_DCI", row[i].replace("'",""));
                                }
                            }else if(headers[i].contains("DOSAGE")){
                                if(row[i].length()>199){
                                    // DOSAGE is truncated like the names, but its apostrophes are
                                    // kept.
                                    map.put("DOSAGE", row[i].substring(0,199));
                                }else{
                                    map.put("DOSAGE", row[i]);
                                }
                            }else if(headers[i].contains("CODE_DCI") || 
                                    headers[i].contains("UNITE") ||
                                    headers[i].contains("CONDITIONNEMENT") ||
                                    headers[i].contains("FORME") ||
                                    headers[i].contains("FORME_COURTE") ||
                                    headers[i].contains("TARIF_DE_REFERENCE")||
                                    headers[i].contains("PAYS") ||
                                    headers[i].contains("CODE_MEDIC")||
                                    headers[i].contains("OBSERVATION")||
                                    headers[i].contains("GENERIC")||
                                    headers[i].contains("PSYCHOTROPE")||
                                    headers[i].contains("CHRONIQUE")
                                    ){
                                // The key is the header exactly as read, so "FORME_COURTE" keeps
                                // its own name even though it also contains "FORME".
                                map.put(headers[i], row[i]);
                            }
                        }
                    }
                    // Add the map to the list
                    data.add(map);

            }
        } catch (IOException e) {

            // The rows read before an IOException are still returned, or an empty list if the file
            // could not be opened.
            e.printStackTrace();
        }

        return data;
    }

    public CompletableFuture<Void> copyMedicament() {
        // runAsync without an executor runs on the common ForkJoinPool; the returned future
        // completes after the insert, or completes exceptionally if any step throws.
        return CompletableFuture.runAsync(() -> {
            int newVersion = needUpdate();
            if (newVersion != -1) {
                List<HashMap<String, String>> data = readCSV();
                appChifaMdbService.insertMedicament(data, newVersion);
            }
        });
    }

    /**
     * Missing versions count as 0, and the downloaded version is returned only if it is strictly
     * greater. For example, downloaded "5" and imported "3" give 5, while "5" and "5" give -1. A
     * non-numeric value throws NumberFormatException.
     */
    public int needUpdate() {
        String versionDownloaded = appChifaMdbService.queryConfig(FirebaseFunctionsService.MEDICAMENT_VERSION_FILE_DOWNLOADED);
        String versionImported = appChifaMdbService.queryConfig(FirebaseFunctionsService.MEDICAMENT_VERSION_FILE_IMPORTED);
        // Convert versionDownloaded and versionImported to integers if they are not null
        int versionDownloadedInt = versionDownloaded == null ? 0 : Integer.parseInt(versionDownloaded);
        int versionImportedInt = versionImported == null ? 0 : Integer.parseInt(versionImported);

        if (versionImportedInt >= versionDownloadedInt) {
            // No update necessary
            return -1;
        } else {
            return versionDownloadedInt;
        }
    }

    public boolean downloadMedicamentCSV(String fileUrl) {
        // REPLACE_EXISTING overwrites any earlier file. Any IOException yields false, and no
        // version config is changed here.
        try (InputStream in = new URL(fileUrl).openStream()) {
            String backupFolder = appChifaMdbService.getBackupPath();
            Files.copy(in, Paths.get(backupFolder + "/" + MEDICAMENT_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
