/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of this machine, either as given or, for a node's files, under a root folder that the
 * paths may not leave.
 */
final class LocalEndpoint implements Endpoint {

    private final File mRoot;

    LocalEndpoint(File pRoot) {
        mRoot = pRoot;
    }

    private File file(String pPath) throws IOException {
        if (mRoot == null) {
            return new File(pPath);
        }
        File f = new File(mRoot, pPath);
        String root = mRoot.getCanonicalPath();
        String path = f.getCanonicalPath();
        if (!path.equals(root) && !path.startsWith(root + File.separator)) {
            throw new FileNotFoundException(pPath + ": outside of the node's files");
        }
        return f;
    }

    @Override
    public Entry stat(String pPath) throws IOException {
        File f = file(pPath);
        if (!f.exists()) {
            return null;
        }
        return new Entry(f.getName(), f.isDirectory(), f.isDirectory() ? 0 : f.length(), f.lastModified());
    }

    @Override
    public List<Entry> list(String pDir) throws IOException {
        File[] files = file(pDir).listFiles();
        if (files == null) {
            throw new IOException(pDir + ": cannot list the folder");
        }
        List<Entry> result = new ArrayList<Entry>();
        for (File f : files) {
            result.add(new Entry(f.getName(), f.isDirectory(), f.isDirectory() ? 0 : f.length(), f.lastModified()));
        }
        return result;
    }

    @Override
    public InputStream read(String pPath, long pOffset) throws IOException {
        FileChannel channel = FileChannel.open(file(pPath).toPath(), StandardOpenOption.READ);
        channel.position(pOffset);
        return Channels.newInputStream(channel);
    }

    @Override
    public OutputStream write(String pPath, boolean pAppend) throws IOException {
        return new FileOutputStream(file(pPath), pAppend);
    }

    @Override
    public void mkdirs(String pDir) throws IOException {
        File f = file(pDir);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException(pDir + ": cannot create the folder");
        }
    }

    @Override
    public void setMtime(String pPath, long pMtimeMs) throws IOException {
        if (!file(pPath).setLastModified(pMtimeMs)) {
            throw new IOException(pPath + ": cannot set the modification time");
        }
    }

    @Override
    public void delete(String pPath) throws IOException {
        if (!file(pPath).delete()) {
            throw new IOException(pPath + ": cannot delete");
        }
    }

    @Override
    public boolean isBroken() {
        return false;
    }

    @Override
    public void close() {
    }
}
