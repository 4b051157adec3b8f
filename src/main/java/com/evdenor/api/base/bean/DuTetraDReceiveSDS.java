package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * short message
 */
public class DuTetraDReceiveSDS implements Parcelable {
    public int serialNum = 0; //1 serial num
    public int year; //2 Receive message year
    public int month; //3 Receive message month  [1,12] 
    public int day; //4 Receive message day [1,31]  
    public int hour; //5 Receive message hour  [0,23]
    public int minute; //6 Receive message minute  [0,59]
    public int second; //7 Receive message second   [0,59]  
    public int reserve; //8,reservation,   
    public int E2EEncryption; //9,To indicate the text whether it was through the group E2E encrypted.0：non-encrypted 1：encrypted 
    public int modeType; //Called the party address type 0：SSI 1：TSI 2：SNA 3：number address       
    public int mccCalled; //Called the party if type is TSI or address number, this domain is valid 
    public int mncCalled; //Called the party if type is TSI or address number, this domain is valid   
    public int issi_gssiCalled; //Called party SSI code 
    public int callingTSIType; //Calling circumstances 0：numberless 1：TSI     
    public int mccCalling; //When calling type is TSI, domain valid
    public int mncCalling; //When calling type is TSI, domain valid
    public int issi_gssiCalling; //Calling party SSI code 
    public int numCallingEsn; // In the case of calling, now sends SDS   sone know it is 1   
    public String callingESN = ""; //"Don't care this value when numCallingEsn = 0", Array type, NULL finished   
    public int ack; //20, When and if reported L3 ,this parameter is valid. So if AI is 13,the parameter is invalid 
    public int priorityLevel; //21, At the time, the report please pay attention to the parameters 
    public int AIEncryption; //22, At the time, the report please pay attention to the parameters 
    public int communicationType; //23, When AI says 1 and 2 , and when the reported data content is 1, mean the parameter is valid 
    public int getwayMacc; //24, When and if reported parameter is protocol, gateway mac code is valid  
    public int getwayMnc; //25, The mnc code while parameter is protocol, gateway mac is valid 
    public int getwayAdd; //26, the add when AI is protocol and gateway mac is valid   
    public int dataLength; //27, the value of data length identified by bytes while type is data
    public String data = ""; //28,Data content 

    public static final int AISERVICE_13 = 13;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("serialNum:" + serialNum + " ");
        sb.append("year:" + year + " ");
        sb.append("month:" + month + " ");
        sb.append("day:" + day + " ");
        sb.append("hour:" + hour + " ");
        sb.append("minute:" + minute + " ");
        sb.append("second:" + second + " ");
        sb.append("reserve:" + reserve + " ");
        sb.append("E2EEncryption:" + E2EEncryption + " ");
        sb.append("modeType:" + modeType + " ");
        sb.append("mccCalled:" + mccCalled + " ");
        sb.append("mncCalled:" + mncCalled + " ");
        sb.append("issi_gssiCalled:" + issi_gssiCalled + " ");
        sb.append("callingTSIType:" + callingTSIType + " ");
        // This applies the same conditions as writeToParcel, so the log shows only the fields that
        // were actually sent.
        if (callingTSIType != 0) {
            sb.append("mccCalling:" + mccCalling + " ");
            sb.append("mncCalling:" + mncCalling + " ");
            sb.append("issi_gssiCalling:" + issi_gssiCalling + " ");
        }
        sb.append("numCallingEsn:" + numCallingEsn + " ");
        sb.append("callingESN:" + callingESN + " ");
        sb.append("ack:" + ack + " ");
        sb.append("priorityLevel:" + priorityLevel + " ");
        sb.append("AIEncryption:" + AIEncryption + " ");
        sb.append("communicationType:" + communicationType + " ");
        if (communicationType != 0) {
            sb.append("getwayMacc:" + getwayMacc + " ");
            sb.append("getwayMnc:" + getwayMnc + " ");
            sb.append("getwayAdd:" + getwayAdd + " ");
        }
        sb.append("dataLength:" + dataLength + " ");
        if (dataLength > 0) {
            sb.append("data:" + data + " ");
        }

        return sb.toString();
    }


    /**
     * This layout is conditional: some fields are written only when a flag field is non-zero. The
     * Parcel constructor has to test the same flags in the same order, or every later value is
     * read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serialNum);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(second);
        dest.writeInt(reserve);
        dest.writeInt(E2EEncryption);
        dest.writeInt(modeType);
        dest.writeInt(mccCalled);
        dest.writeInt(mncCalled);
        dest.writeInt(issi_gssiCalled);
        dest.writeInt(callingTSIType);
        // The calling MCC, MNC and SSI are written only when callingTSIType is non-zero. With 0,
        // these three ints are missing from the parcel, and the reader leaves the fields at 0.
        if (callingTSIType != 0) {
            dest.writeInt(mccCalling);
            dest.writeInt(mncCalling);
            dest.writeInt(issi_gssiCalling);
        }

        dest.writeInt(numCallingEsn);
        // Any non-zero count, negative values included, causes the string to be written. The
        // reader uses the same != 0 test, so both sides stay aligned.
        if (numCallingEsn != 0) {
            dest.writeString(callingESN);
        }
        dest.writeInt(ack);
        dest.writeInt(priorityLevel);
        dest.writeInt(AIEncryption);
        dest.writeInt(communicationType);
        if (communicationType != 0) {
            dest.writeInt(getwayMacc);
            dest.writeInt(getwayMnc);
            dest.writeInt(getwayAdd);
        }
        dest.writeInt(dataLength);
        // The check here is > 0, not != 0. A negative dataLength therefore skips the string, and
        // the reader's matching > 0 test skips it too.
        if (dataLength > 0) {
            dest.writeString(data);
        }
    }

    public static final Parcelable.Creator<DuTetraDReceiveSDS> CREATOR = new Parcelable.Creator<DuTetraDReceiveSDS>() {

        @Override
        public DuTetraDReceiveSDS createFromParcel(Parcel source) {
            return new DuTetraDReceiveSDS(source);
        }

        @Override
        public DuTetraDReceiveSDS[] newArray(int size) {
            return new DuTetraDReceiveSDS[size];
        }

    };

    /**
     * Mirrors writeToParcel branch by branch. Fields that get skipped keep their declared
     * defaults: 0 for ints, and "" for callingESN and data.
     */
    private DuTetraDReceiveSDS(Parcel in) {
        serialNum = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        second = in.readInt();
        reserve = in.readInt();
        E2EEncryption = in.readInt();
        modeType = in.readInt();
        mccCalled = in.readInt();
        mncCalled = in.readInt();
        issi_gssiCalled = in.readInt();
        callingTSIType = in.readInt();
        if (callingTSIType != 0) {
            mccCalling = in.readInt();
            mncCalling = in.readInt();
            issi_gssiCalling = in.readInt();
        }

        numCallingEsn = in.readInt();
        if (numCallingEsn != 0) {
            callingESN = in.readString();
        }
        ack = in.readInt();
        priorityLevel = in.readInt();
        AIEncryption = in.readInt();
        communicationType = in.readInt();
        if (communicationType != 0) {
            getwayMacc = in.readInt();
            getwayMnc = in.readInt();
            getwayAdd = in.readInt();
        }
        dataLength = in.readInt();
        if (dataLength > 0) {
            data = in.readString();
        }
    }

    public DuTetraDReceiveSDS() {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
