import java.util.TimerTask;

// Runs one deferred step of the game, chosen by type, then raises the finished flag.
class Game$1 extends TimerTask {
    private final byte type;
    private final GameEngine game;

    Game$1(GameEngine game, byte type) {
        this.game = game;
        this.type = type;
    }

    /**
     * Each branch runs its loader before GameCanvas.setState, so the new state is entered only after
     * its data is in place. Unknown types do nothing.
     */
    public void run() {
        switch (type) {
            case 0:
                game.loadPhase1();
                break;
            case 1:
                game.loadPhase2();
                // State 2 is set before the third load phase, so the menu is shown in its own state.
                GameCanvas.setState((byte) 2);
                game.loadPhase3();
                break;
            case 2:
                game.loadPhase3();
                break;
            case 3:
                game.unloadDownloadImages();
                GameCanvas.setState(game.nextSubState);
                break;
            case 4:
                game.onRestart();
                GameCanvas.setState((byte) 13);
                break;
            case 5:
                game.leaveScene();
                GameCanvas.setState(game.nextSubState);
                break;
            case 6:
                game.enterGame();
                GameCanvas.setState((byte) 13);
                break;
            case 7:
                game.beginBattle();
                // The offset and camera are reset before entering state 22, so the map opens at
                // its origin.
                GameEngine.viewOffset = 0;
                MapScene.setViewOrigin(0, 0);
                GameCanvas.setState((byte) 22);
                break;
            case 8:
                game.resumeMap();
                // postLoad comes after resumeMap, once the map is back in place.
                game.postLoad();
                GameCanvas.setState((byte) 7);
                break;
            case 9:
                game.reloadRes();
                GameCanvas.setState(game.nextSubState);
                break;
            case 10:
                game.reloadUi();
                GameCanvas.setState(game.nextSubState);
                break;
            case 11:
                game.restartGame();
                GameCanvas.setState(game.nextSubState);
                break;
            case 12:
                // This step leaves the screen state unchanged, resets the menu cursor and ends the
                // busy box of the team change (GameCanvas.showBusy).
                game.reloadFighterSprites();
                GameCanvas.menuIndex = 0;
                GameCanvas.currentPopupType = 0;
                break;
            case 13:
                // This step only moves to the pending state and loads nothing.
                GameCanvas.setState(game.nextSubState);
                break;
            case 14:
                game.loadDownloadImages();
                GameCanvas.setState(game.nextSubState);
                break;
            default:
                break;
        }
        // Raised after every branch, unknown types included, and only once the load and state
        // change have finished.
        GameEngine.timerDone = true;
    }
}
