/*
 * Stand-in for the maker's mail library (com.valrinex.mail), which no registry serves: only the
 * members this program calls. Templates are rendered with Apache Velocity, mails are built and
 * sent with JavaMail.
 */
package com.valrinex.mail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valrinex.mail.renderers.VTRenderable;

/**
 * Builds mails and renders their templates. Templates are Velocity templates (.vsl); they see the
 * renderable's variables, the renderable itself as $notification and its event count as
 * $eventCount.
 */
public final class Helper {
    private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);
    private static final Pattern IMG_SRC = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final String CID = "cid:";
    private static VelocityEngine sEngine;

    private Helper() {
    }

    private static synchronized VelocityEngine engine() {
        if (sEngine == null) {
            final VelocityEngine engine = new VelocityEngine();
            engine.init();
            sEngine = engine;
        }
        return sEngine;
    }

    private static Charset charset(final String pCharset) {
        return pCharset == null ? StandardCharsets.UTF_8 : Charset.forName(pCharset);
    }

    // ---------------------------------------------------------------- rendering

    /** Renders the template text for the object. */
    public static String renderSimpleText(final VTRenderable pRenderable, final String pTemplate) {
        final VelocityContext context = new VelocityContext();
        if (pRenderable != null) {
            for (final Map.Entry<String, Object> e : pRenderable.getTemplateVariables().entrySet()) {
                context.put(e.getKey(), e.getValue());
            }
            context.put("notification", pRenderable);
            context.put("eventCount", pRenderable.getEventCount());
        }
        final StringWriter out = new StringWriter();
        engine().evaluate(context, out, "template", pTemplate);
        return out.toString();
    }

    /**
     * Renders the template file for the object.
     *
     * @param pCharset encoding of the template file, null for UTF-8
     */
    public static String render2Text(final String pCharset, final VTRenderable pRenderable, final String pTemplatePath)
            throws IOException {
        return renderSimpleText(pRenderable, new String(Files.readAllBytes(new File(pTemplatePath).toPath()), charset(pCharset)));
    }

    /**
     * Renders the HTML and text templates for the object into the mail's HTML and text bodies (as
     * made by {@link #createHtmlAndTextMail} or {@link #createHtmlMail}).
     *
     * @param pCharset encoding of the template files and bodies, null for UTF-8
     */
    public static void renderNotification(final MimeMessage pMail, final VTRenderable pRenderable, final String pHtmlTemplatePath,
            final String pTextTemplatePath, final String pCharset) throws IOException, MessagingException {
        final String charset = charset(pCharset).name();
        final String html = pHtmlTemplatePath == null ? null : render2Text(pCharset, pRenderable, pHtmlTemplatePath);
        final String text = pTextTemplatePath == null ? null : render2Text(pCharset, pRenderable, pTextTemplatePath);
        final Object content = pMail.getContent();
        if (content instanceof Multipart) {
            fillBodies((Multipart) content, html, text, charset);
            pMail.setContent((Multipart) content);
        } else if (isType(pMail, "text/html") && html != null) {
            pMail.setText(html, charset, "html");
        } else if (text != null) {
            pMail.setText(text, charset);
        }
        pMail.saveChanges();
    }

    private static void fillBodies(final Multipart pMultipart, final String pHtml, final String pText, final String pCharset)
            throws IOException, MessagingException {
        for (int i = 0; i < pMultipart.getCount(); i++) {
            final BodyPart part = pMultipart.getBodyPart(i);
            final Object content = part.getContent();
            if (content instanceof Multipart) {
                fillBodies((Multipart) content, pHtml, pText, pCharset);
                ((MimeBodyPart) part).setContent((Multipart) content);
            } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                continue;
            } else if (isType(part, "text/html") && pHtml != null) {
                ((MimeBodyPart) part).setText(pHtml, pCharset, "html");
            } else if (isType(part, "text/plain") && pText != null) {
                ((MimeBodyPart) part).setText(pText, pCharset);
            }
        }
    }

    /** The part's type as its content says (its headers are only set when the mail is saved). */
    private static boolean isType(final Part pPart, final String pType) throws MessagingException {
        try {
            return new ContentType(pPart.getDataHandler().getContentType()).match(pType);
        } catch (final ParseException e) {
            return false;
        }
    }

    /**
     * The images the HTML template shows from its own folder: each &lt;img src="cid:NAME"&gt; gives
     * the file "cid:NAME" in the template's folder (the caller strips the prefix). References to
     * files that do not exist are left out.
     */
    public static File[] retrieveFileImageRefs(final File pHtmlTemplate) throws IOException {
        final String html = new String(Files.readAllBytes(pHtmlTemplate.toPath()), StandardCharsets.UTF_8);
        final File dir = pHtmlTemplate.getAbsoluteFile().getParentFile();
        final Set<String> names = new LinkedHashSet<String>();
        final Matcher m = IMG_SRC.matcher(html);
        while (m.find()) {
            final String src = m.group(1).trim();
            if (src.regionMatches(true, 0, CID, 0, CID.length()) && src.length() > CID.length()) {
                names.add(CID + src.substring(CID.length()));
            }
        }
        final List<File> result = new ArrayList<File>();
        for (final String name : names) {
            if (new File(dir, name.substring(CID.length())).isFile()) {
                result.add(new File(dir, name));
            } else {
                LOGGER.warn("Image {} of template {} not found", name, pHtmlTemplate);
            }
        }
        return result.toArray(new File[result.size()]);
    }

    // ---------------------------------------------------------------- building

    /**
     * An HTML mail.
     *
     * @param pImagePaths files shown inline, or null
     * @param pImageCids their content ids (what the HTML names as cid:...), same order
     */
    public static MimeMessage createHtmlMail(final String pFrom, final String[] pTo, final String pSubject, final String pHtml,
            final String[] pImagePaths, final String[] pImageCids) throws MessagingException, IOException {
        final MimeMessage mail = createMail(pFrom, pTo, null, null, pSubject, null);
        if (pImagePaths == null || pImagePaths.length == 0) {
            mail.setText(pHtml == null ? "" : pHtml, StandardCharsets.UTF_8.name(), "html");
        } else {
            mail.setContent(related(pHtml, pImagePaths, pImageCids, StandardCharsets.UTF_8.name()));
        }
        return mail;
    }

    /**
     * A mail with an HTML body and a text alternative.
     *
     * @param pCc copy recipients, or null
     * @param pBcc blind copy recipients, or null
     * @param pImagePaths files shown inline in the HTML body, or null
     * @param pImageCids their content ids (what the HTML names as cid:...), same order
     * @param pCharset encoding of subject and bodies, null for UTF-8
     */
    public static MimeMessage createHtmlAndTextMail(final String pFrom, final String[] pTo, final String[] pCc, final String[] pBcc,
            final String pSubject, final String pHtml, final String pText, final String[] pImagePaths, final String[] pImageCids,
            final String pCharset) throws MessagingException, IOException {
        final String charset = charset(pCharset).name();
        final MimeMessage mail = createMail(pFrom, pTo, pCc, pBcc, pSubject, charset);
        final MimeMultipart alternative = new MimeMultipart("alternative");
        final MimeBodyPart text = new MimeBodyPart();
        text.setText(pText == null ? "" : pText, charset);
        alternative.addBodyPart(text);
        final MimeBodyPart html = new MimeBodyPart();
        if (pImagePaths == null || pImagePaths.length == 0) {
            html.setText(pHtml == null ? "" : pHtml, charset, "html");
        } else {
            html.setContent(related(pHtml, pImagePaths, pImageCids, charset));
        }
        alternative.addBodyPart(html);
        mail.setContent(alternative);
        return mail;
    }

    private static MimeMessage createMail(final String pFrom, final String[] pTo, final String[] pCc, final String[] pBcc,
            final String pSubject, final String pCharset) throws MessagingException {
        final MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        if (pFrom != null) {
            mail.setFrom(new InternetAddress(pFrom.trim()));
        }
        addRecipients(mail, Message.RecipientType.TO, pTo);
        addRecipients(mail, Message.RecipientType.CC, pCc);
        addRecipients(mail, Message.RecipientType.BCC, pBcc);
        mail.setSubject(pSubject, pCharset == null ? StandardCharsets.UTF_8.name() : pCharset);
        mail.setSentDate(new java.util.Date());
        return mail;
    }

    private static void addRecipients(final MimeMessage pMail, final Message.RecipientType pType, final String[] pAddresses)
            throws MessagingException {
        if (pAddresses != null) {
            for (final String address : pAddresses) {
                if (address != null && !address.trim().isEmpty()) {
                    pMail.addRecipients(pType, InternetAddress.parse(address.trim()));
                }
            }
        }
    }

    private static MimeMultipart related(final String pHtml, final String[] pImagePaths, final String[] pImageCids,
            final String pCharset) throws MessagingException, IOException {
        final MimeMultipart related = new MimeMultipart("related");
        final MimeBodyPart html = new MimeBodyPart();
        html.setText(pHtml == null ? "" : pHtml, pCharset, "html");
        related.addBodyPart(html);
        for (int i = 0; i < pImagePaths.length; i++) {
            final MimeBodyPart image = new MimeBodyPart();
            image.attachFile(pImagePaths[i]);
            final String cid = pImageCids != null && i < pImageCids.length ? pImageCids[i] : new File(pImagePaths[i]).getName();
            image.setContentID("<" + cid + ">");
            image.setDisposition(Part.INLINE);
            related.addBodyPart(image);
        }
        return related;
    }
}
