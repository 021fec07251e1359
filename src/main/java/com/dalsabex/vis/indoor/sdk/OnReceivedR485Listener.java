/*
 * Callback that receives RS485 data as a char array and length.
 */
package com.dalsabex.vis.indoor.sdk;

public interface OnReceivedR485Listener {
    void onReceivedR485(char[] data, int len);
}
