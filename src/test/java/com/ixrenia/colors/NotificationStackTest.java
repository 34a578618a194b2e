/*
 * Unit tests of NotificationStack with a listener that ignores every change. One test checks that
 * short messages from an app merge into a single message newest first, that an identical repeated
 * text is not added again, and that only MAX_MESSAGES are kept. The other checks that clearing an
 * app's messages keeps an entry from which a message was already removed, while another app's
 * entry goes entirely.
 */
package com.ixrenia.colors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class NotificationStackTest {
    /**
     * Long enough that messages built from it never merge, so each distinct add counts as a
     * message of its own.
     */
    private static final String LONG = "a message far too long to merge into another one: ";

    private final NotificationStack stack = new NotificationStack(new NotificationStack.ChangeListener() {
        public void handleNotificationAdded() { }
        public void handleNotificationRemoved() { }
    });

    private AppDetail app(String packageName) {
        AppDetail app = new AppDetail(AppDetail.TYPE_DEFAULT, RuntimeEnvironment.getApplication().getResources());
        app.packageName = packageName;
        return app;
    }

    @Test
    public void mergesShortMessagesSkipsRepeatsAndKeepsTheNewestTen() {
        AppDetail app = app("com.example.chat");
        stack.add("hi", app, 1, null);
        NotificationStack.NotificationMessage message = stack.add("there", app, 2, "key");
        // "hi" and "there" are merged into one message, whose text lists the newest first.
        assertEquals(1, message.messageCount());
        assertEquals("there\nhi", message.getLatestMessage());

        stack.add(LONG + 0, app, 3, "key");
        stack.add(LONG + 0, app, 4, "key");
        // The repeated identical text was not added again, so the count stays at 2.
        assertEquals(2, message.messageCount());
        for (int i = 1; i <= 10; i++) {
            stack.add(LONG + i, app, 4 + i, "key");
        }
        // Twelve distinct messages were added in all, and the count stops at MAX_MESSAGES.
        assertEquals(NotificationStack.NotificationMessage.MAX_MESSAGES, message.messageCount());
        assertEquals(LONG + 10, message.getLatestMessage());
        assertEquals(LONG + 10, message.removeLatestMessage(null));
        assertEquals(LONG + 9, message.getLatestMessage());
    }

    @Test
    public void removalClearsAnAppsMessagesButKeepsOneBeingTappedThrough() {
        AppDetail tapped = app("com.example.tapped");
        AppDetail other = app("com.example.other");
        stack.add(LONG + 1, tapped, 1, null);
        // One of tapped's messages is removed straight away; clearing tapped later still leaves
        // LONG + 1 behind, while other's message goes.
        stack.add(LONG + 2, tapped, 2, null).removeLatestMessage(null);
        stack.add(LONG + 3, other, 3, null);

        stack.removeAllMessagesOfAnApp(other);
        stack.removeAllMessagesOfAnApp(tapped);
        assertSame(tapped, stack.getLatestNotificationMessage().app);
        assertEquals(LONG + 1, stack.getLatestNotificationMessage().getLatestMessage());
        stack.getLatestNotificationMessage().removeLatestMessage(null);
        assertNull(stack.getLatestNotificationMessage());
    }
}
