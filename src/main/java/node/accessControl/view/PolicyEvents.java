/*
 * Defines ActionEvent subclasses that carry policy operations. The action command is the name of
 * the PoliciesAction, and the timestamp is taken when the event is constructed. PolicyEvent adds
 * the policy face, the policy and a success flag that can be changed, and AttachedUsersEvent adds
 * an array of user names. Each paramString extends its parent's result, so toString lists every
 * field along the chain.
 */
package node.accessControl.view;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import node.accessControl.PoliciesAction;
import node.accessControl.model.PolicyFace;

/**
 * Custom AWT event definitions for policies.
 *
 */
public class PolicyEvents {

  /**
   * PolicyEvent passes this id, and paramString prints it under its own label rather than as
   * "unknown type".
   */
  private static final int POLICY_EVENT_ID = 2001;

  public abstract static class AbstractPolicyEvent extends ActionEvent {

    public AbstractPolicyEvent(Object pSource, int pId, PoliciesAction pAction) {
      // pAction must not be null, because name() is called on it. The modifiers are always 0.
      super(pSource, pId, pAction.name(), System.currentTimeMillis(), 0);
    }

    @Override
    public String paramString() {
      String typeStr;
      switch (id) {
      case ACTION_PERFORMED:
        typeStr = "ACTION_PERFORMED";
        break;
      case POLICY_EVENT_ID:
        typeStr = "POLICY_EVENT_ID";
        break;
      default:
        typeStr = "unknown type";
      }
      return typeStr + ",cmd=" + getActionCommand() + ",when=" + getWhen();
    }

    @Override
    public String toString() {
      String srcName = null;
      // Uses the AWT component name when the source has one, and otherwise falls back to the
      // source's own string form.
      if (source instanceof Component) {
        srcName = ((Component) source).getName();
      } else if (source instanceof MenuComponent) {
        srcName = ((MenuComponent) source).getName();
      }

      return getClass().getName()
              + "["
              + paramString()
              + "] on "
              + (srcName != null ? srcName : source);
    }
  }

  public static class PolicyEvent extends AbstractPolicyEvent {

    private final PolicyFace mPolicyFace;
    private final Policy mPolicy;
    /**
     * Starts as false and is the only field that can change after construction.
     */
    private boolean mSuccess;

    /**
     * Constructs a PolicyEvent.
     * @param pSource the object where the event originated
     * @param pAction
     * @param pPolicyFace
     */
    public PolicyEvent(Object pSource, PoliciesAction pAction, PolicyFace pPolicyFace, Policy pPolicy) {
      super(pSource, POLICY_EVENT_ID, pAction);
      mPolicyFace = pPolicyFace;
      mPolicy = pPolicy;
    }

    /**
     * @return the mPolicyFace
     */
    public PolicyFace getPolicyFace() {
      return mPolicyFace;
    }

    public Policy getPolicy() {
      return mPolicy;
    }

    public boolean isSuccess() {
      return mSuccess;
    }

    public void setSuccess(boolean pSucess) {
      mSuccess = pSucess;
    }

    @Override
    public String paramString() {
      // Reads mPolicy.getId(), so paramString and toString need a non-null policy.
      return super.paramString() + ", policy= " + mPolicy.getId();
    }
  }

  public static class AttachedUsersEvent extends PolicyEvent {
    /**
     * The users (selected) to attach/detach.
     */
    private final String[] mUsers;

    public AttachedUsersEvent(Object pSource, PoliciesAction pAction,
                              PolicyFace pPolicyFace, Policy pPolicy, String[] pUsers) {
      super(pSource, pAction, pPolicyFace, pPolicy);
      // The array is stored as given, and getUsers hands back that same array.
      mUsers = pUsers;
    }

    public String[] getUsers() {
      return mUsers;
    }

    @Override
    public String paramString() {
      // Arrays.toString prints "null" for a null array.
      return super.paramString() + ", users= " + Arrays.toString(mUsers);
    }
  }
}
