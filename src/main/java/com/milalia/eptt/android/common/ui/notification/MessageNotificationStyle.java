/*
 * Builds the expanded style for a message notification. Exactly one message gets a big-text style
 * showing that message. Zero or several messages get an inbox style listing at most eight of them.
 * Each line is a spannable with the sender in bold, then the group name cut at its first
 * separator, then the summary. The summary text is the configured username, and the inbox adds a
 * "+N more" suffix when the new count exceeds the lines counted.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

public final class MessageNotificationStyle {
    private CoreService service;

    public MessageNotificationStyle(final CoreService service) {
        this.service = service;
    }

    public NotificationCompat.Style createStyle(final int newCount, final int totalCount, final List<MessageMetaData> messages) {
        // A null list counts as size 0, so it takes the inbox branch and produces an empty inbox.
        final int size = messages != null ? messages.size() : 0;
        Debugger.s("MNSF", "getNotifyStyle: " + newCount + ", " + totalCount + ", "  + messages);

        if (size == 1) {
            return buildBigTextStyle(newCount, totalCount, messages);
        } else {
            return buildInboxStyle(newCount, totalCount, messages);
        }
    }

    private NotificationCompat.Style buildBigTextStyle(final int newCount, final int totalCount, final List<MessageMetaData> messages) {
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        Debugger.s("MNSF", "getNotifyBigTextStyle: " + newCount + ", " + totalCount + ", " + messages);

        if (messages != null && messages.size() > 0) {
            final MessageMetaData message = messages.get(0);
            if (message != null) {
                bigTextStyle.bigText(buildMessageLine(message));
            }
        }

        if (service != null) {
            final CharSequence name = service.getConfiguration() != null ? service.getConfiguration().username : null;
            bigTextStyle.setSummaryText(name);
        }
        return bigTextStyle;
    }

    private NotificationCompat.Style buildInboxStyle(final int newCount, final int totalCount, final List<MessageMetaData> messages) {
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Maximum number of message lines shown in the inbox.
        final int displayLimit = 8;

        final int size = messages != null ? messages.size() : 0;
        // Takes the smaller of size and 8, so 12 messages show 8 lines and 3 messages show 3.
        final int noOfMessagesToDisplay = size < displayLimit ? size : displayLimit;

        Debugger.s("MNSF", "getNotifyInboxStyle: " + newCount + ", " + totalCount + ", " + noOfMessagesToDisplay + ", " + messages);

        if (messages != null) {
            for (int i = 0; i < noOfMessagesToDisplay; i++) {
                final MessageMetaData imd = messages.get(i);
                if (imd != null) {
                    inboxStyle.addLine(buildMessageLine(imd));
                }
            }
        }

        // When the inbox is full, count one line fewer so the "more" suffix is shown.
        final int nmrFutures = noOfMessagesToDisplay >= displayLimit ? noOfMessagesToDisplay - 1 : noOfMessagesToDisplay;

        if (service != null) {
            String summary = service.getConfiguration() != null ? service.getConfiguration().username : null;
            // Example: 12 messages with newCount 12 show 8 lines, counted as 7, so the suffix
            // reads "+5 more". With 3 messages and newCount 3, no suffix is added.
            if (nmrFutures < newCount) {
                summary += " +" + (newCount - nmrFutures) + " " + service.getString(StringIds.more);
            }
            inboxStyle.setSummaryText(summary);
        }
        return inboxStyle;
    }


    private Spannable buildMessageLine(final MessageMetaData md) {
        final Spannable line;
        if (md != null) {
            // The bold span covers the leading newline plus the sender. For a sender "Ann",
            // prefixLen is 4, so "\nAnn" is bold and the group and summary are normal.
            final int prefixLen = 1 + (md.from != null ? md.from.length() : 0);
            final String recipientName = (md.group != null) ? " (" + truncateAtSeparator(md.group) + ")" : "";
            String summary = md.summary;
            if (summary == null) {
                // With no summary, the 2 bit of type selects the "image" placeholder. Otherwise
                // the text is empty.
                summary = (md.type & 2) == 2 ? "image" : "";
            }
            line = new SpannableString("\n" + md.from + recipientName + " " + summary);
            line.setSpan(new StyleSpan(Typeface.BOLD), 0, prefixLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.setSpan(new StyleSpan(Typeface.NORMAL), prefixLen, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            line = new SpannableString("");
        }
        return line;
    }

    /**
     * Cuts at the first '%' if present, otherwise at the first '@', otherwise keeps the whole
     * name. For example, "team%x" becomes "team" and "ops@host" becomes "ops".
     */
    private String truncateAtSeparator(String name) {
        int truncateAt = name.length();
        if (name.contains("%")) {
            truncateAt = name.indexOf('%');
        } else if (name.contains("@")) {
            truncateAt = name.indexOf('@');
        }
        return name.substring(0, truncateAt);
    }
}
