/*
 * Looks up a community's managers from a registry API whose URL template holds a {community}
 * placeholder, and parses the JSON array with Gson into ManagerInfo objects. It can then tell
 * whether a given email belongs to one of those managers. A startup probe runs once after
 * injection. Request and parse failures all collapse into a null list, which isCommunityManager
 * treats as no managers.
 */
package eu.bratavex.claims.service;

import com.google.gson.Gson;

import eu.bratavex.claims.model.ManagerInfo;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerUtilsService extends BasicFetchService {

    @Value("${services.claims.registryAPIForManagerEmails}")
    private String registryAPIForManagerEmails;

    private static final Logger log = LogManager.getLogger(ManagerUtilsService.class);

    /**
     * Runs after property injection to check the registry setting. A failed lookup only logs a
     * warning, so startup goes on.
     */
    @PostConstruct
    public void checkProperties() {
        log.debug("Try to get managers for covid-19... ");
        List<ManagerInfo> managers = getManagersByCommunity("covid-19");
        if (managers != null) {
            log.debug("Found " + getManagersByCommunity("covid-19").size());
        } else {
            log.warn("Couldn't load managers list..");
        }
    }

    public List<ManagerInfo> getManagersByCommunity(String community) {
        String url = registryAPIForManagerEmails.replace("{community}", community);
        log.info("Registry url is " + url);
        try {
            String responseStr = getRequest(url);
            return json2Managers(responseStr);
        } catch (Exception e) {
            return null;
        }
    }

    private List<ManagerInfo> json2Managers(String json) {
        if (json == null) return null;
        BufferedReader br = new BufferedReader(new StringReader(json));

        List<ManagerInfo> managers = null;
        Gson gson = new Gson();

        try {
            // Arrays.asList gives a fixed-size list backed by the parsed array. Parse errors are
            // caught as Throwable and logged together with the raw JSON.
            managers = Arrays.asList(gson.fromJson(br, ManagerInfo[].class));
        } catch (Throwable e) {
            log.debug("Error in parsing json response. Given json is : " + json, e);
            e.printStackTrace();
            return null;
        }

        return managers;
    }

    public Boolean isCommunityManager(String communityId, String userMail) {
        List<ManagerInfo> managers = getManagersByCommunity(communityId);

        if (managers != null) {
            for (ManagerInfo manager : managers) {
                // The match is exact, case-sensitive String equality against the stored email.
                if (manager.getEmail() != null && manager.getEmail().equals(userMail)) {
                    return true;
                }
            }
        }
        return false;
    }
}
