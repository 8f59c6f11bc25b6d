/*
 * Defines ActionEvent subclasses that carry ATS access key, subscription and API key objects from
 * whatever raised them to listeners. Each subclass fixes the AWT event id of its family and passes
 * an AtsAction whose name becomes the action command, and every event holds a mutable success
 * flag. Access key create and update events also carry callables for region lookup or
 * verification, and the create event holds an ApiAuth filled in after construction. paramString
 * and toString build a readable description by chaining each subclass's identifiers onto the
 * parent's text.
 */
package connection.ats;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.client.model.ApiAuth;

import connection.ats.model.AccessKeyFace;
import connection.ats.model.ApiKeyFace;
import connection.ats.model.SubscriptionFace;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

/**
 * Action events for ATS access key and subscription operations.
 */
public class AtsEvents {
  /**
   * These ids separate the event families; paramString maps them back to names.
   */
  private static final int ATS_EVENT_ID = 2001;
  private static final int AK_EVENT_ID = 2002;
  private static final int NEW_SUBSCRIPTION_EVENT_ID = 2003;
  private static final int SUBSCRIPTION_EVENT_ID = 2004;;


  public static abstract class AbstractAtsEvent extends ActionEvent {

    /**
     * Starts false and stays so until setSuccess is called.
     */
    private boolean mSuccess;

    public AbstractAtsEvent(Object pSource, int pId, AtsAction pAction) {
      // The action's name() becomes the action command, the timestamp is taken at construction and
      // modifiers are always 0.
      super(pSource, pId, pAction.name(), System.currentTimeMillis(), 0);
    }

    public boolean isSuccess() {
      return mSuccess;
    }

    public void setSuccess(boolean pSucess) {
      mSuccess = pSucess;
    }

    @Override
    public String paramString() {
      String typeStr;

      // id is the protected field ActionEvent set in the constructor; ids with no case here print
      // as unknown type.
      switch (id) {
        case ActionEvent.ACTION_PERFORMED:
          typeStr = "ACTION_PERFORMED";
          break;

          case ATS_EVENT_ID:
              typeStr = "ATS_EVENT_ID";
              break;

          case AK_EVENT_ID:
              typeStr = "AK_EVENT_ID";
              break;

          case SUBSCRIPTION_EVENT_ID:
              typeStr = "SUBSCRIPTION_EVENT_ID";
              break;
          default:
          typeStr = "unknown type";
      }

      // An access key event prints as, for example, AK_EVENT_ID,cmd= followed by the action name
      // and ,when= with the creation time in milliseconds.
      return typeStr + ",cmd=" + getActionCommand() + ",when=" + getWhen();
    }

    @Override
    public String toString() {
      String srcName = null;

      // Uses the AWT component or menu name when there is one, otherwise the source object itself,
      // in the same layout as the standard AWT event toString.
      if (source instanceof Component) {
        srcName = ((Component)source).getName();
      }
      else if (source instanceof MenuComponent) {
        srcName = ((MenuComponent)source).getName();
      }

      return getClass().getName() + "[" + paramString() + "] on " +
             (srcName != null ? srcName : source);
    }
  }


  public static abstract class AkEvent extends AtsEvents.AbstractAtsEvent {
    private final AccessKeyFace mAccessKeyFace;
    private final AccessKey mAccessKey;

    public AkEvent(Object pSource, AtsAction pAction, AccessKeyFace pAccessKeyFace, AccessKey pAccessKey) {
      // All access key events share AK_EVENT_ID, so the action and class tell create from update.
      super(pSource, AK_EVENT_ID, pAction);
      mAccessKeyFace = pAccessKeyFace;
      mAccessKey = pAccessKey;
    }

    public AccessKeyFace getAccessKeyFace() {
          return mAccessKeyFace;
      }

      public AccessKey getAccessKey() {
          return mAccessKey;
      }

    @Override
    public String paramString() {
      // Dereferences the access key, so an event built with a null key fails when printed.
      return super.paramString() + ", ak: " + mAccessKey.getId();
    }
  }


  public static class AkUpdateEvent extends AkEvent {
    private final Callable<Void> mVerifyRegion;

    public AkUpdateEvent(Object pSource, AtsAction pAction, AccessKeyFace pAccessKeyFace,
                         AccessKey pAccessKey, Callable<Void> pVerifyRegion) {
      super(pSource, pAction, pAccessKeyFace, pAccessKey);
      // The callable is only stored; running it is left to whoever handles the event.
      mVerifyRegion = pVerifyRegion;
    }

    public Callable<Void> getVerifyRegion() {
      return mVerifyRegion;
    }
  }


  public static class AkCreateEvent extends AkEvent {
    private final Callable<String> mFindRegion;
    /**
     * Not set by the constructor; stays null until setApiAuth is called.
     */
    private ApiAuth mApiAuth;

    public AkCreateEvent(Object pSource, AtsAction pAction, AccessKeyFace pAccessKeyFace,
                         AccessKey pAccessKey, Callable<String> pFindRegion) {
      super(pSource, pAction, pAccessKeyFace, pAccessKey);
      mFindRegion = pFindRegion;
    }

    public Callable<String> getFindRegion() {
      return mFindRegion;
    }

    public ApiAuth getApiAuth() {
      return mApiAuth;
    }

    public void setApiAuth(ApiAuth pApiAuth) {
      mApiAuth = pApiAuth;
    }
  }

  public static class NewSubscriptionEvent extends AbstractAtsEvent {
    private final ApiKey mApiKey;

    public NewSubscriptionEvent(Object pSource, ApiKey pApiKey) {
      // The action is fixed to SUBSCRIPTION_CREATE rather than passed in.
      super(pSource, NEW_SUBSCRIPTION_EVENT_ID, AtsAction.SUBSCRIPTION_CREATE);
      mApiKey = pApiKey;
    }

    public ApiKey getApiKey() {
      return mApiKey;
    }
  }

  public static class SubscriptionEvent extends AbstractAtsEvent {
    private final SubscriptionFace mAtsSubscriptionFace;

    public SubscriptionEvent(Object pSource, AtsAction pAction, SubscriptionFace pAtsSubscriptionFace) {
      super(pSource, SUBSCRIPTION_EVENT_ID, pAction);
      mAtsSubscriptionFace = pAtsSubscriptionFace;
    }

    public SubscriptionFace getAtsSubscriptionFace() {
      return mAtsSubscriptionFace;
    }

    @Override
    public String paramString() {
      // Reads the id through the face's subscription, so both must be non-null when the event is
      // printed.
      return super.paramString() + ", ak: " + mAtsSubscriptionFace.getAtsSubscription().getId();
    }
  }

  public static class ApiKeyEvent extends SubscriptionEvent {
    private final ApiKeyFace mApiKeyFace;

    public ApiKeyEvent(Object pSource, AtsAction pAction,
                       SubscriptionFace pAtsSubsriptionFace,
                       ApiKeyFace pApiKeyFace) {
      // Inherits SUBSCRIPTION_EVENT_ID, so API key events share the subscription id and differ
      // only by class and action.
      super(pSource, pAction, pAtsSubsriptionFace);
      mApiKeyFace = pApiKeyFace;
    }

    public ApiKeyFace getApiKeyFace() {
      return mApiKeyFace;
    }

    @Override
    public String paramString() {
      // The text ends with the subscription id from the parent followed by the API key id.
      return super.paramString() + ", api-key: " + mApiKeyFace.getApiKey().getId();
    }
  }
}
