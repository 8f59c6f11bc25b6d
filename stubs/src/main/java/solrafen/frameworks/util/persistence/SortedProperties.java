/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util.persistence), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.util.persistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import solrafen.frameworks.util.AsResult;
import solrafen.frameworks.util.FileUtils;

/**
 * Properties kept in a file, written with their keys in order, that know which keys changed since
 * they were last loaded or saved. A file that does not exist yet loads as empty; without a file
 * (the no-argument constructor) load and save do nothing.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final String mPath;
    private final Set<String> mDirtyKeys = new LinkedHashSet<String>();
    private boolean mTracking = true;

    public SortedProperties() {
        this(null);
    }

    public SortedProperties(String pPath) {
        mPath = pPath;
    }

    /** Replaces the contents with those of the file. */
    public synchronized void load() throws IOException {
        if (mPath == null) {
            return;
        }
        File f = new File(mPath);
        mTracking = false;
        try {
            clear();
            if (f.exists()) {
                try (InputStream in = Files.newInputStream(f.toPath())) {
                    load(in);
                }
            }
        } finally {
            mTracking = true;
        }
        mDirtyKeys.clear();
    }

    /**
     * Writes the contents to the file, keys in order, and forgets the changes.
     *
     * @return warnings, e.g. when the file's permissions could not be kept
     */
    public synchronized AsResult save() throws IOException {
        if (mPath == null) {
            return new AsResult();
        }
        final TreeMap<Object, Object> sorted = new TreeMap<Object, Object>(Comparator.comparing(String::valueOf));
        sorted.putAll(this);
        Properties ordered = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                return Collections.unmodifiableSet(sorted.entrySet());
            }
        };
        ordered.putAll(sorted);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ordered.store(out, null);
        AsResult result = FileUtils.writeSafely(new File(mPath), out.toByteArray());
        mDirtyKeys.clear();
        return result;
    }

    /** @return whether a key changed since the last load or save. */
    public synchronized boolean isDirty() {
        return !mDirtyKeys.isEmpty();
    }

    /** @return the keys set, changed or removed since the last load or save. */
    public synchronized Set<String> getDirtyKeys() {
        return new HashSet<String>(mDirtyKeys);
    }

    @Override
    public synchronized Object put(Object pKey, Object pValue) {
        Object old = super.put(pKey, pValue);
        if (mTracking && !Objects.equals(old, pValue)) {
            mDirtyKeys.add(String.valueOf(pKey));
        }
        return old;
    }

    @Override
    public synchronized Object remove(Object pKey) {
        Object old = super.remove(pKey);
        if (mTracking && old != null) {
            mDirtyKeys.add(String.valueOf(pKey));
        }
        return old;
    }
}
