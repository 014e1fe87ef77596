package net.ralrolin.utils.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base object for nodes at the leafmost point of a tree. A leaf has no children and does not support adding any.
 * 
 */
abstract public class Leaf implements ITreeNode {

	public List<ITreeNode> getChildren() {
		// The empty list cannot be added to, and it ends collapse chains.
		return Collections.emptyList();
	}

	public boolean isDirectory() {
		// Returning false is what stops a collapse chain at a leaf.
		return false;
	}

	public void addChildrenDoNotIncreaseLeafCount(Collection<ITreeNode> children) {
		throw new UnsupportedOperationException();
	}

	public void addChild(ITreeNode child) {
		throw new UnsupportedOperationException();
	}
	
	public void addChild(String child) {
		throw new UnsupportedOperationException();
	}
	
	public void passDownLeaf(String child, Leaf leaf) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A no-op, so collapse can be called on any child.
	 */
	public void collapse() {
		// intentionally blanked.
	}
	
	public int getNumLeavesBelow() {
		return 0;
	}
}
