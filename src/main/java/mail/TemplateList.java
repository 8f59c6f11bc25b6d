/*
 * Builds a sorted, observable list of mail templates by scanning a user folder and then a shared
 * folder for sub-directories whose names pass Template.TemplateName.acceptName, loading each one
 * as a Template. Every entry goes through addSorted, whose order comes from Template.compareTo on
 * name plus shared flag, so a user template and a shared template with the same name are separate
 * entries. The shared template named "Default", ignoring case, becomes the default template. The
 * list model is handed out for UI binding, and get, remove and getSize work on that same model.
 */
package mail;

import solrafen.frameworks.util.ListUtils;

import com.jgoodies.common.collect.ArrayListModel;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateList {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TemplateList.class);

	/**
	 * Plain files are skipped; only directories with an acceptable name count.
	 */
	private static boolean isTemplate(File file) {
		return null != file && file.isDirectory()
				&& Template.TemplateName.acceptName(file.getName());
	}
	/**
	 * The shared template named "Default", if one was found.
	 */
	private Template defaultTemplate = null;

	private final File sharedDir;

	private final ArrayListModel<Template> templates = new ArrayListModel<Template>();

	private final File userDir;

	/**
	 * Both folders point at the working directory and nothing is loaded.
	 */
	public TemplateList() {
		this.sharedDir = new File(".");
		this.userDir = new File(".");
	}

	/*
	 * The constructor initially populates the array from the existing
	 * templates in these folders.
	 */
	public TemplateList(String sharedPath, String userPath) {
		this.sharedDir = new File(sharedPath);
		this.userDir = new File(userPath);

		/*
		 * User templates dir
		 */
		if (!userDir.isDirectory()) {
			// A missing folder is logged and created, leaving no user templates this run; a path
			// that exists but is not a directory is only logged.
			LOGGER.error("User template directory not found: "
					+ userDir.getAbsolutePath());
			if (!userDir.exists())
				userDir.mkdirs();
		} else {
			for (File f : userDir.listFiles())
				if (isTemplate(f)) {
					try {
						// An unreadable html.vsl or text.vsl makes the Template constructor throw;
						// that folder is logged and skipped so loading continues.
						addSorted(new Template(f.getName(), userDir,
								sharedDir, false));
					} catch (IOException e) {
						LOGGER.error("Error loading template "
								+ f.getName() + ": "
								+ e.getLocalizedMessage());
					}
				}
		}

		/*
		 * Shared templates dir
		 */
		if (!sharedDir.isDirectory()) {
			LOGGER.error("Shared template directory not found: "
					+ sharedDir.getAbsolutePath());
			if (!sharedDir.exists())
				sharedDir.mkdirs();
		} else {
			for (File f : sharedDir.listFiles())
				if (isTemplate(f)) {
					try {
						Template t = new Template(f.getName(), userDir,
								sharedDir, true);
						// If more than one shared folder matches "Default" ignoring case, the last
						// one listed wins.
						if (t.isDefault())
							defaultTemplate = t;
						addSorted(t);
					} catch (IOException e) {
						LOGGER.error("Error loading template "
								+ f.getName() + ": "
								+ e.getLocalizedMessage());
					}
				}
		}
		if (null == defaultTemplate) {
			LOGGER.warn("Default template \"Default\" not found in "
					+ sharedDir.getAbsolutePath());
		}
	}

	public void addSorted(Template t) {
		// A result of -1 is treated as a duplicate and only logged; otherwise the insert index is
		// passed on to listeners.
		int i = ListUtils.addSorted(templates, t, false);
		if (i == -1)
			LOGGER.error("Template " + t.getName() + " already exists");
		else
			templates.fireContentsChanged(i);
	}

	public Template get(int index) {
		return templates.get(index);
	}

	/**
	 * Matches the name ignoring case and the shared flag exactly; returns null when nothing
	 * matches.
	 */
	public Template get(String name, boolean shared) {
		for (Template t : templates)
			if (t.getName().equalsIgnoreCase(name)
					&& t.isShared() == shared)
				return t;
		return null;
	}

	public Template getDefaultTemplate() {
		return defaultTemplate;
	}

	public ArrayListModel<Template> getListModel() {
		return templates;
	}

	public int getSize() {
		return templates.getSize();
	}

	public void remove(Template template) {
		int i = templates.indexOf(template);
		templates.remove(i);
		templates.fireContentsChanged(i);
	}
}
