/*
 * Sends HTML mails telling community managers that new claims on contexts have appeared. run fixes
 * one end time and, when notifyCommunityManagers is true, makes two passes. The default pass
 * covers the last day's context claims and mails each enabled community's managers who have no
 * notification row. The custom pass covers the rows from findByNotify(true): it mails each user on
 * their own frequency from their last interaction date, then moves that date forward. Both passes
 * get recipients from ManagerUtilsService and deliver through send, which opens a fresh SMTP
 * session per call; at startup a test mail goes to the special recipients, if any.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.ClaimDTO;
import eu.bratavex.claims.model.Context;
import eu.bratavex.claims.model.ManagerInfo;
import eu.bratavex.claims.model.Notification;
import eu.bratavex.claims.repository.ContextRepository;
import eu.bratavex.claims.repository.NotificationRepository;

import jakarta.annotation.PostConstruct;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class EmailService {
	private static final Logger logger = LogManager.getLogger(EmailService.class);

	@Autowired
	ClaimService claimService;

	@Autowired
	NotificationRepository notificationRepository;
	
	@Autowired 
	ManagerUtilsService managerUtilsService;

	@Autowired 
	ContextRepository contextRepository;

	/**
	 * Length of the default-pass window in hours, parsed to an int on each run; 24 gives a window
	 * of 23 h 59 min 59 s.
	 */
	private String defaultFrequencyInHours = "24";
	
	@Value("${services.claims.mail.manageCommunityUserNotificationsPage}")
    private String manageCommunityUserNotificationsPage; 

	@Value("${services.claims.mail.openaireCommunityClaimsPage}")
    private String openaireCommunityClaimsPage; 
	
	@Value("${services.claims.mail.username}")
	private String username;

	@Value("${services.claims.mail.password}")
	private String password;
	
	@Value("${services.claims.mail.host}")
	private String host;
	
	@Value("${services.claims.mail.port}")
	private String port;
	
	@Value("${services.claims.mail.from}")
	private String from;
	
	@Value("${services.claims.mail.auth}")
	private String auth;

	/**
	 * Defaults to null when the property is absent; send then leaves the SSL-protocol setting
	 * untouched.
	 */
	@Value("${services.claims.mail.sslProtocols:#{null}}")
	private String sslProtocols;
	
	@Value("${services.claims.mail.contactMail}")
	private String contactMail;	
	
	@Value("${services.claims.mail.specialRecipients}")
	private String specialRecipients;

	/**
	 * Comma-separated community ids. Null (when absent) or empty means every community is mailed;
	 * otherwise only the listed ids are.
	 */
	@Value("${services.claims.mail.enabledCommunities:#{null}}")
	private String enabledCommunities;
	
	@Value("${services.claims.mail.notifyCommunityManagers}")
	private Boolean notifyCommunityManagers;
	
    private final Logger log = LogManager.getLogger(this.getClass());

    
    /**
     * Startup hook that sends one test mail, under community id "test", to the special recipients.
     * The list is split on commas with surrounding spaces dropped, so "a , b" gives [a, b].
     * Messaging errors are logged inside send, so they do not stop startup.
     */
    @PostConstruct
    public void checkProperties(){
    	log.debug("Testing mail service...");
    	if ((specialRecipients != null) && (!specialRecipients.isEmpty())){
	    	send("test", "Testing email", "community", Arrays.asList(specialRecipients.split("\\s*,\\s*")));    	
    	}	else {
    		log.debug("No special recipients in properties...");
    	}
    	
    }
    
    /**
     * Both passes receive the same dateTo, so the default window and the custom intervals end at
     * one instant.
     */
    public void run() {
		logger.info("EmailSender thread is running. "+host);
		logger.info("Special Recipients  "+specialRecipients);
		logger.info("Enabled Communities "+enabledCommunities);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateTo = new Date();
		format.format(dateTo);
		
		if (notifyCommunityManagers) {
			defaultEmails_For_CommunityClaims(dateTo, format);
			customNotificationEmails_For_CommunityClaims(dateTo, format);
		}
	}
  	
    public void defaultEmails_For_CommunityClaims(Date dateTo, SimpleDateFormat format) {
   		Map<String, List<String>> managersOfCommunity = new HashMap<String, List<String>>();
		List<ClaimDTO> claims = null;
    	List<String> types = new ArrayList<String>(); 
    	types.add("context");

    	Calendar calendar = Calendar.getInstance();
    	// For the default 24 this steps back 23 hours, 59 minutes and 59 seconds, so a run at
    	// 12:00:00 starts its window at 12:00:01 the day before.
    	calendar.add(Calendar.HOUR_OF_DAY, -(Integer.parseInt(defaultFrequencyInHours)-1));
    	calendar.add(Calendar.MINUTE, -59);
    	calendar.add(Calendar.SECOND, -59);
    	Date dateFrom = calendar.getTime();
    	String dateFromStr = format.format(dateFrom);
		
    	List<String> enabledCommunitiesList = null;
    	if ((enabledCommunities != null) && (!enabledCommunities.isEmpty())){
    		enabledCommunitiesList =
    				Arrays.asList(enabledCommunities.split("\\s*,\\s*"));    		
    	}
    	
		logger.info("Sending emails for community claims between "+dateFromStr+" and "+dateTo);

    	// Only the first page of at most 1000 claims is read, so claims beyond that in the window
    	// get no default mail.
    	claims = claimService.getClaimsFromTo(PageRequest.of(0, 1000),
		 	   false, "", types,
		 	   "date", true,
		 	   "",
			   dateFrom, dateTo, null, null).getData();            	

		logger.info(claims.size()+ " new claims found");

	    for (ClaimDTO claim: claims) {
	    	// Only context-sourced claims lead to mail, and the cast below depends on this check.
	    	if (claim.getSourceType().equals("context")) {
		    	Context context = (Context) claim.getSource();
		    	// Keeps the part before the first "::", so a claim on "abc::sub" counts for
		    	// community "abc".
		    	String openaireId = context.getOpenaireId().split("::")[0];		    	
					System.out.println("Context claim: "+openaireId);
					
    			
    			// Each community is handled at most once per pass. Its first matching claim
    			// triggers the lookup and one mail, and later claims for it fall through because
    			// its key is then in the map; communities outside a non-null enabled list are
    			// skipped.
    			if ( (!managersOfCommunity.containsKey(openaireId)) && 
	    			  ((enabledCommunitiesList == null) || (enabledCommunitiesList.contains(openaireId)))){
						    		
					List<String> tmpManagers = null;
					//Special trick to add specific recipient for community of interest
					//Normally this property is empty
					if ((specialRecipients != null) && (!specialRecipients.isEmpty())){
				    	tmpManagers =
				    			Arrays.asList(specialRecipients.split("\\s*,\\s*"));
				    	logger.info("Special recipients: "+specialRecipients);
				    	managersOfCommunity.put(openaireId, tmpManagers);
					} 

					// Copied because Arrays.asList is fixed-size, and adding managers to it would
					// throw UnsupportedOperationException.
					List<String> managers = (tmpManagers != null) ? new ArrayList<String>(tmpManagers) : new ArrayList<String>();
	    			List<ManagerInfo> managersInfo = managerUtilsService.getManagersByCommunity(openaireId);	
							System.out.println(managersInfo);

	    			if (managersInfo != null) {
						for (ManagerInfo manager: managersInfo) {
							String managerMail = manager.getEmail();

							// A manager for whom a notification row is found for this community is
							// left out of the default mail.
							Notification notification = notificationRepository.findByOpenaireIdAndUserMail(openaireId, managerMail);
							if (notification == null) {
								managers.add(managerMail);
							} else {
								logger.info("Custom mailto be sent to community manager: "+managerMail);
							}
						}						
	    			} else {
	    				logger.info ("Community Managers: null");
	    			}
	    			logger.info("Managers of community "+openaireId+": "+managers);
		    		managersOfCommunity.put(openaireId, managers);    	    	    			
	    			 

	    				    			
				// No mail goes out when the list is empty; the name in the mail is the title up to
				// the first ">".
				if ((managersOfCommunity.get(openaireId) != null) && 
					(!managersOfCommunity.get(openaireId).isEmpty())) {	    	    	    			
								
	    			send(openaireId, context.getTitle().split(">")[0], "community", managersOfCommunity.get(openaireId));

				}
	    		
	    	} else if ( (enabledCommunitiesList != null) && (!enabledCommunitiesList.contains(openaireId))) {
    			logger.info("Community "+openaireId+" is not enabled");    				    			
	    	}
	    	}  		    		
	    }
    }
  
    /**
     * For each row from findByNotify(true), mails that user when their frequency interval has
     * passed and claims exist after their last interaction date, then moves that date to dateTo.
     */
    public void customNotificationEmails_For_CommunityClaims(Date dateTo, SimpleDateFormat format) {
    	//List of all claims from community claims with date_from the last interaction date saved at notification table     
    	Context context = null;
    	List<String> types = new ArrayList<String>(); 
    	types.add("context");
		
    	List<String> enabledCommunitiesList = null;    	
    	if ((enabledCommunities != null) && (!enabledCommunities.isEmpty())){
    		enabledCommunitiesList =
    				Arrays.asList(enabledCommunities.split("\\s*,\\s*"));    		
    	}

		logger.info("Sending email for community claims from notification table");

        try {			
			List<Notification> trueNotifications = notificationRepository.findByNotify(true);
			Map<String, List<String>> allManagers = new HashMap<String, List<String>>();
			
			if (trueNotifications != null) {

				for (Notification notification: trueNotifications) {
				  try {
					// Rows of communities missing from a non-null enabled list are skipped without
					// touching their date.
					if ( (enabledCommunitiesList != null) && (!enabledCommunitiesList.contains(notification.getOpenaireId()))) {
		    			logger.info("Community "+notification.getOpenaireId()+" is not enabled");    
		    			continue;
					}
					
					
					// Managers are looked up once per community per pass and cached in
					// allManagers. A null lookup leaves an empty list, so no row of that community
					// qualifies.
					if (!allManagers.containsKey(notification.getOpenaireId())){
						allManagers.put(notification.getOpenaireId(), new ArrayList<String>());
			    		List<ManagerInfo> managersInfo = managerUtilsService.getManagersByCommunity(notification.getOpenaireId());	


			    		if (managersInfo != null) {
							for (ManagerInfo manager: managersInfo) {
								allManagers.get(notification.getOpenaireId()).add(manager.getEmail());
							}	    			 
			    		} 
					}
					
					// A row is served only while its user is among the community's current
					// managers.
					if (allManagers.get(notification.getOpenaireId()).contains(notification.getUserMail())) {
						Date _last_interaction_date = notification.getLastInteractionDate();
				        Calendar cal = Calendar.getInstance();
				        cal.setTime(_last_interaction_date);
				        //Add 1 second to exclude previous last interaction 
				        cal.add(Calendar.SECOND, 1);
				        _last_interaction_date = cal.getTime();
						String last_interaction_date = format.format(_last_interaction_date);
	
						// Elapsed seconds since the unshifted last interaction date; the row is
						// due once they reach the frequency in hours times 3600. With frequency 24
						// and a last date exactly one day before dateTo, 86400 >= 86400, so it is
						// due.
						long diff = dateTo.getTime() - notification.getLastInteractionDate().getTime();
						diff = diff / 1000;
						if (diff >= notification.getFrequency() * 60 * 60) {					
							// Unlike the default pass, the last two arguments give "context" and
							// this row's community id; only the first page of 1000 claims is read.
							List<ClaimDTO> newClaims = claimService.getClaimsFromTo(PageRequest.of(0, 1000),
									   false, "", types,
									   "date", true,
									   "",
									   _last_interaction_date, dateTo, "context", notification.getOpenaireId()).getData();
							if (!newClaims.isEmpty()) {
														
								List<String> managersByNotification = new ArrayList<String>();
								managersByNotification.add(notification.getUserMail());
								// The community's own context has a row only when it was claimed itself, so the
								// context (and its title) is taken from a found claim, which may be on a sub-context.
								context = (Context) newClaims.get(0).getSource();
								logger.info("Sending email for community claims between "+last_interaction_date+" and "+dateTo+" to "+notification.getUserMail());
								send(context.getOpenaireId().split("::")[0], context.getTitle().split(">")[0], "community", managersByNotification);
							}
							// The date moves to dateTo whenever the row is due, even with no new
							// claims, so the next interval is counted from this run.
							updateNotification(notification.getOpenaireId(), notification.getUserMail(), dateTo);
						} else {
							logger.info("[no notification] User "+notification.getUserMail()+" got latest notification at "+last_interaction_date+" and has set frequency to: "+notification.getFrequency());
						}
					} else {
						logger.info("User "+notification.getUserMail()+" is not manager of community "+notification.getOpenaireId());
					}
				  } catch(Exception e) {
					// A failing row is skipped; the remaining rows are still processed in this run.
					e.printStackTrace();
				  }
				} 
			}
			
		} catch(Exception e) {
			// Reached when the notification lookup itself throws; the pass then ends with only a
			// stack trace.
			e.printStackTrace();
		}
	}

	/**
	 * Builds and sends one HTML mail with every address in managers as a To recipient, so each
	 * recipient sees the others. The claims-page and notification-settings links come from the
	 * configured pages with "{community}" replaced by openaire_id.
	 */
	public void send(String openaire_id, String openaire_name, String type, List<String> managers) {
		logger.info("Sending email");
		
		String openaireClaimsPageUrl="";
		String manageUserNotificationsPage="";
		String messageContent = "";	
		String subject = "";
		
		openaireClaimsPageUrl = openaireCommunityClaimsPage.replace("{community}", openaire_id);
		manageUserNotificationsPage = manageCommunityUserNotificationsPage.replace("{community}", openaire_id);
		subject = "[OpenAIRE-Connect] "+openaire_name+": Links notification";
		
		messageContent = " <div style=\"font-size:14px;\">"
				+"    <p>"
				+"       There are new links for '"+openaire_name+"' community."
				+" Click " 
				+" <a href=\""+openaireClaimsPageUrl+"\">here</a> to view the links.\n"
				+"    </p>"
				+"    <p>OpenAIRE team<br/>"
				+"       <a href=\"https://www.openaire.eu\">www.openaire.eu</a>"
				+"    </p>"
				+"    <p style=\"font-size:11px;\">You are receiving this e-mail as manager of the community "
				+" <a href=\"https://"+openaire_id+".openaire.eu\">"+openaire_name+"</a>.   "
				+" If you are not responsible for this community, please <a href=\"mailto:"+contactMail+"\">contact us</a>.   "
				+" <br/>    Click "
				+" <a href=\""+manageUserNotificationsPage+"\">here</a> to manage your notification settings. </p>   "
				+" </div>";

		// These SMTP settings go into the JVM-wide system properties object, so they persist after
		// the call and are visible to other code in the process. STARTTLS is always enabled.
		Properties properties = System.getProperties();
		properties.setProperty("mail.smtp.host", host);
		properties.put("mail.smtp.port", port);
		properties.put("mail.smtp.auth", auth);
		properties.put("mail.smtp.starttls.enable", "true");
		if (sslProtocols != null) {
			properties.put("mail.smtp.ssl.protocols", sslProtocols);
		}
		
		// Session.getInstance builds a new session on each call, and the authenticator supplies
		// the configured username and password when the server asks for them.
		Session session = Session.getInstance(properties,
		  new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		  });
		
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			
			for (String to: managers) {
		        logger.info(to);
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			}
			// Set Subject: header field
			message.setSubject(subject);
		 
			// Now set the actual message
			message.setContent(messageContent, "text/html");

			// Send message
			Transport.send(message);
			
			logger.info("Sent message successfully....\n");
		} catch (AddressException ae) {
			// Address and messaging failures, including a failed delivery, are only logged, so
			// callers cannot tell whether the mail went out; the custom pass updates the date
			// either way.
			logger.error("Email could not be send.", ae);
		} catch (MessagingException me) {
			logger.error("Email could not be send.", me);
		}	
	}



	/**
	 * Re-reads the row by community id and mail, sets its last interaction date and saves it. If
	 * no row matches, the setter call throws NullPointerException; in the custom pass the per-row
	 * catch handles it.
	 */
	public Notification updateNotification(String openaireId, String mail, Date date) {
		Notification notification=notificationRepository.findByOpenaireIdAndUserMail(openaireId, mail);  
		notification.setLastInteractionDate(date);
		return notificationRepository.save(notification);
	}
}
