import java.util.TimerTask;

// Runs one deferred step of the game, chosen by type, then raises the finished flag.
class Game$1 extends TimerTask {
    private final byte type;
    private final Game game;

    Game$1(Game game, byte type) {
        this.game = game;
        this.type = type;
    }

    /**
     * Each branch runs its loader before Screen.setState, so the new state is entered only after
     * its data is in place. Unknown types do nothing.
     */
    public void run() {
        switch (type) {
            case 0:
                game.loadGame();
                break;
            case 1:
                game.loadMenu();
                // State 2 is set before showMenu, so the menu is shown in its own state.
                Screen.setState((byte) 2);
                game.showMenu();
                break;
            case 2:
                game.showMenu();
                break;
            case 3:
                game.loadScene();
                Screen.setState(game.nextState);
                break;
            case 4:
                game.loadStatus();
                Screen.setState((byte) 13);
                break;
            case 5:
                game.loadDialog();
                Screen.setState(game.nextState);
                break;
            case 6:
                game.loadEquipment();
                Screen.setState((byte) 13);
                break;
            case 7:
                game.loadMap();
                // The offset and camera are reset before entering state 22, so the map opens at
                // its origin.
                Game.viewOffset = 0;
                GameMap.setCamera(0, 0);
                Screen.setState((byte) 22);
                break;
            case 8:
                game.loadBattle();
                // initBattle comes after loadBattle and reads what it loaded.
                game.initBattle();
                Screen.setState((byte) 7);
                break;
            case 9:
                game.loadShop();
                Screen.setState(game.nextState);
                break;
            case 10:
                game.loadItems();
                Screen.setState(game.nextState);
                break;
            case 11:
                game.loadSave();
                Screen.setState(game.nextState);
                break;
            case 12:
                // This step leaves the screen state unchanged and only resets the menu cursor.
                game.loadEnding();
                Screen.menuIndex = 0;
                break;
            case 13:
                // This step only moves to the pending state and loads nothing.
                Screen.setState(game.nextState);
                break;
            case 14:
                game.loadTasks();
                Screen.setState(game.nextState);
                break;
            default:
                break;
        }
        // Raised after every branch, unknown types included, and only once the load and state
        // change have finished.
        Game.timerDone = true;
    }
}
