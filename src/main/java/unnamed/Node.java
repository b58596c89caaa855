package unnamed;

import java.util.Vector;

/**
 * A bookmark or a folder of the bookmark tree that Favorites keeps. Flag 1 marks a folder, flag 2
 * the row that leads up to the parent folder, flag 16 a bookmark opened directly (not through the
 * proxy).
 */
public final class Node
{
    public byte flags;
    public String title;
    public String url;
    /** The folder holding this node; null for the root */
    Node parent;
    /** The nodes of a folder, in their order */
    Vector children;

    public Node()
    {
    }

    Node(int flags, String title, String url)
    {
        this.flags = (byte)flags;
        this.title = title;
        this.url = url;
        // Only a folder gets a child list, so insert must be called on a folder; on any other node
        // children is null.
        if ((flags & 1) != 0)
        {
            this.children = new Vector();
        }
    }

    /** Puts the node at the index of this folder (at the end for -1), out of its old folder */
    final void insert(Node node, int index)
    {
        // The node leaves its old folder first, so within the same folder the index counts the
        // list without it.
        if (node.parent != null)
        {
            node.parent.children.removeElement(node);
        }
        node.parent = this;
        if (index < 0 || index > this.children.size())
        {
            index = this.children.size();
        }
        this.children.insertElementAt(node, index);
    }
}
