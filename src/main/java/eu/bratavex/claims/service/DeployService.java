/*
 * Holds the deployment settings of the claims service, read from services.claims.* properties, and
 * checks and reports them. Spring fills the fields by injection after the no-argument constructor
 * runs. checkProperties then runs once as a @PostConstruct hook and stops startup if a required
 * value is null or empty. getProperties builds a key-value view of the settings on top of the
 * authorization library's own properties. It masks credentials, adds the deploy date from
 * GlobalVars, and adds the build date and version when GlobalVars has them.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.configuration.GlobalVars;
import eu.bratavex.claims.configuration.PostgresConfig;
import eu.bratavex.uoaauthorizationlibrary.AuthorizationConfiguration;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DeployService {

    /**
     * Instance logger named after the runtime class; it carries the startup check messages.
     */
    private final Logger log = LogManager.getLogger(this.getClass());

    @Autowired
    GlobalVars globalVars;

    @Autowired
    PostgresConfig postgresConfig;

    /**
     * Static, so the instant is taken once when the class is first loaded and is shared by all
     * instances.
     */
    public static Instant dateInstant = Instant.now();

    @Autowired
    AuthorizationConfiguration authorizationConfiguration;
    
    @Autowired
    ManagerUtilsService managerUtilsService;
    
    @Autowired
    @Lazy
    EmailService emailService;
    

    @Value("${services.claims.orcidUrlPrefix}")
    private String orcidAPIURL;

    @Value("${services.claims.orcidUrlSuffix}")
    private String orcidURLSuffix;

    @Value("${services.claims.dataciteUrl}")
    private String dataciteUrl;

    @Value("${services.claims.crossrefUrl}")
    private String crossrefUrl;

    @Value("${services.claims.searchAPIUrl}")
    private String searchAPIUrl;

    @Value("${services.claims.directClaimAPIUrl}")
    private String directClaimAPIUrl;
    
    @Value("${services.claims.contextsAPIUrl}")
    private String contextsAPIUrl;    

    @Value("${services.claims.registryAPIForManagerEmails}")
    private String registryAPIForManagerEmails;

    @Value("${services.claims.mail.host}")
    private String mailHost;
    
    @Value("${services.claims.mail.port}")
    private String mailPort;
    
    @Value("${services.claims.mail.auth}")
    private String mailAuth;
    
    @Value("${services.claims.mail.from}")
    private String mailFrom;
    
    @Value("${services.claims.mail.username}")
    private String mailUsername;

    @Value("${services.claims.mail.password}")
    private String mailPassword;

    /**
     * This field and specialRecipients below are reported by getProperties but not tested by
     * checkProperties, so either may be empty.
     */
    @Value("${services.claims.mail.sslProtocols}")
    private String sslProtocols;

    @Value("${services.claims.mail.specialRecipients}")
    private String specialRecipients;

    @Value("${services.claims.mail.contactMail}")
    private String contactMail;
    
    @Value("${services.claims.mail.openaireCommunityClaimsPage}")
    private String openaireCommunityClaimsPage;    

    @Value("${services.claims.mail.manageCommunityUserNotificationsPage}")
    private String manageCommunityUserNotificationsPage;    
    
    /**
     * Kept as text here and reported as written; EmailService reads the same property as a
     * Boolean.
     */
    @Value("${services.claims.mail.notifyCommunityManagers}")
    private String notifyCommunityManagers;
    
    @Value("${services.claims.db.url}")
	private String dbUrl;

    @Value("${services.claims.db.username}")
    private String dbUsername;

    @Value("${services.claims.db.password}")
    private String dbPwd;

    @Value("${services.claims.results.pathToSaveRecord}")
    private String pathToSaveRecord;




    /**
     * Field injection happens after this constructor returns, so no injected field or property
     * value may be used here.
     */
    @Autowired
    public DeployService() {
    }
    /**
     * Runs once after all fields are injected. The checks go in order, and the first null or empty
     * value throws, which aborts context startup; only that one property is named in the message.
     * orcidAPIURL, orcidURLSuffix, dataciteUrl, crossrefUrl, sslProtocols and specialRecipients
     * are not tested.
     */
    @PostConstruct
    public void checkProperties(){

		log.debug("Checking properties....");
		if ((dbUrl == null) || (dbUrl.isEmpty()))
			throw new RuntimeException("services.claims.db.url is missing!");
		if ((dbPwd == null) || (dbPwd.isEmpty()))
			throw new RuntimeException("services.claims.db.password is missing!");
		if ((dbUsername == null) || (dbUsername.isEmpty()))
			throw new RuntimeException("services.claims.db.username is missing!");
		if ((directClaimAPIUrl == null) || (directClaimAPIUrl.isEmpty()))
			throw new RuntimeException("services.claims.directClaimAPIUrl is missing!");
		if ((searchAPIUrl == null) || (searchAPIUrl.isEmpty()))
			throw new RuntimeException("services.claims.searchAPIUrl is missing!");
		if ((searchAPIUrl == null) || (searchAPIUrl.isEmpty()))
			throw new RuntimeException("services.claims.searchAPIUrl is missing!");
		if ((pathToSaveRecord== null) || (pathToSaveRecord.isEmpty()))
			throw new RuntimeException("services.claims.results.pathToSaveRecord is missing!");
		if ((contextsAPIUrl == null) || (contextsAPIUrl.isEmpty()))
			throw new RuntimeException("services.claims.contextsAPIUrl is missing!");
		if ((registryAPIForManagerEmails == null) || (registryAPIForManagerEmails.isEmpty()))
			throw new RuntimeException("services.claims.registryAPIForManagerEmails is missing!");
		if ((mailHost == null) || (mailHost.isEmpty()))
			throw new RuntimeException("services.claims.mail.host is missing!");
		if ((mailPort == null) || (mailPort.isEmpty()))
			throw new RuntimeException("services.claims.mail.port is missing!");
		if ((mailAuth == null) || (mailAuth.isEmpty()))
			throw new RuntimeException("services.claims.mail.auth is missing!");
		if ((mailFrom == null) || (mailFrom.isEmpty()))
			throw new RuntimeException("services.claims.mail.from is missing!");
		if ((mailUsername == null) || (mailUsername.isEmpty()))
			throw new RuntimeException("services.claims.mail.username is missing!");
		if ((mailPassword == null) || (mailPassword.isEmpty()))
			throw new RuntimeException("services.claims.mail.password is missing!");
		if ((contactMail == null) || (contactMail.isEmpty()))
			throw new RuntimeException("services.claims.mail.contactMail is missing!");
		if ((openaireCommunityClaimsPage == null) || (openaireCommunityClaimsPage.isEmpty()))
			throw new RuntimeException("services.claims.mail.openaireCommunityClaimsPage is missing!");
		if ((manageCommunityUserNotificationsPage == null) || (manageCommunityUserNotificationsPage.isEmpty()))
			throw new RuntimeException("services.claims.mail.manageCommunityUserNotificationsPage is missing!");
		if ((notifyCommunityManagers == null) || (notifyCommunityManagers.isEmpty()))
			throw new RuntimeException("services.claims.mail.notifyCommunityManagers is missing!");

		log.debug("Properties ok!");
    }


    /**
     * Returns the map obtained from the authorization configuration with this service's entries
     * added. A key already present there is overwritten by the matching put below.
     */
    public Map<String, String> getProperties() {
        // to support all Authorization properties
        Map<String, String> response = authorizationConfiguration.getProperties();

		response.put("DB Url", this.dbUrl);
		// Credentials are masked: a set value is replaced by placeholder text, while null stays
		// null so a missing value still shows.
		response.put("DB Username", this.dbUsername == null ? null : "[unexposed value]");
		response.put("DB Pwd", this.dbPwd == null ? null : "[unexposed value]");


        response.put("Apis -  search", this.searchAPIUrl);
        response.put("Apis -  orcid", this.orcidAPIURL);
        response.put("Apis -  orcid suffix", this.orcidURLSuffix);
        response.put("Apis -  crossref", this.crossrefUrl);
        response.put("Apis -  datacite", this.dataciteUrl);
        response.put("Apis -  direct claim", this.directClaimAPIUrl);
        response.put("Path for records", this.pathToSaveRecord);
        // Taken from the static GlobalVars.date, not from this class's dateInstant.
        response.put("Date of deploy", GlobalVars.date.toString());
        response.put("contextsAPIUrl", this.contextsAPIUrl);
        response.put("registryAPIForManagerEmails", this.registryAPIForManagerEmails);
        response.put("mailHost", this.mailHost);
        response.put("mailPort", this.mailPort);
        response.put("mailAuth", this.mailAuth);
        response.put("mailFrom", this.mailFrom);
        response.put("mailUsername", this.mailUsername);
        response.put("mailPassword", this.mailPassword == null ? null : "[unexposed value]");
        response.put("sslProtocols", this.sslProtocols);
        response.put("specialRecipients", this.specialRecipients);
        response.put("contactMail", this.contactMail);
        response.put("openaireCommunityClaimsPage", this.openaireCommunityClaimsPage);
        response.put("manageCommunityUserNotificationsPage", this.manageCommunityUserNotificationsPage);
        response.put("notifyCommunityManagers", this.notifyCommunityManagers);

        
        // Build date and version are added only when GlobalVars has them, so these keys may be
        // absent from the map rather than mapped to null.
        if (globalVars.getBuildDate() != null) {
            response.put("Date of build", globalVars.getBuildDate());
        }

        if (globalVars.getVersion() != null) {
            response.put("Version", globalVars.getVersion());
        }

        return response;
    }


}
