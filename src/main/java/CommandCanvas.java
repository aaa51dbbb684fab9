/*
 * Canvas base that keeps up to two command soft keys, draws their labels in the bottom corners and
 * turns key presses into commandAction calls on the subclass. Subclasses add commands with
 * setSoftKey and pass keys through handleKeyEvent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class CommandCanvas extends Canvas implements CommandListener {
	
	/**
	 * Index 0 is drawn bottom right and fired by key code -7; index 1 is drawn bottom left and
	 * fired by -6.
	 */
	private final Command[] softKeys = new Command[2];
	
	CommandCanvas() {

	}
	
	protected synchronized void paintSoftKeys(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(App.softKeyFont);
		if (softKeys[0] != null) {
			g.drawString(softKeys[0].getLabel(), 176, 209, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (softKeys[1] != null) {
			g.drawString(softKeys[1].getLabel(), 2, 209, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	/**
	 * Returns true when the key was consumed. Code -5 is remapped to -6, so select acts as the
	 * left soft key; 53, 49 and 51 go back to the caller. On a short press, LEFT and GAME_B fire
	 * slot 1, RIGHT and GAME_A fire slot 0, and FIRE fires slot 0, else slot 1. A long GAME_D
	 * fires slot 0. Codes -6 and -7 are consumed even when their slot is empty.
	 */
	protected synchronized boolean handleKeyEvent(int keycode, boolean longPress) {
		if (keycode == -5) {
			keycode = -6;
		}
		if ((keycode == -5) || (keycode == 53)) {
			return false;
		}
		if ((keycode == 49) || (keycode == 51)) {
			return false;
		}
		int action = getGameAction(keycode);
		if (!longPress) {
			if ((action == 2) && (softKeys[1] != null)) {
				commandAction(softKeys[1], this);
				return true;
			}
			if ((action == 5) && (softKeys[0] != null)) {
				commandAction(softKeys[0], this);
				return true;
			}
		}
		if (keycode == -6) {
			if (softKeys[1] != null) {
				commandAction(softKeys[1], this);
			}
			return true;
		}
		if (keycode == -7) {
			if (softKeys[0] != null) {
				commandAction(softKeys[0], this);
			}
			return true;
		}
		if (longPress) {
			if ((action == Canvas.GAME_D) && (softKeys[0] != null)) {
				commandAction(softKeys[0], this);
				return true;
			}
		} else {
			if ((action == Canvas.GAME_A) && (softKeys[0] != null)) {
				commandAction(softKeys[0], this);
				return true;
			}
			if ((action == Canvas.GAME_B) && (softKeys[1] != null)) {
				commandAction(softKeys[1], this);
				return true;
			}
			if (action == Canvas.FIRE) {
				if (softKeys[0] != null) {
					commandAction(softKeys[0], this);
					return true;
				}
				if (softKeys[1] != null) {
					commandAction(softKeys[1], this);
					return true;
				}
			}
		}
		return false;
	}
	
	public void commandAction(Command command, Displayable d) {
		
	}
	
	/**
	 * A command whose type is not 2 (Command.BACK) takes the left slot if it is free. Otherwise
	 * the command goes to the right slot if that is free, and is dropped when both slots are
	 * taken.
	 */
	protected synchronized void setSoftKey(Command command) {
		if ((softKeys[1] == null) && (command.getCommandType() != 2)) {
			softKeys[1] = command;
		} else if (softKeys[0] == null) {
			softKeys[0] = command;
		}
	}
	
	/**
	 * Matches by reference and clears only the first slot holding the command.
	 */
	protected synchronized void clearSoftKey(Command command) {
		if (softKeys[0] == command) {
			softKeys[0] = null;
		} else if (softKeys[1] == command) {
			softKeys[1] = null;
		}
	}
}
