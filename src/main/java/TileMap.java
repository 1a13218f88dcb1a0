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
            dataInputStream.readFully(TileMap.tiles);
            dataInputStream.close();
        }
        catch (Exception ex) {
            throw new RuntimeException("Cannot find map " + ex + " " + string);
        }
    }

    public void setScroll(int maxScrollX, int maxScrollY) {
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        else if (maxScrollX > TileMap.maxScrollX) {
            maxScrollX = TileMap.maxScrollX;
        }
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
        else if (maxScrollY > TileMap.maxScrollY) {
            maxScrollY = TileMap.maxScrollY;
        }
        TileMap.scrollX = maxScrollX;
        TileMap.scrollY = maxScrollY;
    }

    public void setViewOrigin(final int viewX, final int viewY) {
        TileMap.viewX = viewX;
        TileMap.viewY = viewY;
    }

    public void setViewTiles(final int viewTilesW, final int viewTilesH) {
        TileMap.viewTilesW = viewTilesW;
        TileMap.viewTilesH = viewTilesH;
        maxScrollX = (TileMap.mapWidth - viewTilesW) * 16 - 1;
        maxScrollY = (TileMap.mapHeight - viewTilesH) * 16 - 1;
        MFMain.spareX = maxScrollX;
        MFMain.spareY = maxScrollY;
    }

    public void drawMap(final Graphics graphics) {
        if ((MFMain.levelInPage & 0x1) == 0x0) {
            this.drawTilesPrimary(graphics);
        }
        else {
            this.drawTilesSecondary(graphics);
        }
    }

    public void drawTilesPrimary(final Graphics graphics) {
        graphics.translate(GameUtil.offsetX - graphics.getTranslateX(), GameUtil.offsetY - graphics.getTranslateY());
        int n = -(TileMap.scrollX & 0xF) + TileMap.viewX;
        int n2 = -(TileMap.scrollY & 0xF) + TileMap.viewY;
        int n3 = (TileMap.scrollY >> 4) * TileMap.mapWidth + (TileMap.scrollX >> 4);
        graphics.setClip(TileMap.viewX, TileMap.viewY, TileMap.viewTilesW * 16, TileMap.viewTilesH * 16);
        final int n4 = -((TileMap.viewTilesW + 1) * 16);
        for (int n6 = TileMap.viewTilesH + 1; n6 > 0; --n6) {
            for (int n7 = TileMap.viewTilesW + 1; n7 > 0; --n7) {
                byte b;
                if ((b = TileMap.tiles[n3++]) == 1) {
                    b = (byte)(TileMap.animFrame >> 1);
                }
                this.drawTile(this.tilesetImage, graphics, n, n2, b << 4, 0, 16, 16);
                n += 16;
            }
            n3 += TileMap.mapWidth - (TileMap.viewTilesW + 1);
            n += n4;
            n2 += 16;
        }
        graphics.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        ++TileMap.animFrame;
        if (TileMap.animFrame > 7) {
            TileMap.animFrame = 2;
        }
    }

    public void drawTilesSecondary(final Graphics graphics) {
        graphics.translate(GameUtil.offsetX - graphics.getTranslateX(), GameUtil.offsetY - graphics.getTranslateY());
        int n = -(TileMap.scrollX & 0xF) + TileMap.viewX;
        int n2 = -(TileMap.scrollY & 0xF) + TileMap.viewY;
        int n3 = (TileMap.scrollY >> 4) * TileMap.mapWidth + (TileMap.scrollX >> 4);
        graphics.setClip(TileMap.viewX, TileMap.viewY, TileMap.viewTilesW * 16, TileMap.viewTilesH * 16);
        final int n4 = -((TileMap.viewTilesW + 1) * 16);
        for (int n6 = TileMap.viewTilesH + 1; n6 > 0; --n6) {
            for (int n7 = TileMap.viewTilesW + 1; n7 > 0; --n7) {
                byte b;
                if ((b = TileMap.tiles[n3++]) == 1) {
                    b = (byte)(TileMap.animFrame >> 1);
                }
                this.drawTile(this.tilesetImage2, graphics, n, n2, b << 4, 0, 16, 16);
                n += 16;
            }
            n3 += TileMap.mapWidth - (TileMap.viewTilesW + 1);
            n += n4;
            n2 += 16;
        }
        graphics.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        ++TileMap.animFrame;
        if (TileMap.animFrame > 7) {
            TileMap.animFrame = 2;
        }
    }

    public void drawTile(final Image image, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = n5;
        int n8 = n6;
        int n9 = n;
        int n10 = n2;
        final int n11 = 224;
        final int n12 = 304;
        final int n13 = 16;
        final int n14 = 16;
        if (n + n5 >= n11) {
            n7 = n11 - n;
        }
        if (n2 + n6 >= n12) {
            n8 = n12 - n2;
        }
        if (n < n13) {
            n7 = n5 - n13 + n;
            n9 = n13;
        }
        if (n2 < n14) {
            n8 = n6 - n14 + n2;
            n10 = n14;
        }
        graphics.setClip(n9, n10, n7, n8);
        graphics.drawImage(image, n - n3, n2 - n4, 20);
    }
}
