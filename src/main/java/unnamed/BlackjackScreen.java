/*
 * Keeps a five-entry score table, lets the player name a newly placed entry, draws the table on
 * the owner canvas, and sends it to a server through six forms. insertScore places a score, and
 * advance then opens either the name-entry form with a 300 ms timer task or the table menu.
 * commandAction routes the commands from the owner and from every form, choosing the action by the
 * state field. Server texts and the serial are kept per GameData.currentSlot. save writes them in
 * the same order that load reads them. Command labels come from GameData.lines, so advance
 * rebuilds commands and titles when currentSlot changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Screen that shows the five-seat high score table, edits a seat name, and submits scores through
 * ServerRequest. The state field picks how commands and paint behave: 1 is the table, 2 is reset
 * confirmation, 3 and 4 are the submit and rules forms, 6 is name entry, 7 is a shown result, 8 is
 * waiting and 9 is a cancelled send.
 */
public final class BlackjackScreen implements GameScreen, CommandListener {
    /**
     * Five entries kept best first by insertScore, which drops the last entry after every insert
     * so the size stays five.
     */
    private Vector seats;
    private MainCanvas owner;
    /**
     * Index of the entry placed by the last insertScore, or -1. It selects the name-entry path in
     * advance and the blinking row in drawSeats, and cancelWait clears it.
     */
    private int activeSeat;
    private int state;
    /**
     * Spare Seat that carries a new score into the table. After an insert it becomes the entry
     * that fell off the end.
     */
    private Seat incoming;
    private String serial;
    private String password;
    /**
     * The GameData.currentSlot value that labels and texts were last built for.
     */
    private int shownState;
    private Form mainForm;
    private Form rulesForm;
    private Form seatsForm;
    private Form confirmForm;
    private Form resultForm;
    private Form doneForm;
    /**
     * Saved flag: 1 from a placed score until a 200 reply or a reset.
     */
    private int unsentScore;
    /**
     * Set by any change to the table, texts or serial. save writes nothing while it is false.
     */
    private boolean needsSave;
    /**
     * Server-sent texts for the submit and rules forms, one per GameData.languageNames entry and
     * indexed by GameData.currentSlot. A null entry means the default line is shown.
     */
    private String[] loginTexts;
    private String[] helpTexts;
    private Command cmdBack;
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdSubmit;
    private Command cmdReset;
    private Command cmdSelect;
    private Command cmdSend;
    private Command cmdRules;
    private Command cmdCancel;
    private Command cmdSave;
    private Command cmdOk;
    private ServerRequest serverRequest;
    private HudUpdateTask refreshTask;
    private TextField nameField;
    private TextField codeField;
    private TextField seatNameField;
    private String playerName;
    /**
     * Position in blinkColors for the placed row. drawSeats advances it on each paint.
     */
    private int blinkIndex;
    private static final int[] blinkColors = new int[]{16777215, 16776960, 16711680};

    public BlackjackScreen(MainCanvas owner) {
        this.owner = owner;
        this.seats = new Vector(5);

        for(int index = 0; index < 5; ++index) {
            this.seats.addElement(new Seat());
        }

        this.incoming = new Seat();
        this.needsSave = false;
        this.activeSeat = -1;
        // Both arrays must exist before buildScreens, because refreshMain and refreshRules index
        // them.
        this.loginTexts = new String[unnamed.GameData.languageNames.length];
        this.helpTexts = new String[unnamed.GameData.languageNames.length];
        this.buildScreens();
        this.serial = null;
    }

    /**
     * Forms and text fields are created only once. Commands, titles and form contents are rebuilt
     * on every call.
     */
    private void buildScreens() {
        this.shownState = unnamed.GameData.currentSlot;
        if (this.mainForm == null) {
            this.mainForm = new Form("");
            this.rulesForm = new Form("");
            this.seatsForm = new Form("");
            this.resultForm = new Form("");
            this.confirmForm = new Form("");
            this.doneForm = new Form("");
            this.nameField = new TextField("", "", 40, TextField.ANY);
            // The code is masked while typed.
            this.codeField = new TextField("", "", 40, TextField.PASSWORD);
            this.seatNameField = new TextField("", "", 3, TextField.ANY);
        }

        // createCommands must run before addCommands, which attaches the Command objects it made.
        this.createCommands();
        this.setTitles();
        this.addCommands();
    }

    private void setTitles() {
        this.shownState = unnamed.GameData.currentSlot;
        this.seatsForm.setTitle(unnamed.GameData.lines[33]);
        this.mainForm.setTitle(unnamed.GameData.lines[30]);
        this.rulesForm.setTitle(unnamed.GameData.lines[4]);
        this.confirmForm.setTitle(unnamed.GameData.lines[40]);
        this.nameField.setLabel(unnamed.GameData.lines[31]);
        this.codeField.setLabel(unnamed.GameData.lines[32]);
        this.seatNameField.setLabel(unnamed.GameData.lines[33]);
        // Rebuilds the submit and rules form contents so they use the current slot's texts.
        this.refreshMain();
        this.refreshRules();
    }

    /**
     * Each call makes new Command objects, so clearCommands must detach the old ones first. cmdOk
     * and cmdSend share a label but are distinct objects, and commandAction tells them apart by
     * reference.
     */
    private void createCommands() {
        this.cmdBack = new Command(unnamed.GameData.lines[25], Command.BACK, 1);
        this.cmdSubmit = new Command(unnamed.GameData.lines[34], Command.HELP, 4);
        this.cmdReset = new Command(unnamed.GameData.lines[35], Command.HELP, 6);
        this.cmdYes = new Command(unnamed.GameData.lines[42], Command.SCREEN, 2);
        this.cmdNo = new Command(unnamed.GameData.lines[43], Command.SCREEN, 2);
        this.cmdSend = new Command(unnamed.GameData.lines[39], Command.SCREEN, 2);
        // Type 1 is the value of Command.SCREEN.
        this.cmdRules = new Command(unnamed.GameData.lines[4], 1, 2);
        this.cmdSelect = new Command(unnamed.GameData.lines[36], Command.SCREEN, 2);
        this.cmdCancel = new Command(unnamed.GameData.lines[37], Command.SCREEN, 2);
        this.cmdSave = new Command(unnamed.GameData.lines[38], Command.SCREEN, 2);
        this.cmdOk = new Command(unnamed.GameData.lines[39], Command.SCREEN, 2);
    }

    public final void insertScore(int score) {
        // State 6 is set even when the score places nowhere; advance then decides by activeSeat.
        this.state = 6;
        // The entry's name stays null until Save on the name-entry form assigns one.
        this.incoming.set(null, score);
        this.refreshTask = null;
        int count = this.seats.size();

        // A lower entry makes room for the new score; the dropped last entry is reused as the next incoming one.
        for(int index = 0; index < count; ++index) {
            // compareWith returns 2 when this entry ranks below the new score. Example: with
            // scores 500, 400, 300, 200, 100 and a new 350, index 2 matches. 350 is inserted at 2,
            // 100 is dropped and reused as incoming, and activeSeat becomes 2.
            if (((Seat)this.seats.elementAt(index)).compareWith(this.incoming) == 2) {
                this.activeSeat = index;
                this.blinkIndex = 0;
                this.seats.insertElementAt(this.incoming, index);
                this.incoming = (Seat)this.seats.lastElement();
                this.seats.removeElementAt(this.seats.size() - 1);
                this.needsSave = true;
                this.unsentScore = 1;
            }
        }

    }

    public final void advance() {
        // A changed currentSlot means the labels are stale. clearCommands has to run while the old
        // Command references are still held, before createCommands replaces them.
        if (this.shownState != unnamed.GameData.currentSlot) {
            this.clearCommands();
            this.shownState = unnamed.GameData.currentSlot;
            this.createCommands();
            this.setTitles();
            this.addCommands();
        }

        // A placed score first goes to the name-entry form: the label line and the padded score,
        // above the three-character name field.
        if (this.activeSeat != -1) {
            this.state = 6;
            this.owner.show(this.seatsForm);
            Seat seat = (Seat)this.seats.elementAt(this.activeSeat);
            clearForm(this.seatsForm);
            this.seatsForm.append(unnamed.GameData.lines[29]);
            this.seatsForm.append(seat.scoreText);
            this.seatsForm.append(this.seatNameField);
            // setCurrentItem makes seatsForm current with the name field focused.
            this.owner.display.setCurrentItem(this.seatNameField);
            this.refreshTask = new HudUpdateTask(this);
            // Runs the task at once and then every 300 ms until cancelWait cancels it.
            unnamed.GameData.timer.schedule(this.refreshTask, 0L, 300L);
        } else {
            this.showMenu();
        }

    }

    /**
     * The table counts as empty when its first, highest entry has no positive score.
     */
    private boolean noPlayers() {
        if (((Seat)this.seats.firstElement()).score <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves to a state with its own screen. Only 8 (sending), 9 (cancelled) and 10 are handled; any
     * other value returns without changing the display.
     */
    private void setState(int newState) {
        this.state = newState;
        this.owner.removeCommand(this.cmdBack);
        this.owner.removeCommand(this.cmdSubmit);
        this.owner.removeCommand(this.cmdReset);
        Displayable target;
        // While sending, only Cancel is offered, and pressing it cancels the request.
        if (this.state == 8) {
            clearForm(this.doneForm);
            this.doneForm.removeCommand(this.cmdOk);
            this.doneForm.removeCommand(this.cmdBack);
            this.doneForm.addCommand(this.cmdCancel);
            this.doneForm.setTitle(unnamed.GameData.lines[55]);
            this.doneForm.append(unnamed.GameData.lines[56]);
            target = this.doneForm;
        } else {
            if (this.state != 9) {
                if (this.state != 10) {
                    return;
                }

                // State 10 returns to the owner canvas with only Back added and skips the shared
                // show call below.
                this.owner.addCommand(this.cmdBack);
                target = this.owner;
                this.owner.show(target);
                return;
            }

            // Cancel is swapped for Ok and Back, so the cancelled screen can only be left.
            this.doneForm.removeCommand(this.cmdCancel);
            this.doneForm.removeCommand(this.cmdBack);
            clearForm(this.doneForm);
            this.doneForm.addCommand(this.cmdOk);
            this.doneForm.addCommand(this.cmdBack);
            this.doneForm.setTitle(unnamed.GameData.lines[57]);
            this.doneForm.append(unnamed.GameData.lines[58]);
            target = this.doneForm;
        }

        this.owner.show(target);
    }

    private void showMenu() {
        // Back, Submit and Reset are removed before being re-added, so repeated calls do not stack
        // duplicates on the owner.
        this.state = 1;
        this.owner.removeCommand(this.cmdSelect);
        this.owner.removeCommand(this.cmdBack);
        this.owner.removeCommand(this.cmdSubmit);
        this.owner.removeCommand(this.cmdReset);
        this.owner.addCommand(this.cmdOk);
        // The owner's commands reach commandAction only while this is the listener. Leaving state
        // 1 hands the listener back to the owner.
        this.owner.setCommandListener(this);
        // Submit appears only while there is an unsent new score. A successful send or a reset
        // clears this flag.
        if (this.unsentScore == 1) {
            this.owner.addCommand(this.cmdSubmit);
        }

        // Reset appears only when the top score is above zero.
        if (!this.noPlayers()) {
            this.owner.addCommand(this.cmdReset);
        }

        this.owner.show(this.owner);
    }

    /**
     * Dispatches on the command first and the state second. Every path ends in owner.repaint,
     * including commands that match no case.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cmdOk || command == this.cmdBack) {
            // On the table, Ok or Back leaves the screen: owner commands are removed, the timer
            // stopped, the owner made its own listener again, and scene 0 shown.
            if (this.state == 1) {
                this.owner.removeCommand(this.cmdOk);
                this.owner.removeCommand(this.cmdSubmit);
                this.owner.removeCommand(this.cmdReset);
                this.cancelWait();
                this.owner.setPrimaryCommand(true);
                this.owner.setCommandListener(this.owner);
                this.owner.switchScene(0);
            } else if (this.state == 4) {
                this.state = 3;
                this.owner.show(this.mainForm);
            } else if (this.state == 8) {
                // While waiting, Ok or Back cancels the request just as Cancel does.
                this.serverRequest.cancel();
            } else if (this.state == 9 || this.state == 7) {
                this.showMenu();
            }
        } else if (command != this.cmdReset) {
            if (command != this.cmdYes && command != this.cmdNo) {
                if (command == this.cmdSubmit) {
                    this.state = 3;
                    this.owner.show(this.mainForm);
                } else {
                    String text;
                    if (command == this.cmdSend) {
                        // The waiting screen is shown before the fields are read, so Cancel is
                        // offered for the whole send.
                        this.setState(8);
                        this.playerName = this.nameField.getString();
                        // indexOf(12) looks for a form feed character; a stripped copy is made
                        // only when one is found.
                        if (this.playerName.indexOf(12) >= 0) {
                            this.playerName = stripFormFeeds(this.playerName);
                        }

                        this.password = this.codeField.getString();
                        if (this.password.indexOf(12) >= 0) {
                            this.password = stripFormFeeds(this.password);
                        }

                        // The code is cleared from its field once read. The name stays, and save
                        // stores it.
                        this.codeField.setString("");
                        // One ServerRequest is created on the first send and reused afterwards.
                        if (this.serverRequest == null) {
                            this.serverRequest = new ServerRequest(this);
                        }

                        this.serverRequest.send(this.seats, this.playerName, this.password, unnamed.GameData.lines[53]);
                    } else if (command == this.cmdRules) {
                        this.state = 4;
                        this.owner.show(this.rulesForm);
                    } else if (command != this.cmdCancel && command != this.cmdOk) {
                        if (command == this.cmdSave) {
                            // The typed name, without form feeds, goes to the placed entry.
                            // activeSeat stays set, so that row keeps blinking on the table until
                            // cancelWait runs.
                            if ((text = this.seatNameField.getString()).indexOf(12) >= 0) {
                                text = stripFormFeeds(text);
                            }

                            ((Seat)this.seats.elementAt(this.activeSeat)).playerName = text;
                            this.showMenu();
                        }
                    } else if (this.state == 8) {
                        // Cancel during a send stops the request; from any other form it returns
                        // to the table.
                        this.serverRequest.cancel();
                    } else {
                        this.showMenu();
                    }
                }
            } else if (this.state == 2) {
                // In state 2 Yes and No answer the reset confirmation. In state 7 they answer the
                // prompt shown after a 401 reply.
                if (command == this.cmdYes) {
                    this.resetSeats();
                    this.cancelWait();
                }

                this.showMenu();
            } else if (this.state == 7) {
                // After a 401, Yes reopens the submit form with state left at 7, and No returns to
                // the table.
                if (command != this.cmdYes) {
                    this.showMenu();
                } else {
                    this.owner.show(this.mainForm);
                }
            }
        } else {
            // Reset only opens the confirmation form; the table is cleared on Yes in state 2.
            this.state = 2;
            this.owner.show(this.confirmForm);
        }

        this.owner.repaint();
    }

    /**
     * Called by ServerRequest when a send ends. Result 2 shows the cancelled screen and 0 shows the
     * reply by HTTP status. Any other value shows the error text.
     */
    public final void showResult(int result) {
        if (result == 2) {
            this.setState(9);
        } else {
            this.state = 7;
            // Removes earlier content and any Ok, Yes or No left from a previous reply before new
            // ones are added.
            this.clearResult();
            if (result == 0) {
                // The HTTP status picks the form. 200 shows the title line and the returned
                // position, 401 offers Yes and No, and any other code shows the error lines with
                // Ok.
                if (unnamed.ServerRequest.responseCode == 200) {
                    this.resultForm.setTitle(unnamed.GameData.lines[46]);
                    this.resultForm.append((new StringBuffer()).append(unnamed.GameData.lines[46]).append(". ").toString());
                    this.resultForm.append(unnamed.GameData.lines[47]);
                    this.resultForm.append(unnamed.ServerRequest.position);
                    this.resultForm.addCommand(this.cmdOk);
                    // A 200 reply counts as sent, so Submit is hidden until a new score is
                    // entered.
                    this.unsentScore = 0;
                } else if (unnamed.ServerRequest.responseCode == 401) {
                    this.resultForm.setTitle(unnamed.GameData.lines[44]);
                    this.resultForm.append(unnamed.GameData.lines[45]);
                    this.resultForm.addCommand(this.cmdYes);
                    this.resultForm.addCommand(this.cmdNo);
                } else {
                    this.resultForm.setTitle(unnamed.GameData.lines[48]);
                    this.resultForm.append(unnamed.GameData.lines[49]);
                    this.resultForm.addCommand(this.cmdOk);
                }

                // The server's texts for the current slot replace the stored ones even when null.
                // In that case refreshMain and refreshRules fall back to the default lines.
                this.helpTexts[unnamed.GameData.currentSlot] = unnamed.ServerRequest.helpInfo;
                this.loginTexts[unnamed.GameData.currentSlot] = unnamed.ServerRequest.loginInfo;
                // A serial from the server replaces the stored one. When none is returned, the
                // stored serial is copied back so ServerRequest.serial matches it.
                if (unnamed.ServerRequest.serial != null) {
                    this.serial = unnamed.ServerRequest.serial;
                } else {
                    unnamed.ServerRequest.serial = this.serial;
                }

                this.refreshMain();
                this.refreshRules();
                // Only result 0 marks data for saving; other non-cancel results just show the
                // error form.
                this.needsSave = true;
            } else {
                this.resultForm.setTitle(unnamed.GameData.lines[48]);
                this.resultForm.append(unnamed.GameData.lines[49]);
                this.resultForm.addCommand(this.cmdOk);
            }

            this.owner.show(this.resultForm);
        }
    }

    private static void clearForm(Form form) {
        int size = form.size();

        // Deletes from the last item down, so each index is still valid when it is reached.
        for(int index = size - 1; index >= 0; --index) {
            form.delete(index);
        }

    }

    private void clearResult() {
        clearForm(this.resultForm);
        this.resultForm.removeCommand(this.cmdOk);
        this.resultForm.removeCommand(this.cmdYes);
        this.resultForm.removeCommand(this.cmdNo);
    }

    private void refreshMain() {
        String text = null;
        if (this.loginTexts[unnamed.GameData.currentSlot] == null) {
            text = unnamed.GameData.lines[51];
        } else {
            text = this.loginTexts[unnamed.GameData.currentSlot];
        }

        clearForm(this.mainForm);
        this.mainForm.append(text);
        this.mainForm.append(this.nameField);
        this.mainForm.append(this.codeField);
        // The last sent name is put back in the name field; the code field is left as it is.
        if (this.playerName != null) {
            this.nameField.setString(this.playerName);
        }

    }

    private void refreshRules() {
        String text = null;
        if (this.helpTexts[unnamed.GameData.currentSlot] == null) {
            text = unnamed.GameData.lines[50];
        } else {
            text = this.helpTexts[unnamed.GameData.currentSlot];
        }

        clearForm(this.rulesForm);
        this.rulesForm.append(text);
    }

    private void resetSeats() {
        for(int index = 0; index < 5; ++index) {
            ((Seat)this.seats.elementAt(index)).reset();
        }

        this.needsSave = true;
        // Nothing is left to send after a reset, so Submit is hidden.
        this.unsentScore = 0;
    }

    public final void handleKey(int key) {
        // Key 8 leaves the screen the same way Ok does on the table, whatever the state.
        if (key == 8) {
            this.owner.removeCommand(this.cmdOk);
            this.owner.removeCommand(this.cmdSubmit);
            this.owner.removeCommand(this.cmdReset);
            this.cancelWait();
            this.owner.setPrimaryCommand(true);
            this.owner.setCommandListener(this.owner);
            this.owner.switchScene(0);
        }

    }

    public final void keyReleased(int key) {
    }

    public final void paint(Graphics graphics) {
        // Only the table state draws on the canvas; the other states show forms. Anchor 20 is
        // TOP|LEFT.
        if (this.state == 1) {
            graphics.drawImage(unnamed.ImageAssets.backgroundImage, 0, 0, 20);
            this.drawSeats(graphics);
        }

    }

    private void drawSeats(Graphics graphics) {
        graphics.setColor(1005312);
        graphics.setFont(unnamed.GameData.largeFont);
        // Anchor 17 is TOP|HCENTER. The title and the three column headers are each drawn twice,
        // the second copy one pixel right and down in another color.
        graphics.drawString(unnamed.GameData.lines[3], unnamed.GameData.screenWidth >> 1, 4, 17);
        graphics.setColor(16777215);
        graphics.drawString(unnamed.GameData.lines[3], 1 + (unnamed.GameData.screenWidth >> 1), 5, 17);
        graphics.setFont(unnamed.GameData.smallFont);

        for(int column = 0; column < 3; ++column) {
            graphics.setColor(1005312);
            graphics.drawString(unnamed.GameData.lines[27 + column], unnamed.GameData.slotPositions[column][0], unnamed.GameData.slotPositions[column][1], 20);
            graphics.setColor(16776960);
            graphics.drawString(unnamed.GameData.lines[27 + column], 1 + unnamed.GameData.slotPositions[column][0], 1 + unnamed.GameData.slotPositions[column][1], 20);
        }

        int count = this.seats.size();
        int numberX = unnamed.GameData.slotPositionsAlt[0][0];
        int numberY = unnamed.GameData.slotPositionsAlt[0][1];
        int nameX = unnamed.GameData.slotPositionsAlt[1][0];
        int nameY = unnamed.GameData.slotPositionsAlt[1][1];
        int scoreX = unnamed.GameData.slotPositionsAlt[2][0];
        int scoreY = unnamed.GameData.slotPositionsAlt[2][1];
        graphics.setFont(unnamed.GameData.smallFont);

        // Rows start at the slotPositionsAlt points and move 20 pixels down per entry, numbered 1
        // to 5 by drawChar.
        for(int index = 0; index < count; ++index) {
            Seat seat = (Seat)this.seats.elementAt(index);
            graphics.setColor(16054404);
            if (index == this.activeSeat) {
                // The placed row takes the next blinkColors entry on each paint and wraps after
                // the third, so repeated paints make it cycle.
                graphics.setColor(blinkColors[this.blinkIndex]);
                if (++this.blinkIndex >= blinkColors.length) {
                    this.blinkIndex = 0;
                }
            }

            graphics.drawChar((char)('1' + index), numberX, numberY, 20);
            graphics.drawString(seat.playerName, nameX, nameY, 20);
            graphics.drawString(seat.scoreText, scoreX, scoreY, 20);
            if (index == this.activeSeat) {
                graphics.setColor(16776960);
            }

            numberY += 20;
            nameY += 20;
            scoreY += 20;
        }

    }

    public final void save() {
        // Field order must match load: unsent flag, then score, losses and name for each of the
        // five seats, serial, login texts, help texts, player name.
        if (this.needsSave) {
            unnamed.GameData.beginRecordWrite();
            unnamed.GameData.writeInt(this.unsentScore);

            Seat seat;
            for(int index = 0; index < 5; ++index) {
                unnamed.GameData.writeInt((seat = (Seat)this.seats.elementAt(index)).score);
                unnamed.GameData.writeInt(seat.losses);
                unnamed.GameData.writeString(nullToEmpty(seat.playerName));
            }

            unnamed.GameData.writeString(nullToEmpty(this.serial));

            int index;
            for(index = 0; index < unnamed.GameData.languageNames.length; ++index) {
                if (this.loginTexts[index] == null) {
                    // A missing text is written as a single space. load keeps only strings longer
                    // than two characters, so it reads back as missing.
                    unnamed.GameData.writeString(" ");
                } else {
                    unnamed.GameData.writeString(nullToEmpty(this.loginTexts[index]));
                }
            }

            for(index = 0; index < unnamed.GameData.languageNames.length; ++index) {
                if (this.helpTexts[index] == null) {
                    unnamed.GameData.writeString(" ");
                } else {
                    unnamed.GameData.writeString(nullToEmpty(this.helpTexts[index]));
                }
            }

            unnamed.GameData.writeString(nullToEmpty(this.playerName));
            // The record name and the 3 must match the readRecord call in load.
            unnamed.GameData.writeRecord("blackdeal.dat", 3);
        }
    }

    public final void load() {
        // Returns with the constructor defaults when the record cannot be read.
        if (!unnamed.GameData.readRecord("blackdeal.dat", 3)) {
            return;
        }

        this.unsentScore = unnamed.GameData.readInt();

        for(int index = 0; index < 5; ++index) {
            Seat seat = (Seat)this.seats.elementAt(index);
            int score = unnamed.GameData.readInt();
            // The stored losses value is read past and not applied.
            unnamed.GameData.readInt();
            // set gives the entry its stored name and score and recomputes the padded score text.
            seat.set(unnamed.GameData.readString(), score);
        }

        String text;
        // An empty serial means none was stored. A present one is also given to ServerRequest.
        if ((text = unnamed.GameData.readString()) != null && text.length() != 0) {
            this.serial = text;
            unnamed.ServerRequest.serial = this.serial;
        }

        int index;
        for(index = 0; index < unnamed.GameData.languageNames.length; ++index) {
            // Strings of two characters or fewer, including the single space that save writes for
            // null, are treated as absent.
            if ((text = unnamed.GameData.readString()) != null && text.length() > 2) {
                this.loginTexts[index] = text;
            }
        }

        for(index = 0; index < unnamed.GameData.languageNames.length; ++index) {
            if ((text = unnamed.GameData.readString()) != null && text.length() > 2) {
                this.helpTexts[index] = text;
            }
        }

        if ((text = unnamed.GameData.readString()) != null && text.length() != 0) {
            this.playerName = text;
        }

        // Forms are rebuilt only when the current slot has a stored text; otherwise they still
        // show the defaults set at construction.
        if (this.loginTexts[unnamed.GameData.currentSlot] != null) {
            this.refreshMain();
        }

        if (this.helpTexts[unnamed.GameData.currentSlot] != null) {
            this.refreshRules();
        }

    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Undoes addCommands on each existing form using the Command objects still held, and empties
     * the forms. The confirmation prompt is removed too, since addCommands appends it again.
     */
    private void clearCommands() {
        if (this.seatsForm != null) {
            this.seatsForm.removeCommand(this.cmdSave);
            clearForm(this.seatsForm);
        }

        if (this.mainForm != null) {
            this.mainForm.removeCommand(this.cmdSend);
            this.mainForm.removeCommand(this.cmdRules);
            this.mainForm.removeCommand(this.cmdCancel);
            clearForm(this.mainForm);
        }

        if (this.rulesForm != null) {
            this.rulesForm.removeCommand(this.cmdBack);
            clearForm(this.rulesForm);
        }

        if (this.confirmForm != null) {
            this.confirmForm.removeCommand(this.cmdYes);
            this.confirmForm.removeCommand(this.cmdNo);
            clearForm(this.confirmForm);
        }

        if (this.resultForm != null) {
            this.clearResult();
        }

        if (this.doneForm != null) {
            this.doneForm.removeCommand(this.cmdOk);
            this.doneForm.removeCommand(this.cmdCancel);
            this.doneForm.removeCommand(this.cmdBack);
            clearForm(this.doneForm);
        }

    }

    /**
     * The result and waiting forms get only the listener here. Their commands are set per outcome
     * by showResult and setState.
     */
    private void addCommands() {
        this.seatsForm.addCommand(this.cmdSave);
        this.seatsForm.setCommandListener(this);
        this.mainForm.addCommand(this.cmdSend);
        this.mainForm.addCommand(this.cmdRules);
        this.mainForm.addCommand(this.cmdCancel);
        this.mainForm.setCommandListener(this);
        this.rulesForm.addCommand(this.cmdBack);
        this.rulesForm.setCommandListener(this);
        this.resultForm.setCommandListener(this);
        this.doneForm.setCommandListener(this);
        this.confirmForm.addCommand(this.cmdYes);
        this.confirmForm.addCommand(this.cmdNo);
        this.confirmForm.setCommandListener(this);
        this.confirmForm.append(unnamed.GameData.lines[41]);
    }

    public final void refresh() {
        // Calls made while a form is showing do nothing.
        if (this.state == 1) {
            this.owner.repaint();
        }

    }

    /**
     * Copies every character except form feed; for example "a\fb" becomes "ab".
     */
    private static String stripFormFeeds(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        int length = text.length();

        for(int index = 0; index < length; ++index) {
            char character;
            if ((character = text.charAt(index)) != '\f') {
                buffer.append(character);
            }
        }

        return buffer.toString();
    }

    /**
     * Forgets the placed entry, which stops the row blinking, and cancels the timer task if one is
     * held.
     */
    private void cancelWait() {
        this.activeSeat = -1;
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }

    }
}
