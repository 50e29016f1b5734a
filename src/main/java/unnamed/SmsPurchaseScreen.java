/*
 * Drives an in-game SMS payment flow: init loads a product table and a per-device-model table of
 * SMS channels from bundled resources, then restores per-product progress from the "PaymentDB"
 * record store. paint renders the text for the current state, and when the state is 2 it starts a
 * thread whose run method sends one text message. Products are tied to channels by matching
 * productCodes against recordIds, and a product needs its total fee divided by its channel's unit
 * fee messages. Each successful send updates sentCounts and totalSpent and writes both back, so a
 * multi-message purchase resumes where it stopped. Long texts are wrapped and paged with static
 * scroll state that previousPage and nextPage move.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.se.base.Painter;

/**
 * SMS purchase screen. Shows the purchase prompts and results, sends the
 * required SMS messages on a background thread, pages long texts and keeps
 * the sending progress and the amount spent in a record store.
 */
public final class SmsPurchaseScreen implements Runnable {
    private String modelName;
    /**
     * Parallel per-product arrays, all sized by the count byte of the product resource; index i in
     * each describes the same product, and selectedIndex indexes them.
     */
    private String[] productNames;
    private byte[] totalFees;
    private byte[] productCodes;
    /**
     * Messages already sent for each product's current purchase, reset to 0 when it completes;
     * they are persisted as one ASCII digit each, so the stored layout holds only while every
     * value stays within 0..9.
     */
    private byte[] sentCounts;
    /**
     * Parallel per-channel arrays sized by the record-size byte of the channel resource; only the
     * first matchCount slots are filled, and findIndex maps a product code to a slot through
     * recordIds.
     */
    private String[] phoneNumbers;
    private String[] messages;
    private byte[] unitFees;
    private byte[] recordIds;
    private int matchCount = 0;

    /** Screen states */
    public int stateIdle = 0;
    /**
     * The paint switch matches the literal values 0 to 5 and 100, not these fields, so the fields
     * must keep these values; 100 is the sending state and has no field.
     */
    public int stateReady = 1;
    public int stateRetry = 2;
    public int stateFailed = 3;
    public int stateDone = 4;
    public int stateClosed = 5;
    public int state = stateIdle;

    /**
     * Soft-key layout: modeStandard draws the confirm label on the left and back on the right, and
     * any other mode swaps them.
     */
    public static int modeStandard = 0;
    public static int modeAlternate = 1;
    public int mode = modeStandard;

    public int selectedIndex = -1;
    public int totalSpent = 0;

    /**
     * Set by init; paint treats 0 and 9999 as their own case when picking the text to show.
     */
    private int feeLimit = 0;
    private int screenWidth;
    private int screenHeight;

    private int pendingKey = 0;

    /**
     * Paging state is static, so all instances share it, and it persists from one text to the next
     * until resetPaging clears it.
     */
    static int totalLines = 0;
    static int scrollOffset = 0;
    static int linesPerPage = 0;
    static int pageCount = 0;
    static int pageIndex = 1;

    public final void setPendingKey(int i) {
        pendingKey = i;
    }

    /**
     * Renders the current state; states 1, 3 and 5 draw soft-key labels, 4 and 100 draw none, and
     * state 2 draws nothing but starts the send.
     */
    public final void paint(Painter g) {
        System.out.println("SMS_State==" + state);
        switch (state) {
            case 1:
                g.setClip(0, 0, screenWidth, screenHeight);
                // isLimitReached returns false, so this branch and the other isLimitReached
                // branches below are never taken.
                if (isLimitReached()) {
                    String s = "\u60a8\u5df2\u7ecf\u4ed8\u6ee1" + feeLimit + "\u5143\u7684\u4ed8\u8d39\u4e0a\u9650\uff0c\u53ef\u4ee5\u514d\u8d39\u8d2d\u4e70\u6b64\u529f\u80fd\uff0c\u70b9\u51fb'\u786e\u5b9a'\u7ee7\u7eed\u3002";
                    drawPaged(g, s, 10, 10, screenWidth - 20, screenHeight - 50, true);
                } else if (feeLimit == 0 || feeLimit == 9999) {
                    // Built from the message count, the number already sent and the 1-based
                    // ordinal of the next one; with 3 needed and 1 sent it shows 3, 1 and 2.
                    String s = "\u5171\u9700\u53d1\u9001" + getMessageCount(selectedIndex) + "\u6761\u77ed\u4fe1\u3002\n\u5df2\u6210\u529f\u53d1\u9001" + sentCounts[selectedIndex] + "\u6761\uff0c\n\u5c06\u8981\u53d1\u9001\u7b2c" + (sentCounts[selectedIndex] + 1) + "\u6761\u3002\n\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u8fd0\u8425\u5546\u63d0\u4f9b\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39" + getUnitFee(selectedIndex) + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002";
                    drawPaged(g, s, 10, 10, screenWidth - 20, screenHeight - 50, true);
                } else {
                    String s = "\u5171\u9700\u53d1\u9001" + getMessageCount(selectedIndex) + "\u6761\u77ed\u4fe1\u3002\n\u5df2\u6210\u529f\u53d1\u9001" + sentCounts[selectedIndex] + "\u6761\uff0c\n\u5c06\u8981\u53d1\u9001\u7b2c" + (sentCounts[selectedIndex] + 1) + "\u6761\u3002\n\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u8fd0\u8425\u5546\u63d0\u4f9b\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39" + getUnitFee(selectedIndex) + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002";
                    drawPaged(g, s, 10, 10, screenWidth - 20, screenHeight - 50, true);
                }
                g.setRgb(255, 255, 255);
                if (mode == modeStandard) {
                    g.drawText("\u8fd4\u56de", screenWidth - 25, screenHeight - 25, 17);
                    g.drawText("\u786e\u5b9a", 25, screenHeight - 25, 17);
                } else {
                    g.drawText("\u8fd4\u56de", 25, screenHeight - 25, 17);
                    g.drawText("\u786e\u5b9a", screenWidth - 25, screenHeight - 25, 17);
                }
                break;
            case 2:
                // The state moves to 100 as soon as the thread starts, so the next repaint shows
                // the sending text instead of starting another thread.
                new Thread(this).start();
                state = 100;
                break;
            case 3:
                g.setClip(0, 0, screenWidth, screenHeight);
                // sentCounts is not incremented on a failed send, so the ordinal shown here is
                // that of the message that failed and will be resent.
                drawPaged(g, "\u53d1\u9001\u7b2c" + (sentCounts[selectedIndex] + 1) + "\u6761\u4fe1\u606f\u5931\u8d25,\u9700\u8981\u91cd\u65b0\u53d1\u9001\u4e48?", 10, 10, screenWidth - 20, screenHeight - 50, true);
                g.setRgb(255, 255, 255);
                if (mode == modeStandard) {
                    g.drawText("\u8fd4\u56de", screenWidth - 25, screenHeight - 25, 17);
                    g.drawText("\u786e\u5b9a", 25, screenHeight - 25, 17);
                } else {
                    g.drawText("\u8fd4\u56de", 25, screenHeight - 25, 17);
                    g.drawText("\u786e\u5b9a", screenWidth - 25, screenHeight - 25, 17);
                }
                break;
            case 4:
                g.setClip(0, 0, screenWidth, screenHeight);
                if (feeLimit == 0 || feeLimit == 9999) {
                    if (isLimitReached()) {
                        drawPaged(g, "\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548,\u8bf7\u8fd4\u56de\u6e38\u620f!", 10, 10, screenWidth - 20, screenHeight - 50, true);
                    } else {
                        drawPaged(g, "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548!", 10, 10, screenWidth - 20, screenHeight - 50, true);
                    }
                } else if (isLimitReached()) {
                    drawPaged(g, "\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548,\u8bf7\u8fd4\u56de\u6e38\u620f!\u5df2\u6d88\u8d39" + totalSpent + "\u5143.", 10, 10, screenWidth - 20, screenHeight - 50, true);
                } else {
                    drawPaged(g, "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8bf7\u4fdd\u5b58\u6e38\u620f,\u4ee5\u4fdd\u8bc1\u8d2d\u4e70\u9879\u76ee\u751f\u6548!\u5df2\u6d88\u8d39" + totalSpent + "\u5143.", 10, 10, screenWidth - 20, screenHeight - 50, true);
                }
                break;
            case 5:
                g.setClip(0, 0, screenWidth, screenHeight);
                if (feeLimit == 0 || feeLimit == 9999) {
                    if (isLimitReached()) {
                        drawPaged(g, "\u606d\u559c\u4f60\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f\u3002", 10, 10, screenWidth - 20, screenHeight - 50, true);
                    } else {
                        drawPaged(g, "\u606d\u559c\u4f60\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f\u3002", 10, 10, screenWidth - 20, screenHeight - 50, true);
                    }
                } else if (isLimitReached()) {
                    drawPaged(g, "\u606d\u559c\u4f60\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f\u3002\u5df2\u6d88\u8d39" + totalSpent + "\u5143.", 10, 10, screenWidth - 20, screenHeight - 50, true);
                } else {
                    drawPaged(g, "\u606d\u559c\u4f60\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f\u3002\u5df2\u6d88\u8d39" + totalSpent + "\u5143.", 10, 10, screenWidth - 20, screenHeight - 50, true);
                }
                g.setRgb(255, 255, 255);
                if (mode == modeStandard) {
                    g.drawText("\u786e\u5b9a", 25, screenHeight - 25, 17);
                } else {
                    g.drawText("\u786e\u5b9a", screenWidth - 25, screenHeight - 25, 17);
                }
                break;
            case 100:
                g.setClip(0, 0, screenWidth, screenHeight);
                // The short sending indicator is drawn directly, without paging or a page counter.
                drawWrapped(g, "\u53d1\u9001\u4e2d...", screenWidth - 20, 10, 10, 25);
                break;
        }
    }

    /**
     * Runs SMS sending on a background thread.
     */
    public final void run() {
        // Set again here because run may begin before paint has moved the state to 100.
        state = 100;
        // Maps the selected product's code to its channel slot; a code missing from recordIds
        // gives -1 and the array access throws.
        int idx = findIndex(productCodes[selectedIndex]);
        System.out.println("SMS_Memo[" + idx + "]:" + messages[idx] + " SMS_TelNumber[" + idx + "]:" + phoneNumbers[idx]);
        sendSms(messages[idx], phoneNumbers[idx]);
    }

    /**
     * Only a failed send can be retried: state 3 becomes 2, and the next paint starts a new
     * sending thread.
     */
    public final void retryFailed() {
        if (state == stateFailed) {
            state = stateRetry;
        }
    }

    /**
     * Abandons a failed purchase by returning to idle; sentCounts keeps its value, so a later
     * attempt continues from the same ordinal.
     */
    public final void clearFailed() {
        if (state == stateFailed) {
            state = stateIdle;
        }
    }

    /**
     * Initializes the screen, loading the product and SMS resources and the stored progress.
     *
     * @param midlet     the MIDlet instance (unused)
     * @param modelName  the device model name
     * @param conf       resource name of the product list
     * @param mapName    resource name of the SMS channel list
     * @param fee        unused
     * @param enabled    unused
     * @param fee3       fee limit
     * @param fee4       mode flag
     * @param w          screen width
     * @param h          screen height
     */
    public final void init(MIDlet midlet, String modelName, String conf, String mapName,
                           String fee, boolean enabled, int fee3, int fee4, int w, int h) {
        // Order matters: modelName must be set before loadMessages filters on it, and loadProducts
        // must run before loadRecords, which needs productCodes and sentCounts to exist.
        screenWidth = w;
        screenHeight = h;
        this.modelName = modelName;
        matchCount = 0;
        feeLimit = fee3;
        mode = fee4;
        loadProducts(conf);
        loadMessages(mapName);
        loadRecords();
    }

    /**
     * Always false, so every payment prompt and send path below takes its not-reached branch.
     */
    private boolean isLimitReached() {
        return false;
    }

    // Product list: count byte, then per product a name, total fee byte and product code byte.
    private void loadProducts(String conf) {
        try {
            // A leading slash makes the name absolute within the application's resources; a
            // missing resource yields null and the resulting exception is swallowed, leaving the
            // arrays null.
            InputStream is = (new Object()).getClass().getResourceAsStream("/" + conf);
            // Read as a signed byte, so a count above 127, or -1 at end of stream, becomes
            // negative and array creation throws, which the empty catch swallows.
            byte count = (byte) is.read();
            productNames = new String[count];
            totalFees = new byte[count];
            productCodes = new byte[count];
            sentCounts = new byte[count];

            for (int i = 0; i < count; i++) {
                productNames[i] = readUtf(is);
                totalFees[i] = (byte) is.read();
                productCodes[i] = (byte) is.read();
                sentCounts[i] = 0;
            }
            is.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    // Reads the SMS entries for this device model; falls back to the "N7610" entries if none match.
    private void loadMessages(String mapName) {
        boolean found = false;
        byte[] buf = new byte[2];
        try {
            InputStream is = (new Object()).getClass().getResourceAsStream("/" + mapName);
            buf[0] = (byte) is.read();
            buf[1] = (byte) is.read();
            // Little-endian 16-bit count: bytes 0x05 and 0x00 give 5.
            short entryCount = (short) ((buf[1] << 8) | (buf[0] & 0xFF));
            byte recordSize = (byte) is.read();

            // The record-size byte caps how many matching entries are kept, independent of
            // entryCount.
            phoneNumbers = new String[recordSize];
            messages = new String[recordSize];
            unitFees = new byte[recordSize];
            recordIds = new byte[recordSize];

            for (int i = 0; i < entryCount; i++) {
                String model = readUtf(is);
                // Model names match case-insensitively; every entry is model, record id, phone,
                // message and fee in that order.
                if (model.toLowerCase().equals(modelName.toLowerCase())) {
                    found = true;
                    recordIds[matchCount] = (byte) is.read();
                    phoneNumbers[matchCount] = readUtf(is);
                    messages[matchCount] = readUtf(is);
                    unitFees[matchCount] = (byte) is.read();
                    matchCount++;
                    // Stops once the arrays are full, so further entries for the same model are
                    // ignored.
                    if (matchCount >= recordIds.length) break;
                } else {
                    // Non-matching entries are still read field by field, because the stream can
                    // only be advanced by consuming each record.
                    is.read();
                    readUtf(is);
                    readUtf(is);
                    is.read();
                }
            }
            is.close();

            // Reached only when no entry matched, so matchCount is still 0 and the fallback model
            // fills the arrays from slot 0.
            if (!found) {
                modelName = "N7610";
                is = (new Object()).getClass().getResourceAsStream("/" + mapName);
                buf[0] = (byte) is.read();
                buf[1] = (byte) is.read();
                entryCount = (short) ((buf[1] << 8) | (buf[0] & 0xFF));
                // The record-size byte is skipped; the arrays allocated from the first pass are
                // reused.
                is.read();

                for (int i = 0; i < entryCount; i++) {
                    String model = readUtf(is);
                    if (model.toLowerCase().equals(modelName.toLowerCase())) {
                        recordIds[matchCount] = (byte) is.read();
                        phoneNumbers[matchCount] = readUtf(is);
                        messages[matchCount] = readUtf(is);
                        unitFees[matchCount] = (byte) is.read();
                        matchCount++;
                        if (matchCount >= recordIds.length) break;
                    } else {
                        is.read();
                        readUtf(is);
                        readUtf(is);
                        is.read();
                    }
                }
                is.close();
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    public final void selectProduct(int keyCode, int gameAction) {
        // keyCode is used directly as the product index, and gameAction is ignored.
        selectedIndex = keyCode;
        state = stateReady;
    }

    private void sendSms(String memo, String phone) {
        MessageConnection conn = null;
        try {
            // With isLimitReached false, this branch is skipped and a message is always sent.
            if (isLimitReached()) {
                sentCounts[selectedIndex] = 0;
                state = stateDone;
            } else {
                String url = "sms://" + phone;
                conn = (MessageConnection) Connector.open(url);
                TextMessage msg = (TextMessage) conn.newMessage("text");
                msg.setAddress(url);
                msg.setPayloadText(memo);
                conn.send(msg);

                // Progress is counted only after send returns; any exception before this leaves
                // both counters unchanged.
                sentCounts[selectedIndex]++;
                totalSpent += getUnitFee(selectedIndex);

                // With a total fee of 6 and a unit fee of 2, three messages are needed; after the
                // third the count resets to 0 and the state becomes 4, otherwise it returns to 1
                // for the next confirmation.
                if (sentCounts[selectedIndex] >= getMessageCount(selectedIndex)) {
                    sentCounts[selectedIndex] = 0;
                    state = stateDone;
                } else {
                    state = stateReady;
                }
                // Saved after every successful message, so an interrupted purchase resumes at the
                // right ordinal.
                saveRecords();
            }
        } catch (SecurityException e) {
            System.out.println("SecurityException");
            state = stateFailed;
        } catch (IOException e) {
            System.out.println("IOException");
            e.printStackTrace();
            state = stateFailed;
        } finally {
            System.out.println("finally");
            try {
                // Runs on success and failure alike; conn stays null if Connector.open itself
                // threw.
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
    }

    public final String describeProduct(int index) {
        return "\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u8fd0\u8425\u5546\u63d0\u4f9b\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39\u5171\u8ba1" + getTotalFee(index) + "\u8d2d\u4e70\u6b64\u4ea7\u54c1\uff0c\u9700\u8981\u53d1\u9001" + getMessageCount(index) + "\u6761\u77ed\u4fe1\u8d2d\u4e70\u6b64\u4ea7\u54c1\uff0c" + getUnitFee(index) + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002" + productNames[index];
    }

    private int getMessageCount(int index) {
        // Integer division: a total fee of 7 with a unit fee of 2 gives 3; a unit fee of 0 throws
        // ArithmeticException.
        return getTotalFee(index) / getUnitFee(index);
    }

    private int getTotalFee(int index) {
        return totalFees[index];
    }

    private int getUnitFee(int index) {
        // The unit fee comes from the channel matched by the product's code, not from the product
        // table.
        int idx = findIndex(productCodes[index]);
        return unitFees[idx];
    }

    private int findIndex(int code) {
        int result = -1;
        // Scans the whole array, including slots beyond matchCount, and returns the first match.
        for (int i = 0; i < recordIds.length; i++) {
            if (recordIds[i] == code) {
                result = i;
                break;
            }
        }
        return result;
    }

    // Reads a UTF-8 string prefixed by a little-endian 16-bit length.
    private static String readUtf(InputStream is) {
        String result = null;
        try {
            byte[] buf = new byte[2];
            is.read(buf);
            // Little-endian length: bytes 0x0C and 0x00 give 12 bytes of UTF-8 data.
            short len = (short) (((buf[1] & 0xFF) << 8) | (buf[0] & 0xFF));
            buf = new byte[len];
            is.read(buf, 0, len);
            // On any exception null is returned, and callers that compare or concatenate the
            // result would then fail.
            result = new String(buf, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    private final void loadRecords() {
        try {
            RecordStore rms = RecordStore.openRecordStore("PaymentDB", true);
            String feeData = new String();

            // A new store is seeded so record 1 holds one '0' per product and record 2 a single
            // zero byte; record ids start at 1, so these become ids 1 and 2.
            if (rms.getNumRecords() == 0) {
                for (int i = 0; i < productCodes.length; i++) {
                    feeData = feeData + "0";
                }
                byte[] data = feeData.getBytes();
                byte[] fee = new byte[1];
                rms.addRecord(data, 0, data.length);
                rms.addRecord(fee, 0, fee.length);
            }
            rms.closeRecordStore();

            // Reopened without create, which assumes the store exists after the step above.
            rms = RecordStore.openRecordStore("PaymentDB", false);
            byte[] feeRecord = rms.getRecord(1);
            for (int i = 0; i < productCodes.length; i++) {
                // Subtracting 48, the code of '0', turns each ASCII digit back into a count.
                sentCounts[i] = (byte) (feeRecord[i] - 48);
            }
            // totalSpent is restored from one signed byte, so it round-trips only within
            // -128..127.
            byte fee = rms.getRecord(2)[0];
            totalSpent = fee;
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private final void saveRecords() {
        try {
            RecordStore rms = RecordStore.openRecordStore("PaymentDB", false);
            String feeData = new String();
            if (rms.getNumRecords() > 0) {
                for (int i = 0; i < productCodes.length; i++) {
                    // Appends each count in decimal; a count of 10 or more would write two
                    // characters and shift every later product's position in record 1.
                    feeData = feeData + sentCounts[i];
                }
                byte[] data = feeData.getBytes();
                rms.setRecord(1, data, 0, data.length);

                byte[] fee = new byte[1];
                // Narrowed to one byte, matching what loadRecords reads back.
                fee[0] = (byte) totalSpent;
                rms.setRecord(2, fee, 0, fee.length);
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the index just after the first newline, the index of the first character that would
     * overflow maxWidth, or 0 when the whole text fits; with charWidth 12 and maxWidth 100, the
     * ninth character reaches 108, so 8 is returned.
     */
    private static int findLineBreak(String text, int charWidth, int maxWidth) {
        char newline = '\n';
        int currentX = 0;
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == newline) {
                result = i + 1;
                break;
            }
            currentX += charWidth;
            // If charWidth alone exceeds maxWidth this returns 0 at i = 0, and the caller then
            // draws the rest as one line.
            if (currentX > maxWidth) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Splits text into lines with findLineBreak, draws those inside the vertical range, and
     * returns the number of lines including the last remainder.
     */
    private int drawWrapped(Painter g, String text, int maxWidth, int x, int startY, int lineHeight) {
        int lineCount = 0;
        int textY = startY;
        // Width of a full-width character is used for every character.
        int charWidth = GameCanvas.defaultFont.font.charWidth('\u6211');

        g.setRgb(255, 255, 255);
        while (true) {
            int breakIdx = findLineBreak(text, charWidth, maxWidth);
            // 0 means the remaining text fits on one line with no newline; it is drawn after the
            // loop.
            if (breakIdx == 0) {
                break;
            }
            String line;
            // A break after a newline drops that newline from the drawn line; a width break keeps
            // every character for the next line.
            if (text.charAt(breakIdx - 1) == '\n') {
                line = text.substring(0, breakIdx - 1);
            } else {
                line = text.substring(0, breakIdx);
            }
            // textY starts at startY, so this test only drops lines below the screen; lines
            // scrolled above the page are still drawn and left to the caller's clip.
            if (textY >= startY && textY < screenHeight) {
                g.drawText(line, x, textY, 0);
            }
            lineCount++;
            text = text.substring(breakIdx, text.length());
            textY += lineHeight;
        }
        // The remainder is counted even when empty, so a text ending in a newline counts one more
        // line.
        if (textY >= startY && textY < screenHeight) {
            g.drawText(text, x, textY, 0);
        }
        lineCount++;
        return lineCount;
    }

    // Probes the messaging API; the call through a null connection throws, so this yields false.
    public static boolean canSendSms() {
        boolean result = false;
        try {
            ((MessageConnection) null).send(null);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private void drawPaged(Painter g, String text, int x, int y, int width, int height, boolean showPageInfo) {
        // The page height is rounded down to whole 25-pixel lines: a height of 270 gives 250, or
        // 10 lines per page.
        int clipH = height / 25 * 25;
        g.setClip(x, y, width, clipH);
        // The text is shifted up by scrollOffset lines, and the clip set above hides what falls
        // outside the page.
        totalLines = (byte) drawWrapped(g, text, width, x, y - scrollOffset * 25, 25);
        linesPerPage = (byte) (clipH / 25);
        // Ceiling division: 23 lines at 10 per page give 2 plus 1, so 3 pages.
        pageCount = (byte) (totalLines / linesPerPage);
        pageCount += (totalLines % linesPerPage != 0) ? 1 : 0;
        if (pageCount > 1 && showPageInfo) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawText(pageIndex + " / " + pageCount, screenWidth >> 1, screenHeight - 25, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Moves back one page and clamps at the top; from the first page it wraps to the last page. It
     * divides by linesPerPage, so a paged paint must have run first.
     */
    public static void previousPage() {
        if (scrollOffset > 0) {
            scrollOffset -= linesPerPage;
            pageIndex--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
                pageIndex = 0;
            }
        } else if (scrollOffset == 0) {
            // With 23 lines at 10 per page the offset becomes 20 on page 3; with exactly 20 lines
            // it becomes 20 and is then reduced to 10, because no partial page follows.
            scrollOffset = (byte) ((totalLines / linesPerPage) * linesPerPage);
            pageIndex = pageCount;
            if (totalLines % linesPerPage == 0) {
                scrollOffset -= linesPerPage;
            }
        }
    }

    public static void nextPage() {
        // Advances while another page starts before the last line, otherwise wraps to the first:
        // with 23 lines and offset 20, 30 is not below 23, so the offset returns to 0.
        if (scrollOffset + linesPerPage < totalLines) {
            scrollOffset += linesPerPage;
            pageIndex++;
        } else {
            scrollOffset = 0;
            pageIndex = 1;
        }
    }

    /**
     * Clears the shared paging state so the next text starts on page 1 at offset 0.
     */
    public static void resetPaging() {
        totalLines = 0;
        scrollOffset = 0;
        linesPerPage = 0;
        pageCount = 0;
        pageIndex = 1;
    }
}
