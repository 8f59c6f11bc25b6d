/*
 * Checks the three kinds of Schedule through getNextStartTime: a one-time date, which is returned
 * while it is in the future and gives null once it has passed; a weekly time on chosen days; and a
 * fixed period, which repeats and first starts one period after construction.
 */
package xfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ScheduleTest {

    @Test
    public void oneTimeScheduleStartsAtItsDateAndNeverAfterwards() {
        Date future = new Date(System.currentTimeMillis() + 3_600_000L);
        assertEquals(future, new Schedule(future).getNextStartTime());

        Date past = new Date(System.currentTimeMillis() - 3_600_000L);
        assertNull(new Schedule(past).getNextStartTime());
    }

    @Test
    public void weeklyScheduleStartsOnTheNextEnabledDayAtTheStartTime() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        // Indexed by Calendar.DAY_OF_WEEK, which runs from 1 to 7, so slot 0 stays unused.
        boolean[] days = new boolean[8];
        // The day after start's day, wrapping Saturday (7) to Sunday (1): 7 % 7 + 1 = 1, while
        // Tuesday (3) gives 4.
        int tomorrow = start.get(Calendar.DAY_OF_WEEK) % 7 + 1;
        days[tomorrow] = true;

        Calendar next = Calendar.getInstance();
        next.setTime(new Schedule(start.getTime(), null, days).getNextStartTime());
        assertEquals(tomorrow, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(start.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(start.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
    }

    @Test
    public void periodicScheduleFirstRunsOnePeriodFromNow() {
        long before = System.currentTimeMillis();
        Schedule schedule = new Schedule(120_000L);
        assertTrue(schedule.isRepeating());
        assertTrue(schedule.getNextStartTime().getTime() >= before + 120_000L);
    }
}
