package com.instabug.apm.util.powermanagement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArraySet

/** Told of the battery level and the power-save mode while it is registered. */
internal interface PowerStateChange {
    fun onBatteryLevelChanged(level: Int)
    fun onPowerSaveModeChanged(enabled: Boolean)
}

/** The battery level in percent held by a battery broadcast, or -1. */
internal fun Intent?.batteryLevelPercent(): Int {
    // A null intent or a missing extra reads as -1.
    val level = this?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = this?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    // A scale of 0 or less gives -1 rather than a division by zero. E.g. level 45 and scale 50
    // give 90; integer division truncates.
    return if (level < 0 || scale <= 0) -1 else level * 100 / scale
}

/**
 * A system broadcast shared by its listeners: the receiver is registered with the first listener
 * and unregistered with the last.
 */
internal abstract class PowerStateBroadcast(private val context: Context, private val action: String) :
    BroadcastReceiver() {
    /**
     * Copy-on-write so onReceive can iterate while listeners change on another thread.
     */
    protected val listeners = CopyOnWriteArraySet<PowerStateChange>()

    /**
     * Synchronized so the listener count and the receiver registration change together.
     */
    @Synchronized
    fun register(listener: PowerStateChange) {
        // Registers only with the first listener. Adding the same listener again registers
        // nothing.
        if (listeners.add(listener) && listeners.size == 1) context.registerReceiver(this, IntentFilter(action))
    }

    @Synchronized
    fun unregister(listener: PowerStateChange?) {
        // Unregisters only when the last listener leaves. A null or unknown listener changes
        // nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) context.unregisterReceiver(this)
    }
}

internal class BatteryLevelChangeBroadcast(context: Context) :
    PowerStateBroadcast(context, Intent.ACTION_BATTERY_CHANGED) {
    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.batteryLevelPercent()
        listeners.forEach { it.onBatteryLevelChanged(level) }
    }
}

internal class PowerSaveModeBroadcast(context: Context) :
    PowerStateBroadcast(context, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
    override fun onReceive(context: Context, intent: Intent) {
        // The mode is read from PowerManager when the broadcast arrives.
        val enabled = (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode == true
        listeners.forEach { it.onPowerSaveModeChanged(enabled) }
    }
}
