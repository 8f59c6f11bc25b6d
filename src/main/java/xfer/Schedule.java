package xfer;

import com.jgoodies.binding.beans.Model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job start rules, with bound properties for the UI: one-time at startDate, weekly on chosen days
 * until an optional endDate, or periodic every periodMs.
 */
public class Schedule extends Model {
    private static final DateFormat DEBUG_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    private static final Logger LOGGER = LoggerFactory.getLogger(Schedule.class);

    public static final String PROPERTY_DAYS_OF_WEEK = "daysOfWeek";
    public static final String PROPERTY_END_DATE = "endDate";
    public static final String PROPERTY_PERIOD = "period";
    public static final String PROPERTY_PERIODIC = "periodic";
    public static final String PROPERTY_REPEATING = "repeating";
    public static final String PROPERTY_START_DATE = "startDate";
    
    private static final long serialVersionUID = 4657969213932854660L;
    
    /**
     * Indexed by Calendar.DAY_OF_WEEK, so 1 is Sunday through 7 Saturday. Index 0 is never read.
     */
    private boolean[] daysOfWeek;
    private Date endDate;
    private boolean periodic;
    private long periodMs;
    private boolean repeating;
    private Date startDate;

    public Schedule(Date start) {
        init(start, null, null, -1);
    }
    
    public Schedule(Date start, Date end, boolean[] days) {
        init(start, end, days, -1);
    }

    public Schedule(long period) {
        init(null, null, null, period);
    }

    public boolean[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Get the next time this schedule will start given current date/time and member values. Will return null if
     * there is no start time (e.g. if not repeating, start time is over, and no days = true in daysOfWeek).
     */
    public Date getNextStartTime() {
        Calendar now = Calendar.getInstance(); // now
        int currDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Calendar next = null; // return value

        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        if (endDate != null) end.setTime(endDate);

        // Once a one-time start has passed with no days enabled, the day search below finds
        // nothing and null is returned.
        if (!isRepeating() && start.after(now)) { // one-time only schedule, and still not started
            next = start;
        }
        else if (isPeriodic()) {
            // Periodic: the stored start, or now if that start has already passed.
            next = start.before(now) ? now : start; // start is periodic, so use it's time next time schedule runs
        }
        else {
            // find first day matching days
            for (int i=0; i<8; i++) { // i=8, so we consider the same currDayOfWeek again in case time hasn't passed yet
               // Wraps to 1..7. For example, Friday (6) with i=3 gives (6+3-1)%7+1 = 2, Monday.
               if (daysOfWeek[(currDayOfWeek + i - 1) % 7 + 1]) { // find next day that matches
                   Calendar nextPotential = Calendar.getInstance(); // use potential since end time may have passed
                   nextPotential.setTime(now.getTime());
                   nextPotential.add(Calendar.DAY_OF_MONTH, i);

                   // apply start hour/min/sec
                   nextPotential.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
                   nextPotential.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
                   nextPotential.set(Calendar.SECOND, start.get(Calendar.SECOND));
                   nextPotential.set(Calendar.MILLISECOND, start.get(Calendar.MILLISECOND));

                   if (nextPotential.after(now)) { // if stop time has passed, schedule has ended
                       // The first future candidate decides the result. If it is on or after
                       // endDate, null is returned and later days are not tried.
                       if (endDate != null && !nextPotential.before(end)) break;

                       next = nextPotential;
                       break;
                   }
              }
            }
        }

        // null indicates there is no next start time
        return next == null ? null : next.getTime();
    }

    public long getPeriodMs() {
        return periodMs;
    }

    public Date getStartDate() {
        return startDate;
    }
    
    /**
     * A negative period marks a non-periodic schedule. It is repeating only if at least one day is
     * enabled.
     */
    private void init(Date start, Date end, boolean[] days, long period) {
        initAll();
        
        if (days != null) this.daysOfWeek = days;
        this.endDate = end;
        this.periodic = period >= 0;
        
        if (!periodic) {
            if (start != null) this.startDate = start;
            repeating = false;
            for (boolean day : this.daysOfWeek) {
                if (day) {
                    repeating = true; // there is at least 1 day enabled, so this schedule is repeating
                    break;
                }
            }
        }
        else { // periodic
            this.periodMs = period;
            this.repeating = true;
            // Periodic schedules ignore the given start and first run one period from now.
            this.resetStartDateToPeriod();
        }
    }

    private void initAll() {
        initMemberPrimitives();
        initMemberObjects();
    }

    private void initMemberObjects() {
        if (daysOfWeek == null) this.daysOfWeek = new boolean[8]; // unused entry = false, but DAY_OF_WEEK constants start at 1.
        if (startDate == null) this.startDate = Calendar.getInstance().getTime();
    }

    private void initMemberPrimitives() {
        this.periodMs = 60000; // default period, also used for saved schedules that don't have one
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public boolean isRepeating() {
        return repeating;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        initAll(); // sets all defaults to values used by old Schedule
        in.defaultReadObject();
        initMemberObjects();    // program might have restarted long after schedule instance was last set up/run so set
                                // dates based instead on our schedule settings
        resetStartDateToPeriod();
    }
    
    /**
     * Only periodic schedules change. The start becomes now plus periodMs, e.g. one minute ahead
     * with the 60000 ms default.
     */
    public void resetStartDateToPeriod() {
        if (!isPeriodic()) return;
        
        // set next start based on Schedule period and current time, since original schedules will just have
        // the start time from when the schedule was saved
        setStartDate(new Date(Calendar.getInstance().getTime().getTime() + getPeriodMs()));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start time reset to: " + DEBUG_DATE_FORMAT.format(getStartDate()));
        }
    }

    public void setDaysOfWeek(boolean[] value) {
        boolean[] oldValue = daysOfWeek;
        daysOfWeek = value;
        // Arrays.equals compares contents, so setting an equal array fires no event.
        if (!Arrays.equals(oldValue, value)) {
            firePropertyChange(PROPERTY_DAYS_OF_WEEK, oldValue, value);
        }
    }

    public void setEndDate(Date value) {
        Date oldValue = endDate;
        endDate = value;
        if (oldValue != value) {
            firePropertyChange(PROPERTY_END_DATE, oldValue, value);
        }
    }

    public void setPeriodic(boolean value) {
        boolean oldValue = periodic;
        periodic = value;
        
        if (value && !oldValue) resetStartDateToPeriod();   // now Periodic, so set start based on period,
                                                            // so next run happens that far into future
        
        firePropertyChange(PROPERTY_PERIODIC, oldValue, value);
    }

    public void setPeriodMs(long value) {
        long oldValue = periodMs;
        periodMs = value;
        // A new period restarts the countdown from now for periodic schedules.
        if (value != oldValue) {
            resetStartDateToPeriod();
        }
        firePropertyChange(PROPERTY_PERIOD, oldValue, value);
    }

    public void setRepeating(boolean value) {
        boolean oldValue = repeating;
        repeating = value;
        firePropertyChange(PROPERTY_REPEATING, oldValue, value);
    }

    public void setStartDate(Date value) {
        // Null fails the assert when assertions are enabled. Otherwise it is ignored and the old
        // start kept.
        assert value != null;
        if (value == null) return;
        
        Date oldValue = startDate;
        startDate = value;
        if (oldValue != value) {
            firePropertyChange(PROPERTY_START_DATE, oldValue, value);
        }
    }

}
