package no.dravivio.mgt.util;

/**
 * Base type of the nodes of the object trees built by the topology utilities.
 */
public class TreeNode {
}
