/*
 * Exposes a plain-text string and an HTML string to AWT clipboard and drag-and-drop code through a
 * fixed set of data flavors, and lets subclasses add flavors of their own. The static block builds
 * three shared flavor tables. getTransferDataFlavors joins the subclass flavors with the HTML
 * table and the plain and string tables, each included only when its string is non-null, and
 * isDataFlavorSupported searches that joined list. getTransferData tests the subclass flavors
 * first, then the HTML, plain and string tables, and hands back the matching string as a String, a
 * Reader or a UTF-16 InputStream, chosen by the flavor's representation class.
 */
package calsalor.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom HTML/Text transferable. This extended <code>Transferable</code> object not only supports
 * <code>plain</code> and <code>html</code> but also <code>string</code> data flavors. In addition to the basic data
 * types the transferable object can also be extended to support arbitrary data types by overriding the
 * {@link #getSpecificFlavors },{@link #getSpecificData },{@link #isSpecificFlavor } methods.
 */
public class BaseTransferable implements Transferable
{
    private final static Logger LOGGER = LoggerFactory.getLogger(BaseTransferable.class);

    /**
     * The HTML data flavors
     */
    private static DataFlavor[] HTML_FLAVORS = null;
    /**
     * The String data flavors
     */
    private static DataFlavor[] STRING_FLAVORS = null;
    /**
     * All the plain text data flavors
     */
    private static DataFlavor[] PLAIN_FLAVORS = null;

    /**
     * Runs once when the class loads; the three tables are shared by every instance and are never
     * changed after this block.
     */
    static
    {
        try
        {
            // Each table offers the same text as a String, a Reader and an InputStream, in that
            // order, and getTransferData relies on exactly these three representation classes.
            HTML_FLAVORS = new DataFlavor[3];
            HTML_FLAVORS[0] = new DataFlavor("text/html;class=java.lang.String");
            HTML_FLAVORS[1] = new DataFlavor("text/html;class=java.io.Reader");
            // Only the stream flavor names a charset, because only the stream carries encoded
            // bytes; getTransferData encodes it as UTF-16 to match.
            HTML_FLAVORS[2] = new DataFlavor("text/html;charset=unicode;class=java.io.InputStream");

            PLAIN_FLAVORS = new DataFlavor[3];
            PLAIN_FLAVORS[0] = new DataFlavor("text/plain;class=java.lang.String");
            PLAIN_FLAVORS[1] = new DataFlavor("text/plain;class=java.io.Reader");
            PLAIN_FLAVORS[2] = new DataFlavor("text/plain;charset=unicode;class=java.io.InputStream");

            // These flavors are offered only alongside the plain ones, and getTransferData always
            // answers them with the plain text.
            STRING_FLAVORS = new DataFlavor[2];
            STRING_FLAVORS[0] =
                    new DataFlavor("application/x-java-jvm-local-objectref;class=java.lang.String");
            STRING_FLAVORS[1] = DataFlavor.stringFlavor;
        }
        catch (ClassNotFoundException ex)
        {
            // On failure the error is only logged, so the class still loads and a table may stay
            // null or only partly filled.
            LOGGER.error("Error initializing " + BaseTransferable.class.toString() + ": " + ex);
        }
    }

    /**
     * Check if given flavor is present in the given array of flavors.
     *
     * @param pFlavors The array of flavors to search.
     * @param pFlavor  The flavor to search for.
     * @return Whether the flavor was found or not.
     */
    private static boolean isFlavorOf(DataFlavor[] pFlavors, DataFlavor pFlavor)
    {
        // A null table, as getSpecificFlavors returns by default, counts as containing nothing.
        if (null == pFlavors)
        {
            return false;
        }
        for (int i = 0; i < pFlavors.length; i++)
        {
            // Uses DataFlavor.equals, so a match depends on MIME type and representation class
            // rather than on object identity.
            if (pFlavors[i].equals(pFlavor))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The plain text data
     */
    protected final String mPlainData;

    /**
     * The html data
     */
    protected final String mHtmlData;

    /**
     * Constructor for this transferable object. The given data will be available in the corresponding <code>html</code>
     * and <code>text</code> flavors.
     *
     * @param pPlainData The plain text data.
     * @param pHtmlData  The html data.
     */
    public BaseTransferable(String pPlainData, String pHtmlData)
    {
        // Either string may be null, and a null string removes its whole group of flavors from
        // getTransferDataFlavors.
        mPlainData = pPlainData;
        mHtmlData = pHtmlData;
    }

    /**
     * Checks whether the given array of flavors is <code>null</code> or not.
     *
     * @param pFlavors The array to check.
     * @return The size of the given array, or <code>0</code> if the array is <code>null</code>.
     */
    private static int lengthOf(DataFlavor[] pFlavors)
    {
        // Lets the callers treat a null table, such as an empty subclass table, as length 0 rather
        // than testing for null at each use.
        return null == pFlavors ? 0 : pFlavors.length;
    }

    /**
     * Returns the data flavors in which this transferable is capable of returning data. See the definition of data
     * flavors for precedence rules.
     *
     * @return An of data flavors in which this Transferable can return the data, supported data flavors. Returned array
     *         may be of zero length, but must not be <code>null</code>.
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        // Fetched once and reused for both the size and the copy, so a subclass that builds a new
        // array on each call still stays consistent here.
        DataFlavor[] specificFlavors = getSpecificFlavors();

        // Allocate memory for all supported flavors.
        int total =
                lengthOf(specificFlavors)
                        + (isHTMLSupported() ? lengthOf(HTML_FLAVORS) : 0)
                        + (isPlainSupported() ? (lengthOf(PLAIN_FLAVORS) + lengthOf(STRING_FLAVORS)) : 0);

        // Sized from the first calls to isHTMLSupported and isPlainSupported, so overrides must
        // answer the same way when called again below. Example: plain text only gives 0 + 0 + (3 +
        // 2) = 5; both strings give 3 + 3 + 2 = 8.
        DataFlavor[] flavors = new DataFlavor[total];

        // fill in the supported flavors.
        int len = 0;

        // The order of copying sets precedence: subclass flavors first, then HTML, then plain,
        // then the string flavors, since clients commonly take the earliest flavor they
        // understand.
        int partial = lengthOf(specificFlavors);
        if (partial > 0)
        {
            System.arraycopy(specificFlavors, 0, flavors, len, partial);
            len += partial;
        }

        // Skipped when mHtmlData is null, leaving no gap because len only advances after a copy.
        partial = (isHTMLSupported()) ? lengthOf(HTML_FLAVORS) : 0;
        if (partial > 0)
        {
            System.arraycopy(HTML_FLAVORS, 0, flavors, len, partial);
            len += partial;
        }

        // The plain and string groups are both controlled by isPlainSupported, matching the single
        // term that sizes them above.
        partial = (isPlainSupported()) ? lengthOf(PLAIN_FLAVORS) : 0;
        if (partial > 0)
        {
            System.arraycopy(PLAIN_FLAVORS, 0, flavors, len, partial);
            len += partial;
        }

        partial = (isPlainSupported()) ? lengthOf(STRING_FLAVORS) : 0;
        if (partial > 0)
        {
            System.arraycopy(STRING_FLAVORS, 0, flavors, len, partial);
            len += partial;
        }
        // Never null: with no data and no subclass flavors the result is an empty array.
        return flavors;
    }

    /**
     * Checks whether or not the specified data flavor is supported for this object.
     *
     * @param pFlavor The requested flavor for the data.
     * @return Boolean indicating if the data flavor is supported by this Transferable.
     */
    public boolean isDataFlavorSupported(DataFlavor pFlavor)
    {
        // Check if given flavor is supported.
        return isFlavorOf(getTransferDataFlavors(), pFlavor);
    }

    /**
     * Returns an object which represents the data to be transferred. The class of the object returned is defined by the
     * representation class of the flavor.
     *
     * @param pFlavor The requested flavor for the data.
     * @return If the data flavor is supported, returns the Object which represents the data in the specified flavor.
     *         Returned data will be either plain text, html text or one of the extended data types supported by the
     *         implementing subclass
     * @throws UnsupportedFlavorException If the requested data flavor is not supported.
     */
    public Object getTransferData(DataFlavor pFlavor) throws UnsupportedFlavorException
    {
        // Subclass flavors are tested first, so a subclass can take over any flavor, including one
        // of the built-in HTML or plain ones.
        if (isSpecificFlavor(pFlavor))
        {
            return getSpecificData(pFlavor);
        }
        else if (isHTMLFlavor(pFlavor))
        {
            // Membership in the HTML table is tested without isHTMLSupported, so a request for an
            // HTML flavor with null HTML data yields an empty string rather than an exception.
            String data = getHTMLData();
            data = null == data ? "" : data;
            // The three checks cover every representation class in the HTML table; a flavor that
            // matched none would fall through to the exception at the end.
            if (String.class.equals(pFlavor.getRepresentationClass()))
            {
                return data;
            }
            else if (Reader.class.equals(pFlavor.getRepresentationClass()))
            {
                return new StringReader(data);
            }
            else if (InputStream.class.equals(pFlavor.getRepresentationClass()))
            {
                // Java's "UTF-16" encoder writes a big-endian byte order mark first, so "A"
                // becomes the four bytes FE FF 00 41.
                try
                {
                    // Obscure Java history: InputStream.read() reads bytes,
                    // String.getBytes() converts chars to bytes in the default charmap.
                    // If the default charset is different from the flavor's charset, the conversion will be wrong.
                    // So hardcode UTF-16, matching the flavor's unicode charset.
                    return new ByteArrayInputStream(data.getBytes("UTF-16"));
                }
                catch (UnsupportedEncodingException ex)
                {
                    // Every Java platform must support UTF-16, so this branch is not expected to
                    // run; an Error is thrown because the method can only declare
                    // UnsupportedFlavorException.
                    throw new Error("UTF-16 is a required encoding.");
                }
            }
        }
        else if (isPlainFlavor(pFlavor))
        {
            // Same conversion as the HTML branch, applied to the plain text, with null text again
            // turned into an empty string.
            String data = getPlainData();
            data = null == data ? "" : data;
            if (String.class.equals(pFlavor.getRepresentationClass()))
            {
                return data;
            }
            else if (Reader.class.equals(pFlavor.getRepresentationClass()))
            {
                return new StringReader(data);
            }
            else if (InputStream.class.equals(pFlavor.getRepresentationClass()))
            {
                // Same UTF-16 encoding as the HTML stream, byte order mark included, so readers of
                // either flavor decode both streams the same way.
                try
                {
                    // Obscure Java history: InputStream.read() reads bytes,
                    // NOT chars but String.getBytes() converts chars to bytes in the default charmap.
                    // If the default charset is different from the flavor's charset, the conversion will be wrong.
                    // So hardcode UTF-16, matching the flavor's unicode charset.
                    return new ByteArrayInputStream(data.getBytes("UTF-16"));
                }
                catch (UnsupportedEncodingException ex)
                {
                    throw new Error("UTF-16 is a required encoding.");
                }
            }
        }
        else if (isStringFlavor(pFlavor))
        {
            // Both string flavors have String as their representation class, so the text is
            // returned directly with no Reader or stream case.
            String data = getPlainData();
            return null == data ? "" : data;
        }
        // Reached for a flavor in none of the tables, or an HTML or plain flavor whose
        // representation class matched none of the three cases.
        throw new UnsupportedFlavorException(pFlavor);
    }

    /**
     * Checks whether or not the specified data flavor is a specific flavor type extended by a subclass. This method is
     * responsible for handling flavors other than the default html/text flavors in subclasses. In this implementation
     * this method always returns <code>false</code>.
     *
     * @param pFlavor The requested flavor for the data.
     * @return Boolean indicating if the data flavor is a specific flavor type. In this implementation this method
     *         always returns <code>false</code>.
     */
    protected boolean isSpecificFlavor(DataFlavor pFlavor)
    {
        // Check if the given flavor is a specific one.
        return isFlavorOf(getSpecificFlavors(), pFlavor);
    }

    /**
     * Returns transferable flavors extended by a subclass. This method is responsible for handling flavors other than
     * the default html/text flavors in subclasses. In this implementation this method always returns <code>null</code>.
     *
     * @return An of specific data flavors extended by a subclass. In this implementation this method always returns
     *         <code>null</code>.
     */
    protected DataFlavor[] getSpecificFlavors()
    {
        // Subclasses override this together with getSpecificData; isSpecificFlavor and
        // getTransferDataFlavors both read the list from here, so overriding this one method is
        // enough for both.
        return null;
    }

    /**
     * Returns an object which represents the specific <code>pFlavor</code>. This method is responsible for handling
     * extended flavors other by a subclass. In this implementation this method always returns <code>null</code>.
     *
     * @param pFlavor The requested flavor for the data.
     * @return Always <code>null</code> in this implementation.
     * @throws UnsupportedFlavorException If a subclass does not support the requested flavor.
     */
    protected Object getSpecificData(DataFlavor pFlavor) throws UnsupportedFlavorException
    {
        // No result
        return null;
    }

    /**
     * Checks whether or not the specified data flavor is an HTML flavor type supported by this object.
     *
     * @param pFlavor The requested flavor for the data.
     * @return Boolean indicating if the data flavor is one of the supported data flavors.
     */
    protected boolean isHTMLFlavor(DataFlavor pFlavor)
    {
        // Check if the given flavor is a html one.
        return isFlavorOf(HTML_FLAVORS, pFlavor);
    }

    /**
     * Checks whether or not HTML support is provided by this object.
     *
     * @return Whether or not the HTML string flavor is supported.
     */
    protected boolean isHTMLSupported()
    {
        // Tied to the field rather than to getHTMLData, so a subclass overriding one of the two
        // should keep the other in step.
        return null != mHtmlData;
    }

    /**
     * Returns the HTML data to be transferred. The HTML data is always returned as String.
     *
     * @return The HTML data, may be <code>null</code>.
     */
    protected String getHTMLData()
    {
        return mHtmlData;
    }

    /**
     * Checks whether or not the specified data flavor is a plain text flavor type supported by this object.
     *
     * @param pFlavor The requested flavor for the data.
     * @return Boolean indicating if the data flavor is one of the supported data flavors.
     */
    protected boolean isPlainFlavor(DataFlavor pFlavor)
    {
        // Check if the given flavor is a plain one.
        return isFlavorOf(PLAIN_FLAVORS, pFlavor);
    }

    /**
     * Checks whether or not plain text support is provided by this object.
     *
     * @return Whether or not the plain text flavor is supported.
     */
    protected boolean isPlainSupported()
    {
        // Controls both the plain and the string flavor groups in getTransferDataFlavors.
        return null != mPlainData;
    }

    /**
     * Returns the plain text data to be transferred. The plain text data is always returned as String.
     *
     * @return The plain text data, may be <code>null</code>.
     */
    protected String getPlainData()
    {
        return mPlainData;
    }

    /**
     * Checks whether or not the specified data flavor is a string flavor type supported by this object.
     *
     * @param pFlavor The requested flavor for the data.
     * @return Boolean indicating if the data flavor is one of the supported data flavors.
     */
    protected boolean isStringFlavor(DataFlavor pFlavor)
    {
        // Check if the given flavor is a string one.
        return isFlavorOf(STRING_FLAVORS, pFlavor);
    }
}
