/*
 * Groups the callback interfaces for TETRA short data service. Sending messages and setting the
 * SDS format report a result only, and reading the format reports a result and the format. The D
 * and T short data listeners each report received data, a send reply and a send result.
 */
package com.evdenor.api.base.tetra;

import com.evdenor.api.base.bean.DsTetraTReceivedShortData;
import com.evdenor.api.base.bean.TetraDReceiveShortMessage;

public class SDSListener {

    public interface TetraDSendMessageListener{

        void onCallback(int result);

    }

    public interface TetraDShortDataListener{

        void receivedShortData(TetraDReceiveShortMessage result);

        void sendShortDataReply(int result);

        void sendShortDataResult(int result);

    }

    public interface TetraPGetSDSFormatListener{

        void onCallback(int result, int format);
    }

    public interface TetraPSetSDSFormatListener{

        void onCallback(int result);
    }

    public interface TetraTSendMessageListener{

        void onCallback(int result);

    }

    public interface TetraTShortDataListener{

        void receivedShortData(DsTetraTReceivedShortData result);

        void sendShortDataReply(int result);

        void sendShortDataResult(int result);

    }

}
