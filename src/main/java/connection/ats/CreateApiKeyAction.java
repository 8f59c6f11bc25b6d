/*
 * Swing action that obtains a new ATS API key through an authorization flow and hands it to an
 * ApiKeyCreator, which also supplies the key's description.
 */
package connection.ats;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.ats.client.apikeys.ApiKeyServerReceiver;
import com.valrinex.ats.client.apikeys.AuthorizationFlow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateApiKeyAction extends AbstractAction
{

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateApiKeyAction.class);

  private final ApiKeyCreator mApiKeyCreator;

  /**
   * Holds a description fixed at construction and the key that was received; getApiKey returns
   * null until a flow succeeds.
   */
  public static class ApiKeyCreatorImpl implements ApiKeyCreator
  {

    private final String mDescription;
    private ApiKey mApiKey;

    public ApiKeyCreatorImpl(String pDescription)
    {
      this.mDescription = pDescription;
    }

    @Override
    public String getDescription()
    {
      return this.mDescription;
    }

    @Override
    public void setApiKey(ApiKey pKey)
    {
      this.mApiKey = pKey;
    }

    public ApiKey getApiKey()
    {
      return this.mApiKey;
    }
  }

  public interface ApiKeyCreator
  {
    String getDescription();

    void setApiKey(ApiKey pKey);
  }

  public CreateApiKeyAction(ApiKeyCreator pApiKeyCreator)
  {
    if (pApiKeyCreator == null)
    {
      throw new IllegalArgumentException("Null api key creator not allowed.");
    }
    this.mApiKeyCreator = pApiKeyCreator;
    putValue("Name", Messages.getString("api.create-keys.action"));
    putValue("ShortDescription", Messages.getString("api.create-keys.action.tooltip"));
  }

  @Override
  public void actionPerformed(ActionEvent pE)
  {
    // A new client and receiver are made on each action; the flow runs on the calling thread, so
    // the action blocks until authorize returns or throws.
    AtsApiClient client = new AtsApiClient(null);
    AuthorizationFlow flow = new AuthorizationFlow(client, new ApiKeyServerReceiver(),
        this.mApiKeyCreator.getDescription());
    try
    {
      ApiKey key = flow.authorize();
      this.mApiKeyCreator.setApiKey(key);
    }
    catch (Exception e)
    {
      // On failure setApiKey is not called, and the error is logged and shown over the active
      // window.
      ViewUtils.logAndShowError(LOGGER, ViewUtils.getActiveWindow(), Messages.getString("api.authenticate.error"),
          e.getMessage(), e);
    }
  }
}
