// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: draws an image
// mirrored or turned through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    // Each manipulation is the Sprite transform that does it.
    public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
    public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;
    public static final int ROTATE_180 = Sprite.TRANS_ROT180;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Anchor 0 means top left.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation, x, y, anchor);
    }
}
