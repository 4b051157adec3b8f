package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status report of sending short data message.
 */
public class DuTetraTSendReport implements Parcelable {
    public int sdsReport;         //Report status: 0: OK / successful group SDS register; 1: fail to register the group SDS/not authority; 2: under the current mode, not funny to register the group SDS
    public int sdsInstance;       //SDS Service Type, 4 text services,6-Status,0-USER APPLICATION, 2-OMA
    /**
     * The status values given here, 0x00 and 0x81, are 0 and 129 once stored as an int.
     */
    public int localDeliverStatus;//Local send status: whether self team information are send out, 0x00 : SDS data successfully sent,0x81： SDS sending fail

    @Override
    public String toString() {
        return "DuTetraTSendReport{" +
                "sdsReport=" + sdsReport +
                ", sdsInstance=" + sdsInstance +
                ", localDeliverStatus=" + localDeliverStatus +
                '}';
    }

    /**
     * Three ints are written in declaration order, and the private Parcel constructor reads them
     * back in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sdsReport);
        dest.writeInt(sdsInstance);
        dest.writeInt(localDeliverStatus);
    }

    public DuTetraTSendReport(int sdsReport, int sdsInstance, int localDeliverStatus) {
        super();
        this.sdsReport = sdsReport;
        this.sdsInstance = sdsInstance;
        this.localDeliverStatus = localDeliverStatus;
    }

    /**
     * Used by CREATOR. Because the class has no public no-argument constructor, instances come
     * only from here or from the three-argument constructor.
     */
    private DuTetraTSendReport(Parcel in) {
        sdsReport = in.readInt();
        sdsInstance = in.readInt();
        localDeliverStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DuTetraTSendReport> CREATOR = new Parcelable.Creator<DuTetraTSendReport>() {

        @Override
        public DuTetraTSendReport createFromParcel(Parcel source) {
            return new DuTetraTSendReport(source);
        }

        @Override
        public DuTetraTSendReport[] newArray(int size) {
            return new DuTetraTSendReport[size];
        }
    };
}
