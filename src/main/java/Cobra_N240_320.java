/*
 * Runs a shooter game as a MIDlet: startApp loads the saved scores and the ship images, then
 * starts a thread whose run loop calls step about every 50 ms and repaints. Each step draws one
 * frame onto the off-screen frameImage, which GameCanvas.paint copies to the screen. gameState
 * picks what step draws and what keyChanged does with keys, and select moves between menu, play
 * and the score forms. step and keyChanged are synchronized on the MIDlet, so key handling never
 * runs halfway through a frame and never sees a half-reset game.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Cobra_N240_320 extends MIDlet implements Runnable {

    static final String MENU_ITEMS[] = {"PLAY", "GLOBAL SCORES"};
    static final String GAME_OVER_ITEMS[] = {"SAVE SCORE", "SUBMIT ONLINE"};
    Display display;
    GameCanvas gameCanvas;
    Image shadowImage;
    Image playerFrames[];
    Image explosionImage;
    int screenWidth;
    int screenHeight;
    /** 1: menu, 2: play, 3: game over */
    int gameState;
    /**
     * Index of the highlighted item, shared by the main menu and the game-over screen; keyChanged
     * keeps it in 0..1 because both item lists have two entries.
     */
    int menuSelection;
    int score;
    int targetsShot;
    String playerName;
    String playerEmail;
    String playerCountry;
    /**
     * Five entries each, filled by readScores from ScoreSubmitForm.scoreData; highScores[i]
     * belongs to highScoreNames[i].
     */
    int highScores[] = new int[5];
    String highScoreNames[] = new String[5];
    PlayerShip player;
    /** each bullet is {x, y, type}, each target {x, y} */
    Vector bullets = new Vector();
    Vector targets = new Vector();
    Image frameImage;
    Random random = new Random();
    Thread loop;
    //-------------------------------------------------------

    protected void startApp() {
        // A started game keeps its thread, so a second startApp (a resume after pauseApp) does not
        // load everything again or start a second loop.
        if (loop != null) {
            return;
        }
        display = Display.getDisplay(this);
        TextRenderer.loadImages();
        // Must come before readScores, which parses the scoreData this fills.
        ScoreSubmitForm.loadScores();
        readScores();
        try {
            shadowImage = Image.createImage("/ship/shadow.png");
            playerFrames = new Image[] {Image.createImage("/ship/ship0.png"), Image.createImage("/ship/ship1.png")};
            explosionImage = Image.createImage("/ship/explosion.png");
        } catch (Exception exception) {
            System.out.println("Exception while loading ship images...");
        }
        gameCanvas = new GameCanvas();
        gameCanvas.setFullScreenMode(true);
        // Read after setFullScreenMode so the size, and the frameImage below, cover the full
        // screen.
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        frameImage = Image.createImage(screenWidth, screenHeight);
        gameState = 1;
        display.setCurrent(gameCanvas);
        (loop = new Thread(this)).start();
    }
    //-------------------------------------------------------

    protected void pauseApp() {
    }
    //-------------------------------------------------------

    protected void destroyApp(boolean unconditional) {
        // Clearing loop is the stop signal: run's while loop ends after its current frame.
        loop = null;
    }
    //-------------------------------------------------------

    /** Reads ScoreSubmitForm.scoreData, as updateHighScores writes it, back into the table and the player's details */
    void readScores() {
        // Thirteen separators, one closing each of the thirteen parts: five name/score pairs, then
        // name, email and country.
        String separators = "@/*~^()!#%&$+";
        String parts[] = new String[separators.length()];
        for (int i = 0, from = 0; i < parts.length; i++) {
            // Part i ends at the first separator i at or after from, so the separators must appear
            // in this order; if one is missing, indexOf gives -1 and substring throws. For
            // example, scoreData starting "Ann@70/" gives parts[0] "Ann" and parts[1] "70".
            int to = ScoreSubmitForm.scoreData.indexOf(separators.charAt(i), from);
            parts[i] = ScoreSubmitForm.scoreData.substring(from, to);
            from = to + 1;
        }
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = parts[2 * i];
            // Throws NumberFormatException if a score part is not a whole number.
            highScores[i] = Integer.parseInt(parts[2 * i + 1]);
        }
        playerName = parts[10];
        playerEmail = parts[11];
        playerCountry = parts[12];
    }
    //-------------------------------------------------------

    public void run() {
        while (loop != null) {
            step();
            gameCanvas.repaint();
            // Blocks until the pending paint has finished, so the next step does not redraw
            // frameImage while paint is still copying it.
            gameCanvas.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
    //-------------------------------------------------------

    /** One frame, drawn on frameImage, which the canvas shows */
    synchronized void step() {
        Graphics g = frameImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState == 2) {
            player.update();
            // The timer counts down once per frame and stops at zero instead of going negative.
            if (player.timeLeft > 0) {
                player.timeLeft--;
            }
            player.render(g);
            moveShots(g);
            TextRenderer.drawText(g, "SCORE " + score, 5, 5, 0, 0, TextRenderer.fontImage);
            TextRenderer.drawText(g, "TIME " + player.timeLeft, screenWidth - 70, 5, 0, 0, TextRenderer.fontImage);
        } else if (gameState == 3) {
            TextRenderer.drawText(g, "GAME OVER", screenWidth / 2, 60, 20, 0, TextRenderer.menuImage);
            TextRenderer.drawText(g, "SCORE " + score, screenWidth / 2, 90, 20, 0, TextRenderer.menuImage);
            drawItems(g, GAME_OVER_ITEMS);
        } else {
            drawItems(g, MENU_ITEMS);
            for (int i = 0; i < 5; i++) {
                TextRenderer.drawSmallText(g, (i + 1) + ". " + highScoreNames[i] + " " + highScores[i], screenWidth / 2, 200 + i * 12, 20);
            }
        }
    }
    //-------------------------------------------------------

    private void drawItems(Graphics g, String items[]) {
        for (int i = 0; i < items.length; i++) {
            TextRenderer.drawText(g, items[i], screenWidth / 2, 130 + i * 25, 20, 0, TextRenderer.menuImage);
        }
        g.setColor(0xffffff);
        // The marker sits 65 pixels left of centre, on the same 25-pixel rows as the items.
        g.fillRect(screenWidth / 2 - 65, 130 + menuSelection * 25, 6, 7);
    }
    //-------------------------------------------------------

    /** Draws the bullets and targets, then moves them: a bullet that touches a target shoots it down */
    private void moveShots(Graphics g) {
        if (player.timeLeft % 20 == 0) {
            // A new target enters at the right edge whenever timeLeft is a multiple of 20. Its y
            // is 30 + nextInt(screenHeight - 64), which is 30..285 on a 320-high screen; nextInt
            // needs screenHeight above 64.
            targets.addElement(new int[] {screenWidth, 30 + random.nextInt(screenHeight - 64)});
        }
        // Both loops walk backwards so that removeElementAt does not shift an element that has not
        // been visited yet. Each bullet is drawn, then moved 8 pixels right, and dropped once x
        // passes screenWidth.
        for (int i = bullets.size() - 1; i >= 0; i--) {
            int bullet[] = (int[]) bullets.elementAt(i);
            g.setColor(bullet[2] == 2 ? 0xffff00 : 0x00ffff);
            g.fillRect(bullet[0], bullet[1], 6, 2);
            bullet[0] += 8;
            if (bullet[0] > screenWidth) {
                bullets.removeElementAt(i);
            }
        }
        g.setColor(0xff0000);
        for (int i = targets.size() - 1; i >= 0; i--) {
            int target[] = (int[]) targets.elementAt(i);
            g.fillRect(target[0], target[1], 16, 12);
            target[0] -= 3;
            // A target is 16 wide, so below -16 it is wholly off the left edge.
            if (target[0] < -16) {
                targets.removeElementAt(i);
                continue;
            }
            for (int j = bullets.size() - 1; j >= 0; j--) {
                int bullet[] = (int[]) bullets.elementAt(j);
                // Tests whether the 6x2 bullet and the 16x12 target overlap, using positions
                // already moved this frame. Example: a target at x 100 and a bullet at x 95
                // overlap across, since 101 > 100 and 95 < 116.
                if (bullet[0] + 6 > target[0] && bullet[0] < target[0] + 16 && bullet[1] + 2 > target[1] && bullet[1] < target[1] + 12) {
                    bullets.removeElementAt(j);
                    targets.removeElementAt(i);
                    score += 10;
                    // Counts kills; every tenth one (targetsShot reaching 10, 20, …) refills the
                    // ship's three bullet counts.
                    if (++targetsShot % 10 == 0) {
                        player.bullet1Count = 10;
                        player.bullet3Count = 10;
                        player.bullet4Count = 150;
                    }
                    // The target is gone, so no other bullet may be tested against it.
                    break;
                }
            }
        }
    }
    //-------------------------------------------------------

    void spawnBullet(int x, int y, int type) {
        // Type 2 is drawn yellow by moveShots and any other type cyan.
        bullets.addElement(new int[] {x, y, type});
    }
    //-------------------------------------------------------

    synchronized void keyChanged(int action, boolean pressed) {
        if (gameState == 2) {
            // A press sets the speed on the key's axis and a release sets that axis to 0. So
            // releasing LEFT stops sideways motion even while RIGHT is still held.
            int speed = pressed ? 4 : 0;
            if (action == Canvas.LEFT) {
                player.velocityX = -speed;
            } else if (action == Canvas.RIGHT) {
                player.velocityX = speed;
            } else if (action == Canvas.UP) {
                player.velocityY = -speed;
            } else if (action == Canvas.DOWN) {
                player.velocityY = speed;
            }
        } else if (pressed && action == Canvas.UP && menuSelection > 0) {
            menuSelection--;
        } else if (pressed && action == Canvas.DOWN && menuSelection < 1) {
            menuSelection++;
        } else if (pressed && action == Canvas.FIRE) {
            select();
        }
    }
    //-------------------------------------------------------

    private void select() {
        if (gameState == 3) {
            // Item 1 (SUBMIT ONLINE) passes true, item 0 false.
            display.setCurrent(new ScoreSubmitForm(menuSelection == 1, score, this));
        } else if (menuSelection == 0) {
            // A new ship plus cleared score, kill count and shot lists reset the whole round.
            // keyChanged holds the lock, so step never draws a half-reset game.
            player = new PlayerShip(this);
            score = 0;
            targetsShot = 0;
            bullets.removeAllElements();
            targets.removeAllElements();
            gameState = 2;
        } else {
            final GlobalScoreForm form = new GlobalScoreForm(this);
            display.setCurrent(form);
            // The fetch runs on its own thread, so the key callback returns while it waits for the
            // network.
            new Thread() {
                public void run() {
                    form.fetchScores();
                }
            }.start();
        }
    }
    //-------------------------------------------------------

    final class GameCanvas extends Canvas {

        protected void paint(Graphics g) {
            g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            keyChanged(getGameAction(keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            keyChanged(getGameAction(keyCode), false);
        }
    }
}
