package solrafen.frameworks.ui.table;

/**
 * NoData message provider
 */
public interface NoDataMessageProvider
{

    /**
     * @return the "No data" message to show when table is empty, can be a string or a swing component
     */
    public Object getNoDataMessage();
}
