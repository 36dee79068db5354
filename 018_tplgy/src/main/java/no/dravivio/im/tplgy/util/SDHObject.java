/*
 * Marker subclass of TreeNode that adds no members.
 */
package no.dravivio.im.tplgy.util;

import no.dravivio.mgt.util.TreeNode;

public class SDHObject extends TreeNode {
}
