/*
 * Callback that receives an integer alarm status when it changes.
 */
package com.dalsabex.vis.indoor.sdk;

public interface OnAlarmChangeListener {
    void onAlarmChanged(int alarmStatus);
}
