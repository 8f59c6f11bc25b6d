/*
 * Runs a single command over SSH with JSch and returns its standard output, authenticating with a
 * password or a key passphrase through a small UserInfo that answers JSch's prompts. The first two
 * overloads wrap the secret in SimpleUserInfo and delegate to the UserInfo overload, which opens a
 * session, runs the command on an exec channel, reads its output to end of stream and always
 * disconnects. checkPassAuthentication only opens and closes a session to test the stored
 * credentials, and encodeForURI percent-encodes text for use in a URI.
 */
package utils;

import solrafen.faspmanager.RemoteFileTransferLocation;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetworkUtils
{
    /**
     * Supplies one secret to JSch as both password and passphrase and answers its prompts without
     * any user interaction.
     */
    private static class SimpleUserInfo implements UserInfo
    {

        /**
         * Shared by the password and passphrase prompts, so only one prompt in total is accepted;
         * JSch then receives false and stops retrying the same secret.
         */
        int attempts = 0;
        String pass = null;


        /**
         * Both getters return the same value, so this class works for either password login or a
         * key passphrase.
         */
        public String getPassphrase()
        {
            return pass;
        }

        public String getPassword()
        {
            return pass;
        }

        public boolean promptPassphrase(String message)
        {
            // Returning true tells JSch to use getPassphrase for this attempt.
            if (attempts == 0)
            {
                attempts++;
                return true;
            }
            return false;
        }

        public boolean promptPassword(String message)
        {
            if (attempts == 0)
            {
                attempts++;
                return true;
            }
            return false;
        }

        /**
         * Answers yes to every yes/no question JSch asks during connection.
         */
        public boolean promptYesNo(String message)
        {
            return true;
        }

        public void setPass(String pass)
        {
            this.pass = pass;
        }

        /**
         * Messages from JSch are discarded.
         */
        public void showMessage(String message)
        {
        }
    }


    /**
     * Executes ssh command to <code>server</code> with <code>port</code> and returns command's output
     *
     * @param command  Command to execute
     * @param username User for the session
     * @param host     Server for the session
     * @param port     Port for ssh session
     * @param password  for login
     * @return A <code>String</code> with command's output
     * @throws JSchException Any exception that occurs during the SSH session.
     * @throws IOException   Any I/O exception that occurs during the SSH session
     */
    public static String execCommandRemotely(String command, String username, String host, int port, String password) throws JSchException, IOException
    {
        // A new SimpleUserInfo per call, so the prompt counter starts at zero for each connection.
        SimpleUserInfo ui = new SimpleUserInfo();
        ui.setPass(password);
        return execCommandRemotely(command, username, host, port, ui);
    }

    /**
     * Executes ssh command to <code>server</code> with <code>port</code> and returns command's output
     *
     * @param command  Command to execute
     * @param username User for the session
     * @param host     Server for the session
     * @param port     Port for ssh session
     * @param passphrase  Private Key passphrase
     * @param path 	File Path of the private key (currently not used)
     * @return A <code>String</code> with command's output
     * @throws JSchException Any exception that occurs during the SSH session.
     * @throws IOException   Any I/O exception that occurs during the SSH session
     */
    public static String execCommandRemotely(String command, String username, String host, int port, String passphrase, String path) throws JSchException, IOException
    {
        // Identical to the password overload except for the meaning of the secret; path is not
        // read.
        SimpleUserInfo ui = new SimpleUserInfo();
        ui.setPass(passphrase);
        return execCommandRemotely(command, username, host, port, ui);
    }

    /**
     * Executes ssh command to <code>server</code> with <code>port</code> and returns command's output
     *
     * @param command  Command to execute
     * @param username User for the session
     * @param host     Server for the session
     * @param port     Port for ssh session
     * @param userInfo User info storing user's credentials
     * @return A <code>String</code> with command's output
     * @throws JSchException Any exception that occurs during the SSH session.
     * @throws IOException   Any I/O exception that occurs during the SSH session
     */
    public static String execCommandRemotely(String command, String username, String host, int port, UserInfo userInfo) throws JSchException, IOException
    {
        // Command output accumulates here as lines, each followed by "\n".
        String output = "";
        Session session = null;
        Channel channel = null;

        try
        {
            JSch jsch = new JSch();
            // The session is created from username, host and port, and credentials are supplied
            // only through userInfo.
            session = jsch.getSession(username, host, port);
            session.setUserInfo(userInfo);
            // Authentication happens here; a rejected secret surfaces as a JSchException.
            session.connect();

            // run the command on an exec channel
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            // The stream is taken before the channel connects, so output the command produces
            // right away is not missed.
            InputStream in = channel.getInputStream();
            channel.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            // Reads until the remote side closes the stream, so the call blocks until the command
            // ends; "a\r\nb" arrives as "a\nb\n" because readLine strips line terminators. Bytes
            // are decoded with the platform's default charset.
            for (String line = br.readLine(); (line != null); line = br.readLine())
            {
                output += line + "\n";
            }
        }
        catch (IOException ie)
        {
            throw ie;
        }
        catch (JSchException jse)
        {
            throw jse;
        }
        finally
        {
            // Channel and session are closed whether the command succeeded or failed, channel
            // first and then the session that owns it.
            if (channel != null)
            {
                channel.disconnect();
            }

            if (session != null)
            {
                session.disconnect();
            }
        }

        return output;
    }

    public static void main(String arg[])
    {
        try
        {
            SimpleUserInfo ui = new SimpleUserInfo();
            ui.setPass("<password>");
            System.out.println(NetworkUtils.execCommandRemotely("scp.solrafen -A", "root", "10.0.108.20", 22, ui));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Tests login only: a session is opened on faspPort with the stored user, host and password
     * and closed again at once, with no command run.
     */
    public static boolean checkPassAuthentication(RemoteFileTransferLocation server, int faspPort)
    {
        JSch jsch = new JSch();
        SimpleUserInfo ui = new SimpleUserInfo();
        try
        {
            ui.setPass(server.getPassword());
            Session session;
            session = jsch.getSession(server.getUser(), server.getHost(), faspPort);
            session.setUserInfo(ui);
            session.connect();
            session.disconnect();
            return true;
        }
        catch (JSchException e)
        {
            // Any JSchException, whether a refused login or an unreachable host, yields false.
            return false;
        }
    }

    /**
     * Encodes a String with the URLEncoder and then replaces the occurences of '+' and '*' by their URL equivalents.
     *
     * @param pText The String to encode.
     * @return The URL-encoded String.
     */
    public static String encodeForURI(String pText)
    {
        if (null == pText)
        {
            return null;
        }
        try
        {
            // URLEncoder turns spaces into "+" and leaves "*" as it is, so both are rewritten into
            // percent form: "a b*c" becomes "a+b*c" and then "a%20b%2Ac". A literal "+" in the
            // input is already encoded as "%2B" and so is untouched by the first replace.
            return URLEncoder.encode(pText, "UTF-8") //$NON-NLS-1$
                    .replace("+", "%20").replace("*", "%2A"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex); // Will never happen, UTF-8 is a built-in Java encoding
        }
    }
}
