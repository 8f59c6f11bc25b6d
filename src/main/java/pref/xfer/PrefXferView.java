/*
 * Builds the user's transfer settings panel from a PrefXferPM. The admin bandwidth limits appear
 * as read-only labels fed from the admin presentation model, while the default target rates and
 * concurrency caps are editors bound to the user presentation model. Edits to those bound
 * properties reach the listener that PrefXferPM registers on the user bean, which may switch on
 * the user's transfer override. The logging level combo is not bound, so the selection only takes
 * effect when a caller invokes setLoggingLevel.
 */
package pref.xfer;

import solrafen.frameworks.ui.presentationmodel.RateTextConverter;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.ViewUtils;

import com.google.inject.Inject;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.LoggerFactory;

import pref.AdminPref;
import pref.UserPref;

import resources.LoggerHelper;

/**
 * panel for editing the user xfer settings
 * <p>
 * shows the admin bandwidth limits and the user's default target rates, concurrency caps and
 * logging level
 */
class PrefXferView extends JPanel
{
   //=======================================================
   // ----------
   // Instance variables
   // ----------

   /**
    * the PM
    */
   private final PrefXferPM mPM;

   /**
    * Bw indicator component
    */
   private final JLabel mBwDownValueLabel;

   /**
    * Bw indicator component
    */
   private final JLabel mBwUpValueLabel;

   /**
    * target speed text field
    */
   private final JTextField mTgtDownField;

   /**
    * target speed unit combo box
    */
   private final JComboBox mTgtDownUnitCombo;

   /**
    * target speed text field
    */
   private final JTextField mTgtUpField;

   /**
    * target speed unit combo box
    */
   private final JComboBox mTgtUpUnitCombo;

   /**
    * logging level of user
    */
   private final JComboBox mLogginLevelCombo;

   /**
    * the label
    */
   private final JLabel mLogLabel;

   /**
    * max concurrent text field
    */
   private final JTextField mConcDownField;

   /**
    * max concurrent text field
    */
   private final JTextField mConcUpField;

   //=======================================================
   // ----------
   // Public Constructors
   // ----------

   /**
    * @param pPM
    *           the PM
    */
   @Inject
   public PrefXferView (
                        final PrefXferPM pPM)
   {
      super();
      mPM = pPM;
      /**
       * to bind the GUI values to property values. It handles all conversions, e.g. between
       * integer and string, or numeric bandwidth and a corresponding text
       */
      PresentationModel<AdminPref> gPM = mPM.getAdminPrefPM();
      PresentationModel<UserPref> uPM = mPM.getUserPrefPM();
      AsComponentFactory factory = AsComponentFactory.getInstance();
      // Same seven-column scheme as the admin panel: empty outer columns centered by push gaps,
      // right-aligned captions in column 1, and download and upload value/unit pairs in columns
      // 2–5. The captions go in row 0, and rows 1–3 share one height.
      setLayout(new MigLayout("insets 0", //
                              "[]push[right]unrel[][]unrel[][]push[]", //
                              "[]unrel[sizegroup ]unrel[sizegroup ]unrel[sizegroup ]"));
      /*
       * header
       */
      {
         JLabel downLabel = factory.createComponentLabel(Messages.getString("PrefXferView.column.download"));
         add(downLabel, "cell 2 0 2 1");
         JLabel upLabel = factory.createComponentLabel(Messages.getString("PrefXferView.column.upload"));
         add(upLabel, "cell 4 0 2 1");
      }

      /*
       * bw limit
       */
      {
         JLabel bwLabel = factory.createComponentLabel(Messages.getString("PrefXferView.global-bandwidth-limit" + //
                                                                          ".label"));
         add(bwLabel, "cell 1 1");
         {
            // The label shows admin values through plain getModel models. The "downLimitKbps"
            // model is wrapped in a RateTextConverter and paired with the "downLimitEnabled" model
            // in a BwLimitViewValueModel, and createLabel keeps the label text in step with that
            // combined model.
            ValueModel model = new BwLimitViewValueModel(new RateTextConverter(
                                                                               gPM.getModel("downLimitKbps")),
                                                         gPM.getModel("downLimitEnabled"));

            mBwDownValueLabel = BasicComponentFactory.createLabel(model);
            add(mBwDownValueLabel, "cell 2 1 2 1");
         }
         {
            // The upload limit label is built the same way from the "upLimitKbps" and
            // "upLimitEnabled" admin properties.
            ValueModel model = new BwLimitViewValueModel(new RateTextConverter(
                                                                               gPM.getModel("upLimitKbps")),
                                                         gPM.getModel("upLimitEnabled"));

            mBwUpValueLabel = BasicComponentFactory.createLabel(model);
            add(mBwUpValueLabel, "cell 4 1 2 1");
         }
      } // bw limit

      /*
       * target rate
       */
      {
         JLabel tgtLabel = factory.createComponentLabel(Messages.getString("PrefXferView.default-target-rate.label"));
         add(tgtLabel, "cell 1 2");
         {
            // These editors bind to the user model (uPM), not the admin one, so typed values land
            // in UserPref, where PrefXferPM's listener sees them.
            mTgtDownField = AsComponentFactory.createDoubleField(uPM
                                                                   .getComponentModel("defaultTargetDown"));
            add(mTgtDownField, "cell 2 2");
            mTgtDownField.setColumns(5);
            // The message key lets validation results reported under "defaultTargetDown" be mapped
            // to this field.
            ValidationComponentUtils.setMessageKey(mTgtDownField, "defaultTargetDown");
         }
         {
            // The combo lists every RateUnitE constant and keeps its selection synchronized with
            // "defaultTargetDownUnit".
            SelectionInList<RateUnitE> unitModel = new SelectionInList<RateUnitE>(
                                                                                  RateUnitE.values(), uPM
                                                                        .getComponentModel("defaultTargetDownUnit"));
            mTgtDownUnitCombo = BasicComponentFactory.createComboBox(unitModel);
            add(mTgtDownUnitCombo, "cell 3 2");
         }
         {
            mTgtUpField = AsComponentFactory.createDoubleField(uPM.getComponentModel("defaultTargetUp"));
            add(mTgtUpField, "cell 4 2");
            mTgtUpField.setColumns(5);
            ValidationComponentUtils.setMessageKey(mTgtUpField, "defaultTargetUp");
         }
         {
            SelectionInList<RateUnitE> unitModel = new SelectionInList<RateUnitE>(
                                                                                  RateUnitE.values(), uPM
                                                                        .getComponentModel("defaultTargetUpUnit"));
            mTgtUpUnitCombo = BasicComponentFactory.createComboBox(unitModel);
            add(mTgtUpUnitCombo, "cell 5 2");
         }
      } // target rate

      /*
       * max concurrent
       */
      {
         JLabel concLabel = factory.createComponentLabel(Messages.getString("PrefXferView.max-concurrent.label"));
         add(concLabel, "cell 1 3");
         {
            // The caps are integer fields with no unit combo, so columns 3 and 5 stay empty in row
            // 3.
            mConcDownField = AsComponentFactory.createIntegerField(uPM
                                                                     .getComponentModel("concurrentDownCap"));
            mConcDownField.setColumns(5);
            add(mConcDownField, "cell 2 3");
            ValidationComponentUtils.setMessageKey(mConcDownField, "concurrentDownCap");
         }
         {
            mConcUpField = AsComponentFactory.createIntegerField(uPM
                                                                   .getComponentModel("concurrentUpCap"));
            mConcUpField.setColumns(5);
            add(mConcUpField, "cell 4 3");
            ValidationComponentUtils.setMessageKey(mConcUpField, "concurrentUpCap");
         }
      } // max concurrent

      /*
       * Logging level
       */
      {
         mLogLabel = factory.createComponentLabel(Messages.getString("PrefXferView.logging-level.label"));
         // The level is read once here; because the combo is not bound, a level changed elsewhere
         // afterwards is not reflected until a new view is built.
         LoggerHelper.LogLevel userLevel = LoggerHelper.getLoggingLevel();
         SelectionInList<LoggerHelper.LogLevel> logModel;
         // If the current level is TRACE, the choices come from values(); otherwise they come from
         // userValues().
         if (userLevel == LoggerHelper.LogLevel.TRACE)
            logModel = new SelectionInList<LoggerHelper.LogLevel>(LoggerHelper.LogLevel.values());
         else
            logModel = new SelectionInList<LoggerHelper.LogLevel>(LoggerHelper.LogLevel.userValues());
         // This preselects the current level, so the combo opens on the level in effect.
         logModel.setSelection(userLevel);
         // the level is not bound to the presentation model; it is applied in setLoggingLevel()
         mLogginLevelCombo = BasicComponentFactory.createComboBox(logModel);

         // The logging controls go in row 5, below the declared rows, and row 4 holds no
         // component.
         add(mLogLabel, "cell 1 5");
         add(mLogginLevelCombo, "cell 2 5");
      } // logging
   } // constructor


   //=======================================================
   // ----------
   // Public Instance Methods
   // ----------

   /**
    * @return the PM
    */
   public PrefXferPM getPM ()
   {
      return mPM;
   }


   /**
    * sets logging level from dialog
    */
   public void setLoggingLevel ()
   {
      // The cast holds because the combo's list model was built only from LogLevel constants.
      LoggerHelper.LogLevel level = (LoggerHelper.LogLevel)mLogginLevelCombo.getSelectedItem();
      try
      {
         // This is the only place the chosen level is applied.
         LoggerHelper.setUserLogLevel(level);
      }
      catch (Exception e)
      {
         // On failure, the trace goes to standard error, and ViewUtils then logs the exception and
         // shows it in an error dialog with this panel as parent.
         e.printStackTrace();
         // set message box
         ViewUtils.logAndShowError(LoggerFactory.getLogger(PrefXferView.class), this, e);
      }
   }
}
