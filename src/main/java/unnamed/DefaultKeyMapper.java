/*
 * Maps the negative key codes -1 through -8 to small game key values and every other code to 8,
 * which TextInput treats as no mapped key.
 */
package unnamed;

public final class DefaultKeyMapper extends KeyMapper {
    public final char mapKey(int keyCode) {
        switch (keyCode) {
            case -8:
                return 9;
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 2;
            case -4:
                return 4;
            case -3:
                return 3;
            case -2:
                return 6;
            case -1:
                return 5;
            default:
                return 8;
        }
    }
}
