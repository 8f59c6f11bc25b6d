/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/**
 * The parts of a transfer cookie, a colon-separated text: its source (the first field), the job id
 * (the next one) and the job's name. In "solrafen.scp:&lt;job&gt;:&lt;name&gt;" the name is the rest
 * of the text, and "solrafen.scp.scheduled:&lt;job&gt;:&lt;retry&gt;:&lt;name&gt;" has the retry id
 * before it. A watch-folder cookie "solrafen:watchfolder:&lt;id&gt;:&lt;name&gt;:&lt;drop&gt;:..." has
 * the source "solrafen:watchfolder". In others, such as
 * "solrafen.sync:&lt;hot folder&gt;:&lt;name&gt;:pull:...", the name is the third field alone.
 * Missing parts are "".
 */
public class XferCookie {

    private static final String SCP = "solrafen.scp";
    private static final String SCP_SCHEDULED = "solrafen.scp.scheduled";
    private static final String WATCHFOLDER = "solrafen:watchfolder";

    public final String source;
    public final String jobId;
    public final String name;

    public XferCookie(String pCookie) {
        String cookie = pCookie == null ? "" : pCookie;
        int first = 0;
        if (cookie.startsWith(WATCHFOLDER + ":")) {
            first = 1;
            source = WATCHFOLDER;
        } else {
            source = cookie.split(":", -1)[0];
        }
        String[] fields = cookie.split(":", -1);
        jobId = fields.length > first + 1 ? fields[first + 1] : "";
        boolean scp = SCP.equals(source) || SCP_SCHEDULED.equals(source);
        int nameField = SCP_SCHEDULED.equals(source) ? 3 : first + 2;
        if (fields.length <= nameField) {
            name = "";
        } else if (scp) {
            int start = 0;
            for (int i = 0; i < nameField; i++) {
                start = cookie.indexOf(':', start) + 1;
            }
            name = cookie.substring(start);
        } else {
            name = fields[nameField];
        }
    }
}
