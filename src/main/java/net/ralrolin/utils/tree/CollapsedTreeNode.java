package net.ralrolin.utils.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Directory node whose children are kept in insertion order and keyed by name; it counts the
 * leaves passed down through it.
 */
public class CollapsedTreeNode implements ITreeNode {

	private String _name;
	private int _leavesBelow;

	// Maintains order
	private Map<String, ITreeNode> _children = new LinkedHashMap<String, ITreeNode>();

	/**
	 * Splits a path at slashes that are not escaped by a backslash.
	 */
	private static Pattern uriSplitter = Pattern.compile("(?<!\\\\)/");

	public CollapsedTreeNode(String name) {
		_name = name;
	}
	
	public CollapsedTreeNode(String name, int numLeavesBelow) {
		this(name);
		_leavesBelow = numLeavesBelow;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name =name;
	}
	
	/**
	 * @return True if the node has children, i.e. represents a directory.
	 */
	public boolean isDirectory() {
		return !_children.isEmpty();
	}

	/**
	 * Traverses the path through the tree and add the leaf at the appropriate place.
	 * 
	 * For example, if child="tmp/foo/bar/file1" then the leaf is added as a child of the node for "file1" below
	 * tmp/foo/bar, adding additional nodes as needed.
	 * 
	 * @param child
	 * @param leaf
	 */
	public void passDownLeaf(String child, Leaf leaf) {
		// Every node on the path counts the leaf once. For "tmp/foo/file1" the root, "tmp" and
		// "foo" each add 1, and node "file1" adds 1 in addChild.
		_leavesBelow++;
		// Limit 2 splits only at the first unescaped slash. A leading "/" yields a child named "".
		String[] parts = uriSplitter.split(child, 2);
		if (parts.length == 2) {
			ITreeNode existingNode = _children.get(parts[0]);
			if (existingNode == null) {
				existingNode = new CollapsedTreeNode(parts[0]);
				_children.put(parts[0], existingNode);
			}
			existingNode.passDownLeaf(parts[1], leaf);
		} else {
			// We've reached the bottom
			// Have we seen this part of the path before?
			if (!_children.containsKey(parts[0])) {
				_children.put(parts[0], new CollapsedTreeNode(parts[0]));
			}
			// A second leaf with the same name under the same node throws IllegalStateException.
			_children.get(parts[0]).addChild(leaf);
		}
	}
	
	public String toString() {
		return _name;
	}

	public List<ITreeNode> getChildren() {
		// Returns a copy, so changing the list does not change this node.
		return new ArrayList<ITreeNode>(_children.values());
	}

	/**
	 * Will attempt to collapse paths so that things like 'c:/foo/bar/baz/biz/file.txt' reduces to a single node with
	 * that name.
	 * 
	 */
	public void collapse() {
		Map<String, ITreeNode> newChildren = new LinkedHashMap<String, ITreeNode>();
		for (ITreeNode child : _children.values()) {
			StringBuilder newName = new StringBuilder();
			newName.append(child.getName());
			boolean hasCollapsedPath = false;
			int newLeavesBelow = 0;
			// Follows a chain of nodes that each have one directory child. For a/b/file1 holding
			// one leaf, the result is one node "a/b/file1" holding that leaf.
			while (child.isDirectory() && child.getChildren().size() == 1 && child.getChildren().get(0).isDirectory()) {
				// Collapse
				child = child.getChildren().get(0);
				newName.append("/").append(child.getName());
				newLeavesBelow = child.getNumLeavesBelow();
				hasCollapsedPath = true;
			}
			if (hasCollapsedPath) {
				// Takes the leaf count from the deepest node of the chain.
				CollapsedTreeNode newNode = new CollapsedTreeNode(newName.toString(), newLeavesBelow);
				newNode.addChildrenDoNotIncreaseLeafCount(child.getChildren());
				newChildren.put(newNode.getName(), newNode);
			} else {
				// Keyed by the possibly merged name, such as "a/b/file1".
				newChildren.put(child.getName(), child);
			}
		}
		_children = newChildren;
		
		// recurse
		for (ITreeNode child : _children.values()) {
			// Each child merges its own children, so chains collapse at every depth.
			child.collapse();
		}
	}

	/**
	 * Counts are left as they are because the caller has already set them.
	 */
	public void addChildrenDoNotIncreaseLeafCount(Collection<ITreeNode> children) {
		for (ITreeNode newChild : children) {
			if (_children.containsKey(newChild.getName())) {
				throw new IllegalStateException();
			}
			_children.put(newChild.getName(), newChild);
		}
	}
	
	public void addChild(ITreeNode newChild) {
		if (newChild instanceof Leaf) {
			_leavesBelow++;
		}
		if (_children.containsKey(newChild.getName())) {
			throw new IllegalStateException();
		}
		_children.put(newChild.getName(), newChild);
	}
	
	public int getNumLeavesBelow() {
		return _leavesBelow;
	}
}
