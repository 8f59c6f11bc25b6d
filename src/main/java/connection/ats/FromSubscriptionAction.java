package connection.ats;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.ats.client.model.ApiAuth;
import com.valrinex.ats.client.model.AtsSubscription;

import connection.ats.model.SubscriptionFace;

import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/**
 * Runnable class to issue "api-key" and "subscription" REST API call(s). <br>
 * Issue API call to fetch "subscription" information along with a self-generated apiKey if none was provided. <br>
 */
public class FromSubscriptionAction implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(FromSubscriptionAction.class);

    private final AtsSubscriptionManager mAtsMgr;

    private ApiKey mApiKey;
    private SubscriptionFace mAtsSubscription;

    private boolean mResult;

    public FromSubscriptionAction(final AtsSubscriptionManager pAtsMgr, final ApiKey pApiKey) {
        if (pAtsMgr == null) {
            throw new IllegalArgumentException("Null ATS manager not allowed.");
        }
        mAtsMgr = pAtsMgr;
        mApiKey = pApiKey;
    }

    /**
     * Without a key, one is created first. A failed creation ends the run with false, and the
     * subscription call is then never made.
     */
    private boolean runImpl() {
        if (mApiKey == null) {
            // The formatter is cloned so that this run formats with its own instance, because
            // DateFormat is not thread-safe and run() may execute off the event thread.
            final DateFormat dfmt = (DateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).clone();
            final String date = dfmt.format(new Date());
            final CreateApiKeyAction.ApiKeyCreatorImpl akc = new CreateApiKeyAction.ApiKeyCreatorImpl(Messages.getMessage("ats-api-key.description", Environment.getProductInfo().getNameAndVersion(), date));
            final CreateApiKeyAction apiAction = new CreateApiKeyAction(akc);
            // The creation runs synchronously here. Its outcome is read from the creator right
            // afterwards.
            apiAction.actionPerformed(null);
            if (akc.getApiKey() == null) {
                return false;
            }
            mApiKey = akc.getApiKey();
        }

        final AtsApiClient apiClient = new AtsApiClient(null);
        final ApiAuth apiAuth = ApiAuth.from(mApiKey);

        try {
            final AtsSubscription ats = apiClient.pub().getSubscription(apiAuth);
            mAtsSubscription = new SubscriptionFace(ats, mApiKey, false);
            if (mAtsMgr != null) {
                // The return value tells a new subscription apart from an updated one. Everything
                // is saved after each add.
                final boolean newSub = mAtsMgr.addSubscription(mAtsSubscription, true);
                mAtsMgr.saveAll();
                LOGGER.info("The received subscription [" + ats.getId() + "] was " + (newSub ? "added" : "updated"));
            }

            return true;
        } catch (final Exception e) {
            ViewUtils.logAndShowError(LOGGER, ViewUtils.getActiveWindow(), Messages.getString("ats-api.error.title"), e.getMessage(), e);

            return false;
        }
    }

    @Override
    public void run() {
        // The result is only meaningful after run() has returned.
        mResult = runImpl();
    }

    /**
     * Task execution result.
     *
     * @return {@code true} if the task was successful
     */
    public boolean getResult() {
        return mResult;
    }

    /**
     * Get the new ATS subscription face which was created by the ATS API calls on run.
     *
     * @return the new ATS subscription face
     */
    public SubscriptionFace getAtsSubscription() {
        return mAtsSubscription;
    }
}
