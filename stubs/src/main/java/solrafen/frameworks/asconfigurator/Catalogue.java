/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings the screens show (catalogue.xml beside this class): levels, their tabs and the
 * settings of each tab.
 */
final class Catalogue {
    /** Level of the settings of users, groups and the server's defaults. */
    static final String USER = "user";
    /** Level of the vlink settings. */
    static final String TRUNK = "trunk";

    /** A level: its tabs and, for a server-wide section, the server layout it is limited to. */
    static final class Level {
        final String mName;
        final String mLayout;
        final List<Tab> mTabs = new ArrayList<Tab>();

        Level(final String pName, final String pLayout) {
            mName = pName;
            mLayout = pLayout;
        }
    }

    /** A tab: its title and settings. */
    static final class Tab {
        final String mName;
        final boolean mLinked;
        final List<UIField> mFields = new ArrayList<UIField>();

        Tab(final String pName, final boolean pLinked) {
            mName = pName;
            mLinked = pLinked;
        }
    }

    private static Catalogue sStandard;

    private final Map<String, Level> mLevels = new LinkedHashMap<String, Level>();

    private Catalogue() {
    }

    /** The catalogue shipped beside this class. */
    static synchronized Catalogue standard() {
        if (sStandard == null) {
            try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.xml")) {
                sStandard = new Catalogue();
                sStandard.read(parse(in), false);
            } catch (final Exception e) {
                throw new IllegalStateException("Cannot read the settings catalogue: " + e, e);
            }
        }
        return sStandard;
    }

    static Document parse(final InputStream pIn) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(pIn);
    }

    /**
     * A copy whose labels, help texts and choices are replaced by those the document gives for
     * the same setting ids (a translation in the catalogue's own format).
     */
    Catalogue translated(final Document pDoc) {
        final Catalogue result = new Catalogue();
        for (final Level level : mLevels.values()) {
            final Level copy = new Level(level.mName, level.mLayout);
            for (final Tab tab : level.mTabs) {
                final Tab tabCopy = new Tab(tab.mName, tab.mLinked);
                for (final UIField field : tab.mFields) {
                    tabCopy.mFields.add(field.copy());
                }
                copy.mTabs.add(tabCopy);
            }
            result.mLevels.put(copy.mName, copy);
        }
        result.read(pDoc, true);
        return result;
    }

    private void read(final Document pDoc, final boolean pTranslation) {
        final NodeList levels = pDoc.getDocumentElement().getElementsByTagName("level");
        for (int l = 0; l < levels.getLength(); l++) {
            final Element levelElement = (Element) levels.item(l);
            Level level = mLevels.get(levelElement.getAttribute("name"));
            if (level == null && !pTranslation) {
                level = new Level(levelElement.getAttribute("name"), attribute(levelElement, "layout"));
                mLevels.put(level.mName, level);
            }
            if (level == null) {
                continue;
            }
            final NodeList tabs = levelElement.getElementsByTagName("tab");
            for (int t = 0; t < tabs.getLength(); t++) {
                final Element tabElement = (Element) tabs.item(t);
                final NodeList settings = tabElement.getElementsByTagName("setting");
                if (pTranslation) {
                    for (int s = 0; s < settings.getLength(); s++) {
                        translate(level, (Element) settings.item(s));
                    }
                    continue;
                }
                final Tab tab = new Tab(tabElement.getAttribute("name"), "true".equals(tabElement.getAttribute("linked")));
                for (int s = 0; s < settings.getLength(); s++) {
                    final Element e = (Element) settings.item(s);
                    final String choices = e.getAttribute("choices");
                    final boolean trunks = "@trunks".equals(choices);
                    final List<String> choiceList = choices.isEmpty() || trunks
                            ? Collections.<String>emptyList() : Arrays.asList(choices.split(","));
                    tab.mFields.add(new UIField(e.getAttribute("id"), e.getAttribute("label"), e.getTextContent().trim(),
                            UIField.recommended_dialog_type.valueOf(e.getAttribute("type")), choiceList,
                            e.getAttribute("default"), trunks));
                }
                level.mTabs.add(tab);
            }
        }
    }

    private static void translate(final Level pLevel, final Element pSetting) {
        for (final Tab tab : pLevel.mTabs) {
            for (final UIField field : tab.mFields) {
                if (field.mId.equals(pSetting.getAttribute("id"))) {
                    if (pSetting.hasAttribute("label")) {
                        field.m_label = pSetting.getAttribute("label");
                    }
                    if (!pSetting.getTextContent().trim().isEmpty()) {
                        field.m_help_text = pSetting.getTextContent().trim();
                    }
                    if (pSetting.hasAttribute("choices") && !field.mTrunkChoices) {
                        field.m_choices = new ArrayList<String>(Arrays.asList(pSetting.getAttribute("choices").split(",")));
                    }
                }
            }
        }
    }

    private static String attribute(final Element pElement, final String pName) {
        return pElement.hasAttribute(pName) ? pElement.getAttribute(pName) : null;
    }

    Level level(final String pName) {
        return mLevels.get(pName);
    }

    /** The server-wide sections, in catalogue order. */
    List<Level> sections() {
        final List<Level> result = new ArrayList<Level>();
        for (final Level level : mLevels.values()) {
            if (!USER.equals(level.mName) && !TRUNK.equals(level.mName)) {
                result.add(level);
            }
        }
        return result;
    }

    /** Every setting of the level. */
    List<UIField> fields(final String pLevel) {
        final List<UIField> result = new ArrayList<UIField>();
        final Level level = mLevels.get(pLevel);
        if (level != null) {
            for (final Tab tab : level.mTabs) {
                result.addAll(tab.mFields);
            }
        }
        return result;
    }

    /** The setting of the level with that id, or null. */
    UIField field(final String pLevel, final String pId) {
        for (final UIField field : fields(pLevel)) {
            if (field.mId.equals(pId)) {
                return field;
            }
        }
        return null;
    }
}
