/*
 * Stand-in for the maker's remoting framework (solrafen.frameworks.remote), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.remote;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Options given to a session in the query of a URI: <code>?key=value&amp;key2=value2</code>.
 */
public class QueryOptions {

    /**
     * The key of an option.
     */
    public abstract static class QueryOption {

        /**
         * @return the key as written in a query.
         */
        public abstract String getKey();

        /**
         * @return "key=value", encoded, without a leading "?" (for a URI built from its parts).
         */
        public String createQueryOption(Object pValue) {
            return encode(getKey()) + "=" + encode(String.valueOf(pValue));
        }

        @Override
        public String toString() {
            return getKey();
        }
    }

    /**
     * An option known by its key alone.
     */
    public static class StringQueryOption extends QueryOption {
        private final String mKey;

        public StringQueryOption(String pKey) {
            if (pKey == null || pKey.isEmpty()) {
                throw new IllegalArgumentException("Empty option key not allowed");
            }
            mKey = pKey;
        }

        @Override
        public String getKey() {
            return mKey;
        }
    }

    /**
     * An option with its value; the value is written with {@link String#valueOf(Object)}.
     */
    public static class KeyValue {
        private final QueryOption mOption;
        private final Object mValue;

        public KeyValue(QueryOption pOption, Object pValue) {
            if (pOption == null) {
                throw new IllegalArgumentException("Null option not allowed");
            }
            mOption = pOption;
            mValue = pValue;
        }

        public QueryOption getOption() {
            return mOption;
        }

        public Object getValue() {
            return mValue;
        }
    }

    private final List<KeyValue> mOptions;

    /**
     * @param pOptions the options, in their order; may be <code>null</code>.
     */
    public QueryOptions(List<KeyValue> pOptions) {
        mOptions = pOptions == null ? Collections.<KeyValue> emptyList() : new ArrayList<KeyValue>(pOptions);
    }

    /**
     * Reads the options of a query as found in a URI (without the "?"); <code>null</code> gives no
     * options.
     */
    public static QueryOptions parse(String pQuery) {
        List<KeyValue> result = new ArrayList<KeyValue>();
        if (pQuery != null) {
            for (String pair : pQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? null : decode(pair.substring(eq + 1));
                if (!key.isEmpty()) {
                    result.add(new KeyValue(new StringQueryOption(key), value));
                }
            }
        }
        return new QueryOptions(result);
    }

    /**
     * @return the value of the last option with this key as a string, or <code>null</code>.
     */
    public String getValue(String pKey) {
        String result = null;
        for (KeyValue kv : mOptions) {
            if (kv.getOption().getKey().equals(pKey)) {
                result = kv.getValue() == null ? null : String.valueOf(kv.getValue());
            }
        }
        return result;
    }

    /**
     * @return "?key=value&amp;key2=value2" with keys and values encoded, options with a
     *         <code>null</code> value left out; "" when none is left.
     */
    public static String toQueryString(KeyValue[] pOptions) {
        StringBuilder sb = new StringBuilder();
        if (pOptions != null) {
            for (KeyValue kv : pOptions) {
                if (kv == null || kv.getValue() == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? '?' : '&');
                sb.append(kv.getOption().createQueryOption(kv.getValue()));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toQueryString(mOptions.toArray(new KeyValue[mOptions.size()]));
    }

    static String encode(String pValue) {
        try {
            return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is a required encoding", e);
        }
    }

    static String decode(String pValue) {
        try {
            return URLDecoder.decode(pValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is a required encoding", e);
        }
    }
}
