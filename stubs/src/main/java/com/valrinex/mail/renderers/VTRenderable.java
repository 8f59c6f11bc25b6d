/*
 * Stand-in for the maker's mail library (com.valrinex.mail), which no registry serves: only the
 * members this program calls. Templates are rendered with Apache Velocity, mails are built and
 * sent with JavaMail.
 */
package com.valrinex.mail.renderers;

import java.util.Map;

/**
 * An object a mail template is rendered for. The template sees its variables by name, the object
 * itself as $notification and the number of its events as $eventCount.
 */
public interface VTRenderable {
    /** The number of events the object carries. */
    int getEventCount();

    /** Variables the template can use, by name. */
    Map<String, Object> getTemplateVariables();
}
