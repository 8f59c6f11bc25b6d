/*
 * Rebuilds a Peer from one configuration string whose fields are separated by ":FIELDSEP:" and
 * identified only by their position. load walks the fields in order and maps each index to a Peer
 * setter, parsing numbers, booleans and keywords along the way. After the loop it derives a
 * display name when none was stored. Each field is parsed on its own, so one malformed value is
 * logged and skipped without losing the rest.
 */
package connection;

import solrafen.faspmanager.Encryption;
import solrafen.faspmanager.Policy;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class OlderVersionLoader
{

    private static final Logger       LOGGER = LoggerFactory.getLogger(OlderVersionLoader.class);

    /**
     * Returns a Peer even for an empty or short string. Fields missing from the input keep
     * whatever a new Peer starts with, and indices 10, 14, 20 and 21 are passed over without being
     * used.
     */
    static Peer load(String peerConf)
    {
        Peer peer = new Peer();
        // Set on every loaded peer, whatever the fields say.
        peer.setOverrideGlobalSpeed(true);
        String[] fields = peerConf.split(":FIELDSEP:");
        for (int i = 0; i < fields.length; i++)
        {

            // A try per field means that, for example, a non-numeric port in field 1 makes
            // Integer.parseInt throw; the error is logged and the loop carries on at field 2.
            try
            {

                switch (i)
                {
                case 0:
                    peer.setHost(fields[0]);
                    break;
                case 1:
                    peer.setFaspPort(Integer.parseInt(fields[1]));
                    break;
                case 2:
                    peer.setUser(fields[2]);
                    break;
                case 3:
                    // Relies on field 2 having been applied first, because the decoded bytes go to
                    // MiscUtils.scrambleUnscrambleBytes together with the current user name.
                    peer.setPass(new String(MiscUtils.scrambleUnscrambleBytes(java.util.Base64.getMimeDecoder().decode(fields[3]),
                            peer.getUser()), "UTF-8"));
                    break;
                case 4:
                    peer.getStorage().setTgtDir(FileUtils.toUnixPath(fields[4]));
                    break;
                case 5:
                    peer.setTgtDownKbps(Long.parseLong(fields[5]));
                    break;
                case 6:
                    // Any other word, in any letter case, falls back to ADAPTIVE.
                    Policy policy = Policy.ADAPTIVE;
                    if (fields[6].equalsIgnoreCase("fixed"))
                        policy = Policy.FIXED;
                    else if (fields[6].equalsIgnoreCase("trickle"))
                        policy = Policy.TRICKLE;
                    peer.setPolicy(policy);
                    break;
                case 7:
                    // Boolean.parseBoolean is true only for "true" ignoring case, so any other
                    // text selects Encryption.NONE.
                    boolean on = Boolean.parseBoolean(fields[7]);
                    peer.setEnc(on ? Encryption.AES128 : Encryption.NONE);
                    break;
                case 8:
                    peer.setConnectable(Boolean.parseBoolean(fields[8]));
                    break;
                case 9:
                    peer.setOs(MiscUtils.Os.fromString(fields[9]) );
                    break;
                case 11:
                    peer.setUuid(fields[11]);
                    break;
                case 12:
                    peer.setMinDownKbps(Long.parseLong(fields[12]));
                    break;
                case 13:
                    peer.setSshPort(Integer.parseInt(fields[13]));
                    break;
                case 15:
                    peer.setPublicKeyAuth(Boolean.parseBoolean(fields[15]));
                    break;
                case 16:
                    peer.setPublicKeyIdentity(fields[16]);
                    break;
                case 17:
                    peer.setTgtUpKbps(Long.parseLong(fields[17]));
                    break;
                case 18:
                    peer.setMinUpKbps(Long.parseLong(fields[18]));
                    break;
                case 19:
                    peer.setName(fields[19]);
                    break;
                case 22:
                    peer.setDownBwKbps(Long.parseLong(fields[22]));
                    break;
                case 23:
                    peer.setUpBwKbps(Long.parseLong(fields[23]));
                    break;
                case 24:
                    // Only a case-insensitive match on the KBPS name picks KBPS; every other
                    // value, including an empty one, becomes MBPS.
                    peer.setDownBwUnit(fields[24].equalsIgnoreCase(RateUnitE.KBPS.toString()) ? RateUnitE.KBPS : RateUnitE.MBPS);
                    break;
                case 25:
                    peer.setUpBwUnit(fields[25].equalsIgnoreCase(RateUnitE.KBPS.toString()) ? RateUnitE.KBPS : RateUnitE.MBPS);
                    break;
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
        // Fallback name: user "bob" and host "h1" give "bob@h1", while an empty user gives just
        // "h1".
        if (peer.getName().length() == 0)
        {
            peer.setName((peer.getUser().length() > 0 ? peer.getUser() + "@" : "") + peer.getHost());
        }

        return peer;        
    }
    
}
