/*
 * Tests the game end to end in the emulator's headless host, using the one MIDlet started in
 * startGame. Tests call the canvas key handlers and form commands directly from the test thread,
 * then poll with waitFor until the game thread or the forms catch up. The tests share the game, so
 * each first sets the state it needs through showCanvas. The online tests point the HTTP proxy
 * properties either at a score server started as a separate process or at a port where nothing
 * listens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host, once for the whole test run, and drives it as a player would */
public class CobraTest {

    static Cobra_N240_320 game;

    @BeforeClass
    public static void startGame() throws Exception {
        // Starts the emulator on a 240x320 device with the record store in memory, so saved scores
        // last only for this test run.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Cobra_N240_320"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Cobra_N240_320);
        game = (Cobra_N240_320) MIDletBridge.getCurrentMIDlet();
        // loop is set once startApp has run, so the game is fully loaded from here on.
        waitFor(() -> game.loop != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, up to 200 times (about 10 seconds), then asserts. A condition still
        // false then fails the test instead of hanging it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void press(int action) {
        // Turns the game action back into a key code for this canvas, so keyChanged receives the
        // same action through getGameAction.
        int key = game.gameCanvas.getKeyCode(action);
        game.gameCanvas.keyPressed(key);
        game.gameCanvas.keyReleased(key);
    }

    /** Puts the game's canvas back on screen, in this state with this item selected */
    static void showCanvas(int state, int item) throws InterruptedException {
        game.display.setCurrent(game.gameCanvas);
        waitFor(() -> game.display.getCurrent() == game.gameCanvas);
        // Takes the game's lock, as step and keyChanged do, so a frame never sees the new state
        // with the old selection.
        synchronized (game) {
            game.gameState = state;
            game.menuSelection = item;
        }
    }

    /** Shows the game-over screen with this score and picks the item, as FIRE does */
    static ScoreSubmitForm gameOverForm(int score, int item) throws InterruptedException {
        showCanvas(3, item);
        game.score = score;
        press(Canvas.FIRE);
        waitFor(() -> game.display.getCurrent() instanceof ScoreSubmitForm);
        return (ScoreSubmitForm) game.display.getCurrent();
    }

    @Test
    public void playFiresShootsDownTargetsAndEndsWhenTimeRunsOut() throws Exception {
        showCanvas(1, 0);
        press(Canvas.FIRE);
        // keyChanged runs synchronously on this thread, so play has begun as soon as press
        // returns.
        assertEquals(2, game.gameState);
        // No key is sent to fire, so this needs the ship to add bullets by itself during play.
        waitFor(() -> !game.bullets.isEmpty());

        int right = game.gameCanvas.getKeyCode(Canvas.RIGHT);
        game.gameCanvas.keyPressed(right);
        assertEquals(4, game.player.velocityX);
        game.gameCanvas.keyReleased(right);
        assertEquals(0, game.player.velocityX);

        synchronized (game) {
            // Set under the lock so the game thread is not walking targets. The target goes 60
            // pixels ahead of the ship, and hitting it makes targetsShot 10, which triggers the
            // refill checked below.
            game.targetsShot = 9;
            game.targets.addElement(new int[] {game.player.x + 60, game.player.y + 5});
        }
        waitFor(() -> game.score >= 10);
        assertTrue(game.player.bullet1Count > 0 && game.player.bullet3Count > 0 && game.player.bullet4Count > 0);

        // step brings this to 0 on the next frame, and the test then waits for the game-over
        // state.
        game.player.timeLeft = 1;
        waitFor(() -> game.gameState == 3);
    }

    @Test
    public void saveScoreNeedsANameAndKeepsTheTable() throws Exception {
        ScoreSubmitForm form = gameOverForm(70, 0);
        // Reloads from the record store, so saved reflects what is stored rather than a value held
        // in memory.
        ScoreSubmitForm.loadScores();
        String saved = ScoreSubmitForm.scoreData;
        form.nameField.setString("");
        // With an empty name the form stays on screen, and the stored data must be unchanged.
        form.commandAction(form.okCommand, form);
        assertSame(form, game.display.getCurrent());
        ScoreSubmitForm.loadScores();
        assertEquals(saved, ScoreSubmitForm.scoreData);

        form.nameField.setString("Ann");
        form.commandAction(form.okCommand, form);
        waitFor(() -> game.display.getCurrent() == game.gameCanvas);
        assertEquals(1, game.gameState);
        // Looks up Ann's row by name rather than by position, because earlier tests may have saved
        // other scores.
        int rank = Arrays.asList(game.highScoreNames).indexOf("Ann");
        assertEquals(70, game.highScores[rank]);

        int[] scores = game.highScores.clone();
        String[] names = game.highScoreNames.clone();
        // Round trip: reloading and parsing the stored data must give the same table and remember
        // the player's name.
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
        // An all-white font image makes every glyph cell draw solid, so only the glyph widths and
        // spacing show in the row.
        fontGraphics.fillRect(0, 0, 160, 16);
        // A is 6 wide, L 5, a space 6, the digit 1 is 1, each followed by letterSpacing 1
        assertEquals("######.#####........#...", drawnRow("Al 1", font, 24));
        // the full stop, plus, minus, question and exclamation marks are 5 wide as well
        assertEquals("#####.#####.#####.#####.#####.", drawnRow(".+-?!", font, 30));
    }

    /**
     * Draws s at the origin on a black image 8 high and returns row 3 as '#' for lit pixels and
     * '.' for black. In "Al 1", the gap after L is 8 dots: spacing 1, space 6, spacing 1.
     */
    static String drawnRow(String s, Image font, int width) {
        Image image = Image.createImage(width, 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, 8);

        TextRenderer.drawText(g, s, 0, 0, 0, 0, font);

        int[] row = new int[width];
        image.getRGB(row, 0, width, 0, 3, width, 1);
        StringBuilder seen = new StringBuilder();
        for (int pixel : row) {
            // The alpha byte is masked off, so only the colour decides.
            seen.append((pixel & 0xffffff) != 0 ? '#' : '.');
        }
        return seen.toString();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port. The socket closes on return, leaving the
        // number free for the server or for a connection that must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void pointProxyAt(int port) {
        // The online tests rely on the game's HTTP requests going through this proxy setting, so
        // each request reaches localhost on that port whatever host it names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static ScoreSubmitForm submitOnline(int score, String name) throws InterruptedException {
        ScoreSubmitForm form = gameOverForm(score, 1);
        form.nameField.setString(name);
        form.commandAction(form.okCommand, form);
        return form;
    }

    static void pickGlobalScores() throws InterruptedException {
        showCanvas(1, 0);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    static String text(GlobalScoreForm form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void onlineScoresReachTheServerAndComeBackBestFirst() throws Exception {
        int port = freePort();
        // Launches the score server as a single-file source program in its own JVM, listening on
        // the chosen port.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(port))
                .inheritIO().start();
        try {
            // Waits until the server accepts connections before the game sends anything.
            waitFor(() -> {
                try (Socket socket = new Socket("localhost", port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            pointProxyAt(port);
            submitOnline(200, "Bob");
            waitFor(() -> game.display.getCurrent() == game.gameCanvas);
            submitOnline(300, "Ann Lee");
            waitFor(() -> game.display.getCurrent() == game.gameCanvas);
            assertEquals(1, game.gameState);
            assertEquals(300, game.highScores[Arrays.asList(game.highScoreNames).indexOf("Ann Lee")]);

            pickGlobalScores();
            waitFor(() -> game.display.getCurrent() instanceof GlobalScoreForm);
            GlobalScoreForm scores = (GlobalScoreForm) game.display.getCurrent();
            // The form is filled by the fetch thread. 11 items are the heading plus ten rank rows.
            waitFor(() -> scores.size() == 11);
            assertEquals("Top 10 scores\n", text(scores, 0));
            // The submitted name "Ann Lee" comes back with an underscore in place of the space,
            // ranked above Bob's lower score.
            assertEquals("1. Ann_Lee - 300\n", text(scores, 1));
            assertEquals("2. Bob - 200\n", text(scores, 2));
            // Ranks with no entry appear as this text.
            assertEquals("No player played", text(scores, 3));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void withNoServerGlobalScoresAlertsAndSubmitStillSavesLocally() throws Exception {
        // Nothing listens on a fresh free port, so every request fails.
        pointProxyAt(freePort());
        pickGlobalScores();
        waitFor(() -> game.display.getCurrent() instanceof Alert);
        assertEquals("Connection Error", game.display.getCurrent().getTitle());
        // The failed fetch shows an Alert and leaves the game in the menu state.
        assertEquals(1, game.gameState);

        ScoreSubmitForm form = submitOnline(150, "Cy");
        // When the online submit fails, the form stays on screen with a status line at its end,
        // yet the score is still saved to the local table.
        assertSame(form, game.display.getCurrent());
        assertEquals("Connection Failed\n", ((StringItem) form.get(form.size() - 1)).getText());
        assertEquals(150, game.highScores[Arrays.asList(game.highScoreNames).indexOf("Cy")]);
    }
}
