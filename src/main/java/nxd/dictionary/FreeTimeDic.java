/*
 * Keeps weekly time windows per operator id and, on each refresh, sets each operator's flag in
 * OperatorDic to whether the current local time falls inside one of its windows. addEntry stores
 * windows in a map keyed by operator id and splits a window that wraps past midnight into two.
 * refresh reads today's Calendar weekday bit and compares the current "HHmm" string with each
 * window's start (inclusive) and end (exclusive). Times are compared as strings, so entries need
 * the same four-digit form for the ordering to hold. getInstance creates a shared instance lazily,
 * but the constructor is also public.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import nxd.util.DateUtil;

public class FreeTimeDic {
    private static FreeTimeDic instance = null;
    private Map<Integer, ArrayList<FreeTime>> entries = null;

    public FreeTimeDic()
    {
        entries = new HashMap<>();
    }

    public static FreeTimeDic getInstance()
    {
        if (instance == null) instance = new FreeTimeDic();
        return instance;
    }

    public void addEntry(String stime, String etime, BitSet wday, int opId)
    {
        // Equal start and end times describe an empty window, so the entry is dropped.
        if (stime.compareTo(etime) == 0) return;

        ArrayList<FreeTime> freeTimes = entries.get(opId);
        if (freeTimes == null) {
            freeTimes = new ArrayList<>();
        }

        // a range that passes midnight is split in two; the part after midnight is on the next days
        if (stime.compareTo(etime) > 0) {
            // Weekday bits follow Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday). d % 7 + 1 moves
            // each day to the next one and wraps 7 to 1, so {2,7} becomes {3,1}. The scan starts
            // at bit 1, so bit 0 is not carried over.
            BitSet nextDays = new BitSet(8);
            for (int d = wday.nextSetBit(1); d >= 0; d = wday.nextSetBit(d + 1)) nextDays.set(d % 7 + 1);
            // "2400" sorts after every "HHmm" value, so this half runs from the start time to the
            // end of the day. For example, "2200"-"0200" on Monday becomes Monday 2200-2400 plus
            // Tuesday 0000-0200.
            freeTimes.add(new FreeTime(stime, "2400", wday, opId));
            freeTimes.add(new FreeTime("0000", etime, nextDays, opId));
        } else {
            freeTimes.add(new FreeTime(stime, etime, wday, opId));
        }

        entries.put(opId, freeTimes);
    }

    public void clear()
    {
        entries.clear();
    }

    public synchronized void refresh()
    {
        OperatorDic od = OperatorDic.getInstance();

        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String curTime = DateUtil.format("HHmm");

        for (int opId : entries.keySet()) {
            ArrayList<FreeTime> freeTimes = entries.get(opId);
            if (freeTimes == null) continue;

            boolean flag = false;
            for (FreeTime freeTime : freeTimes) {
                // The flag turns true if any window of the operator matches. Later non-matching
                // windows do not reset it.
                if (freeTime.weekdays.get(weekDay)
                        && curTime.compareTo(freeTime.startTime) >= 0
                        && curTime.compareTo(freeTime.endTime) < 0) {
                    flag = true;
                }
            }

            // Each operator with entries has its flag overwritten on every refresh.
            od.setEntryFlag(opId, flag);
        }
    }

    public synchronized void dump()
    {
        System.out.println("[FreeTimeDic]");
        for (int opId : entries.keySet()) {
            ArrayList<FreeTime> freeTimes = entries.get(opId);
            if (freeTimes == null) continue;

            for (FreeTime freeTime : freeTimes) {
                System.out.println(freeTime);
            }
        }
        System.out.println("");
    }
}
