/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

/** Answer of an upload or download setup: the transfer specifications to run. */
public class Transfer extends ResponseBase {

    /** One transfer to run. */
    public static class TransferSpec {
        private final TransferSpecInfo transfer_spec;

        public TransferSpec(TransferSpecInfo pInfo) {
            transfer_spec = pInfo;
        }

        public TransferSpecInfo getTransferSpecInfo() {
            return transfer_spec;
        }
    }

    /** Where and how to transfer: host, user, ports, token and the path pairs. */
    public static class TransferSpecInfo {

        /** One source and its destination. */
        public static class Path {
            private final String source;
            private final String destination;

            public Path(String pSource, String pDestination) {
                source = pSource;
                destination = pDestination;
            }

            public String getSource() {
                return source;
            }

            public String getDestination() {
                return destination;
            }
        }

        private final String remote_host;
        private final String remote_user;
        private final int ssh_port;
        private final int fasp_port;
        private final String token;
        private final String tags;
        private final String destination_root;
        private final Path[] paths;

        public TransferSpecInfo(String pRemoteHost, String pRemoteUser, int pSshPort, int pFaspPort,
                String pToken, String pTags, String pDestinationRoot, Path[] pPaths) {
            remote_host = pRemoteHost;
            remote_user = pRemoteUser;
            ssh_port = pSshPort;
            fasp_port = pFaspPort;
            token = pToken;
            tags = pTags;
            destination_root = pDestinationRoot;
            paths = pPaths;
        }

        public String getRemoteHost() {
            return remote_host;
        }

        public String getRemoteUser() {
            return remote_user;
        }

        public int getSshPort() {
            return ssh_port;
        }

        public int getFaspPort() {
            return fasp_port;
        }

        public String getToken() {
            return token;
        }

        /** @return the transfer tags as JSON text, or null */
        public String getTags() {
            return tags;
        }

        public String getDestinationRoot() {
            return destination_root;
        }

        public Path[] getPaths() {
            return paths;
        }
    }

    private final TransferSpec[] transfer_specs;

    public Transfer(TransferSpec[] pSpecs) {
        transfer_specs = pSpecs;
    }

    public TransferSpec[] getTransfersSpec() {
        return transfer_specs;
    }
}
