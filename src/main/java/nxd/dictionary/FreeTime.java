package nxd.dictionary;

import java.util.BitSet;

/**
 * One time window for one operator; a range across midnight is stored as two of these.
 */
class FreeTime {
    public String startTime = null;
    public String endTime = null;
    public BitSet weekdays = null;
    public int opId = 0;

    public FreeTime(String stime, String etime, BitSet wday, int opId)
    {
        this.startTime = stime;
        this.endTime = etime;
        // The BitSet is kept by reference; the after-midnight half of a split range has its own.
        this.weekdays = wday;
        this.opId = opId;
    }

    @Override
    public String toString() {
        return "FreeTime{" +
                "stime=" + startTime +
                ", etime=" + endTime +
                ", wday=" + weekdays +
                ", opId=" + opId +
                '}';
    }
}
