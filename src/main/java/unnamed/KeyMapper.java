package unnamed;

public class KeyMapper {
    public char mapKey(int keyCode) {
        switch (keyCode) {
            case -8:
                return '\t';
            case -7:
                return '\u0001';
            case -6:
                return '\u0000';
            case -5:
                return '\u0002';
            case -4:
                return '\u0004';
            case -3:
                return '\u0003';
            case -2:
                return '\u0006';
            case -1:
                return '\u0005';
            default:
                return '\b';
        }
    }
}
