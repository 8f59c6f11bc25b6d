/*
 * Stand-in for the maker's mail library (com.valrinex.mail), which no registry serves: only the
 * members this program calls. Templates are rendered with Apache Velocity, mails are built and
 * sent with JavaMail.
 */
package com.valrinex.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** Sends mails. */
public interface MailService {
    /**
     * Sends the message to all its recipients.
     *
     * @throws javax.mail.AuthenticationFailedException when the server refuses the login
     * @throws MessagingException when the message cannot be sent
     */
    void send(MimeMessage pMessage) throws MessagingException;
}
