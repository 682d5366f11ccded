/*
 * Reads back the calls logged under the UnityPlayer tag, in the order they were logged. clear
 * empties every captured log, not only this tag.
 */
package com.renratia;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the UnityPlayer stand-in, read from its log.
 */
public class UnityLog {

    public static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    public static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (String call : calls()) {
            if (call.startsWith("UnitySendMessage(")) {
                // Drops the prefix and the last character, so UnitySendMessage(A, B, c) becomes A,
                // B, c; it expects each call to end with a closing parenthesis.
                messages.add(call.substring("UnitySendMessage(".length(), call.length() - 1));
            }
        }
        return messages;
    }

    public static void clear() {
        ShadowLog.clear();
    }
}
