package mail;

import solrafen.frameworks.util.ErrorListener;
import solrafen.frameworks.util.ErrorSupport;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.StdFileNameTF;

/**
 * A named folder holding html.vsl and text.vsl under the user or the shared dir; content setters
 * write through to those files.
 */
public class Template extends Model implements Comparable<Template> {
public static class TemplateName {
/**
 * Checks to make sure a string is an acceptable Template name below the max
 * length of {@link #getMaxTemplateNameLength()} and doesn't have any of the
 * chars in {@link #getIllegalChars()} in the string.
 *
 * @param templateName
 *            Check this template name
 * @return true if okay, false if bad
 */
public static boolean acceptName(String templateName) {
// Null is rejected; the name is trimmed first, so "  a  " is judged as "a".
if (templateName == null) {
return false;
} else {
templateName = templateName.trim();
// Note: allows ""
if (templateName.length() > getMaxTemplateNameLength()) {
return false;
}
for (char c : getIllegalChars()) {
if (templateName.indexOf(c) >= 0) {
return false;
}
}
return true;
}
}
public static final char[] getIllegalChars() {
return StdFileNameTF.ILLEGAL_CHARACTERS;
}

/**
 * @return Size of the longest potential name.
 */
public static final int getMaxTemplateNameLength() {
return 50;
}
} // Inner class

private static final Logger LOGGER = LoggerFactory
.getLogger(Template.class);

public static final String PROPERTY_EXISTS = "exists";

public static final String PROPERTY_HTML_CONTENT = "htmlContent";
public static final String PROPERTY_NAME = "name";
public static final String PROPERTY_SHARED = "shared";
public static final String PROPERTY_SHARED_WRITABLE = "sharedWritable";
public static final String PROPERTY_TEXT_CONTENT = "textContent";
public static final String PROPERTY_WILL_DELETE = "willDelete";
private static final long serialVersionUID = -3714059455387659180L;
public static final String TEXT_TEMPLATE_FILE_NAME = "text.vsl";
/**
 * If the meta file named here exists in the template directory, it's a GUI
 * "built-in" template.
 */
public static final String IS_BUILT_IN_META_FILE = ".solrafen";
public static final String HTML_TEMPLATE_FILE_NAME = "html.vsl";
/**
 * Copies the template to a new name in the user folder.
 */
public static Template copy(Template template, String newName)
		throws IOException {

	File sourceDir = template.getDir();
	boolean shared = false;
	File destDir = new File(shared ? template.getSharedDir()
			: template.getUserDir(), newName);

	// The copy must exist before construction, since the constructor reads both template files.
	FileUtils.copyDirectory(sourceDir, destDir);

	// New template is never built-in. Delete this identifying file:
	File meta = new File(destDir, IS_BUILT_IN_META_FILE);
	// Built-in status comes from this marker, so a copy carrying it would read as built-in once it
	// sits in the shared dir.
	if (meta.exists())
		meta.delete();
	return new Template(newName, template.getUserDir(),
			template.getSharedDir(), shared);
}

private File dir;
private final ErrorSupport errorSupport = new ErrorSupport();
private boolean exists = false;
private String htmlContent;
private File htmlFile;
/**
 * Set just before a failed write restores the old value, so the event fired by that restore is
 * skipped instead of written back; the next event clears it.
 */
private boolean ignorePropertyChange = false;
/**
 * Not yet implemented.
 */
private boolean includeStats;

/**
 * Template name. Used to name the template's sub-folder under userDir and
 * sharedDir.
 */
private String name = null;
private boolean shared;

private File sharedDir;
private boolean sharedDirWritable = false;
private String textContent;
private File textFile;
private File userDir;
private boolean willDelete = false;
private boolean mBuiltIn;

public Template() {
}

/**
 * @param name
 *            Name of the template
 * @param uDir
 *            Where user templates are found.
 * @param sDir
 *            Where shared templates are found.
 * @param isShared
 *            true if the Template is located in the shared dir.
 * @throws IOException
 *             ...when the html & text files can't be read.
 */
public Template(String name, File uDir, File sDir, boolean isShared)
		throws IOException {
	// Rejected before any file access, with IllegalArgumentException rather than IOException.
	if (!TemplateName.acceptName(name))
		throw new IllegalArgumentException("Template name is invalid: "
				+ name);
	this.name = name;
	// Also records whether the shared dir is writable; sDir must be non-null.
	setSharedDir(sDir);// Need to ask if writable
	this.userDir = uDir;
	// Must be set before setDir, because setDir reads the built-in marker only when isShared() is
	// true.
	shared = isShared;
	setDir(new File(isShared ? sharedDir : uDir, name));

	// A missing or unreadable file throws IOException here, before the listener is attached.
	htmlContent = FileUtils.readFileToString(htmlFile);
	textContent = FileUtils.readFileToString(textFile);
	exists = true;
	// Registered last; from here on each content setter writes through to disk.
	addPropertyChangeListener(new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			handlePropertyChange(evt);
		}
	});
}

public void addErrorListener(ErrorListener l) {
	errorSupport.addErrorListener(l);
}

/**
 * Key is the name followed by "true" or "false", compared ignoring case; e.g. "Newsfalse" sorts
 * before "Newstrue", so the user template precedes the shared one of the same name.
 */
@Override
public int compareTo(Template t) {
	/*
	 * Template with same name but differing shared flag are totally unique.
	 * Display user templates first.
	 */
	return (getName() + isShared())
			.compareToIgnoreCase(t.getName() + t.isShared());
}

/**
 * A veto from setWillDelete throws before anything is deleted; if deletion throws, willDelete and
 * exists stay true.
 */
public void delete() throws IOException, PropertyVetoException {
	setWillDelete(true);
	FileUtils.deleteDirectory(dir);
	setWillDelete(false);
	setExists(false);
}

@Override
public boolean equals(Object obj) {
	// Matches compareTo, so names differing only in case with the same shared flag are equal.
	if (this == obj) {
		return true;
	}

	if (obj == null) {
		return false;
	}

	if (obj instanceof Template) {
		return 0 == compareTo((Template) obj);
	} else {
		return false;
	}
}

public File getDir() {
	return dir;
}

public String getHtmlContent() {
	return htmlContent;
}

public File getHtmlFile() {
	return htmlFile;
}

public String getName() {
	return name;
}
public boolean isBuiltIn() { return mBuiltIn; }
public boolean isDefault()
{
	// Case-insensitive: "default" also counts.
	return (null != name) && name.equalsIgnoreCase("Default");
}
public File getSharedDir() {
	return sharedDir;
}

public String getTextContent() {
	return textContent;
}

public File getTextFile() {
	return textFile;
}

public File getUserDir() {
	return userDir;
}

private void handlePropertyChange(PropertyChangeEvent e) {
	// Consumes exactly one event, the one fired by the restoring setter after a failed write.
	if (ignorePropertyChange) {
		ignorePropertyChange = false;
		return;
	}

	String p = e.getPropertyName();

	if (p.equals(PROPERTY_HTML_CONTENT)) {
		try {
			FileUtils.writeStringToFile(getHtmlFile(), getHtmlContent());
		} catch (IOException ex) {
			ignorePropertyChange = true;
			setHtmlContent((String) e.getOldValue());
			errorSupport.fireErrorOccurred(this, Messages.getMessage(
					"Template.html.writing.error", ex
							.getLocalizedMessage()), ex);
		}
	} else if (p.equals(PROPERTY_TEXT_CONTENT)) {
		try {
			FileUtils.writeStringToFile(getTextFile(), getTextContent());
		} catch (IOException ex) {
			ignorePropertyChange = true;
			setTextContent((String) e.getOldValue());
			errorSupport.fireErrorOccurred(this, Messages.getMessage(
					"Template.text.writing.error", ex
							.getLocalizedMessage()), ex);
		}
	}
}

public boolean isExists() {
	return exists;
}

public boolean isIncludeStats() {
	return includeStats;
}

public boolean isShared() {
	return shared;
}

public boolean isSharedWritable() {
	return sharedDirWritable;
}

public boolean isWillDelete() {
	return willDelete;
}

public void removeErrorListener(ErrorListener l) {
	errorSupport.removeErrorListener(l);
}

/**
 * Internal use only. Stashes the sub-folder in a suite of internal pointers.
 */
private void setDir(File dir) {
	// Both file paths derive from dir; mBuiltIn is refreshed only for a shared template and
	// otherwise keeps its value.
	this.dir = dir;
	htmlFile = new File(dir, HTML_TEMPLATE_FILE_NAME);
	textFile = new File(dir, TEXT_TEMPLATE_FILE_NAME);
	if (isShared()) {
		File meta = new File(this.dir, IS_BUILT_IN_META_FILE);
		mBuiltIn = meta.exists();
	}
}

public void setExists(boolean set) {
	boolean oldValue = isExists();
	exists = set;
	firePropertyChange(PROPERTY_EXISTS, oldValue, set);
}

public void setHtmlContent(String htmlText) {
	String oldValue = getHtmlContent();
	this.htmlContent = htmlText;
	firePropertyChange(PROPERTY_HTML_CONTENT, oldValue, htmlText);
}

public void setName(String mName) throws PropertyVetoException {
	// No need to be fancy here: abandon processing if the name is the same
	if (name.equals(mName)) {
		return;
	}

	String oldValue = name;
	// Vetoable listeners may throw here, before any file is touched.
	fireVetoableChange(PROPERTY_NAME, oldValue, mName);

	// Can't rename it if the new name exists, otherwise will be clobber
	// another template.
	if (new File(isShared() ? sharedDir : userDir, mName).exists()) {
		String message = Messages.getMessage(
				"Template.name.already.exist", mName);
		errorSupport.fireErrorOccurred(this, message, null);

		throw new PropertyVetoException(message,
				new PropertyChangeEvent(this, PROPERTY_NAME, oldValue,
						mName));
	}

	File newDir = new File(dir.getParent(), mName);

	try {
		// Copies first and deletes the source only after a full copy and the mode change, so a
		// failure leaves the source folder in place.
		FileUtils.copyDirectory(dir, newDir);
		if (shared)
			ensureIsShared(newDir);
		FileUtils.deleteQuietly(dir);
	} catch (IOException e) {
		String message = Messages.getMessage("Template.renaming.error", e
				.getLocalizedMessage());
		errorSupport.fireErrorOccurred(this, message, e);

		// remove the partial copy
		FileUtils.deleteQuietly(newDir);
		throw new PropertyVetoException(message,
				new PropertyChangeEvent(this, PROPERTY_NAME, oldValue,
						mName));
	}

	// In-memory state changes only after the folder moved, so a veto leaves the object as it was.
	setDir(newDir);
	name = mName;
	firePropertyChange(PROPERTY_NAME, oldValue, mName);
}

/**
 * 775 gives rwxrwxr-x so the group can write; does nothing off POSIX, and any failure becomes an
 * IOException.
 */
private void ensureIsShared(File dir) throws IOException {
	// Shared templates are made rwxrwxr-x
	if (MiscUtils.isPosix())
		try {
			solrafen.frameworks.util.FileUtils.chmod(dir, "775");
		} catch (Exception che) {
			IOException io = new IOException("Failed to chmod: " + dir);
			io.initCause(che);
			throw io;
		}
}

public void setShared(boolean set) throws PropertyVetoException {
	// No need to be fancy here: abandon processing if the flag is the same
	if (shared == set) {
		return;
	}

	boolean oldValue = shared;
	fireVetoableChange(PROPERTY_SHARED, oldValue, set);

	// Same name, in the other area.
	File newDir = new File(set ? sharedDir : userDir, getName());
	if (newDir.exists()) {
		String message = Messages.getMessage(
				"Template.name.already.exist", name);
		errorSupport.fireErrorOccurred(this, message, null);

		throw new PropertyVetoException(message,
				new PropertyChangeEvent(this, PROPERTY_NAME, oldValue,
						name));
	}

	try {
		FileUtils.copyDirectory(dir, newDir);
		if (set)
			ensureIsShared(newDir);
		FileUtils.deleteQuietly(dir);
	} catch (IOException e) {
		String message = Messages.getMessage("Template.moving.error", e
				.getLocalizedMessage());
		errorSupport.fireErrorOccurred(this, message, e);

		// remove the partial copy
		FileUtils.deleteQuietly(newDir);
		throw new PropertyVetoException(message,
				new PropertyChangeEvent(this, PROPERTY_SHARED, oldValue,
						set));
	}

	setDir(newDir);
	shared = set;
	firePropertyChange(PROPERTY_SHARED, oldValue, set);
}

private void setSharedDir(File sDir) {
	sharedDir = sDir;
	// Computed once here and not refreshed.
	sharedDirWritable = solrafen.frameworks.util.FileUtils.canWrite(sDir.getAbsolutePath());
}

public void setTextContent(String pTextTemplate) {
	String oldValue = getTextContent();
	this.textContent = pTextTemplate;
	firePropertyChange(PROPERTY_TEXT_CONTENT, oldValue, pTextTemplate);
}

/**
 * A veto throws before the flag changes.
 */
public void setWillDelete(boolean delete) throws PropertyVetoException {
	boolean oldValue = isWillDelete();
	fireVetoableChange(PROPERTY_WILL_DELETE, oldValue, delete);
	this.willDelete = delete;
	firePropertyChange(PROPERTY_WILL_DELETE, oldValue, delete);
}

/**
 * For the list, this is the label to show in the UI.
 */
@Override
public String toString() {
	// A built-in name is looked up as the key "Template.builtin.name.<name>"; the shared decorator
	// wraps that result.
	String s = name;
	if (mBuiltIn)
		s = Messages.getString("Template.builtin.name." + name);
	if (shared)
		s = Messages.getMessage("Template.shared.decorator", s);
	return s;
}

}
