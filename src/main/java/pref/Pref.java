package pref;

import java.util.HashSet;

import mail.MailConf;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

/**
 * Helper class for classifying preference properties (mail, network, transfer...)
 */
public final class Pref
{
    /**
     * Dummy user preferences used to describe the bean properties.
     */
    private static final UserPref DUMMY_USER_PREF;

    /**
     * Static class logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Pref.class);

    /**
     * Mail property keys
     */
    private static final String[] MAIL_PROPS =
    {
        "authPass",
        "authPassId",
        "authPassEncrypted",
        "authType",
        "authUser",
        "connType",
        "enabled",
        "fromAddress",
        "fromName",
        "host",
        "port",
        "replyTo",
        "sendForHF"
    };

    /**
     * Mail property keys as a hash
     */
    private static final HashSet < String > MAIL_PROPS_HASH =
        new HashSet < String >();

    /**
     * Network property keys
     */
    private static final String[] NETWORK_PROPS =
    {
        "enabled",
        "host",
        "id",
        "pass",
        "passwordId",
        "port",
        "secure",
        "type",
        "username"
    };

    /**
     * Network property keys as a hash
     */
    private static final HashSet < String > NETWORK_PROPS_HASH =
        new HashSet < String >();

    /**
     * Transfer property keys
     */
    private static final String[] XFER_PROPS =
    {
        "concurrentDownCap",
        "concurrentUpCap",
        "defaultTargetDown",
        "defaultTargetDownUnit",
        "defaultTargetUp",
        "defaultTargetUpUnit",
        "downLimit",
        "downLimitEnabled",
        "downLimitKbps",
        "downLimitUnit",
        "upLimit",
        "upLimitEnabled",
        "upLimitKbps",
        "upLimitUnit"
    };

    /**
     * Transfer property keys as a hash
     */
    private static final HashSet < String > XFER_PROPS_HASH =
        new HashSet < String >();

    /**
     * Static class initializer.
     */
    static
    {
        // Used only as BeanUtils.describe input below, so the property names of a mail
        // configuration and of both proxy types can be listed.
        Proxy dnat = new Proxy(Proxy.Type.DNAT);
        Proxy http = new Proxy(Proxy.Type.HTTP);
        MailConf mail = new MailConf();

        DUMMY_USER_PREF = new UserPref(dnat, http, mail);
    }

    /**
     * @param property
     * <br>Callers should check that {@code property} is not null before
     * calling this method.
     * @return true if the provided property is a BeanUtils mail
     * property, false otherwise
     */
    public static boolean isMailProp(
        final String property)
    {
        // Filled lazily on the first call. If describe throws, the set stays empty, this call
        // returns false and the next call tries again.
        if (MAIL_PROPS_HASH.size() == 0)
        {
            try
            {
                // Keys come from the readable bean properties of MailConf as found at runtime.
                MAIL_PROPS_HASH.addAll(
                    BeanUtils.describe(DUMMY_USER_PREF.getMailConf()).keySet());
            }
            catch (Exception e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }

        // A null property yields false here rather than throwing.
        return MAIL_PROPS_HASH.contains(property);
    }

    /**
     * @param property
     * <br>Callers should check that {@code property} is not null before
     * calling this method.
     * @return true if the provided property is a BeanUtils proxy
     * property, false otherwise
     */
    public static boolean isNetworkProp(
        final String property)
    {
        if (NETWORK_PROPS_HASH.size() == 0)
        {
            try
            {
                // The set is the union of the DNAT and HTTP proxy properties. If the HTTP describe
                // fails after the DNAT one succeeded, the set keeps only the DNAT keys and, being
                // non-empty, is never refilled.
                NETWORK_PROPS_HASH.addAll(
                    BeanUtils.describe(DUMMY_USER_PREF.getDnatProxy()).keySet());
                NETWORK_PROPS_HASH.addAll(
                    BeanUtils.describe(DUMMY_USER_PREF.getHttpProxy()).keySet());
            }
            catch (Exception e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }

        return NETWORK_PROPS_HASH.contains(property);
    }

    /**
     * @param property
     * <br>Callers should check that {@code property} is not null before
     * calling this method.
     * @return true if the provided property is a transfer
     * property, false otherwise
     */
    public static boolean isXferProp(
        final String property)
    {
        // Built from the fixed XFER_PROPS list, so unlike the other checks this one cannot fail.
        if (XFER_PROPS_HASH.size() == 0)
        {
            for (String prop : XFER_PROPS)
            {
                XFER_PROPS_HASH.add(prop);
            }
        }

        return XFER_PROPS_HASH.contains(property);
    }

    /**
     * Checks if the provided property is a password property.
     * @param property
     * <br>Callers should check that {@code property} is not null before
     * calling this method.
     * @return true if the provided property is a password
     * property, false otherwise (null not accepted)
     */
    public static boolean isPassword(
        final String property)
    {
        // Only these two exact names count: authPass from the mail keys and pass from the network
        // keys. Related keys such as authPassEncrypted or passwordId do not. A null property
        // throws NullPointerException here.
        if (property.equals("authPass"))
        {
            return true;
        }
        else if (property.equals("pass"))
        {
            return true;
        }

        return false;
    }
}
