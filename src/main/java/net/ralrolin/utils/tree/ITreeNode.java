package net.ralrolin.utils.tree;

import java.util.Collection;
import java.util.List;

/**
 * Represents a base node in our tree. The depth represents portions of a file path and the directories below.
 * 
 * It has a name, possibly some children and may or may not represent a directory.
 * 
 */
public interface ITreeNode {

	public String getName();

	/**
	 * 
	 * @return true if this represents a directory, false otherwise.
	 */
	public boolean isDirectory();
	
	public List<ITreeNode> getChildren();

	/**
	 * Adds the children without changing the leaf count, and rejects duplicate names.
	 */
	public void addChildrenDoNotIncreaseLeafCount(Collection<ITreeNode> children);

	public void addChild(ITreeNode child);
	
	/**
	 * The path is split at slashes that are not escaped by a backslash.
	 */
	public void passDownLeaf(String child, Leaf leaf);

	public void collapse();
	
	public int getNumLeavesBelow();
}
