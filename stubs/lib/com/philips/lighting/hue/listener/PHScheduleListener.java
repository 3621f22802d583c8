// Stand-in for the Philips Hue Java SDK: listener of a schedule call (updateSchedule, removeSchedule).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHSchedule;

public interface PHScheduleListener extends PHResultListener {
    void onCreated(PHSchedule schedule);
}
