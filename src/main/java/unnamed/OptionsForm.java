/*
 * Shows GameData.helpText in a form with a back command that returns to the main canvas and
 * switches to scene 0. When GameData.currentSlot has changed since the last build, show clears and
 * refills the form before displaying it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form that shows GameData.helpText with a back command.
 * It is rebuilt when GameData.currentSlot has changed since it was last built.
 */
public final class OptionsForm implements CommandListener {
    private MainCanvas navigator;
    private Form form;
    private Command backCommand;
    private Command okCommand;
    private String title;
    /**
     * Holds the currentSlot value the form was last built for.
     */
    private int state;

    public OptionsForm(MainCanvas navigator) {
        this.navigator = navigator;
        state = GameData.currentSlot;

        title = GameData.lines[4];
        backCommand = new Command(GameData.lines[25], Command.BACK, 1);
        // This command has an empty label, and commandAction ignores it.
        okCommand = new Command("", Command.OK, 0);
        
        form = new Form(title);
        form.append(GameData.helpText);

        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public final void show() {
        // Title, text and back label are reread from GameData only after a slot change.
        if (state != GameData.currentSlot) {
            // The old back command must be removed first, or the form would show two back
            // commands.
            form.removeCommand(backCommand);
            clearForm();

            title = GameData.lines[4];
            form.setTitle(title);
            
            backCommand = new Command(GameData.lines[25], Command.BACK, 1);
            form.append(GameData.helpText);
            
            form.addCommand(backCommand);
            form.setCommandListener(this);
            state = GameData.currentSlot;
        }
        navigator.show(form);
    }

    private void clearForm() {
        // Deleting index 0 repeatedly empties the form whatever its size.
        while (form.size() > 0) {
            form.delete(0);
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd == backCommand) {
            navigator.show(navigator);
            navigator.switchScene(0);
        }
    }
}
