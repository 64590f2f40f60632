/**
 * The loader thread: GameScreen sets loaderTask, shows the loading screen (gameState 4) and starts
 * this task on a new thread. run does the task getStage names through GameScreen's static steps,
 * and each task ends on the screen it leads to.
 */
final class GameLoopTask implements Runnable {
    private final GameScreen screen;

    GameLoopTask(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        switch (GameScreen.getStage()) {
            case 0:
                // First start: all data, texts and story, the high-score store and the sheets.
                GameScreen.loadGameData(screen);
                GameScreen.loadTexts();
                GameScreen.storeStory();
                GameScreen.refreshCanvas(screen);
                GameScreen.loadImages();
                GameScreen.startGame(true);
                // The splash opens the title itself once the game is loaded, unless it already
                // gave up waiting and shows the loading screen.
                if (GameScreen.getScreenState() == 4) {
                    GameScreen.update(screen);
                }
                break;
            case 1:
                // Leave the level for the level map.
                GameScreen.resetState();
                GameScreen.resumeGame();
                break;
            case 4:
                // Continue from the title: the profile is loaded first when none is.
                if (GameScreen.getLevelData() == null) {
                    GameScreen.startLevel(GameScreen.getSaveSlot());
                }
            case 2:
                // Continue the saved game; loadGame starts no music.
                GameScreen.reset();
                GameScreen.loadGame(screen);
                GameScreen.selectLevel(GameScreen.getWave());
                break;
            case 3:
                // Start the chosen level afresh.
                GameScreen.reset();
                GameScreen.resetGame(screen);
                break;
            case 5:
                // A new language: its texts and story, then back to the title.
                GameScreen.loadTexts();
                GameScreen.storeStory();
                GameScreen.update(screen);
                break;
            case 6:
                // Restart the current level.
                GameScreen.resetState();
                GameScreen.resetGame(screen);
                break;
        }
    }
}
