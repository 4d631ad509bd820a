/*
 * Exposes two GET endpoints under the v1 prefix. One returns the path of APP_CHIFA.mdb, built by
 * joining the folder from MyParametre.getRaldaTiaPath() with a forward slash. The other asks
 * FirebaseFunctionsService to mark a client intervention and then answers with the fixed text Done
 * unless that call throws.
 */
package com.raldatia.chifamobileserver.restcontraollers;

import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.enums.Intervention;
import com.raldatia.chifamobileserver.service.FirebaseFunctionsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("v1")
public class ClientRestController {

    private static final String HUBSPOT_REPORT_ENDPOINT = "/hubspotReport";
    private static final String DATABASE_PATH_ENDPOINT = "/databasePath";

    @Autowired
    private FirebaseFunctionsService firebaseFunctionsService;

    @RequestMapping(method = RequestMethod.GET, value = DATABASE_PATH_ENDPOINT)
    public String getDatabasePath() {
        return MyParametre.getRaldaTiaPath() + "/" + "APP_CHIFA.mdb";
    }

    @RequestMapping(method = RequestMethod.GET, value = HUBSPOT_REPORT_ENDPOINT)
    public String hubspotReport() {
        firebaseFunctionsService.markIntervention(Intervention.CLIENT_INTERVENTION);
        return "Done";
    }

}
