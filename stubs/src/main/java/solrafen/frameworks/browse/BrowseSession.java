/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.remote.QueryOptions;

import java.net.URI;

/**
 * Browse operations on a remote storage. Paths are given as URIs
 * <code>scheme://host:port/bucket/key</code>; a trailing slash marks a folder. Options come from
 * the URI's query and from the {@link QueryOptions} passed (which may be <code>null</code>).
 */
public interface BrowseSession {

    /**
     * Lists a folder, or the single entry of a file.
     */
    RemoteLs remoteLs(URI pUri, QueryOptions pOptions) throws BrowseException;

    /**
     * Lists everything below a folder (all levels), or the single entry of a file.
     */
    RemoteLs remoteDu(URI pUri, QueryOptions pOptions) throws BrowseException;

    /**
     * Creates a folder.
     * 
     * @param pCreateParents <code>true</code> to create missing parent folders too.
     */
    void remoteMkdir(URI pUri, boolean pCreateParents, QueryOptions pOptions) throws BrowseException;

    /**
     * Removes a file or a folder.
     * 
     * @param pRecursive <code>true</code> to remove a folder with its contents.
     */
    void remoteRm(URI pUri, boolean pRecursive) throws BrowseException;

    /**
     * @param pFollowLinks <code>true</code> to describe what a symbolic link points to.
     * @return the entry at the path.
     */
    RemoteFile remoteStat(URI pUri, boolean pFollowLinks) throws BrowseException;

    /**
     * Copies files or folders. With one source the target is its new path, or an existing folder to
     * copy into; with several sources the target is a folder.
     */
    void remoteCp(URI[] pSources, URI pTarget) throws BrowseException;

    /**
     * Moves or renames files or folders; the target as for {@link #remoteCp(URI[], URI)}.
     */
    void remoteMv(URI[] pSources, URI pTarget) throws BrowseException;

    /**
     * Ends the session; later calls fail.
     */
    void destroy();
}
