import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * getTransform produces the codes that drawSprite takes, 0 to 3. A code must be passed in with its
 * matching sprite index.
 */
public class SpriteCanvas extends FullCanvas {

    public Graphics graphics;
    public DirectGraphics directGraphics = null;
    public Image[] images;
    public int width;
    public int height;
    public int[] palette = new int[256];

    public SpriteCanvas(int width, int height) {
        // Sprite indexes passed to drawSprite must lie in 0 to 255.
        images = new Image[256];

        this.width = width;
        this.height = height;
    }

    // Returns the transform code understood by drawSprite
    public short getTransform(
            int palette, boolean dropShadow, int rotation, boolean flipV, boolean flipH, int tile) {
        // Only flipV and flipH decide the code. Both give 2, flipH alone gives 1, flipV alone
        // gives 3, and neither gives 0. The int arguments and dropShadow are ignored.
        short transform = 0;
        if (flipV && flipH) {
            transform = 2;
        } else if (!flipV && flipH) {
            transform = 1;
        } else if (flipV && !flipH) {
            transform = 3;
        } else {
            transform = 0;
        }
        return transform;
    }

    public void paint(Graphics graphics) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
    }

    public void onPointerDrag(int x, int y) {
    }

    public void onPointerMove(int x, int y) {
    }

    /**
     * x wraps i into the source width and y steps down by whole rows. For example, width 100, i
     * 230, row 2 and height 16 crop from (30, 32). A failed crop returns null.
     */
    public Image cropImage(Image image, int i, int width, int height, int row) {
        Image newImage = null;
        int x = i % image.getWidth();
        int y = row * height;
        try {
            newImage = Image.createImage(image, x, y, width, height, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newImage;
    }

    public void setPaletteColor(int index, int color) {
        palette[index] = color;
    }

    public void drawSprite(short transform, short x, short y, int index) {
        // Codes 1 to 3 draw through directGraphics, which starts null and must be set first. Any
        // other code draws unchanged through graphics.
        if (transform == 1) {
            this.directGraphics.drawImage(images[index], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
        } else if (transform == 2) {
            this.directGraphics.drawImage(images[index], x, y, 0, DirectGraphics.ROTATE_180);
        } else if (transform == 3) {
            this.directGraphics.drawImage(images[index], x, y, 0, DirectGraphics.FLIP_VERTICAL);
        } else {
            this.graphics.drawImage(images[index], x, y, 0);
        }
    }
}
