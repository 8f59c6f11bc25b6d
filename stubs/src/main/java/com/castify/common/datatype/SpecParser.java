/*
 * Stand-in for the maker's common library (com.castify.common.datatype), which no registry serves:
 * only the members this program calls.
 */
package com.castify.common.datatype;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes quantities written as numbers with units, e.g. "1h30m" or "1.5 MB".
 */
final class SpecParser {

    private static final Pattern PART = Pattern.compile("\\s*([0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)\\s*([a-zA-Z]*)");

    private SpecParser() {
    }

    /**
     * Sums the parts of pText, each a number with a unit of pUnits (names in lower case, case is
     * ignored; a missing unit is pBareUnit).
     *
     * @return the total in the base unit, rounded
     */
    static long parse(String pText, Map<String, Long> pUnits, String pBareUnit, boolean pSeveralParts)
            throws ParseException {
        if (pText == null || pText.trim().isEmpty()) {
            throw new ParseException("Empty value", 0);
        }
        String text = pText.trim();
        Matcher m = PART.matcher(text);
        BigDecimal total = BigDecimal.ZERO;
        int pos = 0;
        int parts = 0;
        while (pos < text.length()) {
            if (!m.find(pos) || m.start() != pos || m.end() == pos) {
                throw new ParseException("Cannot read \"" + pText + "\"", pos);
            }
            String unit = m.group(2).toLowerCase(Locale.US);
            Long factor = pUnits.get(unit.isEmpty() ? pBareUnit : unit);
            if (factor == null) {
                throw new ParseException("Unknown unit \"" + m.group(2) + "\" in \"" + pText + "\"", m.start(2));
            }
            total = total.add(new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(factor)));
            pos = m.end();
            parts++;
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
        if (parts > 1 && !pSeveralParts) {
            throw new ParseException("Only one value is allowed in \"" + pText + "\"", 0);
        }
        try {
            return total.setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            throw new ParseException("Too large: \"" + pText + "\"", 0);
        }
    }

    /** @return pValue in the largest of pUnits (largest first) that divides it, e.g. "64KB". */
    static String minimal(long pValue, String[] pNames, long[] pFactors) {
        for (int i = 0; i < pNames.length; i++) {
            if (pValue != 0 && pValue % pFactors[i] == 0) {
                return (pValue / pFactors[i]) + pNames[i];
            }
        }
        return pValue + pNames[pNames.length - 1];
    }

    /** @return pValue in the largest of pUnits (largest first) not above it, with one decimal at most. */
    static String approximate(long pValue, String[] pNames, long[] pFactors, String pSeparator) {
        for (int i = 0; i < pNames.length; i++) {
            if (Math.abs(pValue) >= pFactors[i]) {
                return format((double) pValue / pFactors[i]) + pSeparator + pNames[i];
            }
        }
        return pValue + pSeparator + pNames[pNames.length - 1];
    }

    private static String format(double pValue) {
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(pValue);
    }
}
