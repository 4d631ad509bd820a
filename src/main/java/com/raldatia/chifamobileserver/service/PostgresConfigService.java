/*
 * Makes sure, once, that the officine pg_hba.conf holds a rule accepting md5 password logins for
 * all users and databases from any IPv4 address, then records in MyParametre that this was done.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PostgresConfigService {

    static final String LINE_ENSURED_EXISTS = "lineexist";

    public void ensurePgHbaLineExists() {
        if (!MyParametre.getBoolean(LINE_ENSURED_EXISTS)) {
            //search this line inside pg_hba.conf and create it if not exist
            Path path = Paths.get(MyParametre.getChifa2DatabasePath().toUpperCase()
                    .replace("STOCK.MDB", "") + "CHIFA_OFFICINE_DB\\data\\pg_hba.conf");
            // The path above upper-cases the database path and drops STOCK.MDB, e.g.
            // C:\CHIFA\STOCK.MDB becomes C:\CHIFA\CHIFA_OFFICINE_DB\data\pg_hba.conf.
            try {
                List<String> lines = Files.readAllLines(path);
                String lineToAdd = "host    all             all             0.0.0.0/0            md5";
                // Spaces are stripped from both sides, so the rule counts as present whatever its
                // column alignment.
                var lineExist = lines.stream().anyMatch(line -> line.replace(" ", "").equals(lineToAdd.replace(" ", "")));
                if (!lineExist) {
                    lines.add(lineToAdd);
                    Files.write(path, lines, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                }
                // Set only after the read, and any write, succeeded, so an IOException leaves it
                // unset and the next call tries again.
                MyParametre.put(LINE_ENSURED_EXISTS, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
