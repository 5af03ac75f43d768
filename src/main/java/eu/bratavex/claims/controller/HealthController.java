/*
 * Serves a fixed greeting at the root path with no method-level access rule. It also lets portal
 * administrators read the deployed configuration as a map from DeployService.
 */
package eu.bratavex.claims.controller;

import eu.bratavex.claims.service.DeployService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {

    private final Logger log = LogManager.getLogger(this.getClass());

    @Autowired
    DeployService deployService;

    @RequestMapping(value = {"", "/"}, method = RequestMethod.GET)
    public String hello() {
        log.debug("Hello from Claims service!");
        return "Hello from Claims service!";
    }


    /**
     * Requires the literal authority PORTAL_ADMINISTRATOR rather than the AuthorizationService
     * constant used by the other controllers.
     */
    @PreAuthorize("hasAnyAuthority('PORTAL_ADMINISTRATOR')")
    @RequestMapping(value = "/configuration", method = RequestMethod.GET)
    public Map<String, String> checkEverything() {
        return deployService.getProperties();
    }

}
