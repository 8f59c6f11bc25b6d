/*
 * Configures logback from XML files and lets the root logging level be changed at run time and
 * saved. initLogger runs once per process. It picks an existing debug config, or else the user
 * config, which is first copied from the default file if missing. loadLogConfiguration resets the
 * logback context, applies an admin config file when one exists, and then applies the chosen file.
 * setUserLogLevel changes the running root level, writes it into the user XML file, and reloads
 * that file. The one-argument form requires initLogger to have run first, which is tracked in
 * sLoggerInitialized.
 */
package resources;

import solrafen.frameworks.ui.swingworker.FileWorkers;
import solrafen.frameworks.util.FileUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoggerHelper {

	public enum LogLevel {
		OFF("LoggerHelper.logging-level.off"),
		ERROR("LoggerHelper.logging-level.error"),
		WARN("LoggerHelper.logging-level.warn"),
		INFO("LoggerHelper.logging-level.info"),
		DEBUG("LoggerHelper.logging-level.debug"),
		TRACE("LoggerHelper.logging-level.trace");

		/**
		 * TRACE is left out of the levels offered to users; userValues returns this same array
		 * instance on every call.
		 */
		private static final LogLevel[] USER_VALUES = new LogLevel[] {OFF, ERROR, WARN, INFO, DEBUG};

		private final String mName;

		LogLevel(final String pName) {
			mName = pName;
		}

		/**
		 * Null means INFO. Other text is upper-cased with Locale.US and must match a constant
		 * name, so debug gives DEBUG, while an unknown name makes valueOf throw
		 * IllegalArgumentException.
		 */
		public static LogLevel getLogLevel(final String pLevel) {
			if (pLevel == null) {
				return INFO;
			}
			return LogLevel.valueOf(pLevel.toUpperCase(Locale.US));
		}

		@Override
		public String toString() {
			// Returns localized display text, not the constant name, so code that talks to logback
			// uses name() instead.
			return Messages.getString(mName);
		}

		public static LogLevel[] userValues() {
			return USER_VALUES;
		}

	}

	public static final String SOLRAFEN_ROOT_LEVEL_VALUE = "SOLRAFEN_ROOT_LEVEL_VALUE";
	private static final Logger LOGGER = (Logger) LoggerFactory.getLogger(LoggerHelper.class);

	/**
	 * Set only after initLogger has loaded a configuration without error, so a failed load leaves
	 * it false and initLogger may be called again.
	 */
	protected static boolean sLoggerInitialized = false;

	/**
	 * @return the logging level
	 */
	public static LogLevel getLoggingLevel() {
		final Logger root = (Logger) LoggerFactory.getLogger("ROOT");

		// Relies on logback level names matching the constant names; for example, logback DEBUG
		// prints as DEBUG.
		return LogLevel.valueOf(root.getLevel().toString());
	}

	/**
	 * Applies the passed-in logger configuration.
	 *
	 * @param aAdminLogDirPath
	 *            Directory path to the admin log directory.
	 * @param aDefaultConfigPath
	 *            Path to the default logger configuration.
	 * @param aUserConfigPath
	 *            Path to the user logger configuration.
	 * @param aUserDebugConfigPath
	 *            Path to the user debug logger configuration.
	 * @throws IOException
	 */
	protected static void initLogger(final String aAdminLogDirPath, final String aDefaultConfigPath, final String aUserConfigPath, final String aUserDebugConfigPath) throws IOException {

		if (sLoggerInitialized) {
			throw new IllegalStateException("Logger has been already initialized");
		}

		// The debug config path is the only argument allowed to be null.
		if (aAdminLogDirPath == null || aDefaultConfigPath == null || aUserConfigPath == null) {
			throw new IllegalArgumentException();
		}

		System.setProperty("com.valrinex.cmdclient.logs.enabled", Boolean.TRUE.toString());

		boolean useDebugConfig = true;

		// An existing debug config wins over the user config. Only when the debug config is absent
		// is the user config checked, and the default file is copied to it if it does not exist
		// yet.
		if (aUserDebugConfigPath == null || !(new File(aUserDebugConfigPath)).exists()) {
			useDebugConfig = false;

			final File userConfig = new File(aUserConfigPath);
			if (!userConfig.exists()) {

				// copy the default config file to user dir if it doesn't exist yet
				try {
					FileWorkers.copy(null, userConfig, new File[] {new File(aDefaultConfigPath)});
				} catch (final FileUtils.FileException ex) {
					throw new IOException(ex.getLocalizedMessage());
				}
			}

		}
		loadLogConfiguration(useDebugConfig ? aUserDebugConfigPath : aUserConfigPath);

		sLoggerInitialized = true;
	}

	private static void loadLogConfiguration(final String aXmlPath) throws IOException {
		final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		final JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(lc);
		// Reset drops the appenders and loggers of the previous configuration, so each call starts
		// from an empty context; this lets setUserLogLevel reload the file.
		lc.reset();

		try {

			final String adminLogPath = Environment.getAdminLogConfFile();

			if (adminLogPath != null) {
				final File adminLog = new File(adminLogPath);

				if (adminLog.exists()) {
					// Set before doConfigure so that the admin XML can refer to this directory
					// through logback variable substitution.
					System.setProperty("asperascp.varlog.dir", Environment.getAdminLogDirPath());

					configurator.doConfigure(adminLog);
				}
			}

			// The admin file, when it exists, is applied first and the given file second on the
			// same context, so the given file's settings are added on top.
			configurator.doConfigure(aXmlPath);

			// print any status messages (warnings, etc) encountered in logback config
			if (Boolean.getBoolean("ui.debug") || Boolean.getBoolean("log.debug")) {
				StatusPrinter.print(lc);
			} else {
				StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
			}
		} catch (final JoranException e) {
			// Wraps the logback error in an IOException and keeps the original as its cause.
			final IOException io = new IOException(e.getLocalizedMessage());
			io.initCause(e);
			throw io;
		}
	}

	/**
	 * Stores logback xml in the specified file
	 *
	 * @param pDocument
	 *            logback xml document
	 * @param pFilePath
	 *            path to the xml file
	 * @throws TransformerException
	 */
	protected static void saveConf(final Document pDocument, final String pFilePath) throws TransformerException {
		LOGGER.trace("Saving log configuration to: " + pFilePath);

		// Null arguments return quietly after the trace line, and nothing is written.
		if (null == pDocument || pFilePath == null) {
			return;
		}
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// A default transformer with no output settings writes the DOM as is to pFilePath.
		final Transformer transformer = transformerFactory.newTransformer();
		final DOMSource source = new DOMSource(pDocument);
		final StreamResult result = new StreamResult(pFilePath);
		transformer.transform(source, result);
	}

	/**
	 * Updates the application logging level.
	 *
	 * @param pLevel
	 */
	public static void setLoggingLevel(final LogLevel pLevel) {
		if (pLevel == null) {
			throw new IllegalArgumentException("LogLevel parameter can't be null");
		}

		LOGGER.debug("Logger set to level: " + pLevel.name());
		final Logger root = (Logger) LoggerFactory.getLogger("ROOT");

		// Changes only the running root logger and leaves the configuration file untouched; every
		// constant name is also a logback level name, so toLevel maps it directly.
		root.setLevel(Level.toLevel(pLevel.name()));
	}

	/**
	 * Updates the user configuration for the application logging level.
	 *
	 * @param pLevel
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public static void setUserLogLevel(final LogLevel pLevel) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		if (!sLoggerInitialized) {
			throw new IllegalStateException("Logger has not been initialized yet, call initLogger() first");
		}
		// The path comes from Environment, so the level is written to the user's log configuration
		// file.
		setUserLogLevel(pLevel, Environment.getUserLogConfFilePath());
	}

	/**
	 * Returns true only when an SOLRAFEN_ROOT_LEVEL_VALUE property had its value attribute
	 * rewritten. Attribute names are tried only in all-lower or all-upper case.
	 */
	private static boolean setRootLevelProperty(final Node pNode, final LogLevel pLevel) {
		if (pNode.getNodeName().equalsIgnoreCase("property")) {
			final NamedNodeMap map = pNode.getAttributes();
			if (map == null) {
				return false;
			}
			Node n = map.getNamedItem("name");
			if (n == null) {
				n = map.getNamedItem("NAME");
			}
			if (n != null && SOLRAFEN_ROOT_LEVEL_VALUE.equalsIgnoreCase(n.getNodeValue())) {
				Node v = map.getNamedItem("value");
				if (v == null) {
					v = map.getNamedItem("VALUE");
				}
				if (v == null) {
					return false;
				}
				v.setNodeValue(pLevel.name());
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the user configuration for the application logging level.
	 *
	 * @param aLevel
	 * @param aUserLogConfFilePath
	 *            path to user configuration.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected static void setUserLogLevel(final LogLevel aLevel, final String aUserLogConfFilePath) throws ParserConfigurationException, SAXException, IOException,
			TransformerException {
		if (aLevel == null) {
			throw new IllegalArgumentException("Null log level not allowed.");
		}

		// When the root logger already has this level, the method returns without touching the
		// file, even if the file holds a different level.
		if (aLevel.equals(LoggerHelper.getLoggingLevel())) {
			return;
		}

		// The running level changes before the path is checked, so a null path still changes the
		// level and then throws.
		LoggerHelper.setLoggingLevel(aLevel);

		if (aUserLogConfFilePath == null) {
			throw new IllegalArgumentException("Null log configuration file not allowed.");
		}
		final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docFactory.setExpandEntityReferences(false);
		final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		final Document doc = docBuilder.parse(aUserLogConfFilePath);
		doc.getDocumentElement().normalize();
		// The document element is taken to be the configuration element.
		final Node node = doc.getDocumentElement();
		boolean changed = false;
		NodeList nodeList = node.getChildNodes();
		// Walks the children of the document element. The first SOLRAFEN_ROOT_LEVEL_VALUE property
		// found gets the new level and ends the walk; otherwise a root element is updated.
		for (int i = 0; i < nodeList.getLength(); i++) {
			final Node localNode = nodeList.item(i);
			if (setRootLevelProperty(localNode, aLevel)) {
				changed = true;
				break;
			} else {
				if (localNode.getNodeName().equalsIgnoreCase("root")) {
					nodeList = localNode.getChildNodes();
					for (int j = 0; j < nodeList.getLength(); j++) {
						final Node rootNode = nodeList.item(j);
						if (rootNode.getNodeName().equalsIgnoreCase("level")) {
							final NamedNodeMap map = rootNode.getAttributes();
							// Only the first attribute of a level child is checked, and it must be
							// named value. Example: <level value="INFO"/> with DEBUG becomes value
							// DEBUG.
							final Node attributeNode = map.item(0);
							if (attributeNode != null && attributeNode.getNodeName().equalsIgnoreCase("value")) {
								attributeNode.setNodeValue(aLevel.name());
								changed = true;
								break;
							}
						}
					}
					if (changed) {
						break;
					}
					// With no matching level child, the level attribute of root itself is set,
					// replacing any existing one, so <root level="INFO"> becomes level DEBUG.
					final NamedNodeMap map = localNode.getAttributes();
					final Attr attr = doc.createAttribute("level");
					attr.setValue(aLevel.name());
					map.setNamedItem(attr);
					changed = true;
				}
			}
		}
		// Saves and then reloads the file so the running logback configuration matches what was
		// written; a file with neither a matching property nor a root element is left as it was.
		if (changed) {
			saveConf(doc, aUserLogConfFilePath);
			loadLogConfiguration(aUserLogConfFilePath);
		}
	}
}
