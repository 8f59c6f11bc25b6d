package pref.xfer;

import com.google.inject.Inject;
import com.jgoodies.binding.PresentationModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.AdminPref;
import pref.Pref;
import pref.UserPref;

/**
 * Presentation model to edit the transfer preferences
 */
public class PrefXferPM
{
   //=======================================================
   // inner classes

   /**
    * a listener that turns on the user preference override when values are changed (from their
    * original admin values)
    */
   private class ChangeListener implements PropertyChangeListener
   {
      /**
       * Registered on the UserPref bean, so it fires for every bound property change on that bean,
       * whether made through this model or elsewhere.
       */
      @Override
      public void propertyChange(final PropertyChangeEvent pEvt)
      {
         String prop = pEvt.getPropertyName();
         // Non-transfer properties never switch on the override.
         if (!Pref.isXferProp(prop))
            return;

         Object newVal = pEvt.getNewValue();
         Object oldVal = pEvt.getOldValue();
         // Guard skips building the message when debug is off.
         if (LOGGER.isDebugEnabled())
         {
            String msg = prop + " changed from " + oldVal;
            if (oldVal != null)
               msg += " (" + oldVal.getClass() + ")";
            msg += " to " + newVal;
            if (newVal != null)
               msg += " (" + newVal.getClass() + ")";
            LOGGER.debug(msg);
         }
         // Once the override is on there is nothing left to decide; this listener never turns it
         // off.
         if (mUserPref.isXferOverride())
            return;

         String adminVal;
         try
         {
            // get admin value
            adminVal = BeanUtils.getProperty(getAdminPref(), prop);
            LOGGER.debug("admin value=" + adminVal);
         }
         catch (Exception e)
         {
            // If the admin value cannot be read, the change is logged and the override stays off.
            LOGGER.error(e.getLocalizedMessage(), e);
            return;
         }
         // Both sides are compared as strings: getProperty returns the admin value as a String and
         // ConvertUtils converts the new value the same way, e.g. an int 5 on both beans gives "5"
         // and "5". StringUtils.equals treats two nulls as equal. Only a differing value falls
         // through to set the override.
         if (StringUtils.equals(adminVal, ConvertUtils.convert(newVal)))
         {
            // same as admin value, no changes
            return;
         }
         // changed value --> override admin xfer prefs

         mUserPref.setXferOverride(true);
      }
   } // inner class

   //=======================================================
   // ----------
   // Constants
   // ----------

   /**
    * the logger
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(PrefXferPM.class);

   //=======================================================
   // ----------
   // Instance variables
   // ----------

   /**
    * the user preferences object
    */
   private final UserPref mUserPref;

   /**
    * admin preferences
    */
   private final AdminPref mAdminPref;

   /**
    * the presentation model
    */
   private final PresentationModel<UserPref> mUserPrefPM;

   /**
    * the admin presentation model
    */
   private final PresentationModel<AdminPref> mAdminPrefPM;

   //=======================================================
   // Constructors
   // ----------

   /**
    * @param pUserPref
    *           the user preferences object
    * @param pAdminPref
    *           the admin preferences
    */
   @Inject
   PrefXferPM(final UserPref pUserPref,
              final AdminPref pAdminPref)
   {
      // Identity hash codes show which UserPref and AdminPref instances were injected into this
      // model.
      if (LOGGER.isDebugEnabled())
         LOGGER
               .debug("this=" + System.identityHashCode(this) + " UserPref=" + System.identityHashCode(pUserPref) + " AdminPref=" + System
                                                                                                                                    .identityHashCode(pAdminPref));
      mUserPref = pUserPref;
      mAdminPref = pAdminPref;
      // Only the user model gets the change listener; edits through the admin model never turn on
      // the override.
      mUserPrefPM = new PresentationModel<UserPref>(pUserPref);
      mAdminPrefPM = new PresentationModel<AdminPref>(pAdminPref);
      // listen for user changes that differ from the admin values
      mUserPrefPM.addBeanPropertyChangeListener(new ChangeListener());
   }

   //=======================================================
   // ----------
   // Public Instance Methods
   // ----------

   /**
    * @return the admin preferences
    */
   public AdminPref getAdminPref ()
   {
      return mAdminPref;
   }


   /**
    * @return the admin presentation model
    */
   public PresentationModel<AdminPref> getAdminPrefPM ()
   {
      return mAdminPrefPM;
   }


   /**
    * @return the bean
    */
   public UserPref getUserPref ()
   {
      return mUserPref;
   }


   /**
    * @return the presentation model
    */
   public PresentationModel<UserPref> getUserPrefPM ()
   {
      return mUserPrefPM;
   }
} // class
