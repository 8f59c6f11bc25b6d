/*
 * Lets a user set when a transfer job order runs: once, daily, Monday to Friday, on chosen days of
 * the week, or every N minutes, with an optional end time. setOrder loads the order's Schedule
 * into the controls, then refreshes what is enabled and visible. The check box and combo listeners
 * call updateView, which shows only the controls that fit the chosen mode, and the two end radios
 * enable or disable the end date and time. handleOk runs validateInput, then builds or updates the
 * Schedule from the controls and stores it on the order, so setOrder must have been called first.
 * Start and end times each join a time spinner's hour and minute to a date chooser's day.
 */
package xfer.view;

import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.ui.view.AsDateChooser;
import solrafen.frameworks.util.ConversionUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

import xfer.Schedule;
import xfer.XferJobOrder;

/**
 * A Tab to display transfer scheduling options for a {@link XferDialog}.
 * 
 */
public class XDSchedulingTab extends JPanel implements XferDialog.XferDialogTab {

   /** unique class ID needed by JPanel. */
   private static final long serialVersionUID = -7645803335861102089L;

   /**
    * Repeat modes offered in the combo; each constant carries its localized label, which toString
    * returns so the combo displays it.
    */
   private enum Repeat {
      DAILY(Messages.getString("XDSchedulingTab.repeat.daily")), //$NON-NLS-1$
      NEVER(Messages.getString("XDSchedulingTab.repeat.never")), //$NON-NLS-1$
      WEEKDAYS(Messages.getString("XDSchedulingTab.repeat.monday-friday")), //$NON-NLS-1$
      WEEKLY(Messages.getString("XDSchedulingTab.repeat.weekly")), //$NON-NLS-1$
      PERIODICALLY(Messages.getString("XDSchedulingTab.repeat.periodically")); //$NON-NLS-1$

      /** Derive the repeat mode from the selected days of the week (index 1 = Sunday). */
      public static Repeat fromDaysOfWeek(boolean[] daysOfWeek, boolean periodic) {
         // The periodic flag wins over the day array, so a periodic schedule maps to PERIODICALLY
         // whatever days it holds.
         if (periodic) {
            return PERIODICALLY;
         }

         // Both flags start true and are cleared by the loop: never stays true only if no day is
         // set, and daily only if every day is set.
         boolean never = true;
         boolean daily = true;

         // Starts at 1 because index 0 is unused; the indices follow Calendar.SUNDAY (1) through
         // Calendar.SATURDAY (7), so an 8-entry array covers one week.
         for (int day = 1; day < daysOfWeek.length; day++) {
            never = never && !daysOfWeek[day];
            daily = daily && daysOfWeek[day];
         }

         if (never) {
            return NEVER;
         }

         if (daily) {
            return DAILY;
         }

         // Only Sunday (1) and Saturday (7) unset with 2 to 6 set counts as Monday to Friday; for
         // example {-, F, T, T, T, T, T, F} gives WEEKDAYS.
         if (!daysOfWeek[1] && daysOfWeek[2] && daysOfWeek[3] &&
             daysOfWeek[4] && daysOfWeek[5] && daysOfWeek[6] &&
             !daysOfWeek[7]) {
            return WEEKDAYS;
         }

         // Any other mix, such as only Monday and Thursday, is shown as WEEKLY with the matching
         // day boxes checked.
         return WEEKLY;
      }

      private String description;

      Repeat(String pDescription) {
         description = pDescription;
      }

      @Override
      public String toString() {
         return description;
      }
   }

   /**
    * Groups the never-end and end-on radios so that exactly one of them is selected; neverEndRadio
    * starts selected.
    */
   private final ButtonGroup buttonGroup = new ButtonGroup();
   private AsDateChooser dateChooser;
   private JLabel dateLabel;
   private AsDateChooser endDateChooser;
   private JLabel endLabel;
   private JLabel endLabelAt;
   private JPanel endOnPanel;
   private JRadioButton endRadio;
   private JSpinner endTimeSpinner;
   private SpinnerDateModel endTimeSpinnerModel;
   private JCheckBox fridayCheck;
   private JCheckBox mondayCheck;

   private JRadioButton neverEndRadio;
   /**
    * Stays null until setOrder runs; handleOk writes through it, so it needs an order.
    */
   private XferJobOrder order = null;
   private JTextField periodField;
   private JLabel periodLabel;
   private JPanel periodPanel;
   private JLabel periodUnit;
   private JComboBox repeatsCombo;
   private JLabel repeatsLabel;
   private JLabel repeatsOnLabel;
   private JPanel repeatsOnPanel;
   private JCheckBox saturdayCheck;
   private JCheckBox scheduleCheck;
   private JCheckBox sundayCheck;
   private JCheckBox thursdayCheck;
   private JLabel timeLabel;
   private JSpinner timeSpinner;
   private SpinnerDateModel timeSpinnerModel;
   private JCheckBox tuesdayCheck;
   private JCheckBox wednesdayCheck;

   /**
    * Create a Tab for transfer scheduling.
    */
   public XDSchedulingTab() {
      // updateTime reads the spinners and choosers, so it has to run after initGUI has created
      // them.
      initGUI();
      updateTime();

      // Gives each date chooser the font of the time spinner next to it, so the date and time read
      // alike.
      dateChooser.setFont(timeSpinner.getFont());
      endDateChooser.setFont(endTimeSpinner.getFont());
   }

   public Calendar getEndTime() {
      // The end time joins the end date chooser's day with the end spinner's hour and minute, as
      // getStartTime does for the start.
      return timeFromSpinnerAndChooser(endTimeSpinnerModel, endDateChooser);
   }

   public Calendar getStartTime() {
      return timeFromSpinnerAndChooser(timeSpinnerModel, dateChooser);
   }

   protected void handleEndRadioActionPerformed(ActionEvent e) {
      updateEndRadioView();
   }

   protected void handleNeverEndRadioActionPerformed(ActionEvent e) {
      updateEndRadioView();
   }

   @Override
   public boolean handleOk() {

      // Input errors are shown to the user inside validateInput; here the order is left untouched
      // and false is returned.
      if (!validateInput()) {
         return false;
      }

      order.setScheduled(scheduleCheck.isSelected());
      // The scheduled flag is stored even when unchecked; the Schedule below is still written from
      // the current controls in that case.
      boolean periodic = repeatsCombo.getSelectedItem() == Repeat.PERIODICALLY;

      // An existing Schedule is changed in place; a new one is made only when the order has none,
      // seeded with the start time.
      Schedule schedule = order.getSchedule();

      if (schedule == null) {
         schedule = new Schedule(getStartTime().getTime());
      }
      else if (!periodic) {
         // For a periodic order that already has a Schedule, its start date is kept and not
         // replaced by the hidden start controls.
         schedule.setStartDate(getStartTime().getTime());
      }

      boolean[] daysOfWeek = null;
      boolean repeating = false;

      // The selected mode decides the day array (8 entries, index 0 unused, 1 = Sunday) and
      // whether the schedule repeats on days.
      switch ((Repeat) repeatsCombo.getSelectedItem()) {
      case NEVER:
      case PERIODICALLY:
         // note: days of week are irrelevant when not repeating
         daysOfWeek = new boolean[] {false, false, false, false, false,
                                     false, false, false};
         break;
      case DAILY:
         // note that index 0 is skipped
         daysOfWeek = new boolean[] {false, true, true, true, true, true,
                                     true, true};
         repeating = true;
         break;
      case WEEKDAYS:
         // note that index 0 is skipped
         daysOfWeek = new boolean[] {false, false, true, true, true, true,
                                     true, false};
         repeating = true;
         break;
      case WEEKLY:
         // note that index 0 is skipped
         daysOfWeek =
            new boolean[] {false, sundayCheck.isSelected(),
                           mondayCheck.isSelected(), tuesdayCheck.isSelected(),
                           wednesdayCheck.isSelected(),
                           thursdayCheck.isSelected(),
                           fridayCheck.isSelected(), saturdayCheck.isSelected()};
         repeating = true;
         break;
      default:
         assert false; // must not happen
         break;
      }

      // NEVER and PERIODICALLY store an all-false array, which fromDaysOfWeek maps back to NEVER,
      // or to PERIODICALLY when the periodic flag is set.
      schedule.setDaysOfWeek(daysOfWeek);
      // A periodic schedule also counts as repeating, so only NEVER ends with repeating false.
      schedule.setRepeating(periodic || repeating);
      schedule.setPeriodic(periodic);

      // Text that is not a number gives -1 and leaves the stored period unchanged; validateInput
      // only checks this field in PERIODICALLY mode, so other modes may leave it that way.
      int periodMinutes = ConversionUtils.intFromString(
         periodField.getText(), -1);
      if (periodMinutes >= 0) {
         // The long factors make the product long, so large minute counts do not overflow int; for
         // example 60 minutes gives 60 × 60 × 1000 = 3,600,000 ms.
         long periodMs = periodMinutes * 60L * 1000L;
         schedule.setPeriodMs(periodMs);
      }

      // The end radios decide the end date in every mode, including NEVER and PERIODICALLY, where
      // updateView hides them.
      if (neverEndRadio.isSelected()) {
         schedule.setEndDate(null);
      }
      else {
         schedule.setEndDate(getEndTime().getTime());
      }

      // Set again even when the Schedule came from the order, so a newly created one is attached.
      order.setSchedule(schedule);

      return true;
   }

   protected void handleRepeatsComboActionPerformed(ActionEvent e) {
      updateView();
   }

   protected void handleScheduleCheckActionPerformed(ActionEvent e) {
      updateView();
   }

   private void initGUI() {
      // Six columns (margins, a right-aligned label column, a gap, a growing left-aligned field
      // column) and seventeen rows that alternate gaps with content rows; components go on the
      // even rows 2 to 16.
      setLayout(new FormLayout(new ColumnSpec[] {FormFactory.UNRELATED_GAP_COLSPEC,
                                                 FormFactory.UNRELATED_GAP_COLSPEC,
                                                 ColumnSpec.decode("right:default"), //$NON-NLS-1$
                                                 FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                                 ColumnSpec.decode("left:default:grow"), //$NON-NLS-1$
                                                 FormFactory.UNRELATED_GAP_COLSPEC,},
         new RowSpec[] {FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,}));

      //----------------------------
      // Schedule check

      scheduleCheck = new JCheckBox(
         Messages.getString("XDSchedulingTab.transfer.schedule.check")); //$NON-NLS-1$
      scheduleCheck.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            handleScheduleCheckActionPerformed(e);
         }
      });
      // JGoodies cell string: column 2, row 2, spanning 4 columns and 1 row, so the check box
      // starts left of the label column.
      add(scheduleCheck, "2, 2, 4, 1"); //$NON-NLS-1$

      //----------------------------
      // Repeats label

      repeatsLabel = new JLabel(
         Messages.getString("XDSchedulingTab.transfer.repeat.label")); //$NON-NLS-1$
      add(repeatsLabel, "3, 4"); //$NON-NLS-1$

      //----------------------------
      // Repeats Combo

      repeatsCombo = new JComboBox<>();
      repeatsCombo.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            handleRepeatsComboActionPerformed(e);
         }
      });
      // The combo lists the modes in this order, not in declaration order; handleOk and updateView
      // compare the selected item to the constants by identity.
      repeatsCombo.setModel(new DefaultComboBoxModel<>(
         new Repeat[] {Repeat.NEVER, Repeat.DAILY,
            Repeat.WEEKDAYS, Repeat.WEEKLY,
            Repeat.PERIODICALLY}));
      add(repeatsCombo, "5, 4"); //$NON-NLS-1$

      //----------------------------
      // Time label

      timeLabel =
         new JLabel(Messages.getString("XDSchedulingTab.time.label")); //$NON-NLS-1$
      add(timeLabel, "3, 6"); //$NON-NLS-1$

      //----------------------------
      // Time spinner

      timeSpinnerModel =
         new SpinnerDateModel(Calendar.getInstance().getTime(), null, null,
            Calendar.MINUTE);
      // Minute steps on a date model with no bounds; with the short time pattern only the hour and
      // minute are shown and edited.
      timeSpinner = new JSpinner();
      timeSpinner.setModel(timeSpinnerModel);
      timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner,
                                                    TimeUtils.getShortTimeFormatPattern()));
      add(timeSpinner, "5, 6"); //$NON-NLS-1$

      //----------------------------
      // Date label

      dateLabel =
         new JLabel(Messages.getString("XDSchedulingTab.date.label")); //$NON-NLS-1$
      add(dateLabel, "3, 8"); //$NON-NLS-1$

      //----------------------------
      // Date chooser

      dateChooser = new AsDateChooser();
      // Today by default; updateTime moves it forward when the joined start time is already past.
      dateChooser.setDate(Calendar.getInstance());
      add(dateChooser, "5, 8"); //$NON-NLS-1$

      //----------------------------
      // Repeats on label

      repeatsOnLabel = new JLabel(
         Messages.getString("XDSchedulingTab.repeats-on.label")); //$NON-NLS-1$
      add(repeatsOnLabel, "3, 10"); //$NON-NLS-1$

      //----------------------------
      // Repeats-on panel

      repeatsOnPanel = new JPanel();
      // The day boxes share cell 5, 10 with periodPanel, and the labels share 3, 10; updateView
      // shows only one set at a time.
      add(repeatsOnPanel, "5, 10"); //$NON-NLS-1$
      repeatsOnPanel.setLayout(new BoxLayout(repeatsOnPanel,
                                             BoxLayout.X_AXIS));

      // Sunday

      sundayCheck = new JCheckBox();
      repeatsOnPanel.add(sundayCheck);
      sundayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.sunday.check")); //$NON-NLS-1$

      // Monday

      mondayCheck = new JCheckBox();
      repeatsOnPanel.add(mondayCheck);
      mondayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.monday.check")); //$NON-NLS-1$

      // Tuesday

      tuesdayCheck = new JCheckBox();
      repeatsOnPanel.add(tuesdayCheck);
      tuesdayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.tuesday.check")); //$NON-NLS-1$

      // Wednesday

      wednesdayCheck = new JCheckBox();
      repeatsOnPanel.add(wednesdayCheck);
      wednesdayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.wednesday.check")); //$NON-NLS-1$

      // Thursday

      thursdayCheck = new JCheckBox();
      repeatsOnPanel.add(thursdayCheck);
      thursdayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.thursday.check")); //$NON-NLS-1$

      // Friday

      fridayCheck = new JCheckBox();
      repeatsOnPanel.add(fridayCheck);
      fridayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.friday.check")); //$NON-NLS-1$

      // Saturday

      saturdayCheck = new JCheckBox();
      repeatsOnPanel.add(saturdayCheck);
      saturdayCheck.setText(Messages.getString("XDSchedulingTab.repeats-on.day.saturday.check")); //$NON-NLS-1$

      //----------------------------
      // Period

      periodLabel = new JLabel(
         Messages.getString("XDSchedulingTab.periodic.label")); //$NON-NLS-1$
      // Same cell as repeatsOnLabel; it is visible only in PERIODICALLY mode, when the day label
      // is hidden.
      add(periodLabel, "3, 10"); //$NON-NLS-1$

      periodPanel = new JPanel();
      periodPanel.setLayout(new BoxLayout(periodPanel, BoxLayout.X_AXIS));

      // Period in minutes, 60 by default; handleOk turns it into milliseconds and setOrder turns
      // it back.
      periodField = new JTextField("60", 10); //$NON-NLS-1$
      periodPanel.add(periodField);
      periodPanel.add(Box.createHorizontalStrut(5));

      periodUnit = new JLabel(
         Messages.getString("XDSchedulingTab.periodic-unit.label")); //$NON-NLS-1$
      periodPanel.add(periodUnit);

      add(periodPanel, "5, 10"); //$NON-NLS-1$

      //----------------------------
      // End label

      endLabel = new JLabel(
         Messages.getString("XDSchedulingTab.repeats-ends.label")); //$NON-NLS-1$
      add(endLabel, "3, 14"); //$NON-NLS-1$

      //----------------------------
      // Never end radio button

      neverEndRadio = new JRadioButton();
      neverEndRadio.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            handleNeverEndRadioActionPerformed(e);
         }
      });

      // Selected by default, so a new schedule has no end date unless the user picks the end-on
      // radio.
      neverEndRadio.setSelected(true);
      buttonGroup.add(neverEndRadio);
      neverEndRadio.setText(Messages.getString("XDSchedulingTab.end.never.radio")); //$NON-NLS-1$
      add(neverEndRadio, "5, 14"); //$NON-NLS-1$

      //----------------------------
      // End on panel

      endOnPanel = new JPanel();
      // Holds the end-on radio followed by date, "at" label and time, laid out left to right.
      add(endOnPanel, "5, 16"); //$NON-NLS-1$
      endOnPanel.setLayout(new BoxLayout(endOnPanel, BoxLayout.X_AXIS));

      //----------------------------
      // End on

      endRadio = new JRadioButton();
      endRadio.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            handleEndRadioActionPerformed(e);
         }
      });

      endRadio.setText(Messages.getString("XDSchedulingTab.end.on.radio")); //$NON-NLS-1$
      endOnPanel.add(endRadio);
      buttonGroup.add(endRadio);

      //----------------------------
      // Time

      endTimeSpinnerModel =
         new SpinnerDateModel(Calendar.getInstance().getTime(), null, null,
            Calendar.MINUTE);
      endTimeSpinner = new JSpinner();
      endTimeSpinner.setModel(endTimeSpinnerModel);
      endTimeSpinner.setEditor(new JSpinner.DateEditor(endTimeSpinner,
                                                       TimeUtils.getShortTimeFormatPattern()));

      //----------------------------
      // Date

      endDateChooser = new AsDateChooser();
      endDateChooser.setDate(Calendar.getInstance());

      //----------------------------
      // "at"

      endLabelAt = new JLabel(
         Messages.getString("XDSchedulingTab.end.on.radio.at")); //$NON-NLS-1$
      // A 2-pixel left gap separates the "at" label from the end date chooser.
      endLabelAt.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

      //----------------------------
      // Take care of proper order

      endOnPanel.add(endDateChooser);
      // BoxLayout places children in the order added, so the label must come after the date and
      // before the time.
      endOnPanel.add(endLabelAt);
      endOnPanel.add(endTimeSpinner);
   }

   @Override
   public void setOrder(XferJobOrder order) {
      // Kept for handleOk, which writes the edited Schedule back to this same order.
      this.order = order;

      scheduleCheck.setSelected(order.isScheduled());

      // For an unscheduled order the controls keep their earlier values, and handleOk will build
      // its Schedule from them.
      if (order.isScheduled()) {
         Schedule schedule = order.getSchedule();

         // The start Date feeds both the spinner (hour and minute) and the date chooser (day).
         timeSpinnerModel.setValue(schedule.getStartDate());

         // The combo mode is derived from the stored days and periodic flag, since the schedule
         // stores no mode.
         repeatsCombo.setSelectedItem(Repeat.fromDaysOfWeek(schedule.getDaysOfWeek(),
                                                            schedule.isPeriodic()));

         dateChooser.setDate(schedule.getStartDate());

         // Indexed with Calendar day constants 1 to 7, so the stored array needs at least 8
         // entries.
         sundayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.SUNDAY]);
         mondayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.MONDAY]);
         tuesdayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.TUESDAY]);
         wednesdayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.WEDNESDAY]);
         thursdayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.THURSDAY]);
         fridayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.FRIDAY]);
         saturdayCheck.setSelected(schedule.getDaysOfWeek()[Calendar.SATURDAY]);

         // Integer division drops leftover milliseconds; for example 3,600,000 ms shows as 60 and
         // 90,000 ms as 1.
         periodField.setText(Long.toString(schedule.getPeriodMs() / (60 * 1000)));

         // A null end date means the schedule never ends; the end controls keep their values in
         // that case.
         if (schedule.getEndDate() == null) {
            neverEndRadio.setSelected(true);
         }
         else {
            endRadio.setSelected(true);
            endTimeSpinnerModel.setValue(schedule.getEndDate());
            endDateChooser.setDate(schedule.getEndDate());
         }
      }

      // Both refreshes run for scheduled and unscheduled orders, so enablement and visibility
      // match the values just loaded.
      updateEndRadioView();
      updateView();
   }

   private Calendar timeFromSpinnerAndChooser(SpinnerDateModel pSpinnerModel,
         AsDateChooser pDateChooser) {
      // Only the hour and minute of the spinner's Date are used; its date part is ignored.
      Calendar spinnerTime = Calendar.getInstance();
      spinnerTime.setTime(pSpinnerModel.getDate());

      // The chooser supplies the day; hour and minute then come from the spinner and seconds are
      // cleared, so a chooser day with a spinner at 14:35 gives that day at 14:35:00.
      Calendar startTime = pDateChooser.getDate();
      startTime.set(Calendar.HOUR_OF_DAY, spinnerTime.get(Calendar.HOUR_OF_DAY));
      startTime.set(Calendar.MINUTE, spinnerTime.get(Calendar.MINUTE));
      startTime.set(Calendar.SECOND, 0);

      return startTime;
   }

   private void updateEndRadioView() {
      boolean neverEnd = neverEndRadio.isSelected();

      // The end controls stay visible but disabled when "never" is chosen, so their values remain
      // for a later switch.
      endDateChooser.setEnabled(!neverEnd);
      endTimeSpinner.setEnabled(!neverEnd);
   }

   /**
    * Update the time controls to reflect the current time.
    */
   public void updateTime() {
      // Called from the constructor, so a new tab never offers a start or end time that has
      // already passed.
      Calendar currentTime = Calendar.getInstance();
      Calendar startTime = getStartTime();

      // A past start is moved to one hour from now; for example, at 09:20 the controls are set to
      // 10:20 today.
      if (startTime.before(currentTime)) {
         // reset schedule to current time plus one hour
         startTime.setTime(currentTime.getTime());
         startTime.add(Calendar.HOUR_OF_DAY, 1);

         timeSpinnerModel.setValue(startTime.getTime());
         dateChooser.setDate(startTime);
      }

      // Read after the start is fixed, but checked against the same current time.
      Calendar endTime = getEndTime();

      // A past end is moved to 24 hours from now, which puts it after the adjusted start.
      if (endTime.before(currentTime)) {
         // reset schedule to current time plus one day
         endTime.setTime(currentTime.getTime());
         endTime.add(Calendar.DAY_OF_MONTH, 1);

         endTimeSpinnerModel.setValue(endTime.getTime());
         endDateChooser.setDate(endTime);
      }
   }

   private void updateView() {
      // Both date choosers get cancel before their visibility changes.
      dateChooser.cancel();
      endDateChooser.cancel();

      boolean scheduled = scheduleCheck.isSelected();
      boolean repeatNever = repeatsCombo.getSelectedItem() == Repeat.NEVER;
      boolean repeatWeekly =
         repeatsCombo.getSelectedItem() == Repeat.WEEKLY;
      boolean repeatPeriodically = repeatsCombo.getSelectedItem() == Repeat.PERIODICALLY;

      // With the schedule box unchecked every other control is hidden, as each condition below
      // includes scheduled.
      repeatsCombo.setVisible(scheduled);
      repeatsLabel.setVisible(scheduled);
      timeLabel.setVisible(scheduled && !repeatPeriodically);
      timeSpinner.setVisible(scheduled && !repeatPeriodically);

      // The start date chooser is shown only for NEVER; DAILY, WEEKDAYS and WEEKLY show just a
      // start time of day.
      dateChooser.setVisible(scheduled && repeatNever);
      dateLabel.setVisible(scheduled && repeatNever);

      // End controls appear for DAILY, WEEKDAYS and WEEKLY only.
      endDateChooser.setVisible(scheduled && !repeatNever && !repeatPeriodically);
      endLabelAt.setVisible(scheduled && !repeatNever && !repeatPeriodically);
      endLabel.setVisible(scheduled && !repeatNever && !repeatPeriodically);
      endRadio.setVisible(scheduled && !repeatNever && !repeatPeriodically);
      endTimeSpinner.setVisible(scheduled && !repeatNever && !repeatPeriodically);

      // The day boxes appear only in WEEKLY mode; in other modes handleOk uses a fixed day array.
      fridayCheck.setVisible(scheduled && repeatWeekly);
      mondayCheck.setVisible(scheduled && repeatWeekly);
      neverEndRadio.setVisible(scheduled && !repeatNever && !repeatPeriodically);
      repeatsOnLabel.setVisible(scheduled && repeatWeekly);
      saturdayCheck.setVisible(scheduled && repeatWeekly);
      sundayCheck.setVisible(scheduled && repeatWeekly);
      thursdayCheck.setVisible(scheduled && repeatWeekly);
      tuesdayCheck.setVisible(scheduled && repeatWeekly);
      wednesdayCheck.setVisible(scheduled && repeatWeekly);

      // Shown in PERIODICALLY mode, when the day label and boxes are hidden from the shared cell.
      periodLabel.setVisible(scheduled && repeatPeriodically);
      periodPanel.setVisible(scheduled && repeatPeriodically);
   }

   @Override
   public boolean validateInput() {
      // Nothing is checked when scheduling is off, so any control values are accepted.
      if (scheduleCheck.isSelected()) {
         // WEEKLY needs at least one day checked, because an all-false array would read back as
         // NEVER.
         if ((repeatsCombo.getSelectedItem() == Repeat.WEEKLY) &&
             !sundayCheck.isSelected() && !mondayCheck.isSelected() &&
             !tuesdayCheck.isSelected() && !wednesdayCheck.isSelected() &&
             !thursdayCheck.isSelected() && !fridayCheck.isSelected() &&
             !saturdayCheck.isSelected()) {
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
               Messages.getString("XDSchedulingTab.one-day-selected.required.error"), //$NON-NLS-1$
               Messages.getString("XDSchedulingTab.one-day-selected.required.title"), //$NON-NLS-1$
               JOptionPane.ERROR_MESSAGE);
            return false;
         }
         else if (repeatsCombo.getSelectedItem() == Repeat.PERIODICALLY) {
            // The period must parse as an int greater than zero; "0", "-5" and "abc" are all
            // refused, each with its own message.
            try {
               int i = Integer.parseInt(periodField.getText());
               // Returns at once on a valid period, so the date checks below are skipped in
               // PERIODICALLY mode.
               if (i > 0) {
                  return true;
               }
               else {
                  JOptionPane.showMessageDialog(getTopLevelAncestor(),
                     Messages.getString("XDSchedulingTab.period.negativeornull.error"), //$NON-NLS-1$
                     Messages.getString("XDSchedulingTab.period.invalid.title"), //$NON-NLS-1$
                     JOptionPane.ERROR_MESSAGE);
                  return false;
               }
            }
            catch (NumberFormatException e) {
               JOptionPane.showMessageDialog(getTopLevelAncestor(),
                  Messages.getString("XDSchedulingTab.period.invalid.error"), //$NON-NLS-1$
                  Messages.getString("XDSchedulingTab.period.invalid.title"), //$NON-NLS-1$
                  JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         else if ((dateChooser.getDate() == null) ||
                  (endDateChooser.getDate() == null)) {
            // For NEVER, DAILY, WEEKDAYS and WEEKLY both date choosers must hold a date, even when
            // the end controls are hidden.
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
               Messages.getString("XDSchedulingTab.date.invalid.error"), //$NON-NLS-1$
               Messages.getString("XDSchedulingTab.date.invalid.title"), //$NON-NLS-1$
               JOptionPane.ERROR_MESSAGE);
            return false;
         }
      }

      // Reached when scheduling is off or when no rule above refused the input.
      return true;
   }
}
