/*
 * Creates an ATS access key for a peer whose storage is an S3 bucket, then repoints the peer at
 * the transfer server that serves that bucket's region. The peer's target directory is split into
 * bucket and key, the bucket region is fetched over an S3 connection, and the transfer service
 * supplies server info for that cloud and region. The new key's id and secret become the peer's
 * login. runAtsApiAction runs this on a worker thread behind a wait dialog. Afterwards it shows
 * the key in a copyable dialog, or routes the stored error to an error dialog.
 */
package connection.ats;

import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.valrinex.ats.client.ApiClientException;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.ats.client.model.ApiAuth;
import com.valrinex.common.utils.Json;

import connection.CxnUtils;
import connection.Peer;
import connection.aws.S3Host;
import connection.aws.S3Storage;
import connection.storage.StorageE;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jets3t.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.Connector;

import view.WaitOrCancelDialog;

public class CreateAccessKeyAction implements Runnable
{

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateAccessKeyAction.class);
  /**
   * Numbers the worker threads AtsManager-1, AtsManager-2, and so on.
   */
  private static final AtomicInteger THREAD_NUM = new AtomicInteger(1);

  public static final String ATS_CONNECTION_ENABLED_PROP = "ats.connection.enabled";
  public static final boolean ATS_CONNECTION_ENABLED_DEF = true;

  private final ApiAuth mApiAuth;
  private final Peer mPeer;
  /**
   * Both fields are written by run on the worker thread and read by runAtsApiAction once the wait
   * dialog has closed.
   */
  private AccessKey mAccessKey;
  private Exception mError;

  /**
   * The id and secret fields are read-only; the button puts the secret on the clipboard by
   * selecting all of its text and copying it.
   */
  private static class ShowAccessKeyInfo extends JPanel
  {
    ShowAccessKeyInfo(String pAKId, String pAKSecret)
    {
      super(new MigLayout("", "[right][][grow]", ""));
      JLabel info = new JLabel(Messages.getString("ats.show-access-key.info"));
      add(info, "cell 0 0,alignx left, spanx 2, growx");
      add(new JLabel(" "), "cell 0 1,alignx trailing");
      JTextField idField = new JTextField(pAKId);
      JLabel idLabel = AsComponentFactory.getInstance().createComponentLabel(Messages.getString("access-key.id.label"),
          idField);
      add(idLabel, "cell 0 2,alignx trailing");
      add(idField, "cell 1 2,growx");
      idField.setEditable(false);
      final JTextField secretField = new JTextField(pAKSecret);
      JLabel secretLabel = AsComponentFactory.getInstance()
          .createComponentLabel(Messages.getString("access-key.secret.label"), secretField);
      add(secretLabel, "cell 0 3,alignx trailing");
      add(secretField, "cell 1 3,growx");
      secretField.setEditable(false);
      JButton copy = new JButton(Messages.getString("ats.show-access-key.copy-to-clipboard"));
      copy.setToolTipText(Messages.getString("ats.show-access-key.copy-to-clipboard.tooltip"));
      add(copy, "cell 2 3");
      copy.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent pE)
        {
          secretField.selectAll();
          secretField.copy();
        }
      });
    }
  }

  public static void showAccessKey(String pAKId, String pAKSecret)
  {
    JOptionPane.showMessageDialog(null, new ShowAccessKeyInfo(pAKId, pAKSecret),
        Messages.getString("ats.show-access-key.info.title"), JOptionPane.PLAIN_MESSAGE, null);
  }

  static boolean isEmpty(String pVal)
  {
    return (pVal == null || pVal.trim().length() == 0);
  }

  /**
   * null or "" gives "/", "dir/x" gives "/dir/x", and "/dir" is returned unchanged.
   */
  static String absolute(String pVal)
  {
    if (pVal == null || pVal.length() == 0 || pVal.charAt(0) == '/')
    {
      if (pVal == null || pVal.length() == 0)
      {
        pVal = "/";
      }
      return pVal;
    }
    return '/' + pVal;
  }

  /**
   * A leading slash and a scheme are added so that a path such as "bucket/dir" parses as the URI
   * path "/bucket/dir" before Browsable.Helper splits it. Returns null for blank input or an
   * unparsable URI, and also when the helper throws; that case is logged only at trace level.
   */
  public static Browsable.BucketAndKey getBucketAndKey(String pVal, boolean pAllowEmtyBucket)
  {
    if (isEmpty(pVal))
    {
      return null;
    }
    if (!pVal.startsWith("/"))
    {
      pVal = "/" + pVal;
    }
    String suri = "sheme://" + pVal;
    URI uri = null;
    Browsable.BucketAndKey bn;
    try
    {
      uri = new URI(suri);
      bn = null;
    }
    catch (Exception e)
    {
      LOGGER.warn("Invalid URI [" + suri + "], error: " + e);
      return null;
    }
    try
    {
      bn = Browsable.Helper.getBucketAndKey(uri, pAllowEmtyBucket, true);
      return bn;
    }
    catch (Exception e)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace("No bucket found in [" + pVal + "], error: " + e);
      }
    }
    return null;
  }

  /**
   * Only S3 storage is handled; any other storage type ends in IllegalArgumentException.
   */
  public static String getStorageRegion(Peer pPeer, String pBucket, String pObjectKey) throws Exception
  {
    if ((pPeer.getStorage() instanceof S3Storage))
    {
      try
      {
        Connector conn = null;
        String bucketLocation;
        try
        {
          S3Host s3 = (S3Host) CxnUtils.createRemoteHost(pPeer, false);

          conn = new Connector(s3);
          conn.run();
          try
          {
            // A 403 becomes an IOException naming the bucket path. Other service errors from this
            // check are not rethrown, and the region lookup still runs.
            s3.ensureBucketIsBrowsable(pBucket, pObjectKey);
          }
          catch (ServiceException se)
          {
            if (se.getResponseCode() == 403)
            {
              String path = "/" + pBucket;
              if (!isEmpty(pObjectKey))
              {
                path = path + "/" + pObjectKey;
              }
              throw new IOException("Access denied listing [" + path + "]", se);
            }
          }
          try
          {
            bucketLocation = s3.getBucketLocation(pBucket);
          }
          catch (ServiceException se)
          {
            // A 403 again maps to an IOException. Any other service error returns null, which run
            // then turns into an IllegalArgumentException.
            if (se.getResponseCode() == 403)
            {
              throw new IOException("Access denied retrieving region for bucket [" + pBucket + "]", se);
            }
            return null;
          }
        }
        finally
        {
          // The connection is closed even when a step above threw or returned early.
          if (conn != null)
          {
            conn.disconnect(null);
          }
        }
        return bucketLocation;
      }
      catch (Exception e)
      {
        // Logged here, then rethrown unchanged so the caller decides how to present it.
        LOGGER.error("Error retrieving region for bucket [" + pBucket + "], error: " + e);
        throw e;
      }
    }
    throw new IllegalArgumentException("Cloud not yet supported..");
  }

  /**
   * Picks the dialog title and text by exception type. API client errors and all other errors get
   * a message built from their own message. S3 service errors prefer the service's error text and
   * fall back to the exception message.
   */
  private static void handleActionException(Exception e)
  {
    String title = null;
    String errMsg = null;
    if (e instanceof ApiClientException)
    {
      title = Messages.getString("ats-api.error.title");
      errMsg = Messages.getMessage("ats-api.error.message", e.getMessage());
    }
    else if (e instanceof ServiceException)
    {
      title = Messages.getString("s3-service.error.title");
      errMsg = ((ServiceException) e).getErrorMessage();
      if (errMsg == null)
      {
        errMsg = e.getMessage();
      }
    }
    else
    {
      title = Messages.getString("creation-action.error.title");
      errMsg = Messages.getMessage("creation-action.error.message", e.getMessage());
    }
    ViewUtils.logAndShowError(LOGGER, ViewUtils.getActiveWindow(), title, errMsg, e);
  }

  /**
   * Returns true after the key has been shown, and false after any failure has been logged and
   * shown.
   */
  public static boolean runAtsApiAction(ApiAuth pApiAuth, Peer pPeer)
  {
    try
    {
      final WaitOrCancelDialog dialog = new WaitOrCancelDialog(null,
          Messages.getString("ats-api.action.info.title"),
          Messages.getString("ats-api.action.info.message"), null, false);
      final CreateAccessKeyAction apiAction = new CreateAccessKeyAction(pApiAuth, pPeer);
      Runnable r = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            apiAction.run();
          }
          finally
          {
            dialog.setVisible(false);
          }
        }
      };

      // The worker hides the dialog in its finally block on success and failure alike. The error
      // and key are read only after setVisible(true) returns.
      Thread t = new Thread(r, "AtsManager-" + THREAD_NUM.getAndIncrement());
      t.start();
      dialog.setVisible(true);
      if (apiAction.getError() != null)
      {
        // Rethrowing the worker's exception sends it through the same handler as failures on this
        // thread.
        throw apiAction.getError();
      }
      showAccessKey(apiAction.getAccessKey().getId(), apiAction.getAccessKey().getSecret());
      return true;
    }
    catch (Exception e)
    {
      handleActionException(e);
    }
    return false;
  }

  public CreateAccessKeyAction(ApiAuth pApiAuth, Peer pPeer)
  {
    this.mApiAuth = pApiAuth;
    this.mPeer = pPeer;
  }

  Exception getError()
  {
    return this.mError;
  }

  AccessKey getAccessKey()
  {
    return this.mAccessKey;
  }

  @Override
  public void run()
  {
    // A fresh client is created for each run and released in the finally block.
    AtsApiClient apiClient = new AtsApiClient(null);
    try
    {
      // The peer's trimmed target directory gives the bucket and key; an empty bucket is not
      // accepted.
      Browsable.BucketAndKey bn = getBucketAndKey(this.mPeer.getStorage().getTgtDir().trim(), false);
      String region = getStorageRegion(this.mPeer, bn.getBucket(), bn.getKey());
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("Retrieved region [" + region + "]");
      }
      if (isEmpty(region))
      {
        throw new IllegalArgumentException("Could not retrieve region for bucket [" + bn.getBucket() + "]");
      }
      StorageType cloud = AtsModelHelper.getStorageType(this.mPeer);
      StorageSpec storageSpec = AtsModelHelper.createStorageSpec(this.mPeer, bn.getBucket(), absolute(bn.getKey()));
      final TransferServerInfo tsinfo;
      // The transfer server is chosen by cloud type and bucket region, and its id is passed when
      // the access key is created.
      tsinfo = apiClient.pub().getTransferServerInfo(cloud, region);

      this.mAccessKey = apiClient.pub().createAccessKey(this.mApiAuth, storageSpec, tsinfo.getId());
      // The peer is changed on the Swing event thread. invokeAndWait returns only after that, so
      // the update is finished before run ends and the dialog is hidden.
      Runnable updatePeer = new Runnable()
      {
        @Override
        public void run()
        {
          CreateAccessKeyAction.this.mPeer.setHost(tsinfo.getTransferSetupUrl());
          CreateAccessKeyAction.this.mPeer.setSshPort(tsinfo.getTcpPort());
          CreateAccessKeyAction.this.mPeer.setFaspPort(tsinfo.getUdpPort());
          CreateAccessKeyAction.this.mPeer.setUser(CreateAccessKeyAction.this.mAccessKey.getId());
          CreateAccessKeyAction.this.mPeer.setPass(CreateAccessKeyAction.this.mAccessKey.getSecret());
          // From here on, the peer keeps the bucket and path only through the storage spec sent
          // with the key: storage type becomes the default and the target directory "/".
          CreateAccessKeyAction.this.mPeer.setStorageType(StorageE.DEFAULT);
          CreateAccessKeyAction.this.mPeer.getStorage().setTgtDir("/");
          CreateAccessKeyAction.this.mPeer.setAtsSubscriptionId(CreateAccessKeyAction.this.mAccessKey.getSubscriptionId());
          CreateAccessKeyAction.this.mPeer.setAtsServerInfo(Json.toString(tsinfo));
        }
      };
      SwingUtilities.invokeAndWait(updatePeer);
    }
    catch (Exception e)
    {
      // Any failure, including one from the peer update, is kept for runAtsApiAction rather than
      // escaping the worker thread.
      this.mError = e;
    }
    finally
    {
      apiClient.destroy();
    }
  }
}
