package connection.ats.model;

/**
 * The enumeration of model modes.
 */
public enum EditMode
{
    /**
     * Indicates an entity is in creation mode.
     */
    CREATE,

    /**
     * Indicates an entity is in edition mode.
     */
    EDIT;
}
