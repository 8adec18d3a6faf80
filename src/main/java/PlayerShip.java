/*
 * Holds the player's craft: its position, velocity, lives, a state counter and ammunition for each
 * shot type. render both draws and advances the ship each frame. While state is positive the ship
 * blinks after spawning, moves within screen bounds and switches to an explosion when timeLeft
 * runs out. While state is negative it plays the explosion, then respawns or sets gameState to 3.
 * update fires shots through game.spawnBullet, using as its timer the frame count that render
 * increments.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerShip {
    int lives;
    int x;
    int y;
    int velocityX;
    int velocityY;
    int frame;
    int timeLeft;
    /**
     * Positive while alive, counting up during the spawn blink; the values -1 to -6 select
     * explosion frames.
     */
    int state;
    /**
     * Ammunition for shot types 1, 3 and 4; each shot spends one, and a zero count stops that
     * type.
     */
    int bullet1Count;
    int bullet3Count;
    int bullet4Count;
    boolean flashing;
    private final Cobra_N240_320 game;
    //-------------------------------------------------------
    
    public PlayerShip(Cobra_N240_320 game) {
        this.game = game;
        lives = 1;
        frame = 0;
        state = 1;
        flashing = true;
        x = 40;
        y = 120;
        timeLeft = 500;
        bullet1Count = 0;
        bullet3Count = 0;
        bullet4Count = 0;
    }
    //-------------------------------------------------------
    
    private void reset(){
        x = 40;
        y = 120;
        timeLeft = 500;
        frame = 0;
        state = 1;
        flashing = true;
    }
    //-------------------------------------------------------
    
    public final void render(Graphics g) {
        if(state > 0){
            // blinks for a short while after (re)spawning
            if(flashing){
                // The blink lasts about 39 frames: state climbs from 1, and on reaching 40 it
                // drops back to 1 and flashing is cleared.
                state++;
                if(state >= 40){
                    flashing = false;
                    state = 1;
                }
                // Skipping every third frame produces the blink.
                if(frame % 3 != 0){
                    g.drawImage(game.shadowImage, x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(game.playerFrames[Math.abs(frame % 2)], x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                // When not blinking, the shadow is drawn only on even frames.
                if(frame % 2 == 0) g.drawImage(game.shadowImage, x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
                g.drawImage(game.playerFrames[Math.abs(frame % 2)], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if(timeLeft <= 0) state = -1;
            frame++;
            move();
        } else {
            // negative state steps through the explosion frames
            g.setClip(x - 22, y - 40, 44, 49);
            // Each step shifts the strip by 44 pixels so that one explosion frame falls inside the
            // clip window set above: state -1 shifts it by +132, state -6 by -88.
            g.drawImage(game.explosionImage, x + 176 + state * 44, y - 15, Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, 0, game.screenWidth, game.screenHeight + 20);
            state--;
            // After six explosion frames a life is spent; if lives remain, the ship respawns at
            // its start point with a fresh blink.
            if(state == -7){
                lives--;
                if(lives > 0){
                    reset();
                    return;
                }
                game.gameState = 3;
            }
        }
    }
    //-------------------------------------------------------
    
    private void move(){
        x += velocityX;
        y += velocityY;
        // Each axis step is undone if it leaves the allowed band: x from 0 to screenWidth, y from
        // 30 to screenHeight - 35 (30 to 285 on a 320-pixel screen).
        if(x > game.screenWidth || x < 0) x -= velocityX;
        if(y > game.screenHeight - 35 || y < 30) y -= velocityY;
    }
    
    //-------------------------------------------------------
    public final void update() {
        if(state > 0){
            // Each time render has pushed frame to 15, types 1 and 3 fire once if ammunition
            // remains; resetting frame also restarts the blink and shadow patterns.
            if(frame >= 15){
                fireBullet1();
                fireBullet3();
                frame = 0;
            }
            // Runs on every update: a type 4 shot while that ammunition lasts, otherwise the
            // default type 2 shot.
            fireBullet4();
        }
    }
    //-------------------------------------------------------
    private void fireBullet1(){
        if(bullet1Count > 0){
            game.spawnBullet(x, y + 18, 1);
            bullet1Count--;
        }
    }
    //-------------------------------------------------------
    private void fireBullet2(){
        game.spawnBullet(x + 25, y + 10, 2);
    }
    //-------------------------------------------------------
    private void fireBullet3(){
        if(bullet3Count > 0){
            game.spawnBullet(x, y + 18, 3);
            bullet3Count--;
        }
    }
    //-------------------------------------------------------
    private void fireBullet4(){
        if(bullet4Count > 0){
            game.spawnBullet(x + 25, y + 9, 4);
            bullet4Count--;
            return;
        }
        fireBullet2();
    }
    //-------------------------------------------------------
}
