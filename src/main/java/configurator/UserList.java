/*
 * Keeps a local, sorted copy of a Configurator's users and exposes it as a Swing list model for
 * tables and selection models to bind to. Changes go to the Configurator first, through createUser
 * or deleteUser, and reach the local list only when that call succeeds. Adding a user then
 * rebuilds the whole list with loadFromConfigurator. Each rebuild is bracketed by the bound
 * "loading" property, and errors are reported through the bound "lastError" property instead of
 * exceptions. A listener on the Configurator's "convertingLoginFormats" property rebuilds the list
 * when that property becomes false.
 */
package configurator;

import solrafen.frameworks.asconfigurator.NamePair;
import solrafen.frameworks.util.ListUtils;
import solrafen.frameworks.util.StringUtils;
import solrafen.frameworks.util.ValidationUtils;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.common.collect.ArrayListModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.Vector;

import javax.swing.ListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserList extends Model {
  /**
   * Only a new value of false triggers a reload; a true value is ignored, so the list is rebuilt
   * once, after the conversion.
   */
  private class LoginFormatConversionListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent pEvt) {
    	if (!(Boolean) pEvt.getNewValue())
        loadFromConfigurator();
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(UserList.class);
  public static final String PROPERTY_LAST_ERROR = "lastError";
  public static final String PROPERTY_LOADING = "loading";

  private static final long serialVersionUID = -2655643619327867719L;

  private Configurator mConfigurator;
  private String mLastError;
  private boolean mLoading = false;
  private LoginFormatConversionListener mLoginFormatConversionListener = new LoginFormatConversionListener();
  private final ArrayListModel<User> mUsers = new ArrayListModel<>();

  /**
   * Leaves mConfigurator null, so setConfigurator must be called before add, remove or
   * loadFromConfigurator, all of which call into it.
   */
  public UserList() {
  }

  /**
   * Constructor.
   * @param pConfigurator
   */
  public UserList(Configurator pConfigurator) {
    // Going through setConfigurator registers the conversion listener and performs the first load.
    setConfigurator(pConfigurator);
  }

  /**
   * Adds the user to the Configurator.
   * @param pUser
   */
  public int add(User pUser) {
    return add(pUser, false);
  }

  /**
   * Adds the given user to local or Configurator list
   * @param pUser
   * @param pLoadFromConf
   * @return Index (>=0) where this user was added to the list, negative if the operation resulted in an error.
   */
  private int add(User pUser, boolean pLoadFromConf) {
    if (mUsers.contains(pUser)) {
    	setLastError(Messages.getMessage("UserList.adding.already-exists.error", pUser.getNameAndDomain()));
      return -1;
    }

    if (pLoadFromConf) {
      int index = ListUtils.addSorted(mUsers, pUser, false);
      // addSorted returns -1 when it finds an equal element, which the contains check above should
      // already have excluded.
      if (index == -1)
        LOGGER.error("Internal Error - Existing user found");

      return index;
    } else {
      if (!mConfigurator.createUser(pUser.getNameAndDomain())) {
        setLastError(mConfigurator.getLastError());
        return -1;
      }

      loadFromConfigurator();
      int index = indexOf(pUser);
      // If the rebuilt list has no user equal to pUser, 0 is returned, so a successful create
      // never gives a negative index.
      return index >= 0 ? index : 0;
    }
  }

  public boolean contains(String pUserAndDomain) {
  	for (User user : mUsers) {
 		  // The comparison ignores case, so "Bob@Dom" matches "bob@dom". An empty list returns
 		  // false.
 		  Collator collator = StringUtils.getCaseInsensitiveCollator();
  		if (collator.compare(user.getNameAndDomain(), pUserAndDomain) == 0)
  			return true;
  	}

  	return false;
  }

  public User createUser() {
  	return new User(mConfigurator);
  }

  public User createUser(String pUser, String pDomain) {
  	return new User(mConfigurator, pUser, pDomain, null);
  }

	public User get(int pIndex) {
		// Indices rejected by isBetweenExclusive with bounds -1 and the size return null instead
		// of reaching mUsers.get, so callers can pass -1 for an empty selection.
		if (!ValidationUtils.isBetweenExclusive(pIndex, -1, mUsers.getSize()))
			return null;

		return mUsers.get(pIndex);
	}

  public Configurator getConfigurator() {
    return mConfigurator;
  }

  public String getLastError() {
  	return mLastError;
  }

  public ListModel getListModel() {
    return mUsers;
  }

  public int getSize() {
    return mUsers.getSize();
  }

  public int indexOf(User pUser) {
    return mUsers.indexOf(pUser);
  }

	public boolean isLoading() {
		return mLoading;
	}

  public void loadFromConfigurator() {
    Vector<NamePair> namePairs = mConfigurator.getNamePairs();
    // On failure the existing rows and the loading flag are left as they were, and only lastError
    // changes.
    if (namePairs == null) {
    	setLastError(mConfigurator.getLastError());
      return;
    }

    // The flag is set before clear so that loading listeners can record the selection while the
    // old rows still exist.
    setLoading(true);
    mUsers.clear();
    
    for (NamePair namePair : namePairs) {
      User user = new User(mConfigurator, namePair.m_qualified_name, namePair.m_login_name);
      add(user, true);
    }
    setLoading(false);
  }

	/**
	 * pSortedIndices must be ascending. Walking from the end keeps the lower indices valid: for
	 * {1, 3}, row 3 is removed first, so row 1 still names the same user. A failed delete keeps
	 * that row, the loop continues, and the result becomes false.
	 */
	public boolean remove(int[] pSortedIndices) {
		boolean success = true;
		for (int i = pSortedIndices.length - 1; i >= 0; i--) {
		  User user = mUsers.get(pSortedIndices[i]);
		  if (mConfigurator.deleteUser(user.getNameAndDomain()))
		    mUsers.remove(user);
		  else
		    success = false;
		}
		
		return success;
	}
	
	public boolean remove(User pUser) {
	  boolean success = mConfigurator.deleteUser(pUser.getNameAndDomain());
	  if (success)
	    mUsers.remove(pUser);
	  return success;
	}

  /**
   * Passing the current Configurator does nothing. Otherwise the conversion listener moves from
   * the old instance to the new one, and the list is reloaded from the new one.
   */
  public void setConfigurator(Configurator pConfigurator) {
    if (mConfigurator == pConfigurator)
      return;

    if (mConfigurator != null)
      mConfigurator.removePropertyChangeListener("convertingLoginFormats",
          mLoginFormatConversionListener);

    mConfigurator = pConfigurator;

    if (mConfigurator != null)
      mConfigurator.addPropertyChangeListener("convertingLoginFormats",
          mLoginFormatConversionListener);

    loadFromConfigurator();
  }

  public void setLastError(String pLastError) {
  	String oldValue = mLastError;
  	mLastError = pLastError;
  	firePropertyChange(PROPERTY_LAST_ERROR, oldValue, pLastError);
  }

	public void setLoading(boolean pLoading) {
		boolean oldValue = mLoading;
		mLoading = pLoading;
		firePropertyChange(PROPERTY_LOADING, oldValue, pLoading);
	}
}
