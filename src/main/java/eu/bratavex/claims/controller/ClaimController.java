/*
 * Exposes REST endpoints for claims, bulk record feeding, job tracking and user notification
 * preferences. Bulk claim and feed requests are not processed in the request. Each becomes a Job
 * on an in-memory queue, and the response returns that job as JSON. A single background worker,
 * started in the constructor, takes jobs in order, runs addBulkClaims or feedBulkRecords, and
 * moves them from PENDING to WORKING to COMPLETE or FAILED. Clients poll jobStatus, which searches
 * both the queue and the working or completed list. Reads, deletes and notification calls delegate
 * to the services, with access enforced by PreAuthorize expressions.
 */
package eu.bratavex.claims.controller;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.bratavex.claims.handler.UnAuthorizedException;
import eu.bratavex.claims.model.Claim;
import eu.bratavex.claims.model.ClaimDTO;
import eu.bratavex.claims.model.ClaimToSave;
import eu.bratavex.claims.model.Job;
import eu.bratavex.claims.model.Job.STATUS;
import eu.bratavex.claims.model.Job.TYPE;
import eu.bratavex.claims.model.Notification;
import eu.bratavex.claims.model.PageDTO;
import eu.bratavex.claims.model.ResponseDTO;
import eu.bratavex.claims.service.ClaimService;
import eu.bratavex.claims.service.FeedInGraphService;
import eu.bratavex.claims.service.NotificationService;
import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/claimsService")
public class ClaimController {

    @Autowired
    private ClaimService claimService;

    @Autowired
    private FeedInGraphService feedInGraphService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private NotificationService notificationService;

    private static final Logger logger = LogManager.getLogger(ClaimController.class);

    /**
     * Unbounded queue of submitted jobs. The worker blocks on take() until one arrives.
     */
    private BlockingQueue<Job> jobQueue = new LinkedBlockingQueue<>();

    private ExecutorService executorService;

    /**
     * Holds jobs from the moment the worker accepts them until the cleanup pass drops them. Loops
     * that use an iterator synchronize on the list itself, because the synchronized wrapper guards
     * single calls but not iteration.
     */
    private List<Job> jobWorkingOrCompleted =
            Collections.synchronizedList(new ArrayList<>());


    /**
     * The worker starts while the constructor runs, before field injection. It touches the
     * services only after taking a job, and jobs can only be submitted through the endpoints of
     * the finished bean.
     */
    ClaimController() {
        // Only one task is ever submitted to this pool, so jobs are processed one at a time in
        // submission order.
        executorService = Executors.newFixedThreadPool(10);

        executorService.execute(
                new Runnable() {
                    @Override
                    public void run() {

                        while (true) {
                            try {
                                Job job = jobQueue.take();
                                // Only PENDING jobs are run. A job taken with any other status
                                // goes straight to the cleanup pass.
                                if (job.getStatus() != null && job.getStatus().equals(STATUS.PENDING)) {
                                    job.setStatus(STATUS.WORKING);
                                    // The job is listed before it runs, so jobStatus can still
                                    // find it after take() has removed it from the queue.
                                    synchronized (jobWorkingOrCompleted) {
                                        jobWorkingOrCompleted.add(job);
                                    }
                                    logger.debug("accept job " + job.getId() + " " + job.getCreatedAt());


                                    try {

                                        // A job with a null type, or a type other than CLAIM or
                                        // FEED, is marked COMPLETE without doing any work.
                                        if (job.getType() != null) {
                                            if (job.getType().equals(TYPE.CLAIM)) {
                                                addBulkClaims(job);
                                            } else if (job.getType().equals(TYPE.FEED)) {
                                                feedBulkRecords(job);
                                            }
                                        }

                                        // The status is set by id on every matching list entry.
                                        // The job object itself was added above, so this reaches
                                        // it.
                                        synchronized (jobWorkingOrCompleted) {
                                            for (Job j : jobWorkingOrCompleted) {
                                                if (job.getId().equals(j.getId())) {
                                                    j.setStatus(STATUS.COMPLETE);
                                                }
                                            }
                                        }

                                        logger.debug("complete job " + job.getId());
                                    } catch (Exception e) {
                                        logger.error("Exception working on a job: " + job.getId(), e);
                                        synchronized (jobWorkingOrCompleted) {
                                            for (Job j : jobWorkingOrCompleted) {
                                                if (job.getId().equals(j.getId())) {
                                                    j.setStatus(STATUS.FAILED);
                                                }
                                            }
                                        }
                                        e.printStackTrace();
                                    }


                                }
                                // Runs after every taken job, whatever its status. Walking from
                                // the end keeps the indexes of unvisited entries valid when one is
                                // removed. Entries stay until isOld reports true and they are no
                                // longer PENDING.
                                try {
                                    for (int i = jobWorkingOrCompleted.size() - 1; i >= 0; i--) {
                                        Job j = jobWorkingOrCompleted.get(i);
                                        if (!j.getStatus().equals(STATUS.PENDING) && j.isOld()) {
                                            jobWorkingOrCompleted.remove(j);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error("Error cleaning up old jobs", e);
                                    e.printStackTrace();
                                }

                            } catch (InterruptedException e) {
                                logger.error("Thread interrupted exception", e);
                                Thread.currentThread().interrupt();
                                return;
                            }

                        }

                    }
                }
        );

    }

    /**
     * Runs at bean destruction. Without it, the worker loop would keep its pool thread alive.
     */
    @PreDestroy
    void stopWorker() {
        executorService.shutdownNow();
    }

    @PreAuthorize("isAuthenticated()")
    @GetMapping("jobStatus/{jobId}")
    public String getJobStatus(@PathVariable("jobId") String jobId) {
        Job foundJob = null;
        synchronized (jobWorkingOrCompleted) {
            for (Job job : jobWorkingOrCompleted) {
                if (job.getId().equals(jobId)) {
                    foundJob = job;
                }
            }
        }
        for (Job job : jobQueue) {
            if (job.getId().equals(jobId)) {
                foundJob = job;
            }
        }
        System.out.println(foundJob);
        if (foundJob != null) {
            return composeMessage("success", "200", "Job status is " + foundJob.getStatus(), null, ", \"data\":" + new Gson().toJson(foundJob));
        } else {
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "Job not found");
        }
    }

    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator('claim'))")
    @GetMapping(value = "jobsStatus", produces = "text/html; charset=utf-8")
    public String getJobsStatus() {
        Date d = new Date();
        String s = "Job  completed/ working size:" + jobWorkingOrCompleted.size() + "<br>";
        synchronized (jobWorkingOrCompleted) {
            for (Job job : jobWorkingOrCompleted) {
                s += job.getId() + " Job status: " + job.getStatus() + " " + job.getCreatedAt() + "<br>";
            }
        }
        s += "Job size:" + jobQueue.size() + "<br>";
        s += "remainingCapacity: " + jobQueue.remainingCapacity() + "<br>";

        for (Job job : jobQueue) {
            s += job.getId() + " Job status: " + job.getStatus() + " " + job.getCreatedAt() + "<br>";
        }
        s += "<br>" + d;
        return s;
    }


    //Save new claims
    @PreAuthorize("isAuthenticated()")
    @PostMapping("/claims/bulk")
    public String createBulkClaimsJob(@RequestBody List<ClaimToSave> claimsToSave) {
        Job job = new Job();
        job.setType(TYPE.CLAIM);
        job.setClaimsToSave(claimsToSave);
        job.setUser(authorizationService.getEmail());
        jobQueue.add(job);
        logger.debug("submit job " + job.getId());
        return composeMessage("success", "200", "job submitted!", null, ", \"data\" : " + new Gson().toJson(job));
    }

    /**
     * Runs on the worker thread and inserts each claim separately with the submitting user's
     * email. A non-null id goes into insertedIds, and a null one puts the claim in errorInClaims.
     * A failed claim does not stop the rest.
     */
    private void addBulkClaims(Job job) {
        int code200 = 0;
        int code400 = 0;
        int code500 = 0;

        for (ClaimToSave claimToSave : job.getClaimsToSave()) {
            Integer claimId = claimService.buildAndInsertClaim(claimToSave, job.getUser());
            if (claimId != null) {
                job.getInsertedIds().add(claimId + "");
                code200++;
            } else {
                job.getErrorInClaims().add(claimToSave);
                code400++;
            }
        }
        // code500 stays 0, so the 500 branch matches only an empty claim list (size 0 == 0).
        // Otherwise, three claims with one saved give 200 "ok", and three with none saved give
        // 400.
        if (job.getClaimsToSave().size() == code500) {
            job.setCode(500);
            job.setMessage("Fail to add new claims");
        } else {
            if (code200 > 0) {
                job.setCode(200);
                job.setMessage("ok");
            } else {
                job.setCode(400);
                job.setMessage("claims not saved for some ids");
            }
        }
    }


    //Save new records for specific type
    @PreAuthorize("isAuthenticated()")
    @PostMapping("/feed/bulk")
    public String createBulkRecordsJob(@RequestBody String input) {
        Job job = new Job();
        job.setType(TYPE.FEED);
        job.setInputArray(new JsonParser().parse(input).getAsJsonArray());
        job.setUser(authorizationService.getEmail());
        jobQueue.add(job);
        logger.debug("submit job " + job.getId());
        return composeMessage("success", "200", "job submitted!", null, ", \"data\" : " + new Gson().toJson(job));
    }

    /**
     * Each element must be an object. Its record member is serialized back to a JSON string for
     * feedIndex, and on success its id member is recorded as a string. A non-object element or a
     * missing id throws, which the worker turns into a FAILED job; records fed before it remain
     * fed.
     */
    private void feedBulkRecords(Job job) {
        int code200 = 0;
        int code400 = 0;
        int code500 = 0;

        for (JsonElement je : job.getInputArray()) {
            JsonObject jsonObject = je.getAsJsonObject();
            System.out.println(new Gson().toJson(jsonObject.get("record")));

            Boolean inserted = feedInGraphService.feedIndex(new Gson().toJson(jsonObject.get("record")));
            if (inserted) {
                job.getInsertedIds().add(jsonObject.get("id").getAsString());
                code200++;
            } else {
                code400++;
            }
        }
        // As in addBulkClaims, code500 stays 0, so code 500 is set only for an empty input array.
        // The message text is shared with the claim path.
        if (job.getInputArray().size() == code500) {
            job.setCode(500);
            job.setMessage("Fail to add new claims");
        } else {
            if (code200 > 0) {
                job.setCode(200);
                job.setMessage("ok");
            } else {
                job.setCode(400);
                job.setMessage("some records couldn't be saved");
            }
        }
    }


    //Get all claims with specific filters
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator('claim'))")
    @GetMapping("/claims")
    public PageDTO<ClaimDTO> getAllClaims(@RequestParam(name = "offset", defaultValue = "0") Integer offset,
                                          @RequestParam(name = "limit", defaultValue = "20") Integer limit,
                                          @RequestParam(name = "keyword", defaultValue = "") String keyword,
                                          @RequestParam(name = "orderby", defaultValue = "date") String orderby,
                                          @RequestParam(name = "descending", defaultValue = "true") boolean descending,
                                          @RequestParam(name = "types", defaultValue = "") ArrayList<String> types,
                                          @RequestParam(name = "mine", defaultValue = "false") Boolean mine) {

        // PageRequest.of takes a page index, so offset counts pages of size limit. For example,
        // offset 2 with limit 20 returns items 40 to 59. A negative offset or a limit below 1
        // makes it throw.
        Pageable pageable = PageRequest.of(offset, limit);
        return claimService.getClaims(pageable, mine, authorizationService.getEmail(), types, orderby, descending, keyword);
    }

    //Get user's claims - claims that user has made
    @PreAuthorize("isAuthenticated()")
    @GetMapping("/users/claims")
    public PageDTO<ClaimDTO> getUserClaims(@RequestParam(name = "offset", defaultValue = "0") Integer offset,
                                           @RequestParam(name = "limit", defaultValue = "20") Integer limit,
                                           @RequestParam(name = "keyword", defaultValue = "") String keyword,
                                           @RequestParam(name = "orderby", defaultValue = "date") String orderby,
                                           @RequestParam(name = "descending", defaultValue = "true") boolean descending,
                                           @RequestParam(name = "types", defaultValue = "") ArrayList<String> types) {

        Pageable pageable = PageRequest.of(offset, limit);
        // Same query as getAllClaims, but mine is forced to true with the caller's email.
        return claimService.getClaims(pageable, true, authorizationService.getEmail(), types, orderby, descending, keyword);
    }


    //Get organization's claims
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator('claim'), @AuthorizationService.manager('INSTITUTION',#organizationAlias), @AuthorizationService.curator('INSTITUTION'))")
    @GetMapping("/organizations/{organizationId}/claims/{organizationAlias}")
    public PageDTO<ClaimDTO> getOrganizationClaims(@PathVariable("organizationId") String organizationId, @PathVariable("organizationAlias") String organizationAlias,
                                                   @RequestParam(name = "offset", defaultValue = "0") Integer offset,
                                                   @RequestParam(name = "limit", defaultValue = "20") Integer limit,
                                                   @RequestParam(name = "keyword", defaultValue = "") String keyword,
                                                   @RequestParam(name = "orderby", defaultValue = "date") String orderby,
                                                   @RequestParam(name = "descending", defaultValue = "true") boolean descending,
                                                   @RequestParam(name = "types", defaultValue = "") ArrayList<String> types,
                                                   @RequestParam(name = "mine", defaultValue = "false") Boolean mine) {
        // organizationAlias serves only the manager check in PreAuthorize. The query filters by
        // organizationId under the source type "organization".
        Pageable pageable = PageRequest.of(offset, limit);

        return claimService.getClaimsBySource(pageable, mine, authorizationService.getEmail(), types, orderby, descending, keyword, "organization", organizationId);
    }


    //Get context's claims
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN, @AuthorizationService.curator('claim'), @AuthorizationService.manager('COMMUNITY',#contextId), @AuthorizationService.curator('COMMUNITY'), @AuthorizationService.manager('RI',#contextId), @AuthorizationService.curator('RI'))")
    @GetMapping("/contexts/{contextId}/claims")
    public PageDTO<ClaimDTO> getContextClaims(@PathVariable("contextId") String contextId,
                                              @RequestParam(name = "offset", defaultValue = "0") Integer offset,
                                              @RequestParam(name = "limit", defaultValue = "20") Integer limit,
                                              @RequestParam(name = "keyword", defaultValue = "") String keyword,
                                              @RequestParam(name = "orderby", defaultValue = "date") String orderby,
                                              @RequestParam(name = "descending", defaultValue = "true") boolean descending,
                                              @RequestParam(name = "types", defaultValue = "") ArrayList<String> types,
                                              @RequestParam(name = "mine", defaultValue = "false") Boolean mine) {
        Pageable pageable = PageRequest.of(offset, limit);

        // contextId both authorizes a COMMUNITY or RI manager and selects claims under the source
        // type "context".
        return claimService.getClaimsBySource(pageable, mine, authorizationService.getEmail(), types, orderby, descending, keyword, "context", contextId);
    }


    //Delete claims by claim ids
    @PreAuthorize("isAuthenticated()")
    @DeleteMapping(value = "/claims/bulk")
    public String deleteBulkClaims(
            @RequestParam("claimId") List<String> claimId) {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Integer> deletedIds = new ArrayList<>();
        ArrayList<Integer> notFoundIds = new ArrayList<>();
        if ((claimId == null || claimId.size() == 0) && (ids == null || ids.size() == 0)) {
            return composeMessage("error", "404", "Claim ids cannot be empty.", null, null);
        }
        if (ids == null)
            ids = new ArrayList<>();
        // A non-numeric id throws NumberFormatException here, before any claim is deleted, and the
        // whole request fails.
        for (String id : claimId) {
            ids.add(Integer.parseInt(id));
        }
        logger.debug("Trying to delete claims with ids: " + claimId.toString() + ".");
        // Each id is handled on its own. Ids with no claim, without delete rights, or whose
        // deletion throws all land in notFoundIds, because the UnAuthorizedException raised below
        // is caught by this same try.
        for (Integer id : ids) {
            try {
                Claim claim = claimService.getClaimById(id);
                if (claim != null) {
                    if (claimService.canUserDeleteClaim(claim)) {
                        System.out.println(claim.getClaimedInDashboard());
                        claimService.deleteClaim(claim);
                        deletedIds.add(id);
                    } else {
                        throw new UnAuthorizedException("User " + authorizationService.getEmail() + " has no authority to delete claim " + claim.getId() + " " + claim.getSourceType() + " " + claim.getSourceId() + " " + claim.getClaimedInDashboard());
                    }

                } else {
                    notFoundIds.add(id);
                }
            } catch (Exception e) {
                logger.error("Fail to delete claim with id " + id + ".", e);
                notFoundIds.add(id);
            }
        }

        logger.debug("Successfully deleted " + deletedIds.size() + " from " + claimId.size() + ". Deleted claims with ids: " + deletedIds.toString() + ".");
        // When every id ended in notFoundIds, the 404 error is returned. Otherwise both lists are
        // returned: for ids 5 and 7 with only 5 deleted, the code is 200 with deletedIds [5] and
        // notFoundIds [7].
        if (ids.size() == notFoundIds.size()) {
            return composeMessage("error", "404", "Claim ids cannot be empty.", null, null);
        } else if (claimId.size() == notFoundIds.size()) {
            return composeBulkDeleteMessage("success", "204", deletedIds, notFoundIds);
        } else {
            return composeBulkDeleteMessage("success", "200", deletedIds, notFoundIds);
        }
    }

    //Retrieve specific claim
    @PreAuthorize("isAuthenticated()")
    @GetMapping(value = "/{id}")
    public Claim getClaimById(@PathVariable("id") Integer id) {
        return claimService.getClaimById(id);
    }


    /**
     * Places the two id lists as JSON arrays after the fixed fields, with an empty message.
     */
    private String composeBulkDeleteMessage(String status, String code, List<Integer> deletedIds, List<Integer> notFoundIds) {
        return composeMessage(status, code, "", null, ",\"deletedIds\" : " + new Gson().toJson(deletedIds) + ",\"notFoundIds\" : " + new Gson().toJson(notFoundIds));
    }


    /**
     * Builds the JSON envelope by concatenation. The message is wrapped as two spaces, the text
     * and one space, and description is added only when non-null. data is appended verbatim, so it
     * must begin with a comma. For example, ("error","404","x",null,null) gives { "status" :
     * "error", "code" : "404", "message" : "  x " }.
     */
    private String composeMessage(String status, String code, String message, String description, String data) {
        return "{ \"status\" : \"" + status + "\", \"code\" : \"" + code + "\", \"message\" : \"  " + message + " \"" + (description != null ? ", \"description\" : \"" + description + " \"" : "") + (data != null ? data : "") + " }";
    }


    @PreAuthorize("isAuthenticated()")
    @GetMapping("users/notification")
    public ResponseDTO<Notification> getUserEmailNotificationPreferences(@RequestParam(name = "communityId", required = true) String communityId) {
        String userMail = authorizationService.getEmail();
        List<Notification> notifications = null;
        Notification notification = notificationService.getNotificationByMailAndCommunity(userMail, communityId);
        if (notification != null) {
            notifications = new ArrayList<>();
            notifications.add(notification);
            return new ResponseDTO<>(notifications, "success", "200");
        } else {
            throw new NotFoundException("There are no notifications for " + userMail + " and community " + communityId);
        }

    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/users/notification/save")
    public Boolean saveOrUpdateUserEmailNotificationPreferences(@RequestBody Notification notification) {
        String userMail = authorizationService.getEmail();
        notification.setUserMail(userMail);
        notification.setLastInteractionDate(new Date());
        notificationService.saveNotification(notification);
        return true;
    }

}
