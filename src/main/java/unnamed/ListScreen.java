package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * An implicit List. Selecting a row sends List.SELECT_COMMAND; the command listeners swap it for
 * selectCommand, the first command added to the list.
 */
public class ListScreen extends List {
    public int listType;
    public Command selectCommand;

    public ListScreen(String title) {
        super(title, List.IMPLICIT);
        this.listType = List.IMPLICIT;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        // Only the first command added becomes selectCommand. Commands added later never replace
        // it.
        if (selectCommand == null) {
            selectCommand = command;
        }
    }
}
