/*
 * Shared screen geometry, resource loading and tune playback. playTune stops any earlier player
 * and turns packed ringtone bytes into a one-track MIDI file in memory. It does this through
 * decodeTune, which reads the data bit by bit with readBits and emits events with writeEvent.
 * playTune then plays the file and can block for the tune's length. The bit cursor and the current
 * player are static fields shared by these calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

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
    public static final byte[] lifeLostTune;
    public static final byte[] gameOverTune;
    public static final byte[] levelDoneTune;
    public static final byte[] themeTune;
    public static int soundVolume;
    public static int mode;
    // 曲调播放器, 最近一支曲调的MIDI文件, 解码时的位位置
    public static Player tunePlayer;
    public static byte[] tune;
    private static int bitPos;
    // 铃声各速度序号对应的每分钟四分音符拍数
    private static final int[] tempos = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900 };

    static {
        infoStrings = new String[] { "发行", "星河工作室荣誉出品", "客服电话", "12300000000", "客服邮箱", "service@studio.example", "", "在限定时间内收集所", "有红心,用方向键或者", "2,4,6,8移动球,左软键", "按0键暂停游戏.在暂停", "游戏界面查看本关地图", "", "", "", "设置菜单中用左右方向", "键更改设置. ", "主菜单中用左右方向键", "选择其他关.", "左软键确定", "右软键返回" };
        GameUtil.phase = 0;
        encodedBlob1 = new byte[] { 2, 74, 58, 64, 4, 0, 23, 32, -126, -76, 49, 67, 52, 57, 68, -111, -95, 90, 17, -95, 90, 0, 0 };
        lifeLostTune = new byte[] { 2, 74, 58, 64, 4, 0, 9, 32, -126, 48, 48, -112, 0 };
        gameOverTune = new byte[] { 2, 74, 58, 64, 4, 0, 27, 36, -125, -112, 57, 3, -112, 73, 58, 20, -95, 84, 19, 98, 14, 48, -69, 0, 0 };
        levelDoneTune = new byte[] { 2, 74, 58, 64, 4, 0, 25, 32, -126, -80, 39, 2, -80, 39, 2, -80, 53, 3, -112, 48, -60, -109, -128, 0 };
        themeTune = new byte[] { 2, 74, 58, 64, 4, 0, 107, 36, -125, 81, 56, -60, -109, 34, 13, 68, -28, 82, 77, 4, 16, 86, 4, 32, 86, -92, 32, 86, 36, -30, 85, -124, -48, -125, -123, 32, -60, -109, -119, 88, 16, -127, 116, -107, 41, 6, 18, -87, 8, 18, -95, 8, 16, -95, 40, -96, -29, 72, 64, -47, 72, 48, -44, 8, 64, -45, 18, 97, -92, 32, 105, 6, 16, 93, 5, 90, 66, 4, -48, 0 };
        GameUtil.soundVolume = 100;
        GameUtil.mode = 1;
    }

    public static Image loadImage(final String s) {
        // Paths are resolved from the resource root; a missing image becomes an unchecked
        // RuntimeException naming the path.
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
        // The offsets centre a 240x320 play area, because the subtraction binds before the shift.
        // A 240x400 screen gives offsetX 0 and offsetY 40; a smaller screen gives a negative
        // offset.
        GameUtil.offsetX = GameUtil.screenWidth - 240 >> 1;
        GameUtil.offsetY = GameUtil.screenHeight - 320 >> 1;
        System.out.println("disp_xoff = " + GameUtil.offsetX + " disp_yoff " + GameUtil.offsetY);
    }

    public static void playTune(final int waitToEnd, final byte[] ringtone) {
        // The previous player is closed before the volume check, so a volume of zero also silences
        // any tune already playing.
        stopTune();
        if (GameUtil.soundVolume == 0) {
            return;
        }
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        // length is the summed time of all notes and pauses in milliseconds, used for the blocking
        // wait below.
        final int length = decodeTune(ringtone, track);
        try {
            // 标准MIDI文件, 一条音轨, 每四分音符500格, 默认120拍/分: 一格一毫秒
            final ByteArrayOutputStream file = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(file);
            out.write("MThd".getBytes());
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(500);
            out.write("MTrk".getBytes());
            out.writeInt(track.size());
            out.write(track.toByteArray());
            GameUtil.tune = file.toByteArray();
            GameUtil.tunePlayer = Manager.createPlayer(new ByteArrayInputStream(GameUtil.tune), "audio/midi");
            GameUtil.tunePlayer.realize();
            GameUtil.tunePlayer.start();
            // With waitToEnd 1 the calling thread sleeps for the whole tune; an interrupt just
            // ends the wait early.
            if (waitToEnd == 1) {
                Thread.sleep(length);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
        catch (InterruptedException ex) {}
    }

    // 把诺基亚铃声数据解码为MIDI音轨事件, 返回曲长(毫秒)
    private static int decodeTune(final byte[] array, final ByteArrayOutputStream track) {
        // 跳过命令数, 铃声编程标志, 声音标志和歌曲类型, 再跳过标题
        GameUtil.bitPos = 26;
        final int titleLength = readBits(array, 4);
        // The title is skipped whole, at 8 bits per character after its 4-bit length.
        GameUtil.bitPos += titleLength * 8;
        // This is the tempo until a tempo instruction arrives; 63 is entry 8 of the table.
        int bpm = 63;
        int scale = 0;
        int length = 0;
        int rest = 0;
        // The outer count is patterns and the inner count is instructions per pattern; each
        // instruction starts with a 3-bit id.
        for (int i = readBits(array, 8); i > 0; --i) {
            // 样式头, 样式号和循环值
            readBits(array, 9);
            for (int j = readBits(array, 8); j > 0; --j) {
                final int id = readBits(array, 3);
                if (id == 1) {
                    final int note = readBits(array, 4);
                    // A whole note lasts 240000/bpm ms, and the 3-bit duration code halves it per
                    // step. At 63 bpm that is 3809, so code 2 gives 952 ms.
                    int ms = 240000 / bpm >> readBits(array, 3);
                    final int specifier = readBits(array, 2);
                    // Specifiers 1, 2 and 3 scale the time by 3/2, 7/4 and 2/3; 952 ms with
                    // specifier 1 becomes 1428.
                    if (specifier == 1) {
                        ms = ms * 3 / 2;
                    }
                    else if (specifier == 2) {
                        ms = ms * 7 / 4;
                    }
                    else if (specifier == 3) {
                        ms = ms * 2 / 3;
                    }
                    length += ms;
                    // rest gathers the time since the last sounded note, so note 0 (a pause) only
                    // lengthens the delta before the next note-on.
                    rest += ms;
                    // 音阶0的C为MIDI音符60
                    if (note != 0) {
                        // The note-on waits out the gathered silence, and the note-off follows
                        // after the note's own time. Note 3 in scale 1 gives key 59+12+3 = 74.
                        writeEvent(track, rest - ms, 0x90, 59 + scale * 12 + note, 100);
                        writeEvent(track, ms, 0x80, 59 + scale * 12 + note, 0);
                        rest = 0;
                    }
                }
                else if (id == 2) {
                    scale = readBits(array, 2);
                }
                else if (id == 3) {
                    // Ids 3 and 5 carry values that are read past without use.
                    readBits(array, 2);
                }
                else if (id == 4) {
                    // Five bits index exactly the 32 tempo entries, so every code is in range.
                    bpm = tempos[readBits(array, 5)];
                }
                else if (id == 5) {
                    readBits(array, 4);
                }
            }
        }
        // The meta event FF 2F 00 ends the track, with any trailing pause as its delta.
        writeEvent(track, rest, 0xFF, 0x2F, 0);
        return length;
    }

    private static int readBits(final byte[] array, final int n) {
        int value = 0;
        for (int i = 0; i < n; ++i, ++GameUtil.bitPos) {
            // Bits are read most significant first, advancing the shared bitPos; position 0 is the
            // top bit of array[0].
            value = (value << 1 | (array[GameUtil.bitPos >> 3] >> 7 - (GameUtil.bitPos & 0x7) & 0x1));
        }
        return value;
    }

    // 写入间隔时间(变长数)和一个三字节事件
    private static void writeEvent(final ByteArrayOutputStream track, final int delta, final int status, final int data1, final int data2) {
        // Writes delta as a MIDI variable-length number, with a continuation bit on each group
        // above the lowest when higher bits exist. For example, 300 gives 0x82 then 0x2C.
        for (int shift = 21; shift > 0; shift -= 7) {
            if (delta >> shift != 0) {
                track.write((delta >> shift & 0x7F) | 0x80);
            }
        }
        track.write(delta & 0x7F);
        track.write(status);
        track.write(data1);
        track.write(data2);
    }

    public static void stopTune() {
        // Nulling the field makes a second call do nothing.
        if (GameUtil.tunePlayer != null) {
            GameUtil.tunePlayer.close();
            GameUtil.tunePlayer = null;
        }
    }

    public static void settleMemory() {
        // Two rounds of garbage collection, each followed by a busy loop of about 100 ms that
        // keeps yielding the thread.
        for (int i = 2; i > 0; --i) {
            System.gc();
            for (long currentTimeMillis = System.currentTimeMillis(); System.currentTimeMillis() - currentTimeMillis < 100L; Thread.yield()) {}
        }
    }
}
