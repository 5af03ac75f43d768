package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Notification;
import eu.bratavex.claims.repository.NotificationRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Users' notification preferences, at most one per user and community.
 */
@Service
public class NotificationService {

    @Autowired
    private NotificationRepository notificationRepository;

    public Notification getNotificationByMailAndCommunity(String mail, String communityId) {
        return notificationRepository.findByOpenaireIdAndUserMail(communityId, mail);
    }

    /**
     * Updates the user's row for the community, keeping its id, or inserts a new one.
     */
    public Notification saveNotification(Notification notification) {
        Notification existing = notificationRepository.findByOpenaireIdAndUserMail(notification.getOpenaireId(), notification.getUserMail());
        notification.setId(existing != null ? existing.getId() : null);
        return notificationRepository.save(notification);
    }
}
