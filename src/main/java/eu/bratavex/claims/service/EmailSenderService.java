/*
 * Spring service bean with no fields or methods.
 */
package eu.bratavex.claims.service;

import org.springframework.stereotype.Service;

@Service
public class EmailSenderService {

}
