import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine, a font, the image set or the menu scene, as the constructor that GameCanvas.initGame
 * calls chooses: J((byte) 0), J((char) 0), J() or J((short) 0).
 */
public class J {
    // Resource read by the image set: int count, then each image as GameCanvas.readImage reads it
    public static String Z = "/img.bin";

    // Engine: a menu is wanted, which menu, quit, and the scene is held until I(...) has run
    public boolean I_2;
    public int abs;
    public boolean J;
    public boolean gc;

    // What the engine and the scene draw with, and the screen size; the scene's engine
    private J engine;
    private J largeFont;
    private J smallFont;
    private J images;
    private int width;
    private int height;

    // Engine: menu titles and items read by max(), and the player's top-left corner
    private String[] titles;
    private String[][] items;
    private int playerX;
    private int playerY;

    // Scene: the menu shown, the item under the pointer, and the chosen item or -1
    private int menu;
    private int pointer;
    private int choice = -1;

    // Font: the sheet, its cell size and the characters in sheet order
    private Image sheet;
    private int cellWidth;
    private int cellHeight;
    private String chars;

    // Image set: image 0 is the player, image 1 the menu pointer
    private Image[] list;

    public J() {
    }

    public J(byte role) {
        // Presses reach no scene until I(...) has set the engine up.
        gc = true;
    }

    public J(char role) {
    }

    public J(short role) {
    }

    // Font: the sheet image, then cell width, cell height and the characters from the data file
    public void I(String imagePath, String dataPath) {
        DataInputStream dis = null;
        try {
            sheet = Image.createImage(imagePath);
            dis = GameCanvas.openStream(dataPath);
            cellWidth = dis.readInt();
            cellHeight = dis.readInt();
            chars = dis.readUTF();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.closeStream(dis);
    }

    // Image set
    public void I(String path) {
        DataInputStream dis = GameCanvas.openStream(path);
        try {
            list = new Image[dis.readInt()];
            for (int i = 0; i < list.length; ++i) {
                list[i] = GameCanvas.readImage(dis);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.closeStream(dis);
    }

    // Engine: menu count, then each menu's title, item count and items
    public void max() {
        DataInputStream dis = GameCanvas.openStream("/text.bin");
        try {
            titles = new String[dis.readInt()];
            items = new String[titles.length][];
            for (int i = 0; i < titles.length; ++i) {
                titles[i] = dis.readUTF();
                items[i] = new String[dis.readInt()];
                for (int j = 0; j < items[i].length; ++j) {
                    items[i][j] = dis.readUTF();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.closeStream(dis);
    }

    // Engine: puts the player in the middle and asks for the title menu
    public void I(J largeFont, J smallFont, J images, int width, int height) {
        // The engine draws only the player; the fonts are the scene's.
        this.images = images;
        this.width = width;
        this.height = height;
        playerX = (width - images.list[0].getWidth()) / 2;
        playerY = (height - images.list[0].getHeight()) / 2;
        gc = false;
        I_2 = true;
        abs = 0;
    }

    // Engine, each frame of play: held arrows move the player 4 pixels, kept on screen
    public void abs() {
        if (GameCanvas.isHeld(2)) {
            playerX -= 4;
        }
        if (GameCanvas.isHeld(8)) {
            playerX += 4;
        }
        if (GameCanvas.isHeld(4)) {
            playerY -= 4;
        }
        if (GameCanvas.isHeld(16)) {
            playerY += 4;
        }
        playerX = Math.max(0, Math.min(playerX, width - images.list[0].getWidth()));
        playerY = Math.max(0, Math.min(playerY, height - images.list[0].getHeight()));

        // The press edge, not the held state, so a tap shorter than a frame still pauses.
        if (0 != (GameCanvas.prevKeyBits[0] & 262144)) {
            J();
        }
    }

    // Engine: asks for the pause menu
    public void J() {
        I_2 = true;
        abs = 1;
    }

    // Engine
    public void J(Graphics g) {
        g.setColor(0x204020);
        g.fillRect(0, 0, width, height);
        g.drawImage(images.list[0], playerX, playerY, Graphics.TOP | Graphics.LEFT);
    }

    // Scene
    public void I(J engine, J largeFont, J smallFont, J images, int width, int height) {
        this.engine = engine;
        this.largeFont = largeFont;
        this.smallFont = smallFont;
        this.images = images;
        this.width = width;
        this.height = height;
    }

    // Scene: which of the engine's menus it shows
    public void I(int menu) {
        this.menu = menu;
    }

    // Scene: pointer on the first item, no choice made
    public void gc() {
        pointer = 0;
        choice = -1;
    }

    // Scene, when the canvas is hidden while a menu is up
    public void I() {
        I(engine.abs);
        gc();
    }

    // Scene, on the event thread for each press
    public void J(int mask) {
        if (0 != (mask & 4) && 0 < pointer) {
            --pointer;
        }
        if (0 != (mask & 16) && pointer < engine.items[menu].length - 1) {
            ++pointer;
        }
        if (0 != (mask & (32 | 262144))) {
            choice = pointer;
        }
    }

    // Scene, each frame the menu is up: any choice closes the menu, and the last item quits
    public void Z() {
        if (choice < 0) {
            return;
        }
        engine.I_2 = false;
        if (choice == engine.items[menu].length - 1) {
            engine.J = true;
        }
        // The choosing press must not reach play.
        GameCanvas.clearKeys();
    }

    // Scene: title centred in the large font, items below in the small font, pointer beside one
    public void I(Graphics g) {
        g.setColor(0x000060);
        g.fillRect(0, 0, width, height);
        String title = engine.titles[menu];
        largeFont.draw(g, title, (width - largeFont.cellWidth * title.length()) / 2, height / 4);

        Image arrow = images.list[1];
        int x = width / 3;
        int y = height / 2;
        for (int i = 0; i < engine.items[menu].length; ++i) {
            smallFont.draw(g, engine.items[menu][i], x, y);
            if (i == pointer) {
                g.drawImage(arrow, x - arrow.getWidth() - 4, y, Graphics.TOP | Graphics.LEFT);
            }
            y += smallFont.cellHeight * 2;
        }
    }

    // Font: one cell a character from x, y; a character not in the sheet leaves its cell empty
    private void draw(Graphics g, String text, int x, int y) {
        int columns = sheet.getWidth() / cellWidth;
        for (int i = 0; i < text.length(); ++i) {
            int index = chars.indexOf(text.charAt(i));
            if (0 <= index) {
                GameCanvas.drawClipped(g, sheet, x + i * cellWidth, y,
                        index % columns * cellWidth, index / columns * cellHeight,
                        cellWidth, cellHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
