/*
 * Checks the preference rules without opening any window. UserPrefValidator and AdminPrefValidator
 * run against a licence loaded from an inline XML string, ProxyValidator runs against single Proxy
 * beans, and ProxyPM runs against a bean swapped in with setBean. A UserPref linked to an
 * AdminPref through setAdminPref is then read to see which values it takes from the admin side.
 * The errors helper flattens each validator result into "key text" strings, so one list string
 * compares both the number and the order of the messages.
 */
package pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResult;

import mail.MailConf;
import proxy.Proxy;
import proxy.ProxyPM;
import proxy.ProxyValidator;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.validation.ValidationMessages;
import solrafen.frameworks.util.License;

/** The rules the preferences rest on: what the validators refuse, and whom a user follows. */
public class PreferenceRulesTest {

    /**
     * Joins each error's key and formatted text with one space, in the order getErrors returns
     * them; warnings are not included, so a result with no errors gives an empty list whose
     * toString is "[]".
     */
    private static List<String> errors(ValidationResult pResult) {
        List<String> keys = new ArrayList<String>();
        for (ValidationMessage m : pResult.getErrors()) {
            keys.add(m.key() + " " + m.formattedText());
        }
        return keys;
    }

    @Test
    public void ratesAreCheckedAgainstTheLicence() throws Exception {
        License licence = new License();
        // The licence caps bandwidth at 1000 kbps, and both validators below are built with this
        // licence.
        licence.loadString("<license><max_bandwidth_kbps>1000</max_bandwidth_kbps></license>");
        UserPref user = new UserPref(new Proxy(Proxy.Type.DNAT), new Proxy(Proxy.Type.HTTP), new MailConf());
        user.setDefaultTargetDown(2);
        user.setDefaultTargetUpUnit(RateUnitE.KBPS);
        user.setDefaultTargetUp(900);
        user.setConcurrentDownCap(0);
        // Exactly one error is expected, for defaultTargetDown: the upload default of 900 in KBPS
        // stays under the 1000 kbps cap, and a concurrent cap of 0 is not reported.
        List<String> found = errors(new UserPrefValidator(licence).validate(user));
        assertEquals(found.toString(), 1, found.size());
        assertTrue(found.get(0).startsWith("defaultTargetDown "));

        // A negative download rate gives ERR_NEGATIVE, and Double.MIN_VALUE, the smallest positive
        // double, is expected to be reported as a missing value; the order of the two messages is
        // part of the assertion.
        user.setDefaultTargetDown(-1);
        user.setDefaultTargetUp(Double.MIN_VALUE);
        found = errors(new UserPrefValidator(licence).validate(user));
        assertEquals("[defaultTargetDown " + ValidationMessages.ERR_NEGATIVE + ", defaultTargetUp "
                + ValidationMessages.ERR_REQUIRED_FIELD + "]", found.toString());

        // A download limit of 1000 in KBPS equals the licence cap and passes, while an upload
        // limit of 1.5 in its starting unit is the only error expected.
        AdminPref admin = new AdminPref(new Proxy(Proxy.Type.DNAT), new Proxy(Proxy.Type.HTTP), new MailConf());
        admin.setDefaultTargetDown(1);
        admin.setDefaultTargetUp(1);
        admin.setDownLimitUnit(RateUnitE.KBPS);
        admin.setDownLimit(1000);
        admin.setUpLimit(1.5);
        found = errors(new AdminPrefValidator(licence).validate(admin));
        assertEquals(found.toString(), 1, found.size());
        assertTrue(found.get(0).startsWith(AdminPref.PROPERTY_UP_LIMIT + " "));
    }

    @Test
    public void proxiesInUseNeedAHostAPortAndForAuthenticationCredentials() {
        ProxyValidator validator = new ProxyValidator();
        Proxy dnat = new Proxy(Proxy.Type.DNAT);
        // A disabled proxy raises nothing, even with a port of -1.
        dnat.setPort(-1);
        assertEquals("[]", errors(validator.validate(dnat)).toString());

        // Once the proxy is enabled, the empty host and the port of -1 are both required-field
        // errors, host first.
        dnat.setEnabled(true);
        assertEquals("[vkey.proxy.dnat.host " + ValidationMessages.ERR_REQUIRED_FIELD + ", vkey.proxy.dnat.port "
                + ValidationMessages.ERR_REQUIRED_FIELD + "]", errors(validator.validate(dnat)).toString());
        // A leading space in the host and a port of 70000, above the highest TCP port 65535, give
        // their own messages, and now the port message comes first; a user name without a password
        // adds no error on this proxy, which was never set secure.
        dnat.setHost(" gw.example.test");
        dnat.setPort(70000);
        dnat.setUsername("alice");
        assertEquals("[vkey.proxy.dnat.port " + ValidationMessages.ERR_PORT_RANGE + ", vkey.proxy.dnat.host "
                + ValidationMessages.ERR_LEADING_TRAILING_SPACES + "]", errors(validator.validate(dnat)).toString());

        Proxy http = new Proxy(Proxy.Type.HTTP);
        http.setEnabled(true);
        http.setHost("proxy.example.test");
        // With setSecure(true), user name and password both become required once the host is set.
        http.setSecure(true);
        assertEquals("[vkey.proxy.http.user " + ValidationMessages.ERR_REQUIRED_FIELD + ", vkey.proxy.http.pass "
                + ValidationMessages.ERR_REQUIRED_FIELD + "]", errors(validator.validate(http)).toString());
        http.setUsername("bob");
        http.setPass("pw2");
        assertEquals("[]", errors(validator.validate(http)).toString());
    }

    @Test
    public void theProxyFormShowsTheResultOfTheProxyItEdits() {
        Proxy incomplete = new Proxy(Proxy.Type.DNAT);
        incomplete.setEnabled(true);
        Proxy complete = new Proxy(Proxy.Type.DNAT);
        complete.setEnabled(true);
        complete.setHost("gw.example.test");
        // ProxyPM validates the bean it is built with, so the enabled proxy without a host shows
        // errors at once.
        ProxyPM pm = new ProxyPM(incomplete);
        assertTrue(pm.getValidationResultModel().hasErrors());

        // After setBean the result model must describe the new bean and must not keep the old
        // bean's errors.
        pm.setBean(complete);
        assertFalse(pm.getValidationResultModel().hasErrors());
    }

    @Test
    public void aUserFollowsTheDefaultsOnlyWhereNotOverridden() {
        AdminPref admin = new AdminPref(new Proxy(Proxy.Type.DNAT), new Proxy(Proxy.Type.HTTP), new MailConf());
        UserPref user = new UserPref(new Proxy(Proxy.Type.DNAT), new Proxy(Proxy.Type.HTTP), new MailConf());
        // Until the override flags are set, the user's getters below return what was set on the
        // admin side.
        user.setAdminPref(admin);

        admin.setConcurrentUpCap(5);
        admin.setDefaultTargetDownUnit(RateUnitE.KBPS);
        admin.getDnatProxy().setHost("gw.example.test");
        admin.getHttpProxy().setPass("pw");
        assertEquals(5, user.getConcurrentUpCap());
        assertEquals(RateUnitE.KBPS, user.getDefaultTargetDownUnit());
        assertEquals("gw.example.test", user.getDnatProxy().getHost());
        // The admin never set the HTTP host, so the user sees the empty string, while the password
        // set there comes through.
        assertEquals("", user.getHttpProxy().getHost());
        assertEquals("pw", user.getHttpProxy().getPass());

        // With both override flags on, the user is expected to keep 5 although the admin now says
        // 6, and to keep the DNAT type's default port instead of 9093.
        user.setXferOverride(true);
        user.setNetworkOverride(true);
        admin.setConcurrentUpCap(6);
        admin.getDnatProxy().setPort(9093);
        assertEquals(5, user.getConcurrentUpCap());
        assertEquals(Proxy.Type.DNAT.getDefaultPort(), user.getDnatProxy().getPort());
    }
}
