/*
 * Builds a Swing form for the system-wide download and upload bandwidth limits and for the default
 * target rates and concurrency caps of an AdminPref. It gets these from the presentation model
 * that the injected PrefXferAdminPM supplies. Every control is bound to a named property of that
 * model, and each numeric field also carries a validation message key equal to its property name.
 * The constructor lays out all controls once in a seven-column MigLayout grid; after that, getPM
 * gives callers the PM whose model the controls are bound to.
 */
package pref.xfer;

import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.google.inject.Inject;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import pref.AdminPref;

/**
 * panel for editing the admin transfer preferences
 */
public class PrefXferAdminView extends JPanel
{
   //=======================================================

   /**
    * the PM
    */
   private final PrefXferAdminPM mPM;

   //=======================================================
   // ----------
   // Public Constructors
   // ----------

   /**
    * @param pPM
    *           the PM
    */
   @Inject
   public PrefXferAdminView (final PrefXferAdminPM pPM)
   {
      super();
      // Only the row and column caption labels come from this instance; the numeric fields are
      // made through AsComponentFactory's static methods.
      final AsComponentFactory factory = AsComponentFactory.getInstance();
      mPM = pPM;
      /**
       * to bind the GUI values to property values. It handles all conversions,
       * e.g. between integer and string, or numeric bandwidth and a corresponding text
       */
      PresentationModel<AdminPref> pm = mPM.getPrefPM();
      // There are seven columns: columns 0 and 6 stay empty and their push gaps center the grid,
      // column 1 is right-aligned for row captions, and columns 2–5 hold value and unit pairs for
      // download (2, 3) and upload (4, 5). The eight rows are title, download limit, upload limit,
      // separator, default title, column captions, target rate and concurrency. The sizegroup rows
      // 1, 2, 6 and 7 share one height.
      setLayout(new MigLayout("insets 0", //
                              "[]push[right]unrel[][]unrel[][]push[]", //
                              "[]para[sizegroup ]unrel[sizegroup ]para[]para[]para[]unrel[sizegroup ]unrel[sizegroup ]"));
      /**
       * header of the system-wide settings
       */
      {
         JComponent temp = DefaultComponentFactory.getInstance().createTitle(Messages
                                                                             .getString("PrefXferAdminView.header.systemwide-settings"));
         // "cell 0 0 7 1" spans all seven columns of row 0, and growx stretches the title across
         // the panel.
         add(temp, "cell 0 0 7 1,growx");
      }

      {
         // The checkbox, the limit field and the unit combo all go into the same cell "1 1"
         // spanning four columns, so MigLayout flows them side by side in that one cell instead of
         // aligning them with the columns used below.
         JCheckBox downLimitCheck = BasicComponentFactory.createCheckBox(//
                                                                         pm.getComponentModel("downLimitEnabled"),
                                                                         Messages.getString("PrefXferAdminView.bandwidth-limit" + //
                                                                                            ".download.label"));
         // LEADING puts the label text before the box, and the insets add a 5-pixel left margin.
         downLimitCheck.setHorizontalTextPosition(SwingConstants.LEADING);
         Insets insets = new Insets(0, 5, 0, 0);
         downLimitCheck.setMargin(insets);
         add(downLimitCheck, "cell 1 1 4 1");
         // Each control gets a distinct fixed name, so it can be looked up by name.
         downLimitCheck.setName("PrefXferAdminView.downLimitCheck");
      }

      {
         // The field is bound to the numeric "downLimit" property; the message key lets validation
         // results reported under "downLimit" be mapped to this field.
         JFormattedTextField downLimitField = AsComponentFactory.createDoubleField(pm
                                                                                   .getComponentModel("downLimit"));
         downLimitField.setColumns(5);
         add(downLimitField, "cell 1 1 4 1");
         ValidationComponentUtils.setMessageKey(downLimitField, "downLimit");
         downLimitField.setName("PrefXferAdminView.downLimitField");
      }
      {
         // The combo lists every RateUnitE constant, and SelectionInList keeps its selection in
         // step with "downLimitUnit" in both directions: choosing a unit writes the constant into
         // the model, and a model change moves the selection.
         JComboBox downBwUnitCombo = BasicComponentFactory
                                                           .createComboBox(new SelectionInList<RateUnitE>(
                                                                                               RateUnitE
                                                                                                        .values(),
                                                                                               pm
                                                                                                 .getComponentModel("downLimitUnit")));
         add(downBwUnitCombo, "cell 1 1 4 1");
         downBwUnitCombo.setName("PrefXferAdminView.downBwUnitCombo");
      }
      {
         // The upload row mirrors the download row in row 2, using the upLimitEnabled, upLimit and
         // upLimitUnit properties.
         JCheckBox upLimitCheck = BasicComponentFactory.createCheckBox(//
                                                                       pm.getComponentModel("upLimitEnabled"),
                                                                       Messages.getString("PrefXferAdminView.bandwidth-limit" + //
                                                                                          ".upload.label"));
         upLimitCheck.setHorizontalTextPosition(SwingConstants.LEADING);
         upLimitCheck.setMargin(new Insets(0, 5, 0, 0));
         add(upLimitCheck, "cell 1 2 4 1");
         upLimitCheck.setName("PrefXferAdminView.upLimitCheck");
      }

      {
         JFormattedTextField upLimitField = AsComponentFactory
                                                              .createDoubleField(pm
                                                                                                   .getComponentModel("upLimit"));
         upLimitField.setColumns(5);
         add(upLimitField, "cell 1 2 4 1");
         ValidationComponentUtils.setMessageKey(upLimitField, "upLimit");
         upLimitField.setName("PrefXferAdminView.upLimitField");
      }
      {
         JComboBox upLimitUnitCombo = BasicComponentFactory
                                                            .createComboBox(new SelectionInList<RateUnitE>(
                                                                                                    RateUnitE
                                                                                                             .values(),
                                                                                                    pm
                                                                                                      .getComponentModel("upLimitUnit")));
         add(upLimitUnitCombo, "cell 1 2 4 1");
         upLimitUnitCombo.setName("PrefXferAdminView.upLimitUnitCombo");
      }
      /**
       * divide the system-wide settings from the default settings
       */
      {
         JSeparator bwSep = new JSeparator();
         // Like the titles, the separator spans all seven columns of its row (row 3) and grows
         // horizontally.
         add(bwSep, "cell 0 3 7 1,growx");
      }

      /**
       * header of the default settings
       */
      {
         JComponent temp = DefaultComponentFactory.getInstance().createTitle(Messages
                                                                             .getString("PrefXferAdminView.header.default-settings"));
         add(temp, "cell 0 4 7 1,growx");
      }

      /*
       * target rate
       */
      {
         // Each column caption spans two columns, so it sits above both the value field and its
         // unit combo.
         JLabel downLabel = factory.createComponentLabel(Messages.getString("PrefXferView.column.download"));
         add(downLabel, "cell 2 5 2 1");
         JLabel upLabel = factory.createComponentLabel(Messages.getString("PrefXferView.column.upload"));
         add(upLabel, "cell 4 5 2 1");

         JLabel tgtLabel = factory.createComponentLabel(Messages.getString("PrefXferView.default-target-rate.label"));
         add(tgtLabel, "cell 1 6");
         {
            // Default target rates use double fields and unit combos: download in columns 2 and 3,
            // upload in columns 4 and 5.
            JFormattedTextField temp = AsComponentFactory.createDoubleField(pm
                                                                            .getComponentModel("defaultTargetDown"));
            temp.setColumns(5);
            add(temp, "cell 2 6");
            ValidationComponentUtils.setMessageKey(temp, "defaultTargetDown");
            temp.setName("PrefXferAdminView.downTgtField");
         }
         {
            // The unit combo is synchronized with "defaultTargetDownUnit" the same way as the
            // limit unit combos.
            JComboBox temp = BasicComponentFactory.createComboBox(new SelectionInList<RateUnitE>(
                                                                                                 RateUnitE.values(), pm
                                                                                                                       .getComponentModel("defaultTargetDownUnit")));
            add(temp, "cell 3 6");
            temp.setName("PrefXferAdminView.downTgtUnitCombo");
         }
         {
            JFormattedTextField temp = AsComponentFactory.createDoubleField(pm
                                                                            .getComponentModel("defaultTargetUp"));
            temp.setColumns(5);
            add(temp, "cell 4 6");
            ValidationComponentUtils.setMessageKey(temp, "defaultTargetUp");
            temp.setName("PrefXferAdminView.upTgtField");
         }
         {
            JComboBox temp = BasicComponentFactory.createComboBox(new SelectionInList<RateUnitE>(
                                                                                                 RateUnitE.values(), pm
                                                                                                                       .getComponentModel("defaultTargetUpUnit")));
            add(temp, "cell 5 6");
            temp.setName("PrefXferAdminView.upTgtUnitCombo");
         }
      }

      /*
       * max concurrent
       */
      {
         // Concurrency caps use integer fields in columns 2 and 4; columns 3 and 5 stay empty in
         // this row because the caps have no unit combo.
         JLabel concLabel = factory.createComponentLabel(Messages.getString("PrefXferView.max-concurrent.label"));
         add(concLabel, "cell 1 7");
         {
            JFormattedTextField temp = AsComponentFactory.createIntegerField(pm
                                                                             .getComponentModel("concurrentDownCap"));
            temp.setColumns(5);
            add(temp, "cell 2 7");
            ValidationComponentUtils.setMessageKey(temp, "concurrentDownCap");
            temp.setName("PrefXferAdminView.concDownField");
         }
         {
            JFormattedTextField temp = AsComponentFactory.createIntegerField(pm
                                                                             .getComponentModel("concurrentUpCap"));
            temp.setColumns(5);
            add(temp, "cell 4 7");
            ValidationComponentUtils.setMessageKey(temp, "concurrentUpCap");
            temp.setName("PrefXferAdminView.concUpField");
         }
      } // concurrent
   } // constructor


   //=======================================================
   // ----------
   // Public Instance Methods
   // ----------

   /**
    * @return the PM
    */
   public PrefXferAdminPM getPM ()
   {
      // The same PM the constructor pulled the bound presentation model from.
      return mPM;
   }
} // class
