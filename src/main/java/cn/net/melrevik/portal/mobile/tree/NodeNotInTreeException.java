package cn.net.melrevik.portal.mobile.tree;

/**
 * Thrown when a node is not contained in the tree.
 */
public class NodeNotInTreeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param nodeId id of the missing node
     */
    public NodeNotInTreeException(String nodeId) {
        // The message includes the id so the missing node can be identified.
        super("The tree does not contain the node specified: " + nodeId);
    }

}
