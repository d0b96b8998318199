package com.instabug.apm.cache.model;

import androidx.annotation.Nullable;

/**
 * A UI trace as it is stored: times in microseconds; a duration of -1 means the trace is still
 * open. The flag holds bits (1: stored, 4: counted in its session) that setFlag adds together.
 */
public class UiTraceCacheModel {
    /**
     * Starts at -1 until setId is called.
     */
    private long id = -1;
    @Nullable
    private String sessionId;
    @Nullable
    private String name;
    @Nullable
    private String title;
    @Nullable
    private String orientation;
    private long startTime;
    private long startTimeStampMicro;
    private long duration = -1;
    private long hangsDuration;
    private long createDuration;
    /**
     * Starts at -1, so -1 means no level was set.
     */
    private int batteryLevel = -1;
    private boolean powerSaveMode;
    private int flag;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    @Nullable
    public String getSessionId() { return sessionId; }

    public void setSessionId(@Nullable String sessionId) { this.sessionId = sessionId; }

    @Nullable
    public String getName() { return name; }

    public void setName(@Nullable String name) { this.name = name; }

    @Nullable
    public String getTitle() { return title; }

    public void setTitle(@Nullable String title) { this.title = title; }

    @Nullable
    public String getOrientation() { return orientation; }

    public void setOrientation(@Nullable String orientation) { this.orientation = orientation; }

    /** The start on the clock the end time is taken on; the duration is measured from it. */
    public long getStartTime() { return startTime; }

    public void setStartTime(long startTime) { this.startTime = startTime; }

    /** The wall-clock start. */
    public long getStartTimeStampMicro() { return startTimeStampMicro; }

    public void setStartTimeStampMicro(long startTimeStampMicro) { this.startTimeStampMicro = startTimeStampMicro; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public long getHangsDuration() { return hangsDuration; }

    public void setHangsDuration(long hangsDuration) { this.hangsDuration = hangsDuration; }

    /** How long the screen took to be created, when its creation was seen. */
    public long getCreateDuration() { return createDuration; }

    public void setCreateDuration(long createDuration) { this.createDuration = createDuration; }

    public int getBatteryLevel() { return batteryLevel; }

    public void setBatteryLevel(int batteryLevel) { this.batteryLevel = batteryLevel; }

    public boolean isPowerSaveMode() { return powerSaveMode; }

    public void setPowerSaveMode(boolean powerSaveMode) { this.powerSaveMode = powerSaveMode; }

    /**
     * ORs the bits in, so a flag once set can't be cleared and setFlag(0) changes nothing. For
     * example, setFlag(1) then setFlag(4) leaves 5.
     */
    public void setFlag(int flag) { this.flag |= flag; }

    /**
     * True only when every bit of the argument is set: isFlagSet(5) needs both 1 and 4, and
     * isFlagSet(0) is always true.
     */
    public boolean isFlagSet(int flag) { return (this.flag & flag) == flag; }
}
