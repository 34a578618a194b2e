package com.ixrenia.colors;

import android.os.Build;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one NotificationMessage per package and tells the listener after every add and
 * removal.
 */
public class NotificationStack {
    private List<NotificationMessage> mStack;
    private ChangeListener mListener;

    public NotificationStack(ChangeListener listener) {
        mStack = new ArrayList<>();
        mListener = listener;
    }

    /**
     * messageStack keeps the newest entry at index 0 and the oldest at the end.
     */
    class NotificationMessage {
        public static final int MAX_MESSAGES = 10;
        public static final int SHORT_MESSAGE_LENGTH = 45;
        public static final int MESSAGE_LENGTH_LIMIT = 140;

        public AppDetail app;
        public List<String> messageStack;
        public long timestamp;
        public boolean isRemovedByTaps;

        public String key;

        public NotificationMessage() {
            messageStack = new ArrayList<>();
        }

        public void addMessage(String message, long timestamp, @Nullable String key) {
            // For this package only the newest message is kept.
            if (app.packageName.equals("com.google.android.googlequicksearchbox")) {
                messageStack.clear();
            }

            boolean messageIsNotRepeated = true;
            for (String stringStack : messageStack) {
                if (stringStack.equals(message)) {
                    messageIsNotRepeated = false;
                    break;
                }
            }

            if (messageIsNotRepeated) {
                // Short messages merge into the newest entry: a 30-char message onto a 100-char
                // head gives 130 < 140, stored as "new\nold".
                if (message.length() < SHORT_MESSAGE_LENGTH
                        && messageStack.size() >= 1
                        && (messageStack.get(0).length() + message.length() < MESSAGE_LENGTH_LIMIT)) {
                    messageStack.set(0, message + "\n" + messageStack.get(0));
                } else {
                    messageStack.add(0, message);
                }
            }

            // At most one entry is added per call, so removing one oldest entry keeps the size at
            // MAX_MESSAGES or below.
            if (messageStack.size() > MAX_MESSAGES) {
                messageStack.remove(messageStack.size() - 1);
            }

            this.timestamp = timestamp;
            this.key = key;
        }

        public String getLatestMessage() {
            // Reads the head of the list, which is the newest entry.
            return messageStack.isEmpty() ? null : messageStack.get(0);
        }

        public String removeLatestMessage(@Nullable NotificationService notificationService) {

            if (messageStack.isEmpty()) {
                return null;
            }

            // Cancels the system notification only when its last remaining entry is removed and a
            // key is known.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && notificationService != null
                    && key != null
                    && messageStack.size() == 1) {
                notificationService.cancelNotification(key);
            }

            // Flagged so removeAllMessagesOfAnApp skips this entry.
            isRemovedByTaps = true;
            return messageStack.remove(0);
        }

        public int messageCount() {
            return messageStack.size();
        }

        public void clear() {
            messageStack.clear();
        }
    }

    public NotificationMessage add(String message, AppDetail app, long timestamp, @Nullable String key) {
        NotificationMessage notificationMessage;
        for (NotificationMessage notification : mStack) {
            if (notification.app.packageName.equals(app.packageName)) {
                notification.addMessage(message, timestamp, key);
                mListener.handleNotificationAdded();
                return notification;
            }
        }

        notificationMessage = new NotificationMessage();
        notificationMessage.app = app;
        notificationMessage.addMessage(message, timestamp, key);
        mStack.add(notificationMessage);
        mListener.handleNotificationAdded();
        return notificationMessage;
    }

    public void removeAllMessagesOfAnApp(AppDetail app) {
        // Entries removed by taps survive; the listener is notified even if nothing matched.
        for (int i = 0; i < mStack.size();) {
            NotificationMessage msg = mStack.get(i);
            if (msg.app.packageName.equals(app.packageName) && !msg.isRemovedByTaps) {
                msg.clear();
                mStack.remove(i);
            } else i++;
        }
        mListener.handleNotificationRemoved();
    }

    public NotificationMessage getLatestNotificationMessage() {
        // Empty entries are dropped first so an emptied entry is never returned.
        for (int i = 0; i < mStack.size();) {
            if (mStack.get(i).messageCount() == 0) {
                mStack.remove(i);
            } else i++;
        }

        if (mStack.isEmpty()) {
            return null;
        }

        NotificationMessage latest = mStack.get(0);
        for (NotificationMessage m : mStack) {
            // Greatest timestamp wins; on a tie the earlier list position is kept.
            if (m.timestamp > latest.timestamp) {
                latest = m;
            }
        }

        return latest;
    }

    public interface ChangeListener {
        void handleNotificationAdded();
        void handleNotificationRemoved();
    }
}
