/*
 * Builds a "sendMessage" payload from a Message, copying its recipients and content parts, and
 * derives transactionId by hashing the message's timestamp and content through the supplied
 * CryptoService. Bit 1 of the message type marks a text part and bit 2 an image part. Either, both
 * or neither bit may be set.
 */
package com.milalia.eptt.core.webservice;

import app.ptt.network.CryptoService;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageReceiver;

import java.util.Date;

public final class SendMessageRequest extends WebserviceRequest.Request {
        public String request = "sendMessage";
        public String transactionId;
        public int templateId;
        public int toGroup;
        public int[] toContacts;
        public MessageContent[] content;
        public SendMessageRequest(CryptoService cryptoService, Message msg) {
            // A missing timestamp is filled in on the passed Message itself, so the caller sees
            // the new value too.
            if (msg.timestamp == null) {
                msg.timestamp = new Date();
            }

            // Transaction id is the SHA-384 of the zero-padded hex timestamp followed by the content
            String timestamp = Long.toHexString(msg.timestamp.getTime() / 1000);
            // Left-pads to 16 hex digits; for example, a time of 255 seconds gives
            // "00000000000000ff".
            while (timestamp.length() < 16) {
                timestamp = "0" + timestamp;
            }
            this.templateId = msg.templateId;
            this.toGroup = msg.receiverGid;
            MessageReceiver[] receivers = msg.receiverContacts;
            // When there are no receiver contacts, toContacts stays null instead of becoming an
            // empty array.
            if (receivers != null) {
                this.toContacts = new int[receivers.length];
                for (int i = 0; i < msg.receiverContacts.length; i++) {
                    this.toContacts[i] = msg.receiverContacts[i].uid;
                }
            }
            // Counts the parts first so content has the exact size: type 3 gives two entries and
            // type 0 gives an empty array.
            int mc = 0;
            if ((msg.type & 1) == 1) {
                mc++;
            }
            if ((msg.type & 2) == 2) {
                mc++;
            }
            this.content = new MessageContent[mc];
            mc = 0;
            if ((msg.type & 1) == 1) {
                // Text always takes slot 0 and is added to the hash input before any image.
                this.content[mc++] = new MessageContent(0, "text/plain", msg.message);
                timestamp += msg.message;
            }
            if ((msg.type & 2) == 2) {
                // The image's index is mc, which is 1 when text comes before it and 0 when the
                // image is the only part.
                this.content[mc] = new MessageContent(mc, "image/jpeg", msg.imageMessage);
                timestamp += msg.imageMessage;
            }

            // The digest is hex-encoded. Two messages with the same second and the same content
            // get the same id.
            this.transactionId = Helpers.toHexString(
                    cryptoService.getSha384(Helpers.stringToByteArray(timestamp)));
        }
    }
