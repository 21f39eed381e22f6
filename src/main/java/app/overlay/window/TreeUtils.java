package app.overlay.window;

public final class TreeUtils
{
	/**
	 * Moves the top-level child under the nearest root group to index 0; nothing happens when
	 * there is no root group above.
	 */
	public static void notifyAncestor(ViewNode window)
	{
		// Find the child directly below the nearest root group and reinsert it at index 0
		ViewNode parent = window.getParent();
		ViewNode child = window;
		while(parent != null && !(parent instanceof RootWindowGroup))
		{
			ViewNode next = parent.getParent();
			child = parent;
			parent = next;
		}
		if(parent == null)
			return;
		RootWindowGroup root = (RootWindowGroup)parent;
		root.removeChild(child);
		root.insertChild(child, 0, true);
	}
}
