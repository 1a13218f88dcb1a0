import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameUtil {
    public static final String[] infoStrings;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static volatile int phase;
    public static final byte[] encodedBlob1;
    public static final byte[] encodedBlob2;
    public static final byte[] encodedBlob3;
    public static final byte[] encodedBlob4;
    public static final byte[] encodedBlob5;
    public static int speed;
    public static int mode;

    static {
        infoStrings = new String[] { "发行", "星河工作室荣誉出品", "客服电话", "12300000000", "客服邮箱", "service@studio.example", "", "在限定时间内收集所", "有红心,用方向键或者", "2,4,6,8移动球,左软键", "按0键暂停游戏.在暂停", "游戏界面查看本关地图", "", "", "", "设置菜单中用左右方向", "键更改设置. ", "主菜单中用左右方向键", "选择其他关.", "左软键确定", "右软键返回" };
        GameUtil.phase = 0;
        encodedBlob1 = new byte[] { 2, 74, 58, 64, 4, 0, 23, 32, -126, -76, 49, 67, 52, 57, 68, -111, -95, 90, 17, -95, 90, 0, 0 };
        encodedBlob2 = new byte[] { 2, 74, 58, 64, 4, 0, 9, 32, -126, 48, 48, -112, 0 };
        encodedBlob3 = new byte[] { 2, 74, 58, 64, 4, 0, 27, 36, -125, -112, 57, 3, -112, 73, 58, 20, -95, 84, 19, 98, 14, 48, -69, 0, 0 };
        encodedBlob4 = new byte[] { 2, 74, 58, 64, 4, 0, 25, 32, -126, -80, 39, 2, -80, 39, 2, -80, 53, 3, -112, 48, -60, -109, -128, 0 };
        encodedBlob5 = new byte[] { 2, 74, 58, 64, 4, 0, 107, 36, -125, 81, 56, -60, -109, 34, 13, 68, -28, 82, 77, 4, 16, 86, 4, 32, 86, -92, 32, 86, 36, -30, 85, -124, -48, -125, -123, 32, -60, -109, -119, 88, 16, -127, 116, -107, 41, 6, 18, -87, 8, 18, -95, 8, 16, -95, 40, -96, -29, 72, 64, -47, 72, 48, -44, 8, 64, -45, 18, 97, -92, 32, 105, 6, 16, 93, 5, 90, 66, 4, -48, 0 };
        GameUtil.speed = 100;
        GameUtil.mode = 1;
    }

    public static Image loadImage(final String s) {
        final String string = "/" + s;
        Image image;
        try {
            image = Image.createImage(string);
        }
        catch (IOException ex) {
            throw new RuntimeException("No File " + ex + " " + string);
        }
        return image;
    }

    public static void setupScreen(final Canvas canvas) {
        GameUtil.screenWidth = canvas.getWidth();
        GameUtil.screenHeight = canvas.getHeight();
        GameUtil.halfWidth = GameUtil.screenWidth >> 1;
        GameUtil.halfHeight = GameUtil.screenHeight >> 1;
        GameUtil.offsetX = GameUtil.screenWidth - 240 >> 1;
        GameUtil.offsetY = GameUtil.screenHeight - 320 >> 1;
        System.out.println(String.valueOf("disp_xoff = " + GameUtil.offsetX) + " disp_yoff " + GameUtil.offsetY);
    }

    public static void initData(final int n, final byte[] array) {
    }

    public static void reset() {
    }

    public static void settleMemory() {
        for (int i = 2; i > 0; --i) {
            System.gc();
            for (long currentTimeMillis = System.currentTimeMillis(); System.currentTimeMillis() - currentTimeMillis < 100L; Thread.yield()) {}
        }
    }
}
