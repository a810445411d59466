/*
 * Holds one filtering policy's settings as public fields, including the blocked category ids in a
 * BitSet. Within this class only checkTimeWindow sets timeActive, recomputing it from the
 * block-time bounds and a given time. It must therefore be called with the current time before
 * timeActive is read.
 */
package nxd.policy;

import java.util.BitSet;

import nxd.util.CommonUtil;

public class Policy {

    public int id = 0;
    public String name = null;
    public boolean enableFilter = false;
    public boolean blockAll = false;
    public boolean blockUnclass = false;
    public boolean logOnly = false;
    /**
     * Created empty in the constructor, so a new Policy starts with no blocked categories rather
     * than null.
     */
    public BitSet blockCategory = null;
    public int maxDomainLen = 0;
    public boolean blockCovertChan = false;
    public boolean blockMailerWorm = false;
    public boolean blockDnsRebinding = false;
    public boolean blockCNameCloaking = false;
    public boolean aRecordOnly = false;
    public long bwdtLimit = 0;
    public boolean adRemove = false;
    public boolean disableApplicationControl = false;
    public boolean disableProxy = false;
    public int safeMode = 0;
    public boolean safeModeWithoutYoutube = false;
    public boolean timeActive = false;
    public String btStime = null;
    public String btEtime = null;

    public Policy() {
        this.blockCategory = new BitSet();
    }

    /**
     * "start_time":"time string in HHmm format"
     * "end_time":"time string in HHmm format"
     * "current_time":"time string in HHmm format"
     * @param hhmm current time in HHmm format
     */
    public void checkTimeWindow(String hhmm) {

        // All times are compared as four-digit HHmm strings, so they order like clock times only
        // when zero-padded. A missing bound switches the window off.
        if (CommonUtil.isEmpty(this.btStime) || CommonUtil.isEmpty(this.btEtime)) {
            this.timeActive = false;
            return;
        }
        // "00:00 - 00:00" - no block time
        if (this.btStime.equals(this.btEtime)) {
            this.timeActive = false;
        }
        // "20:00 - 02:00" - the blocktime starts today and finishes another day
        else if (this.btStime.compareTo(this.btEtime) > 0) {
            // Overnight window: with start 2000 and end 0200, 2130 matches this branch and 0130
            // the next one, both active, while 1200 matches neither and is inactive. The start
            // minute is inside the window and the end minute outside.
            if (hhmm.compareTo(this.btStime) >= 0 && hhmm.compareTo("2400") <= 0) {
                this.timeActive = true;
            }
            else if (hhmm.compareTo("0000") >= 0 && hhmm.compareTo(this.btEtime) < 0) {
                this.timeActive = true;
            }
            else {
                this.timeActive = false;
            }
        }
        // "00:10 - 22:10" - the block time starts and finishes today
        else {
            // Same-day window, start inclusive and end exclusive: with 0010 to 2210, the time 2210
            // is already inactive.
            if (hhmm.compareTo(this.btStime) >= 0 && hhmm.compareTo(this.btEtime) < 0) {
                this.timeActive = true;
            }
            else {
                this.timeActive = false;
            }
        }
    }

    /**
     * Any positive level counts as safe mode; zero and negative values do not.
     */
    public boolean isSafeMode() {
        return this.safeMode > 0;
    }

    @Override
    public String toString() {
        return "Policy{" + "id=" + id + ", name=" + name + ", enableFilter=" + enableFilter + ", blockAll=" + blockAll + ", blockUnclass=" + blockUnclass + ", logOnly=" + logOnly + ", blockCategory=" + blockCategory + ", maxDomainLen=" + maxDomainLen + ", blockCovertChan=" + blockCovertChan + ", blockMailerWorm=" + blockMailerWorm + ", blockDnsRebinding=" + blockDnsRebinding + ", aRecordOnly=" + aRecordOnly + ", blockCNameCloaking=" + blockCNameCloaking + ", bwdtLimit=" + bwdtLimit + ", adRemove=" + adRemove + ", disableApplicationControl=" + disableApplicationControl + ", disableProxy=" + disableProxy + ", safeMode=" + safeMode + ", btStime=" + btStime + ", btEtime=" + btEtime + '}';
    }
}
