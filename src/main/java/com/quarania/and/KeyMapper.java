/*
 * Converts Android key codes into the character and navigation codes the UI consumes;
 * TradeView.onKeyDown calls both methods for each key and treats the key as handled when either
 * result is nonzero.
 */
package com.quarania.and;

// Maps Android key codes to character representations
public class KeyMapper {

    // Maps D-pad keys to codes
    public static int mapDpadKey(int keyCode) {
        int result;
        // Android's D-pad up, down, left, right and center (19 to 23) map to 1, 6, 2, 5 and 8;
        // every other key gives 0.
        switch (keyCode) {
            case 19:
                result = 1;
                break;
            case 20:
                result = 6;
                break;
            case 21:
                result = 2;
                break;
            case 22:
                result = 5;
                break;
            case 23:
                result = 8;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    // Maps a key code and unicode character to the correct character code
    public static int mapKeyToChar(int keyCode, boolean shiftPressed, int unicodeChar) {
        int result;
        int uppercaseBase = 97;
        // A unicode digit (48 to 57) is returned unchanged whatever the key code; e.g. unicodeChar
        // 55 gives 55.
        if (unicodeChar < 48 || unicodeChar > 57) {
            // Key codes 29 to 54 are Android's A to Z keys and become letters by their offset from
            // 29.
            if (keyCode < 29 || keyCode > 54) {
                // Key codes 7 to 16 are Android's 0 to 9 keys; e.g. 9 gives 9 + 48 - 7 = 50, the
                // digit '2'.
                if (keyCode < 7 || keyCode > 16) {
                    // Star, pound, space and enter become 42, 35, 32 and 10; soft keys, menu,
                    // back, clear and delete map to AppConstants values; any other key gives 0.
                    switch (keyCode) {
                        case 1:
                        case 82:
                            result = AppConstants.offsetMinus6;
                            break;
                        case 2:
                        case 4:
                            result = AppConstants.offsetMinus7;
                            break;
                        case 17:
                            result = 42;
                            break;
                        case 18:
                            result = 35;
                            break;
                        case 28:
                        case 67:
                            result = AppConstants.offsetMinus8;
                            break;
                        case 62:
                            result = 32;
                            break;
                        case 66:
                            result = 10;
                            break;
                        case 56:   // period
                            result = 46;
                            break;
                        case 69:   // minus
                            result = 45;
                            break;
                        default:
                            result = 0;
                            break;
                    }
                } else {
                    result = keyCode + 48 - 7;
                }
            } else {
                // With modeOne 0, unshifted letters use base 65 and shifted ones 97; otherwise
                // shift selects 65. E.g. key 31 unshifted in mode 0 gives 65 + 31 - 29 = 67, 'C'.
                if (AppConstants.modeOne == 0) {
                    if (!shiftPressed) {
                        uppercaseBase = 65;
                    }
                } else if (shiftPressed) {
                    uppercaseBase = 65;
                }
                result = uppercaseBase + keyCode - 29;
            }
        } else {
            result = unicodeChar + 48 - 48;
        }
        return result;
    }
}
