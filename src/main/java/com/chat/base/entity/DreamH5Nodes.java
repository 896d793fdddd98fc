package com.chat.base.entity;

import java.util.List;

/** The Dream H5 node manifest: how to pick the entry and the nodes to pick from. */
public class DreamH5Nodes {
    public String version;
    /** "priority": primary then backups in order; anything else: the fastest probed node. */
    public String entryMode;
    public boolean cfCandidatePoolEnabled;
    public long primaryNodeId;
    public List<Long> backupNodeIds;
    public List<Node> nodes;

    public static class Node {
        public long id;
        public String url;
        public String probeUrl;
        public int sort;
    }
}
