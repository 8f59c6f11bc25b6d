package mail;

import java.util.Locale;

/**
 * Instance getters over the static Messages lookups; apart from the generic ones, each maps to one
 * fixed key under mail.template.
 */
public class MailMessages
{

    /**
     * Gets a message with parameters.
     *
     * @param pKey
     *            Message key.
     * @param pArgs
     *            Parameters.
     * @return The localized message.
     */
    public String getMessage (final String pKey, final Object... pArgs)
    {
        // pArgs are passed on unchanged as the message arguments.
        return Messages.getResources ().getMessage (pKey, pArgs);
    }

    /**
     * Gets a message.
     *
     * @param pKey
     *            Message key.
     * @return The localized message.
     */
    public String getString (final String pKey)
    {
        return Messages.getResources ().getString (pKey);
    }

    /**
     * Gets current used language.
     *
     * @return The language code of the default locale.
     */
    public String getLanguage ()
    {
        // Read from the JVM default locale on every call, so a later Locale.setDefault changes the
        // result; it is not taken from the Messages resources.
        return Locale.getDefault ().getLanguage ();
    }

    /**
     * Gets the date and time format used to generate iso dates.
     *
     * @return The localized message.
     */
    public String getIsoDateTimeFormat ()
    {
        // The pattern text comes from the resources, so each locale can supply its own.
        return Messages.getString ("mail.template.isoDateTimeFormat");
    }

    /**
     * Gets the title of the email.
     *
     * @return The localized message.
     */
    public String getMailTitle ()
    {
        return Messages.getString ("mail.template.title");
    }

    /**
     * Gets the title for a transfer state.
     *
     * @param pStatus
     *            Transfer status.
     * @return The localized message.
     */
    public String getTransferStateTitle (final String pStatus)
    {
        // pStatus is the single argument of the title message.
        return Messages.getMessage("mail.template.transfer.state.title", pStatus);
    }

    /**
     * Gets the label of a transfer.
     *
     * @return The localized message.
     */
    public String getTransferLabel ()
    {
        return Messages.getString ("mail.template.transfer.label");
    }

    /**
     * Gets the label of a user.
     *
     * @return The localized message.
     */
    public String getUserLabel ()
    {
        return Messages.getString ("mail.template.user.label");
    }

    /**
     * Gets the text naming a user and the host the user comes from.
     *
     * @param pUser
     *            User name.
     * @param pHost
     *            Host name.
     * @return The localized message.
     */
    public String getUserFrom (final String pUser, final String pHost)
    {
        // pUser and pHost are the message arguments, in that order.
        return Messages.getMessage("mail.template.user.from", pUser, pHost);
    }

    /**
     * Gets the label of a description.
     *
     * @return The localized message.
     */
    public String getDescriptionLabel ()
    {
        return Messages.getString ("mail.template.description.label");
    }

    /**
     * Gets the label of a "started at" date.
     *
     * @return The localized message.
     */
    public String getStartedAtLabel ()
    {
        return Messages.getString ("mail.template.startedAt.label");
    }

    /**
     * Gets the label of a "ended at" date.
     *
     * @return The localized message.
     */
    public String getEndedAtLabel ()
    {
        return Messages.getString ("mail.template.endedAt.label");
    }

    /**
     * Gets the label of a comment.
     *
     * @return The localized message.
     */
    public String getCommentLabel ()
    {
        return Messages.getString ("mail.template.comment.label");
    }

    /**
     * Gets the label of the source of a transfer.
     *
     * @return The localized message.
     */
    public String getSourceLabel ()
    {
        return Messages.getString ("mail.template.source.label");
    }

    /**
     * Gets the label of the destination of a transfer.
     *
     * @return The localized message.
     */
    public String getDestinationLabel ()
    {
        return Messages.getString ("mail.template.destination.label");
    }

    /**
     * Gets the label of the source size of a transfer.
     *
     * @return The localized message.
     */
    public String getSourceSizeLabel ()
    {
        return Messages.getString ("mail.template.source.size.label");
    }

    /**
     * Gets the label of the destination size of a transfer.
     *
     * @return The localized message.
     */
    public String getDestinationSizeLabel ()
    {
        return Messages.getString ("mail.template.destination.size.label");
    }

    /**
     * Gets the label of the transferred size of a transfer.
     *
     * @return The localized message.
     */
    public String getTransferredSizeLabel ()
    {
        return Messages.getString ("mail.template.transferred.size.label");
    }

    /**
     * Gets the label of the average speed of a transfer.
     *
     * @return The localized message.
     */
    public String getAverageSpeedLabel ()
    {
        return Messages.getString ("mail.template.averageSpeed.label");
    }

    /**
     * Gets the label of the number of source files of a transfer.
     *
     * @return The localized message.
     */
    public String getSourceFilesCountLabel ()
    {
        return Messages.getString ("mail.template.source.files.count.label");
    }

    /**
     * Gets the label of the number of completed files of a transfer.
     *
     * @return The localized message.
     */
    public String getCompletedFilesCountLabel ()
    {
        return Messages.getString ("mail.template.completed.files.count.label");
    }

    /**
     * Gets the label of the number of failed files of a transfer.
     *
     * @return The localized message.
     */
    public String getFailedFilesCountLabel ()
    {
        return Messages.getString ("mail.template.failed.files.count.label");
    }

    /**
     * Gets the label of the number of skipped files of a transfer.
     *
     * @return The localized message.
     */
    public String getSkippedFilesCountLabel ()
    {
        return Messages.getString ("mail.template.skipped.files.count.label");
    }

    /**
     * Gets the label of files.
     *
     * @return The localized message.
     */
    public String getFilesLabel ()
    {
        return Messages.getString ("mail.template.files.label");
    }

    /**
     * Gets the label of the first files affected by the event.
     *
     * @return The localized message.
     */
    public String getFirstFilesLabel ()
    {
        return Messages.getString ("mail.template.first.files.label");
    }

    /**
     * Gets the label of the footer of a transfer notification email.
     *
     * @return The localized message.
     */
    public String getFooterLabel ()
    {
        return Messages.getString ("mail.template.footer.label");
    }
}
