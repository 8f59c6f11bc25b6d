/*
 * Splits a command line into arguments and joins arguments back into one. parseCommandline reads
 * the text once, character by character, keeping the open quote as its state. toCommandLine picks
 * a quoting for each argument that parseCommandline reads back unchanged. Both methods are static
 * and share no state.
 */
package utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between a command line as typed and its arguments, the way a shell splits them:
 * arguments are separated by blanks and may be quoted with single or double quotes.
 */
public final class CommandLine
{
    private CommandLine()
    {
    }

    /**
     * Splits a command line into its arguments.
     *
     * @param pCommandLine the command line, e.g. <code>ls -l "My Files"</code>
     * @return the arguments, e.g. <code>{"ls", "-l", "My Files"}</code>; empty for a blank line
     * @throws IllegalArgumentException if a quote is not closed
     */
    public static String[] parseCommandline(String pCommandLine)
    {
        List<String> args = new ArrayList<String>();
        if (pCommandLine == null)
        {
            return new String[0];
        }
        // current collects the argument being read. inArg tells whether an argument has started,
        // which is what lets an empty pair of quotes give an empty argument. quote holds the open
        // quote character, or 0 when none is open.
        StringBuilder current = new StringBuilder();
        boolean inArg = false;
        char quote = 0;
        for (char c : pCommandLine.toCharArray())
        {
            // Inside quotes every character is literal, blanks and the other kind of quote
            // included, until the same quote closes. Closing does not end the argument, so a"b c"d
            // gives the one argument ab cd.
            if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
                else
                {
                    current.append(c);
                }
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
                inArg = true;
            }
            else if (Character.isWhitespace(c))
            {
                // A run of blanks ends an argument only once, and leading blanks add nothing.
                if (inArg)
                {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            }
            else
            {
                current.append(c);
                inArg = true;
            }
        }
        // A quote still open at the end fails instead of taking the rest of the line as an
        // argument.
        if (quote != 0)
        {
            throw new IllegalArgumentException("Unbalanced quotes in " + pCommandLine);
        }
        // For ls -l "My Files" the last argument is still pending here, so adding it gives three
        // arguments.
        if (inArg)
        {
            args.add(current.toString());
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Joins arguments into a command line that {@link #parseCommandline(String)} splits back into
     * the same arguments: an argument that is empty or holds blanks or quotes is quoted.
     *
     * @param pArgs the arguments
     * @return the command line; empty for no arguments
     */
    public static String toCommandLine(String[] pArgs)
    {
        StringBuilder result = new StringBuilder();
        if (pArgs == null)
        {
            return "";
        }
        for (String arg : pArgs)
        {
            if (result.length() > 0)
            {
                result.append(' ');
            }
            // An empty argument is quoted as well, or it would vanish when split again.
            boolean blank = arg.isEmpty();
            for (char c : arg.toCharArray())
            {
                blank |= Character.isWhitespace(c);
            }
            // Single quotes keep a double quote literal, since parseCommandline reads up to the
            // matching quote. For example {"a b", "it's", "x"} gives "a b" "it's" x.
            if (arg.indexOf('"') >= 0)
            {
                result.append('\'').append(arg).append('\'');
            }
            else if (blank || arg.indexOf('\'') >= 0)
            {
                result.append('"').append(arg).append('"');
            }
            else
            {
                result.append(arg);
            }
        }
        return result.toString();
    }
}
