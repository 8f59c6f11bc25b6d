/*
 * Adapts a UserList and its UserListPM to the Section interface for the USER section. Item lookup
 * uses the list's case-insensitive name-and-domain match. The selected item is the name and domain
 * of the lowest selected user, or null when there is none.
 */
package configurator;

public class UserSection implements Section {

  private UserListPM mPM;
  private UserList mUserList;

  /**
   * User section 
   * @param pUserList
   */
  public UserSection(UserList pUserList, UserListPM pPM) {
    mUserList = pUserList;
    mPM = pPM;
  }

  @Override
  public boolean contains(String pItemName) {
    return mUserList.contains(pItemName);
  }

  @Override
  public SectionE getSection() {
    return SectionE.USER;
  }

  @Override
  public String getSelectedItemName() {
    User user = mPM.getSelectedUser();
    String name;
    if (user != null)
      name = user.getNameAndDomain();
    else
      name = null;

    return name;
  }

  @Override
  public String getTitle() {
    return getSection().getPluralName();
  }
}
