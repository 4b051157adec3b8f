/*
 * Client-side messaging over HTTP: each public operation posts an event to the event queue, and
 * when that event runs it checks the inherited connected and enabled flags, builds a
 * MessageRequest2 with a COMMAND and its parameters, and enqueues it on the transaction processor.
 * Every reply comes back through the single ResponseHandler into handleResponse. handleResponse
 * parses the CRLF-separated KEY=VALUE text into a table and dispatches on RESPONSE to handlers
 * that rebuild messages, lists and statuses for the listener. Duplicate requests are suppressed by
 * scanning the transport's queue for the same type, page or message id. Transport errors and
 * server failure codes both end as onResult calls carrying the request's type and message id.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import app.ptt.network.DebugLog;
import app.transaction.TransactionProcessor;
import app.transaction.TransactionProcessor.HttpTransaction;
import app.transaction.TransactionProcessor.Transaction;
import app.transaction.TransactionProcessor.TransactionListener;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageSort;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageManager extends AbstractMessageManager {
	/**
	 * Every request shares the manager's url and response handler, so all replies land in
	 * handleResponse. The request keeps its type, messageId and page so that replies and queue
	 * scans can recover them.
	 */
	protected final class MessageRequest2 extends HttpTransaction {
		/**
		 * Stays -1 for commands not tied to one message, and onResult then reports -1 as the id.
		 */
		public int messageId = -1;
		/**
		 * Only meaningful for list requests (type 0), where isPageQueued compares it to skip
		 * duplicates.
		 */
		public int page = 1;
		
		public MessageRequest2() {
			// Each request gets its own empty post-data table, which putPostData fills.
			super(MessageManager.this.url, null, new Hashtable<String,String>(), MessageManager.this.responseHandler);
		}
	}
	
	/**
	 * Sent as SORTORDER through MessageSort.toString in list requests; nothing in this class
	 * changes it.
	 */
	private int sortOrder = 1;

	private ResponseHandler responseHandler = new ResponseHandler();

	
	public MessageManager(EventQueue config, TransactionProcessor transport) {
		super(config, transport);
	}

	private void requestStatusList() {
		DebugLog.debug0(8, "MM: getStatusList");
		// Passing mid -1 matches any queued status-list request, so at most one is waiting at a
		// time.
		if (isRequestQueued(6, -1)) {
			DebugLog.debug0(8, "MM: Currently running a get status list");
			return;
		}
		
		MessageRequest2 tx = new MessageRequest2();
		tx.type = 6;
		tx.putPostData("COMMAND", "GetStatusList");
		transport.enqueue(tx);
	}
	
	@Override
	public void deleteAllMessages() {
		// The work runs when the event queue processes this event, not on the caller's thread. The
		// connected check comes before the enabled check, so a disconnected manager always reports
		// error 49 first.
		config.post(new EventQueue.Event() {

			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}
				
				if (!enabled) {
					listener.error(33, "deleteAllMessages");
					return;
				}
				
				DebugLog.debug0(8, "MM: deleteAllMessages");
				MessageRequest2 tx = new MessageRequest2();
				tx.type = 5;
				tx.putPostData("COMMAND", "DeleteAll");
				transport.enqueue(tx);
			}
		});
	}

	/**
	 * Only list requests (type 0) are compared, so a queued GetMessage never blocks a page
	 * request.
	 */
	private boolean isPageQueued(int page) {
		for (Transaction tx : transport.getQueue()) {
			if (tx instanceof MessageRequest2 && tx.type == 0) {
				if (((MessageRequest2)tx).page == page) {
					DebugLog.debug2(8, "MM: pageRequestInQueue: request for page ", page, " already queued.");
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void getMessage(final int mid) {
		config.post(new EventQueue.Event() {

			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}
				
				if (!enabled) {
					listener.error(33, "getMessage");
					return;
				}
				
				// If the same message is already waiting, the transport is kicked instead of a
				// duplicate being added, but only while its state is 0 or 4. In any other state
				// the call does nothing.
				if (!isRequestQueued(1, mid)) {
					DebugLog.debug1(8, "MM: GetMessage: ", Integer.toString(mid));
					MessageRequest2 tx = new MessageRequest2();
					tx.type = 1;
					tx.messageId = mid;					
					tx.putPostData("COMMAND", "GetMessage");
					tx.putPostData("MID", Integer.toString(mid));
					transport.enqueue(tx);
				} else if (transport.getState() == 0 || transport.getState() == 4) {
					DebugLog.debug2(8, "MM: GetMessage: ", Integer.toString(mid), " already queued. Kicking TP");
					transport.kick();
				}
			}
		});		
	}
	
	/**
	 * The reply body is not read: success (0) is reported for the request's own type and id. For
	 * example, a StatusMessage for mid 7 gives onResult(3, 7, 0).
	 */
	private void handleMessageUpdated(MessageRequest2 msg, Hashtable<String,String> ht) {
		listener.onResult(msg.type, msg.messageId, 0);
	}
	
	private void handleMessageState(Hashtable<String, String> values) {
		MessageDeliveryStatus mds = new MessageDeliveryStatus();
		
		// An absent or unparseable MID leaves mds.mid at its default, and the state is still
		// processed.
		String temp = values.get("MID");
		if (temp != null) {
			try {
				mds.mid = Integer.parseInt(temp);
			} catch (Exception e) {}
		} else {
			DebugLog.debug0(2, "MM: MID missing");
		}
		
		DebugLog.debug1(8, "MM: got message state for MID=", Integer.toString(mds.mid));
		
		temp = values.get("RECEIVERS");
		int cnt = 0;
		Vector<String> receivers = null;
		if (temp != null) {
			receivers = splitList(temp, Character.valueOf(','));
			if (receivers != null && receivers.size() > 0) {
				cnt = receivers.size();
				// Receivers beyond the first 128 are ignored.
				if (cnt > 128) cnt = 128;
				mds.receivers = new MessageDeliveryStatus.RecipientInfo[cnt];
				DebugLog.debug2(8, "MM: Got ", Integer.toString(cnt), " Users");
				for (int i = 0; i < cnt; i++) {
					// de-serialize each receiver's data...
					mds.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
					mds.receivers[i].username = receivers.elementAt(i);
					
					// Each receiver's details are stored under a key equal to its username.
					temp = values.get(mds.receivers[i].username);
					if (temp != null) {
						DebugLog.debug3(32, "MM: got ", mds.receivers[i].username, "=", temp);
						Vector<String> details = splitList(temp, Character.valueOf(','));
						// 0 = received, 1 = timestamp received, 2 = viewed, 3 = timestamp viewed
						
						try {
							// Timestamps arrive in seconds and are scaled to milliseconds. A short
							// or bad details list stops at the failing field, leaving the later
							// fields at their defaults while the entry stays in the array.
							mds.receivers[i].received = Integer.parseInt(details.elementAt(0)) == 1;
							mds.receivers[i].receivedTimestamp = new Date(Long.parseLong(details.elementAt(1)) * 1000);
							mds.receivers[i].opened = Integer.parseInt(details.elementAt(2)) == 1 ? true : false;
							mds.receivers[i].openedTimestamp = new Date(Long.parseLong(details.elementAt(3)) * 1000);
						} catch (Exception ex) {
							// if any fail, just abort
						}
					}
				}
				
			}
		}
		
		// No callback is made when RECEIVERS is missing or empty.
		if (cnt > 0) {
			listener.onDeliveryStatus(mds);
		}
	}
	
	@Override
	public void getMessageList(final int page) {
		config.post(new EventQueue.Event() {
			
			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}

				if (!enabled) {
					listener.error(33, "getMessageList");
					return;
				}
		
				DebugLog.debug1(8, "MM: getMessageList page=", page);
				
				// A request for the same page that is already waiting makes this call a no-op,
				// with no error or callback.
				if (isPageQueued(page)) {
					return;
				}
				
				// Pages are 1-based with 20 rows each: page 3 gives STARTINDEX 40, which
				// handleMessageList turns back into page 3.
				int startIndex = ((page - 1) * 20);
				DebugLog.debug3(8, "MM: Requesting page: ", page, ", StartIndex=", startIndex);
				
				MessageRequest2 tx = new MessageRequest2();
				tx.type = 0;
				tx.page = page;
				DebugLog.debug1(8, "MM: OrigPage=", tx.page);
				tx.putPostData("COMMAND", "GetMessageList");
				tx.putPostData("SORTORDER", MessageSort.toString(sortOrder));
				tx.putPostData("STARTINDEX", Integer.toString(startIndex));
				tx.putPostData("NUMROWS", Integer.toString(20));
				transport.enqueue(tx);
			}
		});
		
	}
	

	@Override
	public int getUnreadCount() {
		return 1;
	}

	@Override
	public void sendMessage(final Message message) {
		config.post(new EventQueue.Event() {
			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}
				
				if (!enabled) {
					listener.error(33, "sendMessage");
					return;
				}
				
				MessageRequest2 tx = new MessageRequest2();
				tx.type = 2;
				tx.putPostData("COMMAND", "SendMessage");
				tx.putPostData("TEMPLATEID", Integer.toString(message.templateId));
				// Group and contacts are posted independently, so both, either or neither may be
				// sent.
				if (message.receiverGroup != null) {
					tx.putPostData("TOGROUP", message.receiverGroup);
					DebugLog.debug1(32, "MM: SendMessage to ", message.receiverGroup);
				}
				
				if (message.receiverContacts != null) {
					String users = "";
					// At most the first 128 contacts are joined into one comma list such as "a,b".
					for (int i = 0; i < message.receiverContacts.length && i < 128; i++) {
						if (i > 0) users += ",";
						users += message.receiverContacts[i].username;
					}
					tx.putPostData("TOCONTACTS", users);
					DebugLog.debug1(32, "MM: SendMessage to ", users);
				}

				// Bit 1 of message.type adds the text and bit 2 adds the image, so type 3 posts
				// both.
				if ((message.type & 1) == 1) {
					tx.putPostData("TEXTMSG", message.message);
				}
				
				if ((message.type & 2) == 2) {
					tx.putPostData("IMAGEMSG", message.imageMessage);
				}

				transport.enqueue(tx);
			}
		});
	}

	@Override
	public void updateStatus(final int mid, final int status) {
		config.post(new EventQueue.Event() {

			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}

				if (!enabled) {
					listener.error(33, "statusMessage");
					return;
				}
		
				DebugLog.debug3(8, "MM: statusMessage: mid=", Integer.toString(mid), ", status=", Integer.toString(status));
				MessageRequest2 tx = new MessageRequest2();
				tx.type = 3;
				tx.messageId = mid;
				tx.putPostData("COMMAND", "StatusMessage");
				tx.putPostData("MID", Integer.toString(mid));
				tx.putPostData("STATUS", MessageStatus.toString(status));
				transport.enqueue(tx);
			}
		});
	}

	@Override
	public void markAllAsRead() {
		config.post(new EventQueue.Event() {

			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}

				if (!enabled) {
					listener.error(33, "markAllMessagesAsRead");
					return;
				}

				DebugLog.debug0(8, "MM: markAllAsRead");
				MessageRequest2 tx = new MessageRequest2();
				tx.type = 4;
				tx.putPostData("COMMAND", "MarkAllAsRead");
				transport.enqueue(tx);		
			}
		});		
	}

	@Override
	public void getMessageListSince(final int mid, final Date readTime) {
		config.post(new EventQueue.Event() {

			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}

				// After the connection check this always reports error 49, so no request is ever
				// built.
				listener.error(49, "requires v2");
			}
		});
	}

	@Override
	public void getStatusList() {
		config.post(new EventQueue.Event() {

			@Override
			public void process() {
				if (!connected) {
					listener.error(49,"Messaging");
					return;
				}
				
				// This operation is gated on autoFlush rather than on enabled.
				if (!autoFlush) {
					listener.error(33, "getMessageStatusList");
					return;
				}

				requestStatusList(); 
			}
		});		
	}

	/**
	 * Every reply is read as a MessageRequest2, whose type and messageId label the listener
	 * callbacks.
	 */
	private void handleResponse(Transaction tx, byte[] result) {
		MessageRequest2 msg = (MessageRequest2) tx;
		DebugLog.debug1(2, "MM: Result Len: ", result != null ? result.length : 0);
		DebugLog.debug1(32, "MM: Result data: ", new String(result));
		int code = 0;
		String temp = null;

		// The whole body is parsed into key/value pairs before anything is inspected.
		Hashtable<String, String> h = parseResponse(Helpers.byteArrayToString(result));
		temp = h.get("CODE");
		// A missing or non-numeric CODE counts as 0, which leaves RESPONSE to decide the outcome.
		if (temp != null) {
			try {
				code = Integer.parseInt(temp);
			} catch (Exception e) {}
		}
			
		temp = h.get("RESPONSE");
		
		// Any nonzero CODE is treated as a failure, whatever RESPONSE says.
		if (code != 0) {
			handleTransactionFailure(msg, code, h);
		} else {
			if (temp == null) {
				// A success code with no RESPONSE is reported as result 2.
				listener.onResult(tx.type, msg.messageId, 2);
			} else if (temp.equalsIgnoreCase("MessageList")) {
				handleMessageList(h);
			} else if (temp.equalsIgnoreCase("Message")) {
				handleMessage(msg, h);
			} else if (temp.equalsIgnoreCase("MessageUpdated")) {
				handleMessageUpdated(msg, h);
			} else if (temp.equalsIgnoreCase("StatusList")) {
				handleStatusList(h);
			} else if (temp.equalsIgnoreCase("MessageState")) {
				handleMessageState(h);
			} else if (temp.equalsIgnoreCase("Failure")) {
				// Code is always 0 in this branch, so it becomes 1 and handleTransactionFailure
				// reports 2, the same as a server CODE of 1.
				if (code <= 0) code = 1;
				handleTransactionFailure(msg, code, h);
			} else {
				handleUnknownFailure(msg);
			}
		}
	}

	/**
	 * Builds one MessageStatusMetaData per listed MID and passes them to the listener in the same
	 * order.
	 */
	private void handleStatusList(Hashtable<String, String> h) {
		String temp = h.get("MID");
		int cnt = 0;
		Vector<String> mids = null;
		Vector<MessageStatusMetaData> list = null;
		if (temp != null) {
			mids = splitList(temp, Character.valueOf(','));
			if (mids != null && mids.size() > 0) {
				cnt = mids.size();
				list = new Vector<MessageStatusMetaData>(cnt);
				DebugLog.debug2(8, "MM: Got ", Integer.toString(cnt), " MSMDs");
				for (int i = 0; i < cnt; i++) {
					// de-serialize each MSMD's data...
					String mid = mids.elementAt(i);
					MessageStatusMetaData mmd = new MessageStatusMetaData();
					try {
						mmd.mid = Integer.parseInt(mid);
					} catch (Exception ex) {}
					
					// Each message's figures are keyed by its MID text exactly as listed, so "7"
					// and "07" are different keys.
					temp = h.get(mid);
					if (temp != null) {
						DebugLog.debug3(32, "MM: got ", mid, "=", temp);
						Vector<String> details = splitList(temp, Character.valueOf(','));
						// 0 = total, 1 = received, 2 = opened
						
						try {
							// Missing or bad values leave total, received or opened at their
							// defaults, and the entry is still added.
							mmd.total = Integer.parseInt(details.elementAt(0));
							mmd.received = Integer.parseInt(details.elementAt(1));
							mmd.opened = Integer.parseInt(details.elementAt(2));
						} catch (Exception ex) {
							// if any fail, just abort
						}
					}
					list.addElement(mmd);
				}
				
			}
		}
		
		// No callback is made when MID is missing or empty.
		if (cnt > 0) {
			listener.onStatusList(list
					.toArray(new MessageStatusMetaData[cnt]));
		}
	}

	/**
	 * A negative mid matches any queued request of the given type; otherwise the message id must
	 * match as well.
	 */
	private boolean isRequestQueued(int type, int mid) {
		for (Transaction tx : transport.getQueue()) {
			if (tx instanceof MessageRequest2 && tx.type == type) {
				if (mid < 0 || ((MessageRequest2)tx).messageId == mid) return true;
			}
		}
		
		return false;		
	}

	/**
	 * Reads pairs of the form KEY=VALUE followed by CRLF, e.g.
	 * "CODE=0\r\nRESPONSE=MessageList\r\n" gives CODE→0 and RESPONSE→MessageList.
	 */
	private Hashtable<String, String> parseResponse(String response) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		//parse respose and generate Hash Table...

		int loc = 0;
		int locs = 0;
		int locm;
		String key;
		String value;
		
		while (true) {
			locs = loc;
			// The key runs to the first '=', so keys cannot contain '=' while values can.
			locm = response.indexOf('=', locs);
			if (locm < 0) {
				DebugLog.debug1(8, "MM: buildHT1 returning at loc ", Integer.toString(locs));
				return h;
			}

			key = response.substring(locs, locm);
			loc = locm + 1;

			locs = loc;
			// A final pair without a trailing CRLF is dropped, and a repeated key keeps the later
			// value.
			loc = response.indexOf("\r\n", locs);
			if (loc < 0) {
				DebugLog.debug1(8, "MM: buildHT2 returning at loc ", Integer.toString(locs));
				return h;
			}

			value = response.substring(locs, loc);
			h.put(key, value);
			loc += 2; // need to advance passed CR/LF
		}
	}

	private void handleMessageList(Hashtable<String, String> values) {
		// Missing or unparseable TOTAL, UNOPENED and STARTINDEX each default to 0.
		String temp = values.get("TOTAL");
		int totalMessages = 0;
		if (temp != null) {
			try {
				totalMessages = Integer.parseInt(temp);
			} catch (Exception e) {}
		} else {
			DebugLog.debug0(2, "MM: TOTAL messages missing");
		}
		DebugLog.debug1(8, "MM: got total=", totalMessages);

		temp = values.get("UNOPENED");
		int unopened = 0;
		if (temp != null) {
			try {
				unopened = Integer.parseInt(temp);
			} catch (Exception e) {}
		} else {
			DebugLog.debug0(2, "MM: UNOPENED messages missing");
		}
		DebugLog.debug1(8, "MM: got unopened=", unopened);

		temp = values.get("STARTINDEX");
		int startIndex = 0;
		if (temp != null) {
			try {
				startIndex = Integer.parseInt(temp);
			} catch (Exception e) {}
		} else {
			DebugLog.debug0(2, "MM: STARTINDEX missing");
		}
		DebugLog.debug1(8, "MM: got startIndex=", startIndex);
		
		temp = values.get("MID");
		Vector<String> mids = null;
		Vector<MessageMetaData> mmdCache = null;
		Vector<String> details = null;
		int cnt = 0;
		if (temp != null) {
			mids = splitList(temp, Character.valueOf(','));
			if (mids != null && mids.size() > 0) {
				cnt = mids.size();
				MessageMetaData mmd = null;
				mmdCache = new Vector<MessageMetaData>(cnt);
				DebugLog.debug2(8, "MM: Got ", Integer.toString(cnt), " MMDs");
				for (int i = 0; i < cnt; i++) {
					// de-serialize each MMD's data...
					String mid = mids.elementAt(i);
					mmd = new MessageMetaData();
					try {
						mmd.mid = Integer.parseInt(mid);
					} catch (Exception ex) {}

					// Each message's comma-separated details are keyed by its MID text.
					temp = values.get(mid);
					if (temp != null) {
						details = splitList(temp, Character.valueOf(','));
						DebugLog.debug3(32, "MM: got ", mid, "(" + details.size() + ")=", temp);
						try {
							// Field order is: from, timestamp in seconds, type, status, group,
							// summary, receivers, then the optional total, received and opened.
							mmd.from = details.elementAt(0);
							mmd.timestamp = new Date(Long.parseLong(details.elementAt(1)) * 1000);
							mmd.type = Integer.parseInt(details.elementAt(2));
							mmd.status = Integer.parseInt(details.elementAt(3));
							mmd.group = details.elementAt(4);
							// An empty group or summary becomes null.
							if (mmd.group != null && mmd.group.length() == 0) mmd.group = null;
							mmd.summary = details.elementAt(5);
							if (mmd.summary != null & mmd.summary.length() == 0) mmd.summary = null;
							if (details.size() > 6) {
								// Receivers inside one details entry are separated by ';' because
								// ',' already splits the fields. More than 128 receivers are cut
								// off.
								Vector<String> users = splitList(
										details.elementAt(6), Character
												.valueOf(';'));
								if (users != null) {
									int c = users.size();
									if (c > 128) c = 128;
									DebugLog.debug2(8, "MM: Parse ", Integer.toString(c), " receiverContacts");
									mmd.receiverContacts = new MessageReceiver[c];
									for (int x = 0; x < c; x++) {
										mmd.receiverContacts[x] = new MessageReceiver();
										mmd.receiverContacts[x].username = users.elementAt(x);
										DebugLog.debug1(32, "MM: Add contact ", mmd.receiverContacts[x].username);
									}
								}
							}
							
							// With no receiver list, the sender stands in as the only receiver. A
							// parse failure on an earlier field skips this step too.
							if (mmd.receiverContacts == null || mmd.receiverContacts.length == 0) {
								mmd.receiverContacts = new MessageReceiver[1];
								mmd.receiverContacts[0] = new MessageReceiver();
								mmd.receiverContacts[0].username = mmd.from;
							}
							
							// Total, Received, Opened
							if (details.size() > 7) mmd.total = Integer.parseInt(details.elementAt(7));
							if (details.size() > 8) mmd.received = Integer.parseInt(details.elementAt(8));
							if (details.size() > 9) mmd.opened = Integer.parseInt(details.elementAt(9));
						} catch (Exception ex) {
							// if any fail, just abort
							DebugLog.exception(ex);
						}
					} else {
						DebugLog.debug1(2, "MM: did not find data for mid=", mid);
					}
					// The entry is added even if its details were missing or only partly parsed,
					// so the array length always equals the MID count.
					mmdCache.addElement(mmd);
					DebugLog.debug3(32, "MM: mmdCache[", i, "] = ", mmd.toString());
				}
				
			}
		}

		// callback...
		if (cnt == 0) {
			// The page is rebuilt from STARTINDEX, e.g. 40 / 20 + 1 = 3. A missing or empty MID
			// list passes null rather than an empty array.
			listener.onMessagesLoaded(totalMessages, unopened, (startIndex / 20) + 1, null);
		} else {
			listener.onMessagesLoaded(totalMessages, unopened, (startIndex / 20) + 1, mmdCache.toArray(new MessageMetaData[mmdCache.size()]));
		}

	}

	/**
	 * Rebuilds a full Message from a Message reply; the request decides whether it is delivered or
	 * only confirms a send.
	 */
	private void handleMessage(MessageRequest2 request, Hashtable<String, String> values) {
		Message message = new Message();
		String temp;
		
		temp = values.get("MID");
		if (temp != null) {
			try {
				message.mid = Integer.parseInt(temp);
			} catch (Exception ex) {
			}
		} else {
			DebugLog.debug0(2, "MM: MID missing");
			// error... we got a Message response without a mid... 
			
			// respond with an error... 
			listener.onResult(request.type, request.messageId, 100);
			return;
		}
		
		message.sender = values.get("FROM");
		message.receiverGroup = values.get("TOGROUP");
		temp = values.get("TOCONTACTS");
		if (temp != null) {
			Vector<String> users = splitList(temp, Character.valueOf(','));
			if (users != null) {
				int c = users.size();
				if (c > 128) c = 128;
				message.receiverContacts = new MessageReceiver[c];
				for (int x = 0; x < c; x++) {
					message.receiverContacts[x] = new MessageReceiver();
					message.receiverContacts[x].username = users.elementAt(x);
					DebugLog.debug1(32, "MM: Add contact ", message.receiverContacts[x].username);
				}
			}
		}

		// Without TOCONTACTS, the sender is used as the single receiver.
		if (message.receiverContacts == null || message.receiverContacts.length == 0) {
			message.receiverContacts = new MessageReceiver[1];
			message.receiverContacts[0] = new MessageReceiver();
			message.receiverContacts[0].username = message.sender;
		}

		// The type is rebuilt from which bodies are present: text only gives 1, image only gives
		// 2, and both give 3.
		message.type = 0;
		if (values.get("TEXTMSG") != null) {
			message.message = values.get("TEXTMSG");
			message.type |= 1;
		}
		
		if (values.get("IMAGEMSG") != null) {
			message.imageMessage = values.get("IMAGEMSG");
			message.type |= 2;
		}
		
		message.summary = values.get("SUMMARY");
		
		temp = values.get("TIMESTAMP");
		// TIMESTAMP is in seconds. If it is absent the current time is used, and if it is
		// unparseable the timestamp is left as the new Message had it.
		if (temp != null) {
			try {
				message.timestamp = new Date(Long.parseLong(temp) * 1000);
			} catch (Exception e) {}
		} else {
			message.timestamp = new Date();
		}
		
		// A Message reply to SendMessage confirms the send with the new mid instead of handing the
		// message to the listener.
		if (request.type == 2) {
			listener.onResult(2, message.mid, 0);
		} else {
			listener.onMessageReceived(message);
		}		
	}


	private void handleTransactionFailure(MessageRequest2 req, int code, Hashtable<String, String> h) {
		String details = h.get("DETAILS");
		DebugLog.debug3(8, "MM: TransactionFailure: ", Integer.toString(code), ":", details);
		// Server codes are shifted up by one before reporting, so CODE=3 reaches the listener as
		// 4.
		code += 1;
		listener.onResult(req.type, req.messageId, code);
	}

	private void handleUnknownFailure(MessageRequest2 msg) {
		DebugLog.debug3(1, "MM: Unknown transaction failure: MessageType=", msg.type, ", MID=", msg.messageId);
		// Unrecognised RESPONSE values are reported as result 101.
		listener.onResult(msg.type, msg.messageId, 101);
	}

	/**
	 * Splits on the separator and keeps empty inner pieces but not a trailing empty one: "a,,b"
	 * gives a, "", b, and "a,b," gives a, b. A null or empty input returns null.
	 */
	private Vector<String> splitList(String list, Character separator) {
		if (list != null && list.length() > 0) {
			Vector<String> v = new Vector<String>();
			int loc = 0;
			int locs = 0;
			while (loc < list.length()) {
				locs = loc;
				loc = list.indexOf(separator.charValue(), loc);
				// The last piece has no separator after it, so it is taken to the end of the
				// string.
				if (loc < 0 && locs < list.length()) {
					try {
						v.addElement(list.substring(locs));
					} catch (Exception e) {}
					break;
				} else {
					v.addElement(list.substring(locs, loc));
					loc++;
				}
			}

			return v;
		} else {
			return null;
		}
	}

	/**
	 * The one listener shared by all requests. Successful bodies go to handleResponse, and
	 * transport errors become onResult codes.
	 */
	private final class ResponseHandler implements TransactionListener {

		@Override
		public void onResponse(Transaction tx, byte[] response) {
			handleResponse(tx, response);
		}

		@Override
		public void onError(Transaction tx, int code, String status) {
			DebugLog.debug3(8, "MM: error: ", Integer.toString(code), ":", status);
			int id = -1;
			// Transactions that are not MessageRequest2 are reported with id -1.
			if (tx instanceof MessageRequest2) id = ((MessageRequest2)tx).messageId;
			// Transport codes are mapped as follows: 5 becomes 100; 3, 4 and 7 become 1;
			// everything else becomes 101.
			if (code == 5) code = 100;
			else if (code == 4) code = 1;
			else if (code == 3) code = 1;
			else if (code == 7) code = 1;
			else code = 101;
			
			listener.onResult(tx.type, id, code);
		}
		
	}
}
