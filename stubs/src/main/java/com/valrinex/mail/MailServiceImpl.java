/*
 * Stand-in for the maker's mail library (com.valrinex.mail), which no registry serves: only the
 * members this program calls. Templates are rendered with Apache Velocity, mails are built and
 * sent with JavaMail.
 */
package com.valrinex.mail;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends over SMTP with JavaMail. The session takes the JVM's mail.* system properties first (for
 * example -Dmail.smtp.ssl.trust=127.0.0.1 to accept a loopback server's own certificate), then
 * the settings of the configuration, then the extra properties given.
 */
public class MailServiceImpl implements MailService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MailServiceImpl.class);
    private static final String TIMEOUT_MS = "30000";

    private final MailServiceConfig mConfig;
    private final Properties mExtraProperties;

    /**
     * @param pConfig server, login and connection security
     * @param pExtraProperties further JavaMail session properties, or null
     */
    public MailServiceImpl(final MailServiceConfig pConfig, final Properties pExtraProperties) {
        mConfig = pConfig;
        mExtraProperties = pExtraProperties;
    }

    Session createSession() {
        final Properties props = new Properties();
        for (final String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("mail.")) {
                props.setProperty(name, System.getProperty(name));
            }
        }
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", mConfig.getHost());
        props.setProperty("mail.smtp.port", String.valueOf(mConfig.getPort()));
        props.putIfAbsent("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.putIfAbsent("mail.smtp.timeout", TIMEOUT_MS);
        props.putIfAbsent("mail.smtp.writetimeout", TIMEOUT_MS);
        props.setProperty("mail.smtp.auth", String.valueOf(mConfig.getUser() != null));
        if (mConfig.getConnectionType() == MailServiceConfig.ConnectionType.TLS__REQUIRED) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.starttls.required", "true");
            props.putIfAbsent("mail.smtp.ssl.checkserveridentity", "true");
        }
        if (mExtraProperties != null) {
            props.putAll(mExtraProperties);
        }
        return Session.getInstance(props);
    }

    @Override
    public void send(final MimeMessage pMessage) throws MessagingException {
        final Session session = createSession();
        pMessage.saveChanges();
        LOGGER.debug("Sending mail \"{}\" through {}", pMessage.getSubject(), mConfig);
        final Transport transport = session.getTransport("smtp");
        try {
            transport.connect(mConfig.getHost(), mConfig.getPort(), mConfig.getUser(), mConfig.getPassword());
            transport.sendMessage(pMessage, pMessage.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
