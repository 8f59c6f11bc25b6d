package mail;

import com.valrinex.mail.renderers.VTRenderable;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a transfer message that will be sent through e-mail.
 */
public class XferNotification implements VTRenderable {
    /** All transfer events. */
    private final XferEvent[] events;

    /** Subject of the e-mail. */
    private final String subject;

    /** Template containing the body of the e-mail. */
    private final Template template;

    private final String[] to;

    /**
     * Constructs an XferNotification object.
     *
     * @param events transfer events
     * @param to array of recipients
     * @param subject message subject
     * @param template message body
     */
    public XferNotification(XferEvent[] events, String[] to, String subject, Template template) {
        // At least one event is required, so getEventCount is never 0. The recipients, subject and
        // template are not checked and may be null.
        if (events == null || events.length == 0) {
            throw new IllegalArgumentException("Null or empty XferEvent array not allowed.");
        }
        // The array is kept as given, so later changes to it by the caller show through.
        this.events = events;
        this.subject = subject;
        this.to = to;
        this.template = template;
    }

    /**
     * Returns the number of the events.
     * @see VTRenderable#getEventCount()
     */
    @Override
    public int getEventCount() {
        return events.length;
    }

    /** Return all the transfer events managed by this notification. */
    public XferEvent[] getEvents() {
        return events;
    }

    /** Returns the subject of the transfer notification. */
    public String getSubject() {
        return subject;
    }

    /** Returns the template containing the body of the notification. */
    public Template getTemplate() {
        return template;
    }

    /** Returns the recipients of this notification. */
    public String[] getTo() {
        return to;
    }

    /**
     * Allow to relate a variable of the template with this object.
     * @see VTRenderable#getTemplateVariables()
     */
    @Override
    public Map<String, Object> getTemplateVariables() {
        // A new map and a new MailMessages are built on each call; only "messages" is exposed
        // here.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("messages", new MailMessages());
        return result;
    }

    /**
     * Renders a template for a single event, exposed as "event" next to "messages"; the event
     * count is fixed at 1.
     */
    static class RenderableSubject implements VTRenderable {
        private final XferEvent mEvent;

        RenderableSubject(XferEvent pEvent) {
            mEvent = pEvent;
        }

        @Override
        public int getEventCount() {
            return 1;
        }

        @Override
        public Map<String, Object> getTemplateVariables() {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("messages", new MailMessages());
            result.put("event", mEvent);
            return result;
        }
    }
}
