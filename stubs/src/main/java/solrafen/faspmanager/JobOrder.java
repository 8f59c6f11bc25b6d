/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.Serializable;

/**
 * What a session is asked to do; sessions are built from orders by the session factory.
 */
public abstract class JobOrder implements Serializable {

    private static final long serialVersionUID = 1L;
}
