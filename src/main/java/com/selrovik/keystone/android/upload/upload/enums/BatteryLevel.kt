package com.selrovik.keystone.android.upload.upload.enums

/**
 * Battery charge levels
 */
enum class BatteryLevel (val level: Int){
    /**
     * Levels rise in declaration order, from CRITICAL up to MIDDLE.
     */
    CRITICAL(20),     //Critical Battery
    LOW(30),          //Low Battery
    MIDDLE(50);       //MiddleBattery
}
