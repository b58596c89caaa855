/*
 * Wraps an LCDUI Command so handlers can tell commands apart by the numeric id they carry, not by
 * label.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/** A Command that carries the application's numeric command id. */
public class AppCommand extends Command {
    public int id;
    public int priority;

    /**
     * The short form makes a SCREEN command with priority 1.
     */
    public AppCommand(String label, short id) {
        this(label, id, Command.SCREEN, 1);
    }

    public AppCommand(String label, short id, int commandType, int priority) {
        super(label, commandType, priority);
        this.id = id;
        this.priority = priority;
    }
}
