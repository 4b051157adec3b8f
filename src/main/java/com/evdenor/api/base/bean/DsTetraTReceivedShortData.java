package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * short data message
 */
public class DsTetraTReceivedShortData implements Parcelable {
	public int E2EEncryption = -1; /** whether this group SDS message is 0,no encrypted, 1,encrypted  */
	public int CallingIdType = -1; /** calling party type,0,SSI 1, TSI 2,SNA 3,N address 4,NS address   */
	public int CallingSsi = -1; /** calling ssi  */
	public int CallingMcc = -1; /** mcc;only when type is TSI this field valid */
	public int CallingMnc = -1; /** mnc; Only when type is TSI this field valid  */
	public int NumOfCallingESN = -1; /** valid only when calling party type is 3 or 4,  */
	public byte[] CallingESN; /** value of ESN code ASCII format, fill it from zero, No end mark, valid only when calling party type is 3 or 4,. */
	public int CalledIdType = -1; /** called party type, 0,SSI 1, TSI 2,SNA 3,GSSI is valid when 1)called mode is 0 2)called mode is 1 and E2Enable is 0.  */
	public int CalledSsi = -1; /** Ssi, valid only when meet one situation: called party type is 0, 3 and called_id_type is 1 and E2Enable is 0.   */
	public int CalledMcc = -1; /** mcc, valid only when called party type is 1 */
	public int CalledMnc = -1; /** mnc,valid only when called party type is 1  */
	public int CalledSNA = -1; /** value of SNA, value range [0,255] ,valid only when called party type is 2  */
	public int NumOfCalledESN = -1; /** valid only when called_id_type is 3 or 4  */
	public byte[] CalledESN; /** value of ESN code ASCII format, fill it from zero, No end mark, valid only when called_id_type is 3 or 4  */
	/**
	 * Going by that formula, Length 14 bits gives (14+6)/7 = 2 bytes.
	 */
	public int Length = -1; /** value of to fill in the data stored in the user information length, (bit). value range [0,1116].Byte=(Length+6)/7  */
	public int SubID = -1; /** key value, the value of this field is the same with the relevant value of send interface, APP update the  saving subject information at the TAB according to ID query. */
	public byte[] Data; /** information, long to 1116/8=139.5 Byte */

	public static final Parcelable.Creator<DsTetraTReceivedShortData> CREATOR = new Parcelable.Creator<DsTetraTReceivedShortData>() {

		@Override
		public DsTetraTReceivedShortData createFromParcel(Parcel source) {
			return new DsTetraTReceivedShortData(source);
		}

		@Override
		public DsTetraTReceivedShortData[] newArray(int size) {
			return new DsTetraTReceivedShortData[size];
		}

	};

	/**
	 * Reads in the same order as writeToParcel. Fields declared with -1 defaults lose those
	 * defaults here and take whatever values were sent.
	 */
	private DsTetraTReceivedShortData(Parcel in) {
		E2EEncryption = in.readInt();

		CallingIdType = in.readInt();
		CallingSsi = in.readInt();
		CallingMcc = in.readInt();
		CallingMnc = in.readInt();

		NumOfCallingESN = in.readInt();
		CallingESN = in.createByteArray();

		CalledIdType = in.readInt();
		CalledSsi = in.readInt();
		CalledMcc = in.readInt();
		CalledMnc = in.readInt();
		CalledSNA = in.readInt();

		NumOfCalledESN = in.readInt();
		CalledESN = in.createByteArray();

		Length = in.readInt();
		SubID = in.readInt();
		// createByteArray returns null when the writer passed a null array.
		Data = in.createByteArray();
	}

	public DsTetraTReceivedShortData() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "DsTetraTReceivedShortData [E2EEncryption=" + E2EEncryption + ", CallingIdType=" + CallingIdType + ", CallingSsi=" + CallingSsi + ", CallingMcc=" + CallingMcc + ", CallingMnc=" + CallingMnc + ", NumOfCallingESN=" + NumOfCallingESN + ", CallingESN=" + Arrays.toString(CallingESN) + ", CalledIdType=" + CalledIdType + ", CalledSsi=" + CalledSsi + ", CalledMcc=" + CalledMcc + ", CalledMnc=" + CalledMnc + ", CalledSNA=" + CalledSNA + ", NumOfCalledESN=" + NumOfCalledESN + ", CalledESN=" + Arrays.toString(CalledESN) + ", Length=" + Length + ", SubID=" + SubID + ", Data=" + Arrays.toString(Data) + "]";
	}

	/**
	 * The write order here must match the private Parcel constructor one for one. Each byte array
	 * is written with its own length, so a null array comes back as null rather than being empty.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(E2EEncryption);

		dest.writeInt(CallingIdType);
		dest.writeInt(CallingSsi);
		dest.writeInt(CallingMcc);
		dest.writeInt(CallingMnc);

		dest.writeInt(NumOfCallingESN);
		// NumOfCallingESN is sent next to the array but is never checked against its size, so the
		// two can disagree.
		dest.writeByteArray(CallingESN);

		dest.writeInt(CalledIdType);
		dest.writeInt(CalledSsi);
		dest.writeInt(CalledMcc);
		dest.writeInt(CalledMnc);
		dest.writeInt(CalledSNA);

		dest.writeInt(NumOfCalledESN);
		dest.writeByteArray(CalledESN);
		dest.writeInt(Length);
		dest.writeInt(SubID);
		dest.writeByteArray(Data);
	}

}
