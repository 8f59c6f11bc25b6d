/*
 * Extends the framework configurator by logging each configuration change, with the current user
 * name, before handing it to the parent class unchanged. It also finds translation files for the
 * JVM's default locale. The constructors prepend a "--lang=" argument when an XML translation
 * exists. tweak_asconfigurator_i18n copies a locale-specific XML file over the CSV file next to
 * the configurator binary. Locale lookup tries the most specific name first, e.g. fr_CA, then fr,
 * then the plain base name. Derived Locale objects are shared through a concurrent cache.
 */
package configurator;

import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.Command;
import solrafen.frameworks.asconfigurator.ErrorField;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.InheritedField;
import solrafen.frameworks.asconfigurator.Response;
import solrafen.frameworks.asconfigurator.SingletonFields;
import solrafen.frameworks.asconfigurator.TrunkFields;
import solrafen.frameworks.asconfigurator.UserFields;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

public class AscpConfigurator extends Asconfigurator {

	/**
	 * Maps each overridden command name to the phrase used in its log line. A name missing from
	 * the map would log as "null", so every new overridden command needs an entry here.
	 */
	private static final Map<String, String> sFunctions = new HashMap<String, String>();
	static {
		sFunctions.put("delete_group", "deleting group");
		sFunctions.put("set_collision_check", "setting collision check");
		sFunctions.put("set_domain_name_mode", "setting Domain name mode");
		sFunctions.put("set_gui_settings", "setting GUI settings");
		sFunctions.put("delete_user", "deleting User");
		sFunctions.put("delete_trunk", "deleting trunk");
		sFunctions.put("regen_ids", "regen ids");
		sFunctions.put("save_user", "saving user");
		sFunctions.put("save_group", "saving group");
		sFunctions.put("save_node", "saving Node");
		sFunctions.put("save_database", "saving Database");
		sFunctions.put("save_central_server", "saving Central server");
		sFunctions.put("save_http_server", "saving HTTP server");
		sFunctions.put("save_trunk", "saving trunk");
	}

    private static final String I18N_FILE_BASE_NAME = "asconfigurator";
    private static final String I18N_FILE_EXTENSION = "xml";

    /**
     * Compared by identity in toBundleName and toXmlBundleName. getCandidateLocales always appends
     * this exact instance as its last entry.
     */
    static final Locale ROOT_LOCALE = new Locale("", "");
    /**
     * Keyed by "language_country_variant". It holds one Locale per key, so repeated lookups of the
     * fallback locales reuse the same objects.
     */
    private static final ConcurrentHashMap<String, Locale> sLocalesCache = new ConcurrentHashMap<String, Locale>(32);

    /**
     * sSysLog receives the per-user operation messages and command traces. LOGGER receives the
     * class's own diagnostics about translation files.
     */
    static Logger sSysLog = Environment.getSyslogger();
    private static final Logger LOGGER = LoggerFactory.getLogger(AscpConfigurator.class);

    public AscpConfigurator(final String pExecutablePath) {
        // The cast selects the varargs constructor with a null array, so only the language
        // argument, if any, is passed on.
        this(pExecutablePath, (String[])null);
    }

    public AscpConfigurator(final String pExecutablePath, final String... pParameters) {
        // The arguments must be computed in a static call, because nothing else can run before
        // super(). When no XML translation exists, the parameters are passed on unchanged.
        super(pExecutablePath, addLanguageResources(pParameters));
    }

    /**
     * Replaces asconfigurator_trans.csv next to the configurator binary with the translation
     * file found for the default locale, if any.
     */
    public static void tweak_asconfigurator_i18n() {
        final File bin = new File(Environment.getConfiguratorBinaryPath()).getParentFile();
        final File trans = new File(bin, "asconfigurator_trans.csv");
        // The old file is removed first. If no translation is found for the locale, no stale CSV
        // is left behind.
        if (trans.exists()) {
            trans.delete();
        }
        final File resourceFile = findLanguageResources();
        if (resourceFile != null) {
            try {
                // A failed copy is only logged; the method does not throw. The stack trace is
                // added only when debug logging is on.
                FileUtils.copyFile(resourceFile, trans);
            } catch (final Exception e) {
                LOGGER.error(e.getMessage());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.error("Stacktrace: ", e);
                }
            }
        }
    }

    /**
     * Looks only for the fixed name asconfigurator_trans.xml under the product's etc directory,
     * and returns null when that file is absent.
     */
    private static File findXmlLanguageResources() {
        final File result = new File(solrafen.frameworks.util.FileUtils.unixPathFromParts(new String[] {Environment.getProductDirPath(), "etc"}),
                "asconfigurator_trans.xml");
        if (result.exists()) {
            return result;
        }
        return null;
    }

    /**
     * Returns null, with a warning, when the language directory is missing. Otherwise it returns
     * the first match from findI18nResources for the default locale, which may also be null.
     */
    private static File findLanguageResources() {
        final File langDir = new File(Environment.getConfiguratorLangDirPath());
        if (langDir.exists() == false) {
            LOGGER.warn("No internationalization: " + langDir.getAbsolutePath() + " not found.");
            return null;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Looking for i18n resource in " + langDir.getAbsolutePath() + ", with Locale: " + Locale.getDefault());
        }
        final File resourceFile = findI18nResources(langDir, Locale.getDefault());
        if (LOGGER.isDebugEnabled()) {
            final String no = resourceFile == null ? "no " : "";
            final String fn = resourceFile == null ? "" : "file: " + resourceFile.getAbsolutePath();
            LOGGER.debug("Found " + no + "i18n resource " + fn);
        }
        return resourceFile;
    }

    /**
     * Prepends a --lang argument for the default locale when the XML translation file exists.
     */
    private static String[] addLanguageResources(final String... pParameters) {
        final List<String> result = new ArrayList<String>();
        final File resourceFile = findXmlLanguageResources();
        if (resourceFile != null) {
            // A root or empty default locale yields null, and then no --lang argument is added
            // even though the XML file exists.
            final String arg = toXmlBundleName(Locale.getDefault());
            if (arg != null) {
                result.add("--lang=" + arg);
            }
        }
        // Caller parameters always follow the --lang entry, keeping it first on the command line.
        if (pParameters != null) {
            result.addAll(Arrays.asList(pParameters));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("asconfigurator parameters: " + result);
        }
        return result.toArray(new String[result.size()]);
    }

    private void initLanguageResources() {
        final File resourceFile = findLanguageResources();
        if (resourceFile != null) {
            final ErrorFieldList err = new ErrorFieldList();
            if (load_meta_data(resourceFile.getAbsolutePath(), err) == false) {
                reportError(err);
            } else {
                LOGGER.debug("Loaded i18n resource from: " + resourceFile);
            }
        }
    }

    /**
     * Writes every error's id, id class and text in a single multi-line error log entry. A null
     * list logs nothing.
     */
    private static void reportError(final ErrorFieldList pErrorFields) {
        if (pErrorFields != null) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pErrorFields.size(); i++) {
                final ErrorField error_field = (ErrorField) pErrorFields.elementAt(i);
                sb.append("ID: ").append(error_field.m_id).append('\n')
                        .append("ID desc: ").append(error_field.m_id_class).append('\n')
                        .append("Text: ").append(error_field.m_text).append('\n')
                        .append('\n');
            }
            LOGGER.error(sb.toString());
        }
    }

    @Override
    public Response submit_command(Command command) {
        // Every command is traced before it runs, including commands issued by the parent class's
        // own methods.
        if (sSysLog.isTraceEnabled()) {
            sSysLog.trace(String.valueOf(command));
        }
        return super.submit_command(command);
    }

    private boolean isDebugEnabled() {
        return sSysLog.isDebugEnabled();
    }

    private boolean isInfoEnabled() {
        return sSysLog.isInfoEnabled();
    }

    /**
     * A null array gives an empty suffix. An empty array, as with info("regen_ids"), still gives
     * ": []". Runs of spaces collapse to one: ": [a,   b]" becomes ": [a, b]".
     */
    private String createMessage(final String... pArgs) {
        final String args = pArgs == null ? "" : ": " + Arrays.toString(pArgs);
        return args.replaceAll(" [ ]*", " ");
    }

    private void debug(String pCmdName, final String... pArgs) {
        // The message is built from the user name, the phrase from sFunctions and the arguments.
        sSysLog.debug("User: " + Environment.getUserName() + " " + sFunctions.get(pCmdName) + createMessage(pArgs));
    }

    private void info(String pCmdName, final String... pArgs) {
        sSysLog.info("User: " + Environment.getUserName() + " " + sFunctions.get(pCmdName) + createMessage(pArgs));
    }

    @Override
    public boolean delete_group(final String group_name, final ErrorFieldList error_fields) {
        if (isInfoEnabled()) {
            info("delete_group", group_name);
        }
        return super.delete_group(group_name, error_fields);
    }

    @Override
    public boolean set_collision_check(boolean p_state) {
        if (isInfoEnabled()) {
            info("set_collision_check", String.valueOf(p_state));
        }
        return super.set_collision_check(p_state);
    }

    @Override
    public boolean set_domain_name_mode(boolean p_include_domain, boolean p_update_existing_users, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            info("set_domain_name_mode", String.valueOf(p_include_domain), String.valueOf(p_update_existing_users));
        }
        return super.set_domain_name_mode(p_include_domain, p_update_existing_users, p_error_fields);
    }

    @Override
    public boolean set_gui_settings(Map<String, Boolean> p_settings, ErrorFieldList p_error_fields) {
        // This is the only operation logged at debug level; the settings map is printed in full.
        if (isDebugEnabled()) {
            debug("set_gui_settings", String.valueOf(p_settings));
        }
        return super.set_gui_settings(p_settings, p_error_fields);
    }

    @Override
    public boolean delete_user(String p_user_name, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            info("delete_user", p_user_name);
        }
        return super.delete_user(p_user_name, p_error_fields);
    }

    @Override
    public boolean delete_trunk(int p_id, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            info("delete_trunk", String.valueOf(p_id));
        }
        return super.delete_trunk(p_id, p_error_fields);
    }

    @Override
    public boolean regen_ids(Vector<String> warnings, Vector<String> updated_users, Vector<String> missing_users, ErrorFieldList error_fields) {
        if (isInfoEnabled()) {
            info("regen_ids");
        }
        return super.regen_ids(warnings, updated_users, missing_users, error_fields);
    }

    @Override
    public boolean save_user(UserFields p_fields, boolean p_enforce_domain, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        // When p_fields is null, the info branch is skipped, and the full fields are logged only
        // if debug is enabled. A missing "name" field logs as "??".
        if (isInfoEnabled() && p_fields != null) {
            final InheritedField f = (InheritedField) p_fields.get("name");
            final String user = f == null ? "??" : f.m_value;
            info("save_user", user, "enforce domain: " + String.valueOf(p_enforce_domain), "check collisions: " + String.valueOf(p_check_for_collisions));
        } else if (isDebugEnabled()) {
            debug("save_user", String.valueOf(p_fields), "enforce domain: " + String.valueOf(p_enforce_domain), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_user(p_fields, p_enforce_domain, p_check_for_collisions, p_error_fields);
    }

    @Override
    public boolean save_group(UserFields p_fields, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        // At info level only the group name is logged; the full field dump appears only when info
        // is off and debug is on.
        if (isInfoEnabled()) {
            final InheritedField f = (InheritedField) p_fields.get("name");
            final String group = f == null ? "??" : f.m_value;
            info("save_group", group, "check collisions: " + String.valueOf(p_check_for_collisions));
        } else if (isDebugEnabled()) {
            debug("save_group", String.valueOf(p_fields), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_group(p_fields, p_check_for_collisions, p_error_fields);
    }

    @Override
    public boolean save_node(UserFields p_fields, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            final InheritedField vlinkUp = (InheritedField) p_fields.get("transfer_out_bandwidth_aggregate_trunk_id");
            final InheritedField vlinkDw = (InheritedField) p_fields.get("transfer_in_bandwidth_aggregate_trunk_id");
            final String msgUp = vlinkUp == null ? "" : vlinkUp.m_value;
            final String msgDw = vlinkDw == null ? "" : vlinkDw.m_value;
            // Up "12" and down "" gives "Upload VLink ID: 12". Both empty leaves msg null, which
            // logs as "null" inside the argument list.
            String msg = null;
            if (msgUp != null && msgUp.length() > 0) {
                msg = "Upload VLink ID: " + msgUp;
            }
            if (msgDw != null && msgDw.length() > 0) {
                msg = msg == null ? "" : msg + ", ";
                msg = msg + "Download VLink ID: " + msgDw;
            }
            info("save_node", msg, "check collisions: " + String.valueOf(p_check_for_collisions));
        } else if (isDebugEnabled()) {
            debug("save_node", String.valueOf(p_fields), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_node(p_fields, p_check_for_collisions, p_error_fields);
    }

    @Override
    public boolean save_database(SingletonFields p_fields, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        // The database, central server, HTTP server and trunk saves log the whole field set at
        // info level, not just a name.
        if (isInfoEnabled()) {
            info("save_database", String.valueOf(p_fields), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_database(p_fields, p_check_for_collisions, p_error_fields);
    }

    @Override
    public boolean save_central_server(SingletonFields p_fields, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            info("save_central_server", String.valueOf(p_fields), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_central_server(p_fields, p_check_for_collisions, p_error_fields);
    }

    @Override
    public boolean save_http_server(SingletonFields p_fields, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            info("save_http_server", String.valueOf(p_fields), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_http_server(p_fields, p_check_for_collisions, p_error_fields);
    }

    @Override
    public boolean save_trunk(TrunkFields p_fields, boolean p_check_for_collisions, ErrorFieldList p_error_fields) {
        if (isInfoEnabled()) {
            info("save_trunk", String.valueOf(p_fields), "check collisions: " + String.valueOf(p_check_for_collisions));
        }
        return super.save_trunk(p_fields, p_check_for_collisions, p_error_fields);
    }

    /**
     * Returns the first existing file in candidate order. For fr_CA it tries
     * asconfigurator_fr_CA.xml, then asconfigurator_fr.xml, then asconfigurator.xml. It returns
     * null if none of them exists.
     */
    static File findI18nResources(final File pDir, final Locale pLocale) {
        List<Locale> candidateLocales = getCandidateLocales(pLocale);
        for (Locale locale : candidateLocales) {
            String name = toBundleName(I18N_FILE_BASE_NAME, locale);
            name = toResourceName(name, I18N_FILE_EXTENSION);
            final File result = new File(pDir, name);
            if (result.exists()) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the result of combining a bundle name and a suffix into a resource name. Given
     * bundleName "baseName" and suffix "properties", the resource name will be "baseName.properties".
     */
    static String toResourceName(String bundleName, String suffix) {
        StringBuilder sb = new StringBuilder(bundleName.length() + 1 + suffix.length());
        sb.append(bundleName).append('.').append(suffix);
        return sb.toString();
    }

    /**
     * Returns the bundle name for the given base name and locale, with the locale parts
     * separated by {@code _}.
     */
    static String toBundleName(String baseName, Locale locale) {
        // This identity check catches the ROOT_LOCALE entry from getCandidateLocales. An empty
        // locale built elsewhere is handled by the all-empty test below.
        if (locale == ROOT_LOCALE) {
            return baseName;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        if ((language == "") && (country == "") && (variant == "")) {
            return baseName; // The default (root) locale
        }
        StringBuilder sb = new StringBuilder(baseName);
        sb.append('_');

        // The empty variant and country are still written when present, so a locale with language
        // "de" and variant "v" but no country gives "de__v".
        if (variant != "") {
            sb.append(language).append('_').append(country).append('_').append(variant);
        } else if (country != "") {
            sb.append(language).append('_').append(country);
        } else {
            sb.append(language);
        }

        return sb.toString();
    }

    /**
     * Same shape as toBundleName but with no base name and with "-" separators: fr_CA becomes
     * "fr-CA". Root or empty locales give null, which tells addLanguageResources to skip --lang.
     */
    static String toXmlBundleName(Locale locale) {
        if (locale == ROOT_LOCALE) {
            return null;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        if ((language == "") && (country == "") && (variant == "")) {
            return null; // The default (root) locale
        }
        StringBuilder sb = new StringBuilder();

        if (variant != "") {
            sb.append(language).append('-').append(country).append('-').append(variant);
        } else if (country != "") {
            sb.append(language).append('-').append(country);
        } else {
            sb.append(language);
        }

        return sb.toString();
    }

    /**
     * Rejects null parts up front, so a cache key never contains the text "null".
     */
    private static Locale getLocaleInstance(final String language, final String country, final String variant) {
        if (language == null || country == null || variant == null) {
            throw new NullPointerException();
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(language).append('_').append(country).append('_').append(variant);
        String key = sb.toString();
        Locale locale = sLocalesCache.get(key);
        if (locale == null) {
            locale = new Locale(language, country, variant);
            // If another thread stored a Locale for this key first, that instance is returned
            // instead, so each key maps to one shared object.
            Locale l = sLocalesCache.putIfAbsent(key, locale);
            if (l != null) {
                locale = l;
            }
        }
        return locale;
    }

    /**
     * Builds the fallback list from most to least specific. de_DE with variant v gives [that
     * locale, de_DE, de, ROOT_LOCALE]. A locale with every part empty gives only [ROOT_LOCALE].
     */
    static List<Locale> getCandidateLocales(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        List<Locale> locales = new ArrayList<Locale>(4);
        if (variant.length() > 0) {
            locales.add(locale);
        }
        if (country.length() > 0) {
            // The most specific entry is always the given locale object itself. Only the shorter
            // fallbacks come from getLocaleInstance.
            locales.add((locales.size() == 0) ? locale : getLocaleInstance(language, country, ""));
        }
        if (language.length() > 0) {
            locales.add((locales.size() == 0) ? locale : getLocaleInstance(language, "", ""));
        }
        // The root entry is added unconditionally, so the plain base name is always tried last.
        locales.add(ROOT_LOCALE);

        return locales;
    }

}
