/*
 * Holds one keypad engine message as a command byte, a sub-command byte, a source byte and a data
 * payload. It converts between that form and a flat byte array whose first three bytes are the
 * header.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import java.io.Serializable;

public class KeypadEngineMessage implements Serializable {

    private byte command;
    private byte sub_command;
    private byte source;
    private byte[] data;
    private final byte HEADER_LENGTH = 3;

    /**
     * Fields are zeroed, then set through the setters; the data array is kept by reference, not
     * copied.
     */
    public KeypadEngineMessage(byte _command, byte _sub_command, byte _source, byte[] _data){
        command = 0;
        sub_command = 0;
        source = 0;

        setCommand(_command);
        setSubCommand(_sub_command);
        setMessageSource(_source);
        setData(_data);
    }

    /**
     * Leaves the sub-command at 0.
     */
    public KeypadEngineMessage(byte _command, byte _source, byte[] _data){
        command = 0;
        sub_command = 0;
        source = 0;

        setCommand(_command);
        setMessageSource(_source);
        setData(_data);
    }

    public KeypadEngineMessage(byte[] msg){
        SetMsgData(msg);
    }

    public KeypadEngineMessage(){
        command = 0;
        sub_command = 0;
        source = 0;
    }

    public byte getMessageSource() {
        return source;
    }

    public void setMessageSource(byte source) {
        this.source = source;
    }

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte getSubCommand() {
        return sub_command;
    }

    public void setSubCommand(byte sub_command) {
        this.sub_command = sub_command;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Needs at least the three header bytes. Example: {0x10, 0x02, 0x01, 0xAA, 0xBB} gives command
     * 0x10, sub-command 0x02, source 0x01 and data {0xAA, 0xBB}, while a 3-byte array gives empty
     * data.
     */
    public void SetMsgData(byte[] msg) {
        int i;

        command = msg[0];
        sub_command = msg[1];
        source = msg[2];

        data = new byte[msg.length - HEADER_LENGTH];
        for(i = 0; i < msg.length - HEADER_LENGTH; i++){
            data[i] = msg[i + HEADER_LENGTH];
        }
    }

    /**
     * Reverses SetMsgData, writing the header bytes and then a copy of the data, so data must be
     * set first. An empty payload gives a 3-byte array.
     */
    public byte[] GetMsgData() {
        int i;

        byte[] msg = new byte[data.length + HEADER_LENGTH];

        msg[0] = command;
        msg[1] = sub_command;
        msg[2] =source;

        for(i = 0; i < data.length; i++)
            msg[i + HEADER_LENGTH] = data[i];

        return msg;
    }
}
