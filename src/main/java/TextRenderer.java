/*
 * Draws text from bitmap font strips. For each glyph it clips to one cell and shifts the whole
 * strip image so that glyph lands in the cell. loadImages must run first to set the spacing
 * metrics and load the three strips. drawText uses the charWidths and charOffsets tables for a
 * variable-width font taken from a caller-supplied image, with measureText giving the width for
 * centering. drawSmallText uses fixed 6-pixel cells from helpImage, and both methods reset the
 * clip to 240 by 320 when done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

    static int spaceWidth;
    static int lineHeight;
    static int letterSpacing;
    public static Image helpImage;
    public static Image menuImage;
    public static Image fontImage;
    /**
     * Width in pixels of each glyph, indexed like charOffsets: 0 to 25 for A to Z, 26 to 35 for
     * digits, and 36 onward for the symbols drawText handles.
     */
    static final int[] charWidths = {6, 6, 6, 6, 6, 6, 6, 6, 5, 3, 5, 5, 7, 5, 6, 6,
        6, 6, 6, 5, 6, 6, 7, 7, 7, 7, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };
    /**
     * Horizontal position of each glyph within the strip; drawText subtracts it from x so the
     * glyph falls inside the clip. The values restart at index 26 because digits are read from a
     * different row of the image.
     */
    static final int[] charOffsets = {0, 6, 12, 18, 24, 30, 36, 42, 48, 53, 56, 61, 66, 73, 78, 84,
        90, 96, 102, 108, 113, 119, 125, 132, 139, 146, 0, 5, 6, 11, 16, 21, 26, 31, 36, 41,
        84, 78, 72, 66, 60, 54, 48
    };


    //-------------------------------------------------------
    static void loadImages() {
        spaceWidth = 6;
        lineHeight = 7;
        letterSpacing = 1;
        try {
            // A failed load only prints a message and leaves the images null.
            fontImage = Image.createImage("/text/txt5.png");
            menuImage = Image.createImage("/text/whiteMenu.png");
            helpImage = Image.createImage("/text/whiteHelp.png");
        } catch (Exception exception) {
            System.out.println("Exception while loading font images...");
        }
    }
    //-------------------------------------------------------

    static void drawText(Graphics g, String s, int x, int y, int anchor, int i, Image img) {
        // An anchor of 20 (Graphics.TOP | Graphics.LEFT) makes drawText centre the string on x by
        // moving left half its measured width; the same anchor is then passed to each drawImage.
        if (anchor == 20) {
            x -= measureText(s) / 2;
        }
        int spW = spaceWidth;
        int lnH = lineHeight;
        // Upper-casing lets lower-case letters share the capital glyphs.
        s = s.toUpperCase();
        for (int k = 0; k < s.length(); k++) {
            char c;
            // Parameter i is the vertical offset into img for letters and symbols, choosing which
            // row they are taken from.
            if ((c = s.charAt(k)) >= 'A' && c <= 'Z') {
                int j = c - 'A';
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if (c >= '0' && c <= '9') {
                // c - 22 maps '0' (48) to index 26 and '9' to 35. Digits always read the row 8
                // pixels down and add letterSpacing themselves before continue. Setting i to 0
                // makes any later letter or symbol read the top row.
                int j = c - 22;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - 8, anchor);
                x += charWidths[j] + letterSpacing;
                i = 0;
                continue;
            } else if (c == '%') {
                int j = 36;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if (c == '.') {
                int j = 38;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if (c == '+') {
                int j = 39;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if (c == '-') {
                int j = 40;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if (c == '?') {
                int j = 41;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if (c == '!') {
                int j = 42;
                g.setClip(x,y ,charWidths[j],lnH);
                g.drawImage( img, x - charOffsets[j], y - i, anchor);
                x += charWidths[j];
            } else if( s.indexOf(c) != -1) {
                x += spW;
            }
            // Added after each letter, symbol and gap; digits skip this line through continue.
            x += letterSpacing;
        }
        // Clears the last glyph's clip by resetting it to the full 240 by 320 area.
        g.setClip(0, 0, 240, 320);
    }
    //-------------------------------------------------------

    private static int measureText(String s) {
        int x = 0;
        // Letters count at their table width, and every other character, digits included, counts
        // at spaceWidth. One letterSpacing is added between each pair. Example: "AB" is 6 + 6 + 1
        // = 13, and an empty string measures -1.
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            char c;
            if ((c = s.charAt(i)) >= 'A' && c <= 'Z') {
                int j = c - 'A';
                x += charWidths[j];
            } else {
                x += spaceWidth;
            }
        }
        x += (s.length() - 1) * letterSpacing;
        return x;
    }
    //-------------------------------------------------------

    static void drawSmallText(Graphics g, String s, int x, int y, int anchor) {
        s = s.toUpperCase();
        // Cells are a fixed 6 pixels wide, so centring moves x left by 3 per character.
        if (anchor == 20) {
            x -= 3 * s.length();
        }
        for (int i = 0; i < s.length(); i++) {
            char c;
            // In helpImage, digits sit 5 pixels down, letters at the top and symbols 10 pixels
            // down. Within a row, cell n starts n * 6 pixels across, so 'C' draws the image
            // shifted 12 to the left.
            if ((c = s.charAt(i)) >= '0' && c <= '9') {
                g.setClip(x,y ,6,5);
                g.drawImage( helpImage, x - 6 * (c - '0'), y - 5, 0);
                x += 6;
            } else if (c >= 'A' && c <= 'Z') {
                g.setClip(x,y ,6,5);
                g.drawImage( helpImage, x - 6 * (c - 'A'), y, 0);
                x += 6;
            } else {
                switch (c) {
                    // Unlisted characters, space included, only advance x by 5 and draw nothing.
                    default:
                        x += 5;
                        break;
                    case '?':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 12, y - 10, 0);
                        x += 6;
                        continue;
                    case '@':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 24, y - 10, 0);
                        x += 6;
                        continue;
                    case '!':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 18, y - 10, 0);
                        x += 6;
                        continue;
                    case ',':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 6, y - 10, 0);
                        x += 6;
                        continue;
                    case '.':
                        g.setClip(x,y ,6,5);
                        // The full stop, like the apostrophe below, advances only 2 pixels,
                        // although its clip is still 6 wide.
                        g.drawImage( helpImage, x, y - 10, 0);
                        x += 2;
                        continue;
                    case '/':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 78, y - 10, 0);
                        x += 6;
                        continue;
                    case ':':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 66, y - 10, 0);
                        x += 6;
                        continue;
                    case ';':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 72, y - 10, 0);
                        x += 6;
                        continue;
                    case '(':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 53, y - 10, 0);
                        x += 6;
                        continue;
                    case ')':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 58, y - 10, 0);
                        x += 6;
                        continue;
                    case '{':
                        // Both braces use an 8-pixel clip and the same column: '{' comes from the
                        // symbol row and '}' from the digit row.
                        g.setClip(x,y ,8,5);
                        g.drawImage( helpImage, x - 149, y - 10, 0);
                        x += 6;
                        continue;
                    case '}':
                        g.setClip(x,y ,8,5);
                        g.drawImage( helpImage, x - 149, y - 5, 0);
                        x += 6;
                        continue;
                    case '#':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 96, y - 10, 0);
                        x += 6;
                        continue;
                    case '$':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 132, y - 10, 0);
                        x += 6;
                        continue;
                    case '%':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 84, y - 10, 0);
                        x += 6;
                        continue;
                    case '<':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 108, y - 10, 0);
                        x += 6;
                        continue;
                    case '=':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 114, y - 10, 0);
                        x += 6;
                        continue;
                    case '>':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 120, y - 10, 0);
                        x += 6;
                        continue;
                    case '*':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 90, y - 10, 0);
                        x += 6;
                        continue;
                    case '_':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 42, y - 10, 0);
                        x += 6;
                        continue;
                    case '\'':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 36, y - 10, 0);
                        x += 2;
                        continue;
                    case '-':
                        g.setClip(x,y ,6,5);
                        // Draws the same cell as '_'.
                        g.drawImage( helpImage, x - 42, y - 10, 0);
                        x += 6;
                        continue;
                    case '+':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 102, y - 10, 0);
                        x += 6;
                        continue;
                    case '&':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 138, y - 10, 0);
                        x += 6;
                        continue;
                    case '|':
                        g.setClip(x,y ,6,5);
                        g.drawImage( helpImage, x - 144, y - 10, 0);
                        x += 6;
                        continue;
                }
            }
        }
        g.setClip(0, 0, 240, 320);
    }
    //-------------------------------------------------------
}
