package remote;

/** Used for child item creation. */
public class MkdirParams
{
    /**
     * The name of the item to create. It is not checked for null here.
     */
    private final String mNewName;

    public MkdirParams(String pNewName)
    {
        mNewName = pNewName;
    }

    public String getNewName()
    {
        return mNewName;
    }
}
