import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host, once for the whole test run, and drives it as a player would */
public class CobraTest {

    static Cobra_N240_320 game;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Cobra_N240_320"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Cobra_N240_320);
        game = (Cobra_N240_320) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> game.loop != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void press(int action) {
        int key = game.gameCanvas.getKeyCode(action);
        game.gameCanvas.keyPressed(key);
        game.gameCanvas.keyReleased(key);
    }

    /** Shows the game-over screen with this score and picks the item, as FIRE does */
    static ScoreSubmitForm gameOverForm(int score, int item) throws InterruptedException {
        synchronized (game) {
            game.score = score;
            game.gameState = 3;
            game.menuSelection = item;
        }
        press(Canvas.FIRE);
        waitFor(() -> game.display.getCurrent() instanceof ScoreSubmitForm);
        return (ScoreSubmitForm) game.display.getCurrent();
    }

    @Test
    public void playFiresShootsDownTargetsAndEndsWhenTimeRunsOut() throws Exception {
        synchronized (game) {
            game.gameState = 1;
            game.menuSelection = 0;
        }
        press(Canvas.FIRE);
        assertEquals(2, game.gameState);
        waitFor(() -> !game.bullets.isEmpty());

        int right = game.gameCanvas.getKeyCode(Canvas.RIGHT);
        game.gameCanvas.keyPressed(right);
        assertEquals(4, game.player.velocityX);
        game.gameCanvas.keyReleased(right);
        assertEquals(0, game.player.velocityX);

        synchronized (game) {
            game.targetsShot = 9;
            game.targets.addElement(new int[] {game.player.x + 60, game.player.y + 5});
        }
        waitFor(() -> game.score >= 10);
        assertTrue(game.player.effect1Count > 0 && game.player.effect3Count > 0 && game.player.effect4Count > 0);

        game.player.timeLeft = 1;
        waitFor(() -> game.gameState == 3);
    }

    @Test
    public void saveScoreNeedsANameAndKeepsTheTable() throws Exception {
        ScoreSubmitForm form = gameOverForm(70, 0);
        ScoreSubmitForm.loadScores();
        String saved = ScoreSubmitForm.scoreData;
        form.nameField.setString("");
        form.commandAction(form.okCommand, form);
        assertSame(form, game.display.getCurrent());
        ScoreSubmitForm.loadScores();
        assertEquals(saved, ScoreSubmitForm.scoreData);

        form.nameField.setString("Ann");
        form.commandAction(form.okCommand, form);
        waitFor(() -> game.display.getCurrent() == game.gameCanvas);
        assertEquals(1, game.gameState);
        int rank = java.util.Arrays.asList(game.highScoreNames).indexOf("Ann");
        assertEquals(70, game.highScores[rank]);

        int[] scores = game.highScores.clone();
        String[] names = game.highScoreNames.clone();
        ScoreSubmitForm.loadScores();
        game.readScores();
        assertArrayEquals(scores, game.highScores);
        assertArrayEquals(names, game.highScoreNames);
        assertEquals("Ann", game.playerName);
    }

    @Test
    public void drawTextPlacesGlyphsByWidthAndSpacing() {
        Image font = Image.createImage(160, 16);
        Graphics fontGraphics = font.getGraphics();
        fontGraphics.setColor(0xffffff);
        fontGraphics.fillRect(0, 0, 160, 16);
        Image image = Image.createImage(24, 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 24, 8);

        TextRenderer.drawText(g, "Al 1", 0, 0, 0, 0, font);

        int[] row = new int[24];
        image.getRGB(row, 0, 24, 0, 3, 24, 1);
        StringBuilder seen = new StringBuilder();
        for (int pixel : row) {
            seen.append((pixel & 0xffffff) != 0 ? '#' : '.');
        }
        // A is 6 wide, L 5, a space 6, the digit 1 is 1, each followed by letterSpacing 1
        assertEquals("######.#####........#...", seen.toString());
    }
}
