/*
 * Builds a CollapsedTree from slash-separated paths and checks the node tree it yields, rendered
 * by describe as name(leaves below)[children].
 */
package net.ralrolin.utils.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class CollapsedTreeTest {

	private static String describe(List<ITreeNode> nodes) {
		StringBuilder sb = new StringBuilder();
		for (ITreeNode node : nodes) {
			sb.append(node.getName()).append('(').append(node.getNumLeavesBelow()).append(')');
			if (node.isDirectory()) {
				sb.append('[').append(describe(node.getChildren())).append(']');
			}
			sb.append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void collapsesSingleDirectoryChainsAtEveryDepth() {
		CollapsedTree tree = new CollapsedTree();
		tree.addLeaf("src/main/A.java", new StringLeaf("a"));
		tree.addLeaf("src/main/B.java", new StringLeaf("b"));
		tree.addLeaf("src/test/x/y/C.java", new StringLeaf("c"));
		// "src" keeps two children and is not merged, while test/x/y/C.java, a chain with one
		// child at each level, becomes one node; each file node holds its leaf.
		assertEquals("src(3)[main(2)[A.java(1)[a(0)] B.java(1)[b(0)]] test/x/y/C.java(1)[c(0)]]",
				describe(tree.createNodes()));

		try {
			// Repeating a path after createNodes is expected to throw IllegalStateException.
			tree.addLeaf("src/main/A.java", new StringLeaf("a"));
			fail("expected IllegalStateException");
		} catch (IllegalStateException e) {
			// expected
		}
	}
}
