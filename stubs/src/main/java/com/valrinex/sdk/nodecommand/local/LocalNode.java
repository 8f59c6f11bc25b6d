/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.local;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valrinex.sdk.nodecommand.response.FileException;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Actions;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;
import com.valrinex.sdk.nodecommand.services.files.model.NodeInfo;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

/**
 * The node that the SDK stand-in serves, inside the program's own JVM. It keeps its watch
 * folders, drops, services, policies and attached users in memory and saves them after each
 * change to a JSON file, so they survive a restart.
 *
 * <p>Settings (system properties, read when the node is first used):
 * <ul>
 * <li>{@code nodestandin.root}: the node's files area; the files API, the paths of watch
 * folders and the paths of transfer specifications are relative to it. Default
 * {@code ${user.home}/.solrafen-standins/node/files}.</li>
 * <li>{@code nodestandin.state}: the folder of the state file {@code node-state.json}. Default
 * {@code ${user.home}/.solrafen-standins/node/state}.</li>
 * <li>{@code nodestandin.user}, {@code nodestandin.password}: the node's only login (default
 * {@code nodeuser} / {@code nodepass}); a wrong one gets 401. The user is also the node's
 * transfer user.</li>
 * <li>{@code nodestandin.shares}: {@code true} makes the node serve its top-level folders as
 * shared folders (application "shares2"): "/" is a container of the shares, and on each path the
 * user has only the files rights ({@code files:read}, {@code files:write}, {@code files:edit},
 * {@code files:delete}, {@code files:rename}, {@code files:mkdir}, {@code files:view}) that the
 * policies attached to the user allow on the resource {@code arn:node:files:<path>}. Default
 * {@code false}.</li>
 * </ul>
 *
 * <p>The node answers only for a loopback host (localhost, 127.0.0.1, ::1); for any other host
 * the connection is refused. A user with no policy attached may do everything; once policies are
 * attached to the user, only what their statements allow, and 403 for the rest.
 */
public final class LocalNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalNode.class);

    public static final String ROOT_PROP = "nodestandin.root";
    public static final String STATE_PROP = "nodestandin.state";
    public static final String USER_PROP = "nodestandin.user";
    public static final String PASSWORD_PROP = "nodestandin.password";
    public static final String SHARES_PROP = "nodestandin.shares";

    private static final String STATE_FILE = "node-state.json";
    /** Time a service takes to start or to stop. */
    static final long TRANSITION_MS = 1000;

    /** The resource of the access-control API itself. */
    static final String PERMISSIONS_ARN = "arn:node:permissions";
    static final String PERM_GET_USER_POLICIES = "permissions:GetUserPolicies";
    static final String PERM_READ_POLICIES = "permissions:ReadPolicies";
    static final String PERM_WRITE_POLICIES = "permissions:WritePolicies";
    static final String PERM_READ_USERS = "permissions:ReadUsers";
    static final String PERM_WRITE_USERS = "permissions:WriteUsers";
    static final String PERM_WRITE_RESOURCES = "permissions:WriteResources";
    static final String RUND_READ = "rund:ReadServices";
    static final String RUND_WRITE = "rund:WriteServices";

    private static LocalNode sInstance;

    private final Path mRoot;
    private final Path mStateFile;
    private final String mUser;
    private final String mPassword;
    private final boolean mShares;
    private final NodeState mState;
    private final FilesArea mFiles;
    private final WatchFolders mWatchFolders;

    /** Everything the node saves. */
    static final class NodeState {
        Map<String, WatchFolder> watchFolders = new LinkedHashMap<>();
        Map<String, WatchFolders.WfRecord> records = new LinkedHashMap<>();
        Map<String, Service> services = new LinkedHashMap<>();
        Map<String, Policy> policies = new LinkedHashMap<>();
        Map<String, List<String>> attachedUsers = new LinkedHashMap<>();
        List<String> resources = new ArrayList<>();
    }

    private LocalNode() {
        String home = System.getProperty("user.home");
        mRoot = Paths.get(System.getProperty(ROOT_PROP, home + "/.solrafen-standins/node/files"))
                .toAbsolutePath().normalize();
        mStateFile = Paths.get(System.getProperty(STATE_PROP, home + "/.solrafen-standins/node/state"))
                .toAbsolutePath().normalize().resolve(STATE_FILE);
        mUser = System.getProperty(USER_PROP, "nodeuser");
        mPassword = System.getProperty(PASSWORD_PROP, "nodepass");
        mShares = Boolean.getBoolean(SHARES_PROP);
        try {
            Files.createDirectories(mRoot);
        } catch (IOException e) {
            LOGGER.warn("Cannot create the node's files area [" + mRoot + "]: " + e);
        }
        mState = load();
        mFiles = new FilesArea(this);
        mWatchFolders = new WatchFolders(this);
        LOGGER.info("Node stand-in: files area [" + mRoot + "], state [" + mStateFile + "], user [" + mUser + "]");
    }

    /** @return the node of this JVM, created and loaded on first use */
    public static synchronized LocalNode getInstance() {
        if (sInstance == null) {
            sInstance = new LocalNode();
            sInstance.mWatchFolders.start();
        }
        return sInstance;
    }

    /**
     * The node is reached on loopback only.
     * @throws ConnectException for any other host
     */
    public static void checkReachable(String pHost) throws ConnectException {
        if (!isLoopback(pHost)) {
            throw new ConnectException("Connection refused: the node stand-in answers on loopback only, not on [" + pHost + "]");
        }
    }

    /** @return true for localhost or a loopback address literal; no name is looked up */
    public static boolean isLoopback(String pHost) {
        if (pHost == null) {
            return false;
        }
        String h = pHost.trim().toLowerCase(Locale.US);
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        if (h.equals("localhost")) {
            return true;
        }
        if (!h.matches("[0-9.]+") && !h.matches("[0-9a-f:]+")) {
            return false;
        }
        try {
            return InetAddress.getByName(h).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    Path getRoot() {
        return mRoot;
    }

    /** @return the node's transfer user, which is also its login */
    public String getTransferUser() {
        return mUser;
    }

    /** @return true when the node serves its top-level folders as shares, with their rights */
    boolean isShares() {
        return mShares;
    }

    public FilesArea getFiles() {
        return mFiles;
    }

    public WatchFolders getWatchFolders() {
        return mWatchFolders;
    }

    NodeState state() {
        return mState;
    }

    /**
     * Checks a login.
     * @throws NodeFault 401 for a wrong user or password
     */
    public void login(String pUser, String pPassword) {
        if (!mUser.equals(pUser) || !mPassword.equals(pPassword)) {
            throw new NodeFault(NodeFault.UNAUTHORIZED, "Unauthorized");
        }
    }

    public NodeInfo info() {
        return new NodeInfo(mShares ? "shares2" : "node", mUser);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---------------------------------------------------------------- persistence

    private NodeState load() {
        if (Files.isRegularFile(mStateFile)) {
            try (Reader r = Files.newBufferedReader(mStateFile, StandardCharsets.UTF_8)) {
                NodeState s = NodeJson.GSON.fromJson(r, NodeState.class);
                if (s != null) {
                    return s;
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Cannot read the node state [" + mStateFile + "], starting empty: " + e);
                try {
                    Files.move(mStateFile, mStateFile.resolveSibling(STATE_FILE + ".unreadable"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e2) {
                    LOGGER.warn("Cannot set the unreadable state aside: " + e2);
                }
            }
        }
        return new NodeState();
    }

    /** Saves the state; the caller holds the node's lock. */
    void save() {
        try {
            Files.createDirectories(mStateFile.getParent());
            Path tmp = mStateFile.resolveSibling(STATE_FILE + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                NodeJson.GSON.toJson(mState, w);
            }
            Files.move(tmp, mStateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.error("Cannot save the node state [" + mStateFile + "]: " + e);
        }
    }

    // ---------------------------------------------------------------- access control

    private List<Policy> policiesOf(String pUser) {
        List<Policy> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : mState.attachedUsers.entrySet()) {
            Policy p = mState.policies.get(e.getKey());
            if (p != null && e.getValue().contains(pUser)) {
                result.add(p);
            }
        }
        return result;
    }

    private static boolean matches(String pPattern, String pValue) {
        if (pPattern == null || pValue == null) {
            return false;
        }
        if (pPattern.endsWith("*")) {
            return pValue.startsWith(pPattern.substring(0, pPattern.length() - 1));
        }
        return pPattern.equals(pValue);
    }

    private static boolean matchesResource(String pPattern, String pValue) {
        return pPattern != null && pPattern.isEmpty() || matches(pPattern, pValue);
    }

    /** @return true when the user may do the action on the resource */
    synchronized boolean allowed(String pUser, String pAction, String pResource) {
        List<Policy> policies = policiesOf(pUser);
        if (policies.isEmpty()) {
            return true;
        }
        for (Policy p : policies) {
            for (Statement s : p.getStatements()) {
                if (s.getActions() == null || s.getResources() == null) {
                    continue;
                }
                boolean action = Arrays.stream(s.getActions()).anyMatch(a -> matches(a, pAction));
                boolean resource = Arrays.stream(s.getResources()).anyMatch(r -> matchesResource(r, pResource));
                if (action && resource) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return true when the user may do the action on at least one resource */
    synchronized boolean allowedSomewhere(String pUser, String pAction) {
        List<Policy> policies = policiesOf(pUser);
        if (policies.isEmpty()) {
            return true;
        }
        return policies.stream().flatMap(p -> Arrays.stream(p.getStatements()))
                .filter(s -> s.getActions() != null)
                .anyMatch(s -> Arrays.stream(s.getActions()).anyMatch(a -> matches(a, pAction)));
    }

    /** @throws NodeFault 403 when the user may not do the action on the resource */
    void require(String pUser, String pAction, String pResource) {
        if (!allowed(pUser, pAction, pResource)) {
            throw new NodeFault(NodeFault.FORBIDDEN, "Forbidden: [" + pUser + "] may not [" + pAction + "] on [" + pResource + "]");
        }
    }

    /** @return the action value of an {@link Actions} constant given by name or by value */
    private static String actionValue(String pAction) {
        for (Actions a : Actions.values()) {
            if (a.name().equals(pAction)) {
                return a.getValue();
            }
        }
        return pAction;
    }

    public synchronized Policy[] getUserPolicies(String pUser, String pOf) {
        require(pUser, PERM_GET_USER_POLICIES, PERMISSIONS_ARN);
        return copies(policiesOf(pOf));
    }

    /**
     * @return the resources matching the pattern on which the user may do the action (given by
     *         its name or its value): the services of the node and the resources created
     */
    public synchronized String[] getResources(String pUser, String pArn, String pAction) {
        String action = actionValue(pAction);
        if (!allowedSomewhere(pUser, Actions.PERM_LIST_RESOURCES.getValue())) {
            throw new NodeFault(NodeFault.FORBIDDEN, "Forbidden: [" + pUser + "] may not list resources");
        }
        Set<String> all = new LinkedHashSet<>();
        for (Service s : mState.services.values()) {
            all.add(ValdeLin.Arn.createWfServiceArn(s.getConfiguration().getType(), s.getId()));
        }
        all.addAll(mState.resources);
        List<String> result = new ArrayList<>();
        for (String arn : all) {
            if (matchesResource(pArn, arn) && allowed(pUser, Actions.PERM_LIST_RESOURCES.getValue(), arn)
                    && allowed(pUser, action, arn)) {
                result.add(arn);
            }
        }
        return result.toArray(new String[0]);
    }

    public synchronized void createResource(String pUser, String pArn) {
        require(pUser, PERM_WRITE_RESOURCES, PERMISSIONS_ARN);
        if (!mState.resources.contains(pArn)) {
            mState.resources.add(pArn);
            save();
        }
    }

    public synchronized void deleteResource(String pUser, String pArn) {
        require(pUser, PERM_WRITE_RESOURCES, PERMISSIONS_ARN);
        if (mState.resources.remove(pArn)) {
            save();
        }
    }

    public synchronized Policy[] getAllPolicies(String pUser) {
        require(pUser, PERM_READ_POLICIES, PERMISSIONS_ARN);
        return copies(mState.policies.values());
    }

    public synchronized Policy getPolicy(String pUser, String pId) {
        require(pUser, PERM_READ_POLICIES, PERMISSIONS_ARN);
        return NodeJson.copy(existingPolicy(pId), Policy.class);
    }

    private Policy existingPolicy(String pId) {
        Policy p = mState.policies.get(pId);
        if (p == null) {
            throw new NodeFault(NodeFault.NOT_FOUND, "No policy [" + pId + "]");
        }
        return p;
    }

    private static void validate(Policy pPolicy) {
        if (pPolicy == null || pPolicy.getId() == null || pPolicy.getId().trim().isEmpty()) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A policy needs an id");
        }
        if (pPolicy.getStatements().length == 0) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A policy needs at least one statement");
        }
        for (Statement s : pPolicy.getStatements()) {
            if (s == null || s.getActions() == null || s.getActions().length == 0) {
                throw new NodeFault(NodeFault.BAD_REQUEST, "Each statement of a policy needs at least one action");
            }
        }
    }

    public synchronized String createPolicy(String pUser, Policy pPolicy) {
        require(pUser, PERM_WRITE_POLICIES, PERMISSIONS_ARN);
        validate(pPolicy);
        if (mState.policies.containsKey(pPolicy.getId())) {
            throw new NodeFault(NodeFault.CONFLICT, "A policy [" + pPolicy.getId() + "] exists already");
        }
        mState.policies.put(pPolicy.getId(), NodeJson.copy(pPolicy, Policy.class));
        save();
        return pPolicy.getId();
    }

    public synchronized void updatePolicy(String pUser, Policy pPolicy) {
        require(pUser, PERM_WRITE_POLICIES, PERMISSIONS_ARN);
        validate(pPolicy);
        existingPolicy(pPolicy.getId());
        mState.policies.put(pPolicy.getId(), NodeJson.copy(pPolicy, Policy.class));
        save();
    }

    public synchronized boolean deletePolicy(String pUser, String pId) {
        require(pUser, PERM_WRITE_POLICIES, PERMISSIONS_ARN);
        if (mState.policies.remove(pId) == null) {
            return false;
        }
        mState.attachedUsers.remove(pId);
        save();
        return true;
    }

    public synchronized String[] getAttachedUsers(String pUser, String pPolicyId) {
        require(pUser, PERM_READ_USERS, PERMISSIONS_ARN);
        existingPolicy(pPolicyId);
        return mState.attachedUsers.getOrDefault(pPolicyId, new ArrayList<>()).toArray(new String[0]);
    }

    public synchronized void setAttachedUsers(String pUser, String pPolicyId, String[] pUsers) {
        require(pUser, PERM_WRITE_USERS, PERMISSIONS_ARN);
        existingPolicy(pPolicyId);
        Set<String> users = new LinkedHashSet<>();
        for (String u : pUsers == null ? new String[0] : pUsers) {
            if (u != null && !u.trim().isEmpty()) {
                users.add(u.trim());
            }
        }
        if (users.isEmpty()) {
            mState.attachedUsers.remove(pPolicyId);
        } else {
            mState.attachedUsers.put(pPolicyId, new ArrayList<>(users));
        }
        save();
    }

    /** @return true when the user was attached to at least one policy */
    public synchronized boolean detachUserPolicies(String pUser, String pWho) {
        require(pUser, PERM_WRITE_USERS, PERMISSIONS_ARN);
        boolean found = false;
        for (List<String> users : mState.attachedUsers.values()) {
            found |= users.remove(pWho);
        }
        mState.attachedUsers.values().removeIf(List::isEmpty);
        if (found) {
            save();
        }
        return found;
    }

    /** @return the node's users: its login and every user attached to a policy */
    public synchronized String[] getAllUsers(String pUser) {
        require(pUser, PERM_READ_USERS, PERMISSIONS_ARN);
        Set<String> users = new TreeSet<>();
        users.add(mUser);
        mState.attachedUsers.values().forEach(users::addAll);
        return users.toArray(new String[0]);
    }

    private static Policy[] copies(Collection<Policy> pPolicies) {
        return pPolicies.stream().map(p -> NodeJson.copy(p, Policy.class)).toArray(Policy[]::new);
    }

    // ---------------------------------------------------------------- services

    static String arnOf(Service pService) {
        return ValdeLin.Arn.createWfServiceArn(pService.getConfiguration().getType(), pService.getId());
    }

    /**
     * Moves a service along in time: STARTING becomes RUNNING and STOPPING becomes STOPPED once
     * the transition time has passed; a watchfolderd is IMPAIRED while no watchd of its user
     * runs. The caller holds the lock.
     * @return true when the service changed
     */
    boolean refresh(Service pService) {
        long now = System.currentTimeMillis();
        ServiceState before = pService.getState();
        long changed = pService.getStateChangedAt().getTime();
        if (before == ServiceState.STARTING && now - changed >= TRANSITION_MS) {
            pService.setState(ServiceState.RUNNING, new Date(changed + TRANSITION_MS));
        } else if (before == ServiceState.STOPPING && now - changed >= TRANSITION_MS) {
            pService.setState(ServiceState.STOPPED, new Date(changed + TRANSITION_MS));
        }
        if (pService.getConfiguration().getType() == ServiceType.WATCHFOLDERD) {
            boolean watchd = isWatchdRunning(pService.getConfiguration().getRunAs());
            if (pService.getState() == ServiceState.RUNNING && !watchd) {
                pService.setState(ServiceState.IMPAIRED, new Date(now));
                pService.setLastError(new FileException(503, "No watchd service runs as ["
                        + userOf(pService.getConfiguration().getRunAs()) + "]"), new Date(now));
            } else if (pService.getState() == ServiceState.IMPAIRED && watchd) {
                pService.setState(ServiceState.RUNNING, new Date(now));
            }
        }
        return pService.getState() != before;
    }

    private static String userOf(RunAs pRunAs) {
        return pRunAs == null ? null : pRunAs.getUser();
    }

    private boolean isWatchdRunning(RunAs pRunAs) {
        for (Service s : mState.services.values()) {
            if (s.getConfiguration().getType() == ServiceType.WATCHD
                    && Objects.equals(userOf(s.getConfiguration().getRunAs()), userOf(pRunAs))) {
                refresh(s);
                if (s.getState() == ServiceState.RUNNING) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Refreshes every service, saving when one changed. The caller holds the lock. */
    void refreshServices() {
        boolean changed = false;
        for (Service s : mState.services.values()) {
            changed |= refresh(s);
        }
        if (changed) {
            save();
        }
    }

    /** @return the service, refreshed, or null; the caller holds the lock */
    Service service(String pId) {
        refreshServices();
        return pId == null ? null : mState.services.get(pId);
    }

    /**
     * @return true when the user may read the service: with the read action, or with any action
     *         on the service's resource
     */
    private boolean mayRead(String pUser, Service pService) {
        String arn = arnOf(pService);
        if (allowed(pUser, RUND_READ, arn)) {
            return true;
        }
        return policiesOf(pUser).stream().flatMap(p -> Arrays.stream(p.getStatements()))
                .filter(s -> s.getActions() != null && s.getActions().length > 0 && s.getResources() != null)
                .anyMatch(s -> Arrays.stream(s.getResources()).anyMatch(r -> matchesResource(r, arn)));
    }

    /** @return the services the user may read */
    public synchronized Service[] getServices(String pUser) {
        refreshServices();
        return mState.services.values().stream().filter(s -> mayRead(pUser, s))
                .map(s -> NodeJson.copy(s, Service.class)).toArray(Service[]::new);
    }

    /** @return a copy of the service, or null when there is none with this id */
    public synchronized Service getService(String pUser, String pId) {
        Service s = service(pId);
        if (s == null) {
            return null;
        }
        if (!mayRead(pUser, s)) {
            throw new NodeFault(NodeFault.FORBIDDEN, "Forbidden: [" + pUser + "] may not read [" + arnOf(s) + "]");
        }
        return NodeJson.copy(s, Service.class);
    }

    public synchronized String createService(String pUser, ServiceType pType, RunAs pRunAs, boolean pEnabled) {
        if (pType == null) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A service needs a type");
        }
        if (pRunAs == null || pRunAs.getUser() == null || pRunAs.getUser().trim().isEmpty()) {
            throw new NodeFault(NodeFault.BAD_REQUEST, "A service needs a user to run as");
        }
        require(pUser, RUND_WRITE, ValdeLin.Arn.createWfServiceArn(pType, "*"));
        Service s = Service.builder().withConfiguration(Configuration.builder().withType(pType)
                .withRunAs(new RunAs(pRunAs.getUser().trim(), pRunAs.getPass())).setEnabled(pEnabled).build()).build();
        s.setId(newId());
        s.setState(pEnabled ? ServiceState.STARTING : ServiceState.STOPPED, new Date());
        mState.services.put(s.getId(), s);
        save();
        return s.getId();
    }

    public synchronized void updateService(String pUser, String pId, Configuration pConfiguration) {
        Service s = service(pId);
        if (s == null) {
            throw new NodeFault(NodeFault.NOT_FOUND, "No service [" + pId + "]");
        }
        require(pUser, RUND_WRITE, arnOf(s));
        Configuration c = s.getConfiguration();
        if (pConfiguration.getRunAs() != null && pConfiguration.getRunAs().getPass() != null) {
            c.getRunAs().setPass(pConfiguration.getRunAs().getPass());
        }
        boolean enabled = pConfiguration.isEnabled();
        c.setEnabled(enabled);
        ServiceState st = s.getState();
        if (enabled && (st == ServiceState.STOPPED || st == ServiceState.STOPPING || st == ServiceState.NOT_RUNNING)) {
            s.setState(ServiceState.STARTING, new Date());
        } else if (!enabled && (st == ServiceState.RUNNING || st == ServiceState.STARTING || st == ServiceState.IMPAIRED)) {
            s.setState(ServiceState.STOPPING, new Date());
        }
        save();
    }

    public synchronized boolean deleteService(String pUser, String pId) {
        Service s = service(pId);
        if (s == null) {
            return false;
        }
        require(pUser, RUND_WRITE, arnOf(s));
        mState.services.remove(pId);
        save();
        return true;
    }
}
