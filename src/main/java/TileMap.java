/*
 * Keeps one tile map in static state and draws its visible window. loadMap fills the tiles from a
 * resource, setViewTiles then derives scroll limits from the map size, and setScroll clamps to
 * those limits, so this order matters. drawMap picks one of two 16-pixel tilesets by level parity.
 * It draws a window one tile wider and taller than the view and advances a shared animation
 * counter on each draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public static byte[] tiles;
    public static int scrollX;
    public static int scrollY;
    public static int maxScrollX;
    public static int maxScrollY;
    public static int viewX;
    public static int viewY;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewTilesW;
    public static int viewTilesH;
    public static byte animFrame;
    public static MFMain game;
    private Image tilesetImage;
    private Image tilesetImage2;

    public TileMap(final MFMain obj) {
        game = obj;
        // Fixed buffer, laid out row by row with mapWidth as the stride.
        tiles = new byte[1600];
        animFrame = 2;
        tilesetImage = GameUtil.loadImage("bblevel1.png");
        tilesetImage2 = GameUtil.loadImage("bblevel2.png");
        GameUtil.settleMemory();
    }

    public void loadMap(final String s) {
        final String string = "/" + s;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(string));
            TileMap.mapWidth = dataInputStream.readUnsignedByte();
            TileMap.mapHeight = dataInputStream.readUnsignedByte();
            System.out.println("loadMap map width = " + TileMap.mapWidth + " map_height " + TileMap.mapHeight);
            // readFully needs at least 1600 bytes after the two size bytes; a shorter resource
            // throws, which is rethrown as a RuntimeException.
            dataInputStream.readFully(TileMap.tiles);
            dataInputStream.close();
        }
        catch (Exception ex) {
            throw new RuntimeException("Cannot find map " + ex + " " + string);
        }
    }

    public void setScroll(int scrollX, int scrollY) {
        if (scrollX < 0) {
            scrollX = 0;
        }
        else if (scrollX > TileMap.maxScrollX) {
            scrollX = TileMap.maxScrollX;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        else if (scrollY > TileMap.maxScrollY) {
            scrollY = TileMap.maxScrollY;
        }
        TileMap.scrollX = scrollX;
        TileMap.scrollY = scrollY;
    }

    public void setViewOrigin(final int viewX, final int viewY) {
        TileMap.viewX = viewX;
        TileMap.viewY = viewY;
    }

    public void setViewTiles(final int viewTilesW, final int viewTilesH) {
        TileMap.viewTilesW = viewTilesW;
        TileMap.viewTilesH = viewTilesH;
        // The -1 keeps the extra partial column inside the map. With mapWidth 40 and 13 view
        // tiles, maxScrollX is 431, whose first column 26 plus 14 drawn columns ends at column 39.
        maxScrollX = (TileMap.mapWidth - viewTilesW) * 16 - 1;
        maxScrollY = (TileMap.mapHeight - viewTilesH) * 16 - 1;
        MFMain.maxScrollX = maxScrollX;
        MFMain.maxScrollY = maxScrollY;
    }

    public void drawMap(final Graphics graphics) {
        // An even levelInPage uses the first tileset and an odd one uses the second.
        if ((MFMain.levelInPage & 0x1) == 0x0) {
            this.drawTilesPrimary(graphics);
        }
        else {
            this.drawTilesSecondary(graphics);
        }
    }

    public void drawTilesPrimary(final Graphics graphics) {
        // translate is relative, so subtracting the current translation sets the origin exactly to
        // the centred play area.
        graphics.translate(GameUtil.offsetX - graphics.getTranslateX(), GameUtil.offsetY - graphics.getTranslateY());
        // The first tile starts left of the view by the sub-tile scroll. For example, scrollX 37
        // starts at map column 2, drawn 5 pixels left of viewX.
        int x = -(TileMap.scrollX & 0xF) + TileMap.viewX;
        int y = -(TileMap.scrollY & 0xF) + TileMap.viewY;
        int tileIndex = (TileMap.scrollY >> 4) * TileMap.mapWidth + (TileMap.scrollX >> 4);
        graphics.setClip(TileMap.viewX, TileMap.viewY, TileMap.viewTilesW * 16, TileMap.viewTilesH * 16);
        final int rowRewind = -((TileMap.viewTilesW + 1) * 16);
        for (int rowsLeft = TileMap.viewTilesH + 1; rowsLeft > 0; --rowsLeft) {
            for (int colsLeft = TileMap.viewTilesW + 1; colsLeft > 0; --colsLeft) {
                byte b;
                if ((b = TileMap.tiles[tileIndex++]) == 1) {
                    // Tile value 1 is animated. animFrame runs 2 to 7, so strip tiles 1, 1, 2, 2,
                    // 3, 3 are shown in turn.
                    b = (byte)(TileMap.animFrame >> 1);
                }
                this.drawTile(this.tilesetImage, graphics, x, y, b << 4, 0, 16, 16);
                x += 16;
            }
            // Skips the map columns outside the window to reach the start of the next row.
            tileIndex += TileMap.mapWidth - (TileMap.viewTilesW + 1);
            x += rowRewind;
            y += 16;
        }
        // Restores the full play-area clip for the drawing that follows.
        graphics.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        // The counter advances once per map draw, not once per tile.
        ++TileMap.animFrame;
        if (TileMap.animFrame > 7) {
            TileMap.animFrame = 2;
        }
    }

    /**
     * Same walk as drawTilesPrimary, drawn from the second tileset.
     */
    public void drawTilesSecondary(final Graphics graphics) {
        graphics.translate(GameUtil.offsetX - graphics.getTranslateX(), GameUtil.offsetY - graphics.getTranslateY());
        int x = -(TileMap.scrollX & 0xF) + TileMap.viewX;
        int y = -(TileMap.scrollY & 0xF) + TileMap.viewY;
        int tileIndex = (TileMap.scrollY >> 4) * TileMap.mapWidth + (TileMap.scrollX >> 4);
        graphics.setClip(TileMap.viewX, TileMap.viewY, TileMap.viewTilesW * 16, TileMap.viewTilesH * 16);
        final int rowRewind = -((TileMap.viewTilesW + 1) * 16);
        for (int rowsLeft = TileMap.viewTilesH + 1; rowsLeft > 0; --rowsLeft) {
            for (int colsLeft = TileMap.viewTilesW + 1; colsLeft > 0; --colsLeft) {
                byte b;
                if ((b = TileMap.tiles[tileIndex++]) == 1) {
                    b = (byte)(TileMap.animFrame >> 1);
                }
                this.drawTile(this.tilesetImage2, graphics, x, y, b << 4, 0, 16, 16);
                x += 16;
            }
            tileIndex += TileMap.mapWidth - (TileMap.viewTilesW + 1);
            x += rowRewind;
            y += 16;
        }
        graphics.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        ++TileMap.animFrame;
        if (TileMap.animFrame > 7) {
            TileMap.animFrame = 2;
        }
    }

    /**
     * Clips each tile to a fixed frame 16 pixels inside the 240x320 area, replacing any clip the
     * caller set. A tile at x 10 gets clipX 16 and width 10, showing only its right 10 pixels.
     */
    public void drawTile(final Image image, final Graphics graphics, final int x, final int y, final int imageX, final int imageY, final int width, final int height) {
        int clipWidth = width;
        int clipHeight = height;
        int clipX = x;
        int clipY = y;
        final int right = 224;
        final int bottom = 304;
        final int left = 16;
        final int top = 16;
        if (x + width >= right) {
            clipWidth = right - x;
        }
        if (y + height >= bottom) {
            clipHeight = bottom - y;
        }
        if (x < left) {
            clipWidth = width - left + x;
            clipX = left;
        }
        if (y < top) {
            clipHeight = height - top + y;
            clipY = top;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The whole strip is drawn shifted left by imageX, so only the chosen 16-pixel tile falls
        // inside the clip.
        graphics.drawImage(image, x - imageX, y - imageY, 20);
    }
}
