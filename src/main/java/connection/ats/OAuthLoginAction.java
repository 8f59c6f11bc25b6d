package connection.ats;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.ats.oauth2.OAuth2Action;
import com.valrinex.ats.oauth2.OAuth2Login;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2 login action.
 */
public class OAuthLoginAction extends AbstractAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthLoginAction.class);
    private final DefineOAuthLoginMode mLoginMode;
    private final AtsSubscriptionOwner mSubscriptionOwner;

    public OAuthLoginAction(final DefineOAuthLoginMode pPanel, final AtsSubscriptionOwner pSubscriptionOwner) {
        mLoginMode = pPanel;
        mSubscriptionOwner = pSubscriptionOwner;
        putValue(NAME, Messages.getString("subscription.authenticate.action"));
    }

    @Override
    public void actionPerformed(final ActionEvent pE) {
        // This empty subscription is filled in during authorize. It reaches the owner only when
        // authorize returns true.
        final AtsSubscription subscription = new AtsSubscription();
        final OAuth2Login oauth2 = new OAuth2Login(subscription);
        // The browser mode passes no action where a browser can be opened. Otherwise a fresh
        // OAuth2Action asks for the code in its dialog.
        final OAuth2Action authAction = mLoginMode.isUseBrowser() && OAuth2Login.canUseBrowser() ? null : new OAuth2Action();
        try {
            // The owner is optional. Without one, the login still runs but its subscription is
            // discarded.
            if (oauth2.authorize(authAction) && mSubscriptionOwner != null) {
                mSubscriptionOwner.setSubscription(subscription);
            }
        } catch (final Exception e) {
            // The login-mode object becomes the dialog parent only when it is itself a Component.
            ViewUtils.logAndShowError(LOGGER, mLoginMode instanceof Component ? (Component) mLoginMode : null, Messages.getString("subscription.authenticate.error"), e.getMessage(), e);
        }
    }

    /**
     * Actual ats subscription owner.
     */
    public interface AtsSubscriptionOwner {
        /**
         * Set a new subscription.
         *
         * @param pSubscription New subscription
         */
        void setSubscription(AtsSubscription pSubscription);
    }

    /**
     * OAuth2 login mode definition.
     */
    public interface DefineOAuthLoginMode {
        /**
         * Whether a browser should be used for the OAuth2 login.
         *
         * @return {@code true} When a browser should be used.
         */
        boolean isUseBrowser();
    }
}
