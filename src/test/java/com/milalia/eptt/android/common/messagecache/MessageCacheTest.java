/*
 * Exercises the message and recents databases, each opened for the user "alice" with a password.
 * The first test writes one message and its metadata, waits until the store counts it, reads both
 * back, queries by age and deletes the message. The second test records one group call and reads
 * it back as the latest recents entry.
 */
package com.milalia.eptt.android.common.messagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.core.common.CallHistEntry.Participant;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessageCacheTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageIsStoredReadAndPurged() throws Exception {
        MessageDatabase db = new MessageDatabase(app, "alice", "secret", true);
        Message m = new Message();
        m.mid = 7;
        m.senderUid = 3;
        m.sender = "bob";
        m.timestamp = new Date(1000);
        m.message = "hello";
        db.insertMessage(m);
        MessageMetaData md = new MessageMetaData();
        md.mid = 7;
        md.fromUid = 3;
        md.from = "bob";
        md.timestamp = m.timestamp;
        md.summary = "hello";
        db.addMetaData(new MessageMetaData[] {md});
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, until the store reports a
        // message, because the reads below assume the row is already there. If it never appears,
        // the loop just ends and the assertions fail.
        for (int i = 0; i < 500 && db.getTotalMessageCount() == 0; i++) {
            Thread.sleep(10);
        }

        assertEquals("hello", db.getMessage(7).message);
        assertEquals("bob", db.getMessageMetaData(7).from);
        // The message time is 1000 ms after the epoch, which is before the 2000 cutoff, so mid 7
        // is the only id returned.
        assertArrayEquals(new int[] {7}, db.getMidsOlderThan(2000));
        db.deleteMessageWithNotify(7, false);
        // After the delete, both the lookup by mid and the total count must show the message gone.
        assertNull(db.getMessage(7));
        assertEquals(0, db.getTotalMessageCount());
    }

    @Test
    public void recentsRecordAGroupCall() {
        RecentsDatabase db = new RecentsDatabase(app, "alice", "secret", true, new PlatformTunables());
        IndividualCallEntryAlt call = new IndividualCallEntryAlt();
        call.groupId = 12;
        call.groupName = "dispatch";
        call.timestamp = 5000;
        call.duration = 30;
        call.originator = new Participant(3, "bob", "Bob", "B");
        call.participants = new ArrayList<>();
        call.participants.add(call.originator);
        call.participantCount = 1;
        db.addRecentCall(call);

        // The entry just added must come back as the latest call with its group, originator and
        // single participant intact, and it must be the only row counted.
        TypedCallHistEntry latest = db.getLatestCall();
        assertEquals(1, latest.getCallType());
        assertEquals("dispatch", latest.groupName);
        assertEquals(12, latest.groupId);
        assertEquals("bob", latest.originator.username);
        assertEquals(1, latest.participants.size());
        assertEquals(1, db.getRecentCount());
    }
}
