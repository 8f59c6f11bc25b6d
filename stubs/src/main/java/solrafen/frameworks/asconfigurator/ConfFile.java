/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The contents of the configuration file: the server's defaults (node), the server-wide
 * sections, groups, users and vlinks, each a map of setting id to value. Settings absent from an
 * entry are inherited. The file looks like:
 * <pre>
 * &lt;configuration domain_name_mode="false"&gt;
 *   &lt;node&gt;&lt;setting id="transfer_in_bandwidth_aggregate_trunk_id"&gt;100&lt;/setting&gt;&lt;/node&gt;
 *   &lt;section name="database"&gt;...&lt;/section&gt;
 *   &lt;group name="staff"&gt;...&lt;/group&gt;
 *   &lt;user name="alice"&gt;...&lt;/user&gt;
 *   &lt;trunk id="100"&gt;&lt;setting id="trunk_on"&gt;true&lt;/setting&gt;&lt;/trunk&gt;
 * &lt;/configuration&gt;
 * </pre>
 */
final class ConfFile {
    boolean mDomainNameMode;
    final Map<String, String> mNode = new TreeMap<String, String>();
    final Map<String, Map<String, String>> mSections = new TreeMap<String, Map<String, String>>();
    final Map<String, Map<String, String>> mGroups = new TreeMap<String, Map<String, String>>();
    final Map<String, Map<String, String>> mUsers = new TreeMap<String, Map<String, String>>();
    final Map<Integer, Map<String, String>> mTrunks = new TreeMap<Integer, Map<String, String>>();

    /** Reads the file; a missing or empty file is an empty configuration. */
    static ConfFile read(final File pFile) throws Exception {
        final ConfFile result = new ConfFile();
        if (!pFile.exists() || pFile.length() == 0) {
            return result;
        }
        final Document doc;
        try (InputStream in = new FileInputStream(pFile)) {
            doc = Catalogue.parse(in);
        }
        final Element root = doc.getDocumentElement();
        result.mDomainNameMode = "true".equals(root.getAttribute("domain_name_mode"));
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            final Element e = (Element) n;
            switch (e.getTagName()) {
                case "node":
                    readSettings(e, result.mNode);
                    break;
                case "section":
                    readSettings(e, result.section(e.getAttribute("name")));
                    break;
                case "group":
                    readSettings(e, entry(result.mGroups, e.getAttribute("name")));
                    break;
                case "user":
                    readSettings(e, entry(result.mUsers, e.getAttribute("name")));
                    break;
                case "trunk":
                    readSettings(e, entry(result.mTrunks, Integer.valueOf(e.getAttribute("id").trim())));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    static <K> Map<String, String> entry(final Map<K, Map<String, String>> pMap, final K pKey) {
        Map<String, String> result = pMap.get(pKey);
        if (result == null) {
            result = new TreeMap<String, String>();
            pMap.put(pKey, result);
        }
        return result;
    }

    Map<String, String> section(final String pName) {
        return entry(mSections, pName);
    }

    private static void readSettings(final Element pElement, final Map<String, String> pSettings) {
        final NodeList settings = pElement.getElementsByTagName("setting");
        for (int i = 0; i < settings.getLength(); i++) {
            final Element s = (Element) settings.item(i);
            pSettings.put(s.getAttribute("id"), s.getTextContent());
        }
    }

    /** Writes the whole configuration through a temporary file, keeping the file's permissions. */
    void write(final File pFile) throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        final Element root = doc.createElement("configuration");
        root.setAttribute("domain_name_mode", String.valueOf(mDomainNameMode));
        doc.appendChild(root);
        writeSettings(doc, root, "node", null, null, mNode);
        for (final Map.Entry<String, Map<String, String>> e : mSections.entrySet()) {
            writeSettings(doc, root, "section", "name", e.getKey(), e.getValue());
        }
        for (final Map.Entry<String, Map<String, String>> e : mGroups.entrySet()) {
            writeSettings(doc, root, "group", "name", e.getKey(), e.getValue());
        }
        for (final Map.Entry<String, Map<String, String>> e : mUsers.entrySet()) {
            writeSettings(doc, root, "user", "name", e.getKey(), e.getValue());
        }
        for (final Map.Entry<Integer, Map<String, String>> e : mTrunks.entrySet()) {
            writeSettings(doc, root, "trunk", "id", String.valueOf(e.getKey()), e.getValue());
        }
        final File dir = pFile.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        final File temp = File.createTempFile(pFile.getName(), ".tmp", dir);
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(doc), new StreamResult(temp));
            if (pFile.exists()) {
                final PosixFileAttributeView from = Files.getFileAttributeView(pFile.toPath(), PosixFileAttributeView.class);
                if (from != null) {
                    Files.setPosixFilePermissions(temp.toPath(), from.readAttributes().permissions());
                }
            }
            Files.move(temp.toPath(), pFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    private static void writeSettings(final Document pDoc, final Element pRoot, final String pTag, final String pKeyName,
            final String pKey, final Map<String, String> pSettings) {
        final Element element = pDoc.createElement(pTag);
        if (pKeyName != null) {
            element.setAttribute(pKeyName, pKey);
        }
        for (final Map.Entry<String, String> s : pSettings.entrySet()) {
            final Element setting = pDoc.createElement("setting");
            setting.setAttribute("id", s.getKey());
            setting.setTextContent(s.getValue());
            element.appendChild(setting);
        }
        pRoot.appendChild(element);
    }
}
