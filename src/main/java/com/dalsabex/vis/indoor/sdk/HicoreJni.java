/*
 * Gives Java access to the native hicore library through one lazily created instance. Its native
 * methods set the alarm poll time, start and stop alarm polling, read the alarm status and
 * register an alarm listener. Others configure, open, write, read and close an RS485 serial port.
 */
package com.dalsabex.vis.indoor.sdk;

public class HicoreJni {

    //声明为volatile，保证实例在多线程之间的可见性。
    private static volatile HicoreJni mInstance;

    //加载native库
    static {
        // The library loads when the class is first initialized, so a missing library fails the
        // first use of the class.
        System.loadLibrary("hicore");
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance.
     */
    public static HicoreJni getInstance() {
        if (mInstance == null) {//防止二次判断锁定
            synchronized (HicoreJni.class) {//锁定当前代码块
                if (mInstance == null) {//双重判断，用于防止多线程循环执行时候排队等待进入
                    mInstance = new HicoreJni();
                }
            }
        }
        return mInstance;
    }

    /**
     * 用private把构造方法私有，可以防止直接new对象。
     * 此类在被加载时不会去创建对象，而是在我们调用getInstance()静态方法时候创建实例，实现了延迟加载。
     */
    private HicoreJni() {}


    public native int setAlarmPollTime(int time);

    public native int startAlarmTask();

    public native int stopAlarmTask();

    public native int getAlarmStatus();

    public native void setAlarmChangeListener(OnAlarmChangeListener listener);

    public native int rs485_setName(String name);

    public native int rs485_setBaudrate(int baudrate);

    public native int rs485_setDataBit(int bits);

    public native int rs485_setStopBit(int bit);

    public native int rs485_setParityMode(int mode);

    public native int rs485_setFlowctrl(int flowctrl);

    /**
     * Takes every port setting at once, plus a listener, in contrast to the single-setting calls
     * above.
     */
    public native int rs485_start(String name, int baudrate, int databit, int stopbit, int parity, int flowctrl, OnReceivedR485Listener listener);

    public native int rs485_stop();

    public native int rs485_send(char[] data, int len);

    public native char[] rs485_read(int count, int timeout);

}
