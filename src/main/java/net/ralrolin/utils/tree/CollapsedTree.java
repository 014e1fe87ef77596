/*
 * Builds a tree from slash-separated paths through the root node, then collapses chains of
 * single-child directories before returning the top-level nodes.
 */
package net.ralrolin.utils.tree;

import java.util.List;

public class CollapsedTree {
	private CollapsedTreeNode root;

	public CollapsedTree() {
		root = new CollapsedTreeNode("");
	}

	public void addLeaf(String path, Leaf leaf) {
		root.passDownLeaf(path, leaf);
	}
	
	public List<ITreeNode> createNodes() {
		root.collapse();
		return root.getChildren();
	}
}
