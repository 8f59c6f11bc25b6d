package solrafen.frameworks.ui.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

/**
 * Create a filter from a search entry value in a search text field (see {@link SearchTextField}).
 * <br>
 * Built-in filters:<br>
 * - column name:    <code>&lt;col-name&gt; = pattern</code>
 * - default column: <code>pattern</code>
 * <br>
 * Several filters are separated by ',', filters on the same column are or-ed.
 *
 */
public class SearchFilter<M extends TableModel> extends RowFilter<M, Integer>
{
    private static final boolean DEBUG = false;

    /**
     * Default result for null input parameters, avoids creating new object in 'asArray' and 'asStrings'
     */
    protected static final String[] EMPTY_STRINGS = new String[0];

    /**
     * A base matcher.
     */
    abstract static class BaseFilter
    {
        String mName;

        BaseFilter(final String pName)
        {
            mName = pName;
        }

        /**
         * @return the column name that this base filter handles.
         */
        public String getName()
        {
            return mName;
        }

        /**
         * @param pValue to check if it is acceptable or not
         * @return true if acceptable, false otherwise
         */
        abstract boolean accept(String pValue);

        /**
         * @param pValues to check if any is acceptable or not
         * @return true if acceptable, false otherwise
         */
        boolean accept(String[] pValues)
        {
            // A null array, an empty array or an array of only nulls is rejected; otherwise it is
            // enough for one value to match.
            if(pValues == null)
                return false;

            for(String val : pValues)
            {
                if(val == null)
                    continue;

                if(this.accept(val))
                    return true;
            }

            return false;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + " col-name [" + mName + "]";
        }
    }

    /**
     * A 'or' matcher.
     */
    static class OrFilter extends BaseFilter
    {
        /**
         * Accepts when any child accepts; with no children it rejects everything.
         */
        private List<BaseFilter> mFilters = new ArrayList<>();

        OrFilter(final String pName)
        {
            super(pName);
        }

        /**
         * Add a filter.
         *
         * @param pFilter to add
         */
        void addFilter(BaseFilter pFilter)
        {
            mFilters.add(pFilter);
        }

        @Override
        boolean accept(final String pValue)
        {
            for (BaseFilter f : mFilters)
            {
                if (f.accept(pValue))
                    return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return super.toString() + ", filters " + mFilters;
        }
    }

    /**
     * Column matcher.
     */
    static class ColumnFilter extends BaseFilter
    {
        /**
         * A single Matcher is reused and reset on every call, so one filter instance must not be
         * used by several threads at once.
         */
        Matcher mMatcher;

        ColumnFilter(final String pName, final Matcher pMatcher)
        {
            super(pName);
            mMatcher = pMatcher;
        }

        /**
         * @return the matcher
         */
        public Matcher getMatcher()
        {
            return mMatcher;
        }

        @Override
        boolean accept(final String pValue)
        {
            if (pValue == null)
                return false;
            mMatcher.reset(pValue);
            // find() accepts a match anywhere in the value, so "ab" accepts "cabin".
            return mMatcher.find();
        }

        @Override
        public String toString()
        {
            return super.toString() + ", pattern [" + mMatcher.pattern() + "]";
        }
    }

    /**
     * Handles matching operation for column (e.g. or, named column...).
     */
    class ColumnMatcher
    {
        private final Map<String, BaseFilter> mMatchers;

        /**
         * Constructor.
         */
        ColumnMatcher(final M pTableModel, final String pRegex)
        {
            mMatchers = buildFilters(pTableModel, pRegex);
        }


        // find the column whose name (spaces as '-') has the longest case-insensitive match of the pattern
        String getMatchingColumn(final M pTableModel, final String pName)
        {
            String result = null;
            if (pTableModel != null)
            {
                // The column part is itself a regex; invalid syntax throws PatternSyntaxException,
                // which newFilter catches.
                final Pattern pattern = Pattern.compile(pName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                final Matcher matcher = pattern.matcher("");
                int matched = -1;
                for (int i = 0; i < pTableModel.getColumnCount(); i++)
                {
                    final String colName = pTableModel.getColumnName(i).trim();
                    // Spaces become '-' so a user can type "first-name" for the column "First
                    // Name"; the trimmed original name is returned.
                    final String colNameLook = colName.replace(' ', '-');
                    matcher.reset(colNameLook);
                    // Strictly greater, so on equal match lengths the earliest column wins. No
                    // match returns null, and the filter then joins the default group that
                    // searches all columns.
                    if (matcher.find() && (matcher.end() - matcher.start()) > matched)
                    {
                        matched = (matcher.end() - matcher.start());
                        result = colName;
                    }
                }
            }
            return result;
        }

        /**
         * Create a single filter.
         *
         * @param pTableModel to use
         * @param pKeyValue   syntax [column-name=]query
         * @return a column filter
         */
        ColumnFilter buildFilter(final M pTableModel, final String pKeyValue)
        {
            final int pos = pKeyValue.indexOf('=');
            String name = null;
            String regex = pKeyValue;
            // '=' must have text on both sides; "=abc" or "abc=" is compiled whole, '=' included.
            // "name=jo" gives column pattern "name" and value pattern "jo".
            if (pos > 0 && pos < pKeyValue.length() - 1)
            {
                name = getMatchingColumn(pTableModel, pKeyValue.substring(0, pos).trim());
                regex = pKeyValue.substring(pos + 1, pKeyValue.length()).trim();
            }
            final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            final Matcher matcher = pattern.matcher("");
            return new ColumnFilter(name, matcher);
        }

        /**
         * Build and parse filter input format [column-name=]value (see {@link SearchTextField}).
         *
         * @param pTableModel to use
         * @param pValue      the filter value
         * @return filters map to column name, or null if no filter at all
         */
        Map<String, BaseFilter> buildFilters(final M pTableModel, String pValue)
        {
            // Null means no filtering, and include then accepts every row.
            if (pValue == null || pValue.trim().isEmpty())
                return null;
            pValue = pValue.trim();

            // remove spaces in "key   =   value" -> "key=value"
            if (pValue.length() > 1)
            {
                // Only spaces around '=' are removed: "key  =  v" becomes "key=v". This also
                // applies inside default patterns.
                pValue = pValue.replaceAll("[ ]*=[ ]*", "=");
            }
            // Commas always split filters, so a pattern cannot contain a literal comma.
            final String[] keys = pValue.split("[,]");
            final HashMap<String, BaseFilter> result = new HashMap<>();

            for (String k : keys)
            {
                k = k.trim();
                if (k.isEmpty())
                    continue;

                k = k.trim();

                final ColumnFilter colFilter = this.buildFilter(pTableModel, k);

                // Filters with the same key, including the null default key, are merged into one
                // OrFilter. For example, "a, b" gives one OrFilter under null holding a and b.
                final BaseFilter f = result.get(colFilter.getName());
                if (f == null)
                    result.put(colFilter.getName(), colFilter);
                else if (f instanceof ColumnFilter)
                {
                    // automatically add ORs when multiple input
                    final OrFilter or = new OrFilter(colFilter.getName());
                    result.put(colFilter.getName(), or);
                    or.addFilter(f);
                    or.addFilter(colFilter);
                }
                else if (f instanceof OrFilter)
                {
                    ((OrFilter) f).addFilter(colFilter);
                }
            }

            // Input made only of commas gives an empty map rather than null, so include rejects
            // every row.
            return result;
        }

        BaseFilter get(final String pColName)
        {
            return (mMatchers == null ? null : mMatchers.get(pColName));
        }

        boolean isEmpty()
        {
            return mMatchers == null;
        }
    }

    private final ColumnMatcher mColumnMatcher;

    /**
     * Create the default filter without table model.
     *
     * @param pRegex value to filter
     */
    SearchFilter(final String pRegex)
    {
        this(null, pRegex);
    }

    /**
     * Create the default filter for the given table model.
     *
     * @param pTableModel       the table model
     * @param pRegex value to filter
     */
    public SearchFilter(final M pTableModel, final String pRegex)
    {
        mColumnMatcher = new ColumnMatcher(pTableModel, pRegex);
    }

    /**
     * @param pValue to convert
     * @return the string as array (i.e. when designed for multiple columns)
     */
    protected String[] asArray(final String pValue)
    {
        return (pValue == null ? EMPTY_STRINGS : new String[]{pValue});
    }

    /**
     * @param pNumber to convert
     * @return the number object to string
     */
    protected String[] asStrings(final Number pNumber)
    {
        return (pNumber == null ? EMPTY_STRINGS : new String[]{pNumber.toString()});
    }

    /**
     * Returns the search values for a given table cell. Override this method
     * to customize the searched values.
     *
     * @param pModel      the table model
     * @param pRow        the row of the cell
     * @param pColumn     the column of the cell
     * @param pValue      value of the table cell
     * @return the string values of the cell
     */
    protected String[] getColumnValue(final TableModel pModel, final int pRow, final int pColumn, final Object pValue)
    {
        // A null cell is searched as "", so a pattern such as "^$" can match it.
        return new String[] {(pValue == null ? "" : String.valueOf(pValue))};
    }

    @Override
    public boolean include(final Entry<? extends M, ? extends Integer> pEntry)
    {
        if (mColumnMatcher == null || mColumnMatcher.isEmpty())
            return true;

        final TableModel model = pEntry.getModel();
        Boolean accept = null;

        // Manages "and" for named columns.
        for (int i = 0; i < pEntry.getValueCount(); i++)
        {
            // Trimmed so it equals the trimmed names used as map keys by getMatchingColumn.
            final String colName = model.getColumnName(i).trim();

            final BaseFilter f = mColumnMatcher.get(colName);
            if (f != null)
            {
                if (!f.accept(getColumnValue(model, pEntry.getIdentifier(), i, pEntry.getValue(i))))
                {
                    accept = Boolean.FALSE;
                    break;
                }

                if (accept == null)
                    accept = Boolean.TRUE;
            }
        }
        // Manage default "or" columns (e.g.: no named column used).
        final BaseFilter f = mColumnMatcher.get(null);
        // The default filter runs only if no named column rejected the row, and it passes when any
        // column matches.
        if (f != null && (accept == null || accept))
        {
            for (int i = 0; i < pEntry.getValueCount(); i++)
            {
                if (f.accept(getColumnValue(model, pEntry.getIdentifier(), i, pEntry.getValue(i))))
                    return true;
            }
            return false;
        }
        // When no filter applied to any column, the row is rejected.
        return (accept == null ? false : accept);
    }
}
