/*
 * Runs one menu screen built from labels. Item 0 is a centered title, and the remaining items are
 * started one after another in update. After the last one, the selection is restored from a static
 * history shared by all menus, and input unlocks. select and cancel call highlight and record a
 * tick. After holdDelay ticks, update opens a submenu or dialog, or goes back through backAction.
 * history keeps the chosen item per menu depth, so returning to a menu restores its cursor. Moving
 * wraps between item 1 and the last item, so the title can never be selected.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    private boolean exitPending;
    private final int focusX;
    private final int focusY;
    private final int itemX;
    private final int itemBaseY;
    private final int holdDelay;
    private int menuId;
    private String title;
    private boolean typeTitle;
    private String[] labels;
    private int[] actions;
    private int[] values;
    private int count;
    private TypingLabel[] items;
    private int backAction;
    private int cursor;
    private int holdStart;
    private int focusIndex;
    private int tick;
    private boolean active;
    private boolean locked;
    private int selected;
    private boolean pendingAction;
    private static int[] history;
    private static int historyIndex;

    /**
     * labels, actions and values are parallel arrays indexed by item, so actions and values must
     * be at least as long as labels.
     */
    public OptionMenu(String[] labels, int[] actions, int[] values, int menuId, boolean typeTitle, int backAction) {
        this.focusX = 36;
        this.focusY = 24;
        this.itemX = 38;
        this.itemBaseY = 52;
        this.holdDelay = 750;
        this.title = null;
        this.labels = null;
        this.actions = null;
        this.values = null;
        this.count = 0;
        this.items = null;
        this.backAction = -1;
        this.cursor = 0;
        this.holdStart = 0;
        this.focusIndex = -1;
        this.active = false;
        this.locked = true;
        this.selected = -1;
        this.pendingAction = false;
        this.labels = labels;
        this.actions = actions;
        this.values = values;
        this.count = this.labels.length;
        this.items = new TypingLabel[this.count];
        this.menuId = menuId;
        this.typeTitle = typeTitle;
        this.backAction = backAction;
        int lineHeight = App.textFont.getHeight();

        for(int i = 0; i < this.count; ++i) {
            this.items[i] = new TypingLabel(this.labels[i], i);
            if (i == 0) {
                // Centers the title on x 88; for example, a 100-pixel label starts at x 38, at y
                // 24.
                this.items[i].setPosition(88 - App.textFont.stringWidth(this.labels[i]) / 2, 24 + i * lineHeight);
                this.items[i].advance(0);
            } else {
                // Item i sits at y 52 plus i line heights, so with a 12-pixel font item 1 is at
                // 64.
                this.items[i].setPosition(this.itemX, this.itemBaseY + i * lineHeight);
            }
        }

        MenuScreen.setHudLowered(true);
    }

    public void open() {
        this.active = true;
        // typeTitle picks advance(1) instead of advance(2) for the title; update waits for state 2
        // before starting the next item.
        if (this.typeTitle) {
            this.items[0].advance(1);
        } else {
            this.items[0].advance(2);
        }

        MenuScreen.setHudLowered(true);
    }

    public void setItemText(String txt, int itemIndex) {
        this.items[itemIndex].setText(txt);
    }

    public void update(int tick) {
        this.tick = tick;
        if (this.active) {
            // The cursor moves on only after the current label reports state 2, so items start one
            // at a time; after the last one, the selection comes from history and input unlocks.
            if (this.selected == -1 && this.cursor < this.count && this.items[this.cursor].getState() == 2) {
                ++this.cursor;
                if (this.cursor != this.count) {
                    this.items[this.cursor].advance(1);
                } else {
                    // The entry is 1 unless this depth was left earlier for a submenu or dialog,
                    // in which case it holds the item chosen then.
                    this.selected = history[historyIndex];
                    this.items[this.selected].advance(3);
                    this.locked = false;
                }
            }

            for(int i = 0; i < this.count; ++i) {
                this.items[i].update(tick);
            }

            // leave for the menu or action given by backAction
            if (this.pendingAction && this.tick > this.holdStart + this.holdDelay) {
                // Bit 262144 marks an action rather than a menu, and the low 16 bits carry its id;
                // an action waits for hudAnimating to clear and retries on later updates.
                if ((this.backAction & 262144) != 0) {
                    if (!MenuScreen.hudAnimating) {
                        // exiting menu
                        MenuScreen.handleMenuAction(this.backAction & 65535);
                        this.pendingAction = false;
                    }
                } else {
                    // Going back pops one history level, never below 0, so the parent menu reads
                    // the item it stored.
                    if (historyIndex > 0) {
                        --historyIndex;
                    }

                    MenuScreen.showMenu(this.backAction & 65535, true);
                    this.pendingAction = false;
                }
            }

            // entering submenus/dialogs
            if (this.focusIndex != -1 && this.tick > this.holdStart + this.holdDelay) {
                if (this.actions[this.selected] == 65536) {

                    // Stores the chosen item at this depth, goes one level deeper (capped at index
                    // 3 by the four-entry array) and starts the new level on item 1.
                    history[historyIndex] = this.selected;
                    if (historyIndex < history.length - 1) {
                        ++historyIndex;
                    }

                    history[historyIndex] = 1;
                    MenuScreen.showMenu(this.values[this.focusIndex], false);
                } else if (this.actions[this.selected] == 131072) {
                    // A dialog stores the item without changing depth.
                    history[historyIndex] = this.selected;
                    MenuScreen.showDialog(this.values[this.selected]);
                }
            }

            if (this.exitPending && !MenuScreen.hudAnimating) {
                // start exit
                MenuScreen.handleMenuAction(111);
            }

            // Requests music on every update while the music setting is 1.
            if (SettingsStore.musicOn == 1) {
                MenuScreen.playMusic();
            }

        }
    }

    public void render(Graphics g) {
        if (this.active) {
            for(int i = 0; i < this.count; ++i) {
                this.items[i].render(g);
            }
        }

    }

    /**
     * With count 5, selected 1 wraps to 4. The old item gets advance(2) and the new one
     * advance(3), the same call update uses for the restored selection.
     */
    public void moveUp() {
        if (!this.locked) {
            this.items[this.selected].advance(2);
            if (this.selected > 1) {
                --this.selected;
            } else {
                this.selected = this.count - 1;
            }

            this.items[this.selected].advance(3);
        }

    }

    /**
     * With count 5, selected 4 wraps to 1, skipping the title at 0.
     */
    public void moveDown() {
        if (!this.locked) {
            this.items[this.selected].advance(2);
            if (this.selected < this.count - 1) {
                ++this.selected;
            } else {
                this.selected = 1;
            }

            this.items[this.selected].advance(3);
        }

    }

    /**
     * Returns true for a submenu, dialog or action item, except actions when menuId is 52.
     * Returns false when locked or for other items. Action 111 delays the exit until the HUD
     * animation ends.
     */
    public boolean select() {
        if (!this.locked) {
            // submenu selected or dialog selected
            if (this.actions[this.selected] == 65536 || this.actions[this.selected] == 131072) {
                this.highlight(true);
            } else if (this.actions[this.selected] == 262144) {
                if (this.values[this.selected] == 111) {
                    MenuScreen.setHudLowered(false);
                    this.exitPending = true;
                } else {
                    MenuScreen.handleMenuAction(this.values[this.selected]);
                }

                if (this.menuId == 52) {
                    return false;
                }
            } else {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the back transition only when unlocked and backAction is set; update carries it out
     * after holdDelay ticks.
     */
    public boolean cancel() {
        if (!this.locked && this.backAction != -1) {
            // close the current menu and go back
            this.pendingAction = true;
            this.highlight(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the tick that update compares with holdDelay. With flash, the selected item moves to
     * (36, 24) over 750 ticks and becomes focusIndex; without it, that item gets advance(2) then
     * advance(5). Every other item gets advance(5).
     */
    private void highlight(boolean flash) {
        this.holdStart = this.tick;
        for(int i = 0; i < this.count; ++i) {
            if (this.selected == i) {
                if (flash) {
                    this.focusIndex = i;
                    this.items[i].startMove(this.focusX, this.focusY, this.holdDelay);
                } else {
                    this.items[i].advance(2);
                    this.items[i].advance(5);
                }
            } else {
                this.items[i].advance(5);
            }
        }

    }

    /**
     * Only the index returns to 0; entries keep their stored items.
     */
    static void resetHistory() {
        historyIndex = 0;
    }

    static {
        // Four depth levels, each starting on item 1, the first item after the title.
        history = new int[]{1, 1, 1, 1};
        historyIndex = 0;
    }
}
