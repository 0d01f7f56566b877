/*
 * Collects key input into a ring buffer of (mode, char) events, and can also build text in a
 * StringBuffer by cycling through per-key character sets. pressKey queues mode 0 events and
 * releaseKey queues mode 1 events. Digit keys become the digits themselves, and other keys go
 * through GameConfig.mapKey. next pops the oldest event into lastMode and lastChar. setKeyTable
 * parses the character sets and resets the buffer. The methods that touch the buffer are
 * synchronized, so key callbacks and a reader thread can share it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class TextInput {
    public byte lastMode;
    public char lastChar;
    public boolean enabled;
    public boolean charEnabled;
    public boolean hasPending;
    public StringBuffer text;

    /**
     * Ten entries, one per digit key 0-9. An empty array means that key adds nothing in cycleKey.
     */
    private char[][] keyChars;
    /**
     * An empty buffer has readPos equal to writePos with hasPending false. After 60 writes without
     * a read, writePos comes back to readPos while hasPending stays true.
     */
    private short readPos;
    private short writePos;
    private byte[] pendingModes;
    private char[] pendingChars;

    private boolean waitingRepeat;
    private int charIndex;
    private long lastKeyTime;

    public TextInput(String tokenString) {
        this.enabled = true;
        this.charEnabled = true;
        this.hasPending = false;
        this.waitingRepeat = false;
        this.charIndex = 0;
        this.setKeyTable(tokenString);
    }

    public final void setKeyTable(String tokenString) {
        char[][] tokenTable = new char[10][];
        // Fields separated by '^' map to keys 0-9 in order, and an empty field gives that key no
        // characters. At least ten fields are needed, and any extra fields are ignored. Example:
        // "0^.,^abc" gives key 1 the characters '.' and ','.
        String[] tokenList = GameUtils.split(tokenString, '^');

        String token;
        for (int i = 0; i < tokenTable.length; ++i) {
            if ((token = tokenList[i]) != null) {
                tokenTable[i] = new char[token.length()];

                for (int j = 0; j < token.length(); ++j) {
                    tokenTable[i][j] = token.charAt(j);
                }
            } else {
                tokenTable[i] = new char[0];
            }
        }

        this.init(tokenTable, 60);
        this.waitingRepeat = false;
        this.charIndex = 0;
        // text is null after this, so it must be assigned before cycleKey or deleteChar runs.
        this.text = null;
    }

    public final synchronized void clear() {
        // Discards unread events by moving the read position up to the write position.
        this.readPos = this.writePos;
        this.hasPending = false;
    }

    private void init(char[][] tokenTable, int buffersize) {
        this.keyChars = tokenTable;
        this.readPos = this.writePos = 0;
        this.pendingModes = new byte[buffersize];
        this.pendingChars = new char[buffersize];
        this.hasPending = false;
    }

    public final synchronized char next() {
        if (!this.hasPending) {
            // 8 signals an empty buffer, the same value mapKey returns for unmapped keys. lastMode
            // and lastChar keep the previous event.
            return 8;
        } else {
            this.lastMode = this.pendingModes[this.readPos];
            this.lastChar = this.pendingChars[this.readPos];
            this.advance();
            return this.lastChar;
        }
    }

    public final synchronized void pressKey(int keyCode) {
        if (this.enabled) {
            if (this.waitingRepeat) {
                this.handleKey((byte) 0, keyCode);
            } else {
                int digitIndex;
                char mappedChar;
                // Digit keys queue their own digit; other keys queue mapKey's value unless it is
                // 8.
                if ((digitIndex = this.digitValue(keyCode)) != -1) {
                    this.enqueue((byte) 0, "0123456789".charAt(digitIndex));
                } else if ((mappedChar = GameConfig.mapKey(keyCode)) != 8) {
                    this.enqueue((byte) 0, mappedChar);
                }
            }
        }
    }

    public final synchronized char releaseKey(int keyCode) {
        // Returns 0 and queues nothing when charEnabled is false, when waitingRepeat is set, or
        // when the key maps to nothing. Otherwise it returns the char it queued.
        if (!this.charEnabled || this.waitingRepeat) {
            return 0;
        } else {
            int digitIndex;
            char mappedChar;
            if ((digitIndex = this.digitValue(keyCode)) != -1) {
                mappedChar = "0123456789".charAt(digitIndex);
                this.enqueue((byte) 1, mappedChar);
                return mappedChar;
            } else if ((mappedChar = GameConfig.mapKey(keyCode)) != 8) {
                this.enqueue((byte) 1, mappedChar);
                return mappedChar;
            } else {
                return 0;
            }
        }
    }

    /**
     * Digit keys edit text through cycleKey; other mapped keys are queued as mode 0 events.
     */
    private synchronized void handleKey(byte mode, int keyCode) {
        int digitIndex;
        char mappedChar;
        if ((digitIndex = this.digitValue(keyCode)) != -1) {
            this.cycleKey(digitIndex);
        } else if ((mappedChar = GameConfig.mapKey(keyCode)) != '\b') {
            this.enqueue((byte) 0, mappedChar);
        }

    }

    private int digitValue(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            default:
                return -1;
        }
    }

    private void cycleKey(int digitIndex) {
        long now = System.currentTimeMillis();
        // A digit with no characters changes neither text nor lastKeyTime.
        if (digitIndex >= 0 && digitIndex < this.keyChars.length) {
            if (this.keyChars[digitIndex].length > 0) {
                // same key again within a second cycles through its characters
                if (digitIndex != this.lastChar || this.lastKeyTime
                        + 1000L <= now) {
                    this.charIndex = 0;
                } else {
                    // Removes the character from the previous tap before its successor is
                    // appended, so repeated taps replace one character.
                    this.deleteChar();
                    this.charIndex = (this.charIndex + 1)
                            % this.keyChars[digitIndex].length;
                }

                this.text.append(this.keyChars[digitIndex][this.charIndex]);
                this.lastKeyTime = now;
            }

        }
    }

    public final void deleteChar() {
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }

    }

    private void enqueue(byte mode, char value) {
        this.pendingModes[this.writePos] = mode;
        this.pendingChars[this.writePos] = value;
        // Wraps to 0 at the end of the buffer, with no check against readPos.
        ++this.writePos;
        if (this.writePos == this.pendingChars.length) {
            this.writePos = 0;
        }

        this.hasPending = true;
    }

    private void advance() {
        ++this.readPos;
        if (this.readPos == this.pendingChars.length) {
            this.readPos = 0;
        }

        // The buffer is empty once the read position catches up with the write position.
        this.hasPending = this.readPos != this.writePos;
    }
}
