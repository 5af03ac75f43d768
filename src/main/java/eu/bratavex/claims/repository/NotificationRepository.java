/*
 * Looks up notification settings by openaireId, by user mail, or by the notify flag.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Notification;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationRepository extends JpaRepository<Notification, Integer> {
    /**
     * Returns null when no row matches, and expects at most one row for each id and mail pair.
     */
    Notification findByOpenaireIdAndUserMail(String openaireId, String userMail);

    List<Notification> findByUserMail(String usermail);

    List<Notification> findByOpenaireId(String openaireId);

    /**
     * Returns every row whose notify flag equals the argument.
     */
    List<Notification> findByNotify(Boolean notify);

}
