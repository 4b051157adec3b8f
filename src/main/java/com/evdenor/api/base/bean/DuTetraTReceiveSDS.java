package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * short message
 */
public class DuTetraTReceiveSDS implements Parcelable {
    public int serialNum = 0; //1 serial num
    public int year; //2 Receive message year
    public int month; //3 Receive message month  [1,12] 
    public int day; //4 Receive message day [1,31]  
    public int hour; //5 Receive message hour  [0,23]
    public int minute; //6 Receive message minute  [0,59]
    public int second; //7 Receive message second   [0,59]  
    public int reserve; //8,reservation,   
    public int E2EEncryption; //9,To indicate the text whether it was through the group E2E encrypted.0：non-encrypted 1：encrypted 
    public int sequenceNum; //Serial message number, only used in the preserved E point OMA API under the condition of    
    public int maxNumOfMessage; //Total number of message numbing, only used in the preserved E point OMA API under the condition of  
    public int aiService; //AI, AI Service, only used in the preserved E point OMA API under the condition of    
    public int callingPartIdentity; //Calling circumstances, type, 0：SSI 1：TSI 2：SNA 3：external users       
    public int snaCalling; //If type is SNA, this field is valid       
    public int mccCalling; //If calling contains the TSI case, then MCC or MNC or SSI into the code is valid
    public int mncCalling; //If calling contains the TSI case, then MCC or MNC or SSI into the code is valid
    public int ssiCalling; //If the calling contains the SSI or TSI in the case of ,the SSI code is valid
    public String externalSubscriberNumberCalling = ""; //If calling party's type is office-class user, this field is valid; string finished with null 
    public int calledPartIdentity; //Called calling size, type, 0：SSI 1：TSI 2：SNA 3：external users         
    public int snaCalled; //If type is SNA, this field is valid  
    public int mccCalled; //If calling contains the TSI case, then MCC or MNC or SSI into the code is valid
    public int mncCalled; //If calling is a TSI case, then MCC or MNC or SSI into the code is valid
    public int ssiCalled; //If the calling contains the SSI or TSI in the case of ,the SSI code is valid
    public String externalSubscriberNumberCalled = ""; //If calling party's type is office-class user, this field is valid; string finished with  

    public int dataLength; //27, the value of data length identified by bytes while type is data
    public String data; //28,Data content 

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
        sb.append("sequenceNum:" + sequenceNum + " ");
        sb.append("maxNumOfMessage:" + maxNumOfMessage + " ");
        sb.append("aiService:" + aiService + " ");
        sb.append("callingPartIdentity:" + callingPartIdentity + " ");
        // This follows the write switch, so only the fields valid for the given party type are
        // logged.
        switch (callingPartIdentity) {
            case 0:
                sb.append("ssiCalling:" + ssiCalling + " ");
                break;
            case 1:
                sb.append("mccCalling:" + mccCalling + " ");
                sb.append("mncCalling:" + mncCalling + " ");
                sb.append("ssiCalling:" + ssiCalling + " ");
                break;
            case 2:
                sb.append("snaCalling:" + snaCalling + " ");
                break;
            case 3:
            case 4:
                sb.append("externalSubscriberNumberCalling:" + externalSubscriberNumberCalling + " ");
                break;
        }
        sb.append("calledPartIdentity:" + calledPartIdentity + " ");
        switch (calledPartIdentity) {
            case 0:
                sb.append("ssiCalled:" + ssiCalled + " ");
                break;
            case 1:
                sb.append("mccCalled:" + mccCalled + " ");
                sb.append("mncCalled:" + mncCalled + " ");
                sb.append("ssiCalled:" + ssiCalled + " ");
                break;
            case 2:
                sb.append("snaCalled:" + snaCalled + " ");
                break;
            case 3:
            case 4:
                sb.append("externalSubscriberNumberCalled:" + externalSubscriberNumberCalled + " ");
                break;
        }

        sb.append("dataLength:" + dataLength + " ");
        if (dataLength > 0) {
            sb.append("data:" + data + " ");
        }

        return sb.toString();
    }


    /**
     * The number of values written after each PartIdentity depends on its value. 0 writes one SSI,
     * 1 writes MCC, MNC and SSI, 2 writes the SNA, and 3 or 4 write a string. Any other value
     * writes nothing more, and the reader must skip exactly the same.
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
        dest.writeInt(sequenceNum);
        dest.writeInt(maxNumOfMessage);
        dest.writeInt(aiService);
        //FOUR_PART_Calling
        dest.writeInt(callingPartIdentity);
        // Case 4 shares the string branch with case 3 even though the field comment lists only
        // types 0 to 3. A new identity type has to be added to both this switch and the reader's
        // switch.
        switch (callingPartIdentity) {
            case 0:
                dest.writeInt(ssiCalling);
                break;
            case 1:
                dest.writeInt(mccCalling);
                dest.writeInt(mncCalling);
                dest.writeInt(ssiCalling);
                break;
            case 2:
                dest.writeInt(snaCalling);
                break;
            case 3:
            case 4:
                dest.writeString(externalSubscriberNumberCalling);
                break;
        }
        //FOUR_PART_Called
        dest.writeInt(calledPartIdentity);
        switch (calledPartIdentity) {
            case 0:
                dest.writeInt(ssiCalled);
                break;
            case 1:
                dest.writeInt(mccCalled);
                dest.writeInt(mncCalled);
                dest.writeInt(ssiCalled);
                break;
            case 2:
                dest.writeInt(snaCalled);
                break;
            case 3:
            case 4:
                dest.writeString(externalSubscriberNumberCalled);
                break;
        }

        dest.writeInt(dataLength);
        if (dataLength > 0) {
            // When dataLength is positive and data is still null, writeString records a null, and
            // readString gives that null back.
            dest.writeString(data);
        }
    }

    public static final Parcelable.Creator<DuTetraTReceiveSDS> CREATOR = new Parcelable.Creator<DuTetraTReceiveSDS>() {

        @Override
        public DuTetraTReceiveSDS createFromParcel(Parcel source) {
            return new DuTetraTReceiveSDS(source);
        }

        @Override
        public DuTetraTReceiveSDS[] newArray(int size) {
            return new DuTetraTReceiveSDS[size];
        }

    };

    /**
     * Reads in the same order as writeToParcel, with matching switches. For any identity value
     * outside 0 to 4, nothing more is read for that party.
     */
    private DuTetraTReceiveSDS(Parcel in) {
        serialNum = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        second = in.readInt();
        reserve = in.readInt();
        E2EEncryption = in.readInt();
        sequenceNum = in.readInt();
        maxNumOfMessage = in.readInt();
        aiService = in.readInt();
        //FOUR_PART_Calling
        callingPartIdentity = in.readInt();
        switch (callingPartIdentity) {
            case 0:
                ssiCalling = in.readInt();
                break;
            case 1:
                mccCalling = in.readInt();
                mncCalling = in.readInt();
                ssiCalling = in.readInt();
                break;
            case 2:
                snaCalling = in.readInt();
                break;
            case 3:
            case 4:
                externalSubscriberNumberCalling = in.readString();
                break;
        }
        //FOUR_PART_Called
        calledPartIdentity = in.readInt();
        switch (calledPartIdentity) {
            case 0:
                ssiCalled = in.readInt();
                break;
            case 1:
                mccCalled = in.readInt();
                mncCalled = in.readInt();
                ssiCalled = in.readInt();
                break;
            case 2:
                snaCalled = in.readInt();
                break;
            case 3:
            case 4:
                externalSubscriberNumberCalled = in.readString();
                break;
        }

        dataLength = in.readInt();
        if (dataLength > 0) {
            // With dataLength of 0 or less, data stays null, because this field has no "" default.
            data = in.readString();
        }
    }

    public DuTetraTReceiveSDS() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final int AISERVICE_13 = 13;

}
