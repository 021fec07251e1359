/*
 * Holds one entry of the panel's event history log. The base record type is built from the raw
 * list-response bytes first. The event timestamp is then copied from fixed offsets 72 to 77 of the
 * same array. getEventTime turns that timestamp into a 12-hour display string, equals adds every
 * timestamp field to the base comparison, and GetKeyID returns one constant key shared by every
 * instance.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.ListResponseRecordPointType;

/**
 * This is a component object to hold information about the entries in the Event History Log
 */
public class EventHistoryInfo extends  ListResponseRecordPointType implements KeyProviderForExtras {
    public static final String MSG_EVENT_HISTORY_INFO = "MSG_EVENT_HISTORY_INFO";

    // Data Members
    byte hour;
    byte minute;
    byte month;
    byte day;
    byte year;
    byte compressedSecond;

    // Constructor
    public EventHistoryInfo( byte[] dataArray, int ppcSerialNumber) {

        super(dataArray, ppcSerialNumber);

        // The array must hold at least 78 bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException here, after the base constructor has already run.
        hour = dataArray[72];
        minute = dataArray[73];
        month = dataArray[74];
        day = dataArray[75];
        year = dataArray[76];
        compressedSecond = dataArray[77];
    }

    @Override
    public boolean equals(Object componentObject)
    {
        boolean retValue = false;

        try
        {
            EventHistoryInfo componentToCompare = (EventHistoryInfo)componentObject;
            // Any exception, such as a ClassCastException for an argument of another type, is
            // caught below and yields false.
            retValue = super.equals(componentObject)
                    && componentToCompare.getYear() == this.getYear()
                    && componentToCompare.getMonth() == this.getMonth()
                    && componentToCompare.getDay() == this.getDay()
                    && componentToCompare.getHour() == this.getHour()
                    && componentToCompare.getMinute() == this.getMinute()
                    && componentToCompare.getCompressedSecond() == this.getCompressedSecond();
        }
        catch( Exception ex)
        {
            retValue = false;
        }

        return( retValue );
    }

    public String getEventTime() {
        String noonText = "";
        // Hours above 12 lose 12 and the rest print as stored, so month 3, day 7, year 24, hour
        // 13, minute 5 gives "03/07/24 01:05 PM", while hour 0, minute 30 gives "00:30 AM".
        String timeString = String.format("%02d/%02d/%02d %02d:%02d",month,day,year, (hour>12)?hour-12:hour,minute);
        noonText = hour<12?" AM":" PM";

        // Only exact hours get MID or NOON: hour 0 gives "00:00 MID", hour 24 prints as "12:00
        // MID", and hour 12 gives "12:00 NOON".
        if( minute == 0)
        {
            if( 24 == hour || 0 == hour)
            {
                noonText = " MID";
            }
            else if( 12 == hour)
            {
                noonText = " NOON";
            }
        }

        return(timeString + noonText);
    }

    public byte getYear() { return(year);}
    public byte getMonth() { return(month);}
    public byte getDay() { return(day);}
    public byte getHour() { return(hour);}
    public byte getMinute() { return(minute);}
    public byte getCompressedSecond() { return(compressedSecond);}

    @Override
    public String GetKeyID() {return(MSG_EVENT_HISTORY_INFO);}

    }
