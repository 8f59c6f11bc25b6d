/*
 * Maps user-facing priority choices to pairs of FASP priority and policy, using localized
 * descriptions as their string form. valueOf reverses the mapping and checks the policy first.
 */
package xfer;

import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;

public enum PriorityE {
    CRITICAL(Messages.getString("PriorityE.fixed.descr"), Priority.HIGH, Policy.FIXED),
    HIGH(Messages.getString("PriorityE.high.descr"), Priority.HIGH, Policy.ADAPTIVE),
    LOW(Messages.getString("PriorityE.low.descr"), Priority.NORMAL, Policy.TRICKLE),
    NORMAL(Messages.getString("PriorityE.fair.descr"), Priority.NORMAL, Policy.ADAPTIVE);

    public static final PriorityE DEFAULT = NORMAL;

    /**
     * FIXED and TRICKLE pick CRITICAL and LOW whatever the priority; otherwise HIGH priority gives
     * HIGH and anything else, null included, gives NORMAL. For example, (HIGH, TRICKLE) gives LOW.
     */
    public static PriorityE valueOf(Priority priority, Policy policy) {
        if (policy == Policy.FIXED) {
            return CRITICAL;
        }
        else if (policy == Policy.TRICKLE) {
            return LOW;
        }
        else {
            return priority == Priority.HIGH ? HIGH : NORMAL;
        }
    }

    private final String description;
    public final Priority priority;
    public final Policy policy;

    PriorityE(String description, Priority priority, Policy policy) {
        this.description = description;
        this.priority = priority;
        this.policy = policy;
    }

    @Override
    public String toString() {
        return description;
    }
}
