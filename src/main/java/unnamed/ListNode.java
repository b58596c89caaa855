package unnamed;

/**
 * A node of the protobuf-style data tree PageLoader reads and ParamManager builds: a field number
 * (row), its wire kind and state, a value (a scalar, a ListNode or an array of them) and a link up.
 * Resource entries use the same node with title, hint, depth and children.
 */
public class ListNode {
    public int kind;
    public int row;
    public int itemState;
    public int depth;
    public int status;
    /** A repeated field read by PageLoader.readMessage: true until its first value fills it in place. */
    public boolean visible = true;
    public String title;
    public String hint;
    /**
     * A scalar, a ListNode or an array of them; readers must check the type before casting.
     */
    public Object value;
    public Object[] children;
    public ListNode parent;
}
