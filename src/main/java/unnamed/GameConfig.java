/*
 * Holds global settings: the key mapper behind mapKey and a fixed 176 by 208 screen size, both set
 * once in the static initializer.
 */
package unnamed;

public final class GameConfig {
    public static KeyMapper keyMapper;
    public static int screenWidth;
    public static int screenHeight;

    static {
        keyMapper = new DefaultKeyMapper();
        screenWidth = 176;
        screenHeight = 208;
    }

    public static final char mapKey(int keyCode) {
        return keyMapper.mapKey(keyCode);
    }
}
