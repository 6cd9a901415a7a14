/*
 * A named tree node with an attribute map and a child list, searched depth-first by name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class TreeNode {
    public String name;
    public LinkedHashMap attributes;
    public ArrayList<TreeNode> children;

    public final ArrayList<TreeNode> findAll(String name) {
        ArrayList<TreeNode> out = new ArrayList<>();
        TreeNode.collectMatches(this, name, out);
        return out;
    }

    public static void collectMatches(TreeNode node, String name, ArrayList<TreeNode> out) {
        // Pre-order: a node is added before its descendants. children must not be null, even on
        // leaves, and a node with a null name never matches.
        if (name.equals(node.name)) out.add(node);
        for (TreeNode child : node.children)
            TreeNode.collectMatches(child, name, out);
    }

    public final String getAttribute(String key) {
        return (String) this.attributes.get(key);
    }
}
