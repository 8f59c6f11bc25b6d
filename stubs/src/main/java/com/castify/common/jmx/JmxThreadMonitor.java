/*
 * Stand-in for the maker's common library (com.castify.common.jmx), which no registry serves:
 * only the members this program calls.
 */
package com.castify.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/** Thread dumps through the platform's thread MXBean. */
public final class JmxThreadMonitor {

    private JmxThreadMonitor() {
    }

    /**
     * Prints every live thread with its state, locks and full stack to standard output (which the
     * program may have redirected to its log folder), followed by any deadlocked threads.
     */
    public static void dumpThreadInfo() {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        StringBuilder sb = new StringBuilder("Full thread dump\n");
        for (ThreadInfo ti : mx.dumpAllThreads(mx.isObjectMonitorUsageSupported(), mx.isSynchronizerUsageSupported())) {
            sb.append('"').append(ti.getThreadName()).append("\" id=").append(ti.getThreadId())
                    .append(' ').append(ti.getThreadState());
            if (ti.getLockName() != null) {
                sb.append(" on ").append(ti.getLockName());
            }
            if (ti.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(ti.getLockOwnerName()).append('"');
            }
            sb.append('\n');
            for (StackTraceElement e : ti.getStackTrace()) {
                sb.append("\tat ").append(e).append('\n');
            }
            sb.append('\n');
        }
        long[] deadlocked = mx.findDeadlockedThreads();
        if (deadlocked != null) {
            sb.append("Deadlocked threads:");
            for (long id : deadlocked) {
                sb.append(' ').append(id);
            }
            sb.append('\n');
        }
        System.out.print(sb);
        System.out.flush();
    }
}
