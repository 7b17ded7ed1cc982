package com.quarania.and;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.TimeZone;

public class FixMessage {

    public static String logonType = "A";
    public static String logoutType = "5";
    public static String testRequestType = "t";
    public static String newOrderType = "D";
    public static String cancelType = "F";
    public static String replaceType = "G";
    public static String heartbeatType = "0";
    public static String msgTypeOne = "1";
    public static String resendType = "2";
    public static String rejectType = "3";
    public static String msgTypeB = "B";
    public static String msgTypeF = "f";
    public static String msgTypeX = "x";
    public static String msgTypeJ = "j";
    public static String msgTypeT = "t";
    public static String msgTypeP = "p";
    public static String msgTypeNine = "9";
    public static String msgTypeEight = "8";
    private static byte[] beginPrefix = "8=FIX.".getBytes();
    private static byte[] checksumTag = new byte[] {'\001', '1', '0', '='};
    static int[][] charMap;
    public static String fix41 = "FIX4.1";
    public static String fix44 = "FIX4.4";
    static boolean initialized = false;
    public static String[] texts;
    public static ObjectHashMap symbolMap = new ObjectHashMap();
    public static ObjectHashMap tagMap = new ObjectHashMap();
    public static ObjectHashMap valueMap = new ObjectHashMap();
    public static ObjectArrayList tagList = new ObjectArrayList();
    public static ObjectArrayList stringList = new ObjectArrayList();
    public static ObjectHashMap fieldCache = new ObjectHashMap();
    public static ObjectHashMap fieldCache2 = new ObjectHashMap();
    public static IntHashMap intCache = new IntHashMap();
    byte[] inBuf;
    byte[] outBuf;
    int length;
    String beginString;
    String targetCompId;
    String ownerId;
    public String id;
    public int seq;
    private DateFormatter formatter;
    String raw;

    public FixMessage() {
        this(null, null, null);
    }

    public FixMessage(String id) {
        this(null, null, null);
        this.id = id;
    }

    public FixMessage(FixMessage msg, int seq) {
        this(null, null, null);
        int len = msg.length;
        if (len > 0) {
            System.arraycopy(msg.inBuf, 0, this.inBuf, 0, len);
        }

        this.seq = seq;
        this.length = len;
    }

    public FixMessage(String ownerId, String beginString, String targetCompId) {
        this.beginString = beginString;
        this.targetCompId = targetCompId;
        this.ownerId = ownerId;
        this.inBuf = new byte[4096];
        this.outBuf = new byte[4096];
        this.formatter = new DateFormatter("yyyyMMdd-HH:mm:ss");
        this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static void addEntry(int tag, int rawValue, int mapped) {
        for (int i = 0; i < charMap.length; i++) {
            if (charMap[i][0] == tag && charMap[i][1] == rawValue && charMap[i][2] == mapped) {
                break;
            }
            if (charMap[i][0] == 0) {
                charMap[i][0] = tag;
                charMap[i][1] = rawValue;
                charMap[i][2] = mapped;
                break;
            }
        }
    }

    public static char mapValue(int tag, String input) {
        char result = 0;
        if (input != null && input.length() > 0) {
            char c = input.charAt(0);
            for (int i = 0; i < charMap.length; i++) {
                if (charMap[i][0] == tag && charMap[i][2] == c) {
                    result = (char) charMap[i][1];
                    break;
                }
            }
        }
        return result;
    }

    public static char mapOrDefault(int tag, int value, char defaultValue) {
        char result = defaultValue;
        for (int i = 0; i < charMap.length; i++) {
            if (charMap[i][0] == tag && charMap[i][1] == value) {
                result = (char) charMap[i][2];
                break;
            }
        }
        return result;
    }

    private int copyToOut(int dest, int src, int srcEnd) {
        int pos = src;
        int outPos = dest;
        while (pos < srcEnd) {
            this.outBuf[outPos] = this.inBuf[pos];
            pos++;
            outPos++;
        }
        return outPos;
    }

    private int writeNumber(byte[] buf, int value, int pos) {
        int digits = 0;
        int remaining = value;
        int position = pos;

        if (remaining < 0) {
            buf[position] = '.';
            remaining = -remaining;
            position++;
        }

        int temp = remaining;
        while (temp > 0) {
            temp /= 10;
            digits++;
        }

        if (digits == 0) digits = 1;

        position += digits;
        int writeIndex = position - digits;

        for (int i = 0; i < digits; i++) {
            buf[writeIndex + digits - 1 - i] = (byte) ((remaining % 10) + '0');
            remaining /= 10;
        }

        return position;
    }

    private int writePadded(byte[] buf, int value, int pos, int width) {
        int digits = 0;
        int remaining = value;
        int position = pos;

        while (remaining > 0) {
            remaining /= 10;
            digits++;
        }

        if (digits == 0) digits = 1;
        if (digits < width) digits = width;

        position += digits;
        int writeIndex = position - digits;
        int original = value;

        for (int i = 0; i < digits; i++) {
            buf[writeIndex + digits - 1 - i] = (byte) ((original % 10) + '0');
            original /= 10;
        }

        return position;
    }

    private int writeDouble(byte[] buf, double value, int pos) {
        double dValue = value;
        if (dValue != dValue) dValue = 0.0; // NaN check
        if (dValue < 0) {
            buf[pos] = '.';
            dValue = -dValue;
            pos++;
        }

        long scaled = (long)(dValue * 10000 + 0.5);
        pos = writeNumber(buf, (int)(scaled / 10000), pos);

        int frac = (int)(scaled % 10000);
        if (frac != 0) {
            int fracDigits = 0;
            int tmp = frac;
            while (tmp > 0) { tmp /= 10; fracDigits++; }
            if (fracDigits < 4) fracDigits = 4;

            buf[pos++] = '.';
            pos += fracDigits;
            int fracPos = fracDigits;
            while (fracPos > 0) {
                fracPos--;
                buf[pos - fracDigits + fracPos] = (byte)((frac % 10) + '0');
                frac /= 10;
            }
        }

        return pos;
    }

    private int putString(int fieldNum, String value, int pos) {
        int position = pos;
        if (fieldNum >= 0 && value != null) {
            position = writeNumber(this.inBuf, fieldNum, position);
            this.inBuf[position++] = '=';
            int len = value == null ? 0 : value.length();
            for (int i = 0; i < len; i++) {
                this.inBuf[position++] = (byte) value.charAt(i);
            }
            this.inBuf[position++] = 1;
        }
        return position;
    }

    private int putStringOut(int fieldNum, String value, int pos) {
        int position = pos;
        if (fieldNum >= 0) {
            position = writeNumber(this.outBuf, fieldNum, position);
            this.outBuf[position++] = '=';
            int len = value == null ? 0 : value.length();
            for (int i = 0; i < len; i++) {
                this.outBuf[position++] = (byte) value.charAt(i);
            }
            this.outBuf[position++] = 1;
        }
        return position;
    }

    private int putIntWidth(int fieldNum, int value, int pos, int width) {
        int position = pos;
        if (fieldNum >= 0) {
            position = writeNumber(this.outBuf, fieldNum, position);
            this.outBuf[position++] = '=';
            position = writePadded(this.outBuf, value, position, width);
            this.outBuf[position++] = 1;
        }
        return position;
    }

    private int putIntAt(int fieldNum, int value, int pos) {
        int position = pos;
        if (fieldNum >= 0) {
            position = writeNumber(this.inBuf, fieldNum, position);
            this.inBuf[position++] = '=';
            position = writeNumber(this.inBuf, value, position);
            this.inBuf[position++] = 1;
        }
        return position;
    }

    private int putDouble(int fieldNum, double value, int pos) {
        int position = pos;
        if (fieldNum >= 0) {
            position = writeNumber(this.inBuf, fieldNum, position);
            this.inBuf[position++] = '=';
            position = writeDouble(this.inBuf, value, position);
            this.inBuf[position++] = 1;
        }
        return position;
    }

    private int putChar(int fieldNum, char value, int pos) {
        int position = pos;
        if (fieldNum >= 0) {
            position = writeNumber(this.inBuf, fieldNum, position);
            this.inBuf[position++] = '=';
            this.inBuf[position++] = (byte) (value & 0xff);
            this.inBuf[position++] = 1;
        }
        return position;
    }

    public String getString(int tag) {
        String result = null;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = new String(this.inBuf, start, end - start);
                }
            }
        }
        return result;
    }

    public String getString(int tag, FixMessage fallback) {
        String result = null;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = new String(this.inBuf, start, end - start);
                }
            } else if (fallback != null) {
                result = fallback.getString(tag);
            }
        }
        return result;
    }

    public int getInt(int tag) {
        int result = -1;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = Config.parseInt(this.inBuf, start, end);
                }
            }
        }
        return result;
    }

    public int getInt(int tag, FixMessage fallback) {
        int result = -1;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = Config.parseInt(this.inBuf, start, end);
                }
            } else if (fallback != null) {
                result = fallback.getInt(tag);
            }
        }
        return result;
    }

    public double getDouble(int tag) {
        double result = -1;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = Config.parseDouble(this.inBuf, start, end);
                } else {
                    result = Double.NaN;
                }
            } else {
                result = Double.NaN;
            }
        }
        return result;
    }

    public double getDouble(int tag, FixMessage fallback) {
        double result = -1;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = Config.parseDouble(this.inBuf, start, end);
                } else {
                    result = Double.NaN;
                }
            } else if (fallback != null) {
                return fallback.getDouble(tag);
            } else {
                result = Double.NaN;
            }
        }
        return result;
    }

    public char getChar(int tag) {
        char result = 0;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = (char) (this.inBuf[start] & 0xff);
                }
            }
        }
        return result;
    }

    public char getChar(int tag, FixMessage fallback) {
        char result = 0;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    result = (char) (this.inBuf[start] & 0xff);
                }
            } else if (fallback != null) {
                result = fallback.getChar(tag);
            }
        }
        return result;
    }

    public double getDate(int tag) {
        double result = 0;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    String value = new String(this.inBuf, start, end - start);
                    if (value != null && value.length() > 8) {
                        Calendar cal = Config.newCalendar();
                        DateFormatter.parseDate(value, cal);
                        result = Config.toDateValue(cal);
                    }
                }
            }
        }
        return result;
    }

    public double getDate(int tag, FixMessage fallback) {
        double result = 0;
        if (this.length != 0) {
            int start = Config.findTag(tag, this.inBuf, 0, this.length);
            if (start >= 0) {
                int end = Config.indexOfByte((byte) 1, this.inBuf, start, this.length);
                if (end < 0) end = this.length;
                if (end > start) {
                    String value = new String(this.inBuf, start, end - start);
                    if (value != null && value.length() > 8) {
                        Calendar cal = Config.newCalendar();
                        DateFormatter.parseDate(value, cal);
                        result = Config.toDateValue(cal);
                    }
                }
            } else if (fallback != null) {
                result = fallback.getDate(tag);
            }
        }
        return result;
    }

    public String getMsgType() {
        return getString(35);
    }

    public int parseText(String text, int off, boolean strict) {
        this.length = 0;
        if (text != null) {
            int len = text.length();
            int pos = 0;
            int i = off;
            while (i < len && pos < this.inBuf.length) {
                char c = text.charAt(i);
                if (c == '^' && i + 1 < len) {
                    int escaped = 0;
                    switch (text.charAt(i + 1)) {
                        case 'r':
                            escaped = '\r';
                            break;
                        case 'n':
                            escaped = '\n';
                            break;
                        case '^':
                            escaped = '^';
                            break;
                        case 'e':
                            escaped = '=';
                            break;
                        case '1':
                            escaped = 1;
                            break;
                    }
                    // an unknown escape sequence writes nothing
                    if (escaped != 0) {
                        this.inBuf[pos++] = (byte) escaped;
                        i++;
                    }
                } else {
                    this.inBuf[pos++] = (byte) c;
                }
                i++;
            }
            int end = parseMessage(this.inBuf, 0, pos, strict);
            if (end > 0) {
                this.raw = text;
            }
            return end;
        } else {
            return -1;
        }
    }

    public int parseMessage(byte[] buf, int start, int end, boolean strict) {
        int result = -1;
        this.length = 0;
        int beginPos = Config.indexOfBytes(beginPrefix, buf, start, end);
        int checksumPos = Config.indexOfBytes(checksumTag, buf, start < beginPos ? beginPos : start, end);
        if (checksumPos >= 0) {
            int expected = -1;
            if (beginPos >= 0) {
                expected = checksum(buf, beginPos, checksumPos);
            }
            int pos = checksumPos + checksumTag.length;
            int actual = Config.parseInt(buf, pos, end);
            if (actual == expected) {
                while (pos < end && (buf[pos] == '-' || (buf[pos] >= '0' && buf[pos] <= '9'))) {
                    pos++;
                }

                if (beginPos >= 0 && actual == expected) {
                    int len = pos - beginPos;
                    if (len > this.inBuf.length) {
                        len = this.inBuf.length;
                    }
                    System.arraycopy(buf, beginPos, this.inBuf, 0, len);
                    this.length = len;
                }
            }
            result = pos;
        }
        return result;
    }

    public static int checksum(byte[] buf, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum += buf[i] & 0xff;
        }
        sum++;
        return sum % 256;
    }

    public int sendLogon(OutputStream out, String id, String password, int seq) throws IOException {
        int pos = putString(35, logonType, 0);
        pos = putString(56, this.targetCompId, pos);
        pos = putString(49, id, pos);
        pos = putString(10026, "Y", pos);
        pos = putIntAt(34, seq, pos);
        pos = putString(554, password, pos);
        pos = putString(52, this.formatter.format(System.currentTimeMillis()), pos);
        pos = putString(10906, this.ownerId, pos);
        pos = putIntAt(98, 0, pos);
        pos = putIntAt(108, 30, pos);
        pos = writeHeader(pos);
        int end = writeChecksum(pos);
        finishSend(out, end);
        out.flush();
        return end;
    }

    public int sendLogout(OutputStream out, String id, int seq) throws IOException {
        int pos = putString(35, logoutType, 0);
        pos = putString(56, this.targetCompId, pos);
        pos = putString(49, id, pos);
        pos = putIntAt(34, seq, pos);
        pos = putString(52, this.formatter.format(System.currentTimeMillis()), pos);
        pos = writeHeader(pos);
        int end = writeChecksum(pos);
        finishSend(out, end);
        out.flush();
        return end;
    }

    public int sendHeartbeat(OutputStream out, String id, String testReqId, int seq) throws IOException {
        int pos = putString(35, heartbeatType, 0);
        pos = putString(56, this.targetCompId, pos);
        pos = putString(49, id, pos);
        pos = putIntAt(34, seq, pos);
        pos = putString(112, testReqId, pos);
        pos = putString(52, this.formatter.format(System.currentTimeMillis()), pos);
        pos = writeHeader(pos);
        int end = writeChecksum(pos);
        finishSend(out, end);
        out.flush();
        return end;
    }

    public int sendTestRequest(OutputStream out, String id, String useId, String testName, String useName, int seq) throws IOException {
        int pos = putString(35, testRequestType, 0);
        pos = putString(56, this.targetCompId, pos);
        pos = putString(49, id, pos);
        pos = putIntAt(34, seq, pos);
        pos = putString(52, this.formatter.format(System.currentTimeMillis()), pos);
        pos = putString(1, useId, pos);
        pos = putIntAt(10009, 0, pos);
        pos = putString(10056, testName, pos);
        pos = putString(10023, "Y", pos);
        pos = useName == null ? putIntAt(17, 1, pos) : putString(17, useName, pos);
        pos = writeHeader(pos);
        int end = writeChecksum(pos);
        finishSend(out, end);
        out.flush();
        return end;
    }

    public String toEscapedString() {
        if (this.length != 0) {
            TextBuilder buffer = new TextBuilder();
            for (int i = 0; i < this.length; i++) {
                byte b = this.inBuf[i];
                if (b == 1) {
                    buffer.append('^').append('1');
                } else if (b == '^') {
                    buffer.append('^').append('^');
                } else if (b == '=') {
                    buffer.append('^').append('e');
                } else if (b == '\n') {
                    buffer.append('^').append('n');
                } else if (b == '\r') {
                    buffer.append('^').append('r');
                } else {
                    buffer.append((char) b);
                }
            }
            this.raw = buffer.toString();
            return this.raw;
        }
        return null;
    }

    public String sendNewOrder(OutputStream out, String id, String useId, String clientOrderId,
                               String orderId, String useName, String clientId,
                               Order order, int seq) throws IOException {
        String orderText = order.getText(orderId == null ? 2 : 24);

        char orderType = 0;
        if (orderText != null && orderText.length() != 0) {
            char firstChar = orderText.charAt(0);
            if (firstChar == 'B') {
                orderType = '1';
            } else if (firstChar == 'S') {
                orderType = orderText.length() > 1 && 'S' == orderText.charAt(1) ? '5' : '2';
            }
        }

        if (orderType == 0) {
            return text(3);
        }

        String sendingTime = this.formatter.format(System.currentTimeMillis());

        if (orderId != null) {
            String action = order.getText(2);
            if ("C".equals(action)) {
                return sendReplaceOrder(out, id, useId, clientOrderId, orderId, useName, clientId, orderType, order, sendingTime, seq);
            } else if ("D".equals(action)) {
                return sendCancelOrder(out, id, useId, clientOrderId, orderId, useName, clientId, orderType, order, sendingTime, seq);
            } else {
                return text(4) + action;
            }
        } else {
            int pos = putString(35, newOrderType, 0);
            pos = putString(56, this.targetCompId, pos);
            pos = putString(49, id, pos);
            pos = putIntAt(34, seq, pos);
            pos = putString(52, sendingTime, pos);
            pos = putString(1, useId, pos);
            pos = putChar(54, orderType, pos);
            pos = putString(10906, this.ownerId, pos);
            pos = putString(11, clientOrderId, pos);

            double numQty = order.getValue(5);
            pos = putIntAt(38, (int)(numQty + 0.5), pos);

            char side = mapValue(59, order.getText(26));

            String orderTypeStr = order.getText(25);
            char orderTypeChar;
            String constraint = null;

            if ("K".equals(orderTypeStr)) {
                if (side != '0' && side != '2') {
                    return text(5);
                }
                orderTypeChar = '1';
                constraint = "OPN";
                side = '2';
            } else if ("N".equals(orderTypeStr)) {
                if (side != '0' && side != '2') {
                    return text(5);
                }
                orderTypeChar = '2';
                constraint = "OPN";
                side = '2';
            } else if ("R".equals(orderTypeStr)) {
                orderTypeChar = 'P';
            } else {
                orderTypeChar = mapValue(40, orderTypeStr);
            }

            pos = putChar(40, orderTypeChar, pos);

            if (orderTypeChar != '\u0000') {
                double limitPrice = order.getValue(6);

                if (limitPrice == 0) {
                    if (orderTypeChar == '2' || orderTypeChar == '4' || orderTypeChar == 'B' || orderTypeChar == 'z') {
                        return text(7) + orderTypeStr;
                    }
                } else if (orderTypeChar == '1' || orderTypeChar == '5' || orderTypeChar == '3') {
                    return text(7) + orderTypeStr;
                } else {
                    pos = putDouble(44, limitPrice, pos);
                }

                double qty = order.getValue(orderTypeChar == 'P' ? 20 : 11);
                if (qty == 0) {
                    if (orderTypeChar == '3' || orderTypeChar == '4' || orderTypeChar == 'z' || orderTypeChar == 'J' || orderTypeChar == 'P') {
                        return text(8) + orderTypeStr;
                    }
                } else {
                    if (orderTypeChar == '3' || orderTypeChar == '4' || orderTypeChar == 'z' || orderTypeChar == 'J') {
                        pos = putDouble(99, qty, pos);
                    } else if (orderTypeChar == 'P') {
                        pos = putDouble(211, qty, pos);
                    }
                }

                if (orderTypeChar != 'P') {
                    String timeInForce = order.getText(27);
                    char tif = mapValue(18, timeInForce);
                    if (tif != 0) {
                        pos = putChar(18, tif, pos);
                    }
                }

                pos = putChar(47, 'A', pos);
                pos = putString(55, order.getText(4), pos);
                pos = putChar(59, side, pos);
                pos = putString(60, sendingTime, pos);
                pos = putString(76, clientId, pos);

                if (constraint != null) {
                    pos = putString(100, constraint, pos);
                }

                pos = writeHeader(pos);
                int finalLen = writeChecksum(pos);
                finishSend(out, finalLen);
                return null;
            } else {
                return text(6);
            }
        }
    }

    public String sendCancelOrder(OutputStream out, String id, String useId, String clientOrderId,
                                  String orderId, String useName, String clientId, char side, Order order,
                                  String sendingTime, int seq) throws IOException {
        int pos = putString(35, cancelType, 0);
        pos = putString(56, this.targetCompId, pos);
        pos = putString(49, id, pos);
        pos = putIntAt(34, seq, pos);
        pos = putString(52, sendingTime, pos);
        pos = putString(1, useId, pos);
        pos = putChar(54, side, pos);
        pos = putString(10906, this.ownerId, pos);
        pos = putString(11, clientOrderId, pos);
        pos = putString(37, orderId, pos);
        pos = putString(10017, useName, pos);

        double numQty = order.getValue(5);
        pos = putIntAt(38, (int)(numQty + 0.5), pos);

        pos = putString(55, order.getText(4), pos);
        pos = putString(60, sendingTime, pos);
        pos = putString(76, clientId, pos);

        pos = writeHeader(pos);
        int finalLen = writeChecksum(pos);
        finishSend(out, finalLen);
        return null;
    }

    public String sendReplaceOrder(OutputStream out, String id, String useId, String clientOrderId,
                                   String orderId, String useName, String clientId, char orderType, Order order,
                                   String sendingTime, int seq) throws IOException {
        int pos = putString(35, replaceType, 0);
        pos = putString(56, this.targetCompId, pos);
        pos = putString(49, id, pos);
        pos = putIntAt(34, seq, pos);
        pos = putString(52, sendingTime, pos);
        pos = putString(1, useId, pos);
        pos = putString(10906, this.ownerId, pos);
        pos = putString(11, clientOrderId, pos);
        pos = putString(41, orderId, pos);
        pos = putString(37, orderId, pos);
        pos = putString(10017, useName, pos);

        double numQty = order.getValue(5);
        pos = putIntAt(38, (int)(numQty + 0.5), pos);

        char side = mapValue(59, order.getText(26));

        String orderTypeStr = order.getText(25);
        char orderTypeChar;

        if ("K".equals(orderTypeStr) || "N".equals(orderTypeStr)) {
            return text(9);
        } else if ("R".equals(orderTypeStr)) {
            orderTypeChar = 'P';
        } else {
            orderTypeChar = mapValue(40, orderTypeStr);
        }

        pos = putChar(40, orderTypeChar, pos);

        if (orderTypeChar != '\u0000') {
            double limitPrice = order.getValue(6);
            double qty = order.getValue(orderTypeChar == 'P' ? 20 : 11);
            if (limitPrice == 0) {
                if (orderTypeChar == '2' || orderTypeChar == '4' || orderTypeChar == 'B' || orderTypeChar == 'z') {
                    return text(7) + orderTypeStr;
                }
                if (qty != 0) {
                    pos = putDouble(44, qty, pos);
                }
            } else {
                if (orderTypeChar == '1' || orderTypeChar == '5' || orderTypeChar == '3') {
                    return text(7) + orderTypeStr;
                }
                pos = putDouble(44, limitPrice, pos);
            }

            if (qty == 0) {
                if (orderTypeChar == '3' || orderTypeChar == '4' || orderTypeChar == 'z' || orderTypeChar == 'J' || orderTypeChar == 'P') {
                    return text(8) + orderTypeStr;
                }
            } else {
                if (orderTypeChar == '3' || orderTypeChar == '4' || orderTypeChar == 'z' || orderTypeChar == 'J') {
                    pos = putDouble(99, qty, pos);
                } else if (orderTypeChar == 'P') {
                    pos = putDouble(211, qty, pos);
                }
            }

            if (orderTypeChar != 'P') {
                String timeInForce = order.getText(27);
                char tif = mapValue(18, timeInForce);
                if (tif != 0) {
                    pos = putChar(18, tif, pos);
                }
            }

            pos = putString(55, order.getText(4), pos);
            pos = putChar(54, orderType, pos);

            if (side != 0) {
                pos = putChar(59, side, pos);
            }

            pos = putString(60, sendingTime, pos);
            pos = putString(76, clientId, pos);

            if (false) {
                pos = putString(100, null, pos);
            }

            pos = writeHeader(pos);
            int finalLen = writeChecksum(pos);
            finishSend(out, finalLen);
            return null;
        } else {
            return text(6);
        }
    }

    // Writes BeginString and BodyLength to the output buffer, then copies the body after them.
    private int writeHeader(int bodyLen) {
        int p = putIntWidth(9, bodyLen, putStringOut(8, this.beginString, 0), 0);
        return copyToOut(p, 0, bodyLen);
    }

    private int writeChecksum(int p) {
        int checksum = checksum(this.outBuf, 0, p - 1);
        p = writeNumber(this.outBuf, 10, p);
        this.outBuf[p++] = '=';
        p = writePadded(this.outBuf, checksum, p, 3);
        this.outBuf[p++] = '\n';
        this.length = p;
        return p;
    }

    private int finishSend(OutputStream out, int len) throws IOException {
        out.write(this.outBuf, 0, len);
        return len;
    }

    public static String text(int index) {
        String[] localTexts = texts;
        return localTexts != null && index >= 0 && index < localTexts.length
                ? localTexts[index] : AppConstants.messageTexts[10];
    }

    public static void initTable() {
        charMap = (int[][])Array.newInstance(Integer.TYPE, new int[]{64, 3});

        addEntry(40, 50, 76);
        addEntry(40, 52, 83);
        addEntry(40, 65, 65);
        addEntry(40, 66, 66);
        addEntry(40, 122, 85);
        addEntry(40, 49, 77);
        addEntry(40, 51, 84);
        addEntry(40, 53, 81);
        addEntry(40, 74, 74);
        addEntry(40, 80, 82);

        addEntry(18, 112, 82);
        addEntry(18, 116, 79);
        addEntry(18, 115, 87);
        addEntry(18, 82, 71);

        addEntry(59, 48, 68);
        addEntry(59, 71, 85);
        addEntry(59, 49, 80);
        addEntry(59, 50, 79);
        addEntry(59, 51, 73);
        addEntry(59, 52, 70);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj == this) {
                return true;
            } else if (obj instanceof FixMessage) {
                FixMessage m = (FixMessage) obj;
                if (m.id != null) {
                    return m.id.equals(this.id);
                }
            }
        }

        return false;
    }
}
