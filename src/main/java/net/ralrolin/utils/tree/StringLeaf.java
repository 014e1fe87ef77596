package net.ralrolin.utils.tree;

/**
 * A String which exists at the leafmost location in a tree.
 * 
 */
public class StringLeaf extends Leaf {
	private String _name;

	/**
	 * The name is the key under its parent node, so two leaves with the same name under one node
	 * throw.
	 */
	public StringLeaf(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
