/**
 * The loader thread: GameScreen sets loaderTask, shows the loading screen (gameState 4) and starts
 * this task on a new thread. run does the task getLoaderTask names through GameScreen's static steps,
 * and each task ends on the screen it leads to.
 */
final class GameLoopTask implements Runnable {
    private final GameScreen screen;

    GameLoopTask(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        switch (GameScreen.getLoaderTask()) {
            case 0:
                // First start: all data, texts and story, the high-score store and the sheets.
                GameScreen.loadGameData(screen);
                GameScreen.loadTexts();
                GameScreen.storeStory();
                GameScreen.initHighscores(screen);
                GameScreen.loadImages();
                GameScreen.markGameLoaded(true);
                // The splash opens the title itself once the game is loaded, unless it already
                // gave up waiting and shows the loading screen.
                if (GameScreen.getScreenState() == 4) {
                    GameScreen.openTitleScreen(screen);
                }
                break;
            case 1:
                // Leave the level for the level map.
                GameScreen.resetState();
                GameScreen.openMenuScreen();
                break;
            case 4:
                // Continue from the title: the profile is loaded first when none is.
                if (GameScreen.getProfile() == null) {
                    GameScreen.loadProfileSlot(GameScreen.getSaveSlot());
                }
            case 2:
                // Continue the saved game; loadGame starts no music.
                GameScreen.releaseMenuBackground();
                GameScreen.loadGame(screen);
                GameScreen.playTrack(GameScreen.getLevelTrack());
                break;
            case 3:
                // Start the chosen level afresh.
                GameScreen.releaseMenuBackground();
                GameScreen.resetGame(screen);
                break;
            case 5:
                // A new language: its texts and story, then back to the title.
                GameScreen.loadTexts();
                GameScreen.storeStory();
                GameScreen.openTitleScreen(screen);
                break;
            case 6:
                // Restart the current level.
                GameScreen.resetState();
                GameScreen.resetGame(screen);
                break;
        }
    }
}
