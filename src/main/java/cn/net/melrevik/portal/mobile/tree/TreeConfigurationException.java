/*
 * Unchecked exception that carries only a caller-supplied message; as a RuntimeException it needs
 * no throws clause or catch.
 */
package cn.net.melrevik.portal.mobile.tree;

/**
 * TreeConfigurationException
 */
public class TreeConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param detailMessage
     */
    public TreeConfigurationException(String detailMessage) {
        super(detailMessage);
    }

}
