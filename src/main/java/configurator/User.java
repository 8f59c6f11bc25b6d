/*
 * Bindable bean for a user account that keeps a name, a domain, their combined form, a login and a
 * shell warning; every setter fires a property change through Model. Constructors either split a
 * combined "domain\name" string or combine separate parts, then compute the warning by asking the
 * Configurator about the user's shell. updateFromNameAndDomainProperties and updateWarningMsg redo
 * these steps after edits. Ordering, equality and hashing all use the case-insensitive collator on
 * the combined string.
 */
package configurator;

import solrafen.frameworks.asconfigurator.Asconfigurator;

import com.jgoodies.binding.beans.Model;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pseudo bean class representing a user.
 *
 */
public class User extends Model implements Comparable<User> {
  private static final Logger LOGGER = LoggerFactory.getLogger(User.class);
  
  public static final String PROPERTY_DOMAIN = "domain";
  public static final String PROPERTY_LOGIN = "login";
  public static final String PROPERTY_NAME = "name";
  public static final String PROPERTY_NAME_AND_DOMAIN = "nameAndDomain";
  public static final String PROPERTY_WARNING_MSG = "warningMsg";
  private static final long serialVersionUID = -8574677984500810484L;

  /**
   * A blank domain leaves the name alone: ("bob", "CORP") gives "CORP\bob", and ("bob", " ") gives
   * "bob".
   */
  public static String combineNameAndDomain(String pName, String pDomain) {
    if (StringUtils.isBlank(pDomain)) {
      return pName;
    }
    return pDomain + "\\" + pName;
  }

  /**
   * Returns {name, domain}. Off Windows, the whole string is the name and the domain is null. On
   * Windows, "CORP\\bob" collapses to "CORP\bob" and yields {"bob", "CORP"}, while "bob" yields
   * {"bob", null}; three or more parts log a warning and return the first two parts in the order
   * they appear.
   */
  public static String[] splitNameAndDomain(final String pNameAndDomain) {
    String[] tokens;
    if (!SystemUtils.IS_OS_WINDOWS) {
      tokens = new String[] {pNameAndDomain, null};
    } else {
      // Collapse repeated backslashes before splitting
      String normalized = pNameAndDomain.replaceAll("\\\\+", "\\\\");
      String[] split = normalized.split("\\\\");
      switch (split.length) {
        case 1:
          tokens = new String[] {split[0], null};
          break;
        case 2:
          tokens = new String[] {split[1], split[0]};
          break;
        default:
          LOGGER.warn("Unexpected argument format for user and domain: " + pNameAndDomain);
          tokens = new String[] {split[0], split[1]};
      }
    }
    return tokens;
  }

  private final Configurator mConfigurator;
  private String mDomain;
  private String mLogin;
  private String mName;
  private String mNameAndDomain;

  private String mWarningMsg;

  public User() {
    // Chains to the three-argument constructor with an empty login.
    this(new Configurator(), "solrafen", "");
  }

  /**
   * Leaves all properties and the warning null.
   */
  public User(Configurator pConfigurator) {
    mConfigurator = pConfigurator;
  }

  public User(Configurator pConfigurator, String pNameAndDomain, String pLogin) {
    super();
    mConfigurator = pConfigurator;
    setNameAndDomain(pNameAndDomain);
    // The login is taken as given here, unlike in the four-argument form.
    String nameAndDomain[] = splitNameAndDomain(pNameAndDomain);
    setName(nameAndDomain[0]);
    setDomain(nameAndDomain[1]);
    setLogin(pLogin);
    try {
      // A failed shell query stores the exception's message as the warning instead of propagating
      // it.
      mWarningMsg = checkShell();
    } catch (ConfiguratorException ex) {
      mWarningMsg = ex.getLocalizedMessage();
    }
  }

  public User(Configurator pConfigurator, String pName, String pDomain, String pLogin) {
    mConfigurator = pConfigurator;
    setName(pName);
    setDomain(pDomain);
    setLogin(pLogin);
    setNameAndDomain(User.combineNameAndDomain(pName, pDomain));
    // A null login is derived: the combined form when the configurator requires domain login
    // format, otherwise the plain name.
    if (mLogin == null) {
      setLogin(mConfigurator.isRequireDomainLoginFormat() ? mNameAndDomain : mName);
    }
    try {
      mWarningMsg = checkShell();
    } catch (ConfiguratorException ex) {
      mWarningMsg = ex.getLocalizedMessage();
    }
  }

  /**
   * Windows users are not checked and get null. Otherwise, a null map from checkUserShells becomes
   * a ConfiguratorException carrying the configurator's last error, and an empty map means no
   * problem. If the map has entries, the message is built for the first status it yields, keyed by
   * "User.shell-problem." plus that status.
   */
  public String checkShell() throws ConfiguratorException {
    if (SystemUtils.IS_OS_WINDOWS) {
      return null;
    }
    HashMap<String, Asconfigurator.as_user_shell_status> result = mConfigurator.checkUserShells(mName);
    if (result == null) {
      throw new ConfiguratorException(mConfigurator.getLastError());
    }
    for (Asconfigurator.as_user_shell_status problem : result.values()) {
      return Messages.getMessage("User.shell-problem."+problem, getName());
    }
    return null;
  }

  /**
   * Compares the combined name and domain case-insensitively, so "CORP\Bob" and "corp\bob" compare
   * equal.
   */
  public int compareTo(User pUser) {
    return solrafen.frameworks.util.StringUtils.getCaseInsensitiveCollator().compare(getNameAndDomain(), pUser.getNameAndDomain());
  }

  @Override
  public boolean equals(Object pObj) {
    if (pObj instanceof User) {
      return compareTo((User)pObj) == 0;
    }
    return super.equals(pObj);
  }

  @Override
  public int hashCode() {
    String nameAndDomain = getNameAndDomain();
    if (nameAndDomain == null) {
      return 0;
    }
    // Hashes the collation key, so users equal under compareTo get equal hashes; a null combined
    // form hashes to 0.
    return solrafen.frameworks.util.StringUtils.getCaseInsensitiveCollator().getCollationKey(nameAndDomain).hashCode();
  }

  public String getDomain() {
    return mDomain;
  }

  public String getLogin() {
    return mLogin;
  }

  public String getName() {
    return mName;
  }

  public String getNameAndDomain() {
    return mNameAndDomain;
  }

  public String getWarningMsg() {
    return mWarningMsg;
  }

  public void setDomain(String pDomain) {
    String oldValue = mDomain;
    mDomain = pDomain == null ? null : pDomain.trim();
    firePropertyChange(PROPERTY_DOMAIN, oldValue, mDomain);
  }

  public void setLogin(String pLogin) {
    String oldValue = mLogin;
    mLogin = pLogin == null ? null : pLogin.trim();
    firePropertyChange(PROPERTY_LOGIN, oldValue, mLogin);
  }

  public void setName(String pName) {
    String oldValue = mName;
    mName = pName == null ? null : pName.trim();
    firePropertyChange(PROPERTY_NAME, oldValue, mName);
  }

  public void setNameAndDomain(String pNameAndDomain) {
    String oldValue = mNameAndDomain;
    mNameAndDomain = pNameAndDomain == null ? null : pNameAndDomain.trim();
    firePropertyChange(PROPERTY_NAME_AND_DOMAIN, oldValue, mNameAndDomain);
  }

  public void setWarningMsg(String pWarningMsg) {
    String oldValue = mWarningMsg;
    // Stored untrimmed, unlike the other properties.
    mWarningMsg = pWarningMsg;
    firePropertyChange(PROPERTY_WARNING_MSG, oldValue, pWarningMsg);
  }

  @Override
  public String toString() {
    return getNameAndDomain();
  }

  /**
   * Call after editing the name or domain; the combined form is rebuilt first because the login
   * may copy it.
   */
  public void updateFromNameAndDomainProperties() {
    setNameAndDomain(combineNameAndDomain(getName(), getDomain()));
    setLogin(mConfigurator.isRequireDomainLoginFormat() ? getNameAndDomain() : getName());
  }

  public void updateWarningMsg() {
    String msg;
    try {
      msg = checkShell();
    } catch (ConfiguratorException ex) {
      msg = ex.getLocalizedMessage();
    }
    setWarningMsg(msg);
  }

}
