/*
 * Checks APushFcmCore's stored push events in the "a_push" preferences and their upload to a
 * PushServer. The events are sent oldest first in batches of 50 and kept unless accepted, with one
 * stored per push and type. Only the 200 newest events that are under 30 days old are kept. The
 * store helper writes events in the core's key and JSON form, and stored reads them back as a
 * sorted set.
 */
package com.example.a_push_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class APushFcmCoreTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("a_push", Context.MODE_PRIVATE);

    /** Stores events as the core does, the i-th occurring at start + i ms. */
    private void store(String prefix, int count, long start) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < count; i++) {
            // Each event is keyed "a_push_event." plus its push id and holds JSON with push_id,
            // occurred_at_ms and event_type.
            editor.putString("a_push_event." + prefix + i, new JSONObject().put("push_id", prefix + i)
                    .put("occurred_at_ms", start + i).put("event_type", "delivered").toString());
        }
        // commit writes synchronously, so the core sees the events as soon as store returns.
        editor.commit();
    }

    /** The stored events, as "type:pushId". */
    static TreeSet<String> stored(Context context) throws Exception {
        // A sorted set makes comparisons independent of preference order and collapses equal
        // entries.
        TreeSet<String> events = new TreeSet<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("a_push", Context.MODE_PRIVATE).getAll().entrySet()) {
            // Other keys in the same preferences file are ignored.
            if (!entry.getKey().startsWith("a_push_event.")) continue;
            JSONObject event = new JSONObject((String) entry.getValue());
            events.add(event.getString("event_type") + ":" + event.getString("push_id"));
        }
        return events;
    }

    private void awaitStored(int count) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, and then returns without failing,
        // leaving the check to the caller's assertions.
        for (int i = 0; i < 200 && stored(context).size() != count; i++) Thread.sleep(50);
    }

    @Test
    public void uploadSendsOldestFirstInBatchesOf50AndRemovesWhatWasAccepted() throws Exception {
        // Starting one second back keeps all 120 events recent, with p0 the oldest and p119 the
        // newest.
        store("p", 120, System.currentTimeMillis() - 1000);
        try (PushServer server = new PushServer()) {
            PushServer.awaitUploadIdle();
            APushFcmCore.INSTANCE.syncConf(context, server.url() + "/", "key-1", "device-1");
            server.awaitBatches(3);
            awaitStored(0);
            List<Integer> sizes = new ArrayList<>();
            for (JSONArray batch : server.batches) sizes.add(batch.length());
            // 120 events split as 50, 50 and 20.
            assertEquals(List.of(50, 50, 20), sizes);
            JSONObject first = server.batches.get(0).getJSONObject(0);
            assertEquals("p0", first.getString("push_id"));
            assertEquals("device-1", first.getString("device_id"));
            // p49 closes the first batch and p50 opens the second, which shows the oldest-first
            // order across the batch boundary.
            assertEquals("p49", server.batches.get(0).getJSONObject(49).getString("push_id"));
            assertEquals("p50", server.batches.get(1).getJSONObject(0).getString("push_id"));
            // Each of the three batch requests carries the API key given to syncConf.
            assertEquals(List.of("key-1", "key-1", "key-1"), server.apiKeys);
            assertEquals(0, stored(context).size());
        }
    }

    @Test
    public void eventsStayUnlessTheAnswerIs2xxWithCode0() throws Exception {
        store("p", 3, System.currentTimeMillis());
        try (PushServer server = new PushServer()) {
            PushServer.awaitUploadIdle();
            // A 500 status, a 200 with code 1, and a 200 whose body is not JSON each leave all
            // three events stored.
            server.status = 500;
            APushFcmCore.INSTANCE.syncConf(context, server.url(), "key", "device");
            server.awaitBatches(1);
            server.status = 200;
            server.answer = "{\"code\":1}";
            APushFcmCore.INSTANCE.syncConf(context, server.url(), "key", "device");
            server.awaitBatches(2);
            server.answer = "not json";
            APushFcmCore.INSTANCE.syncConf(context, server.url(), "key", "device");
            server.awaitBatches(3);
            assertEquals(3, stored(context).size());
            server.answer = "{\"code\":0}";
            APushFcmCore.INSTANCE.syncConf(context, server.url(), "key", "device");
            awaitStored(0);
            // Three rejected uploads plus the accepted one make four batches.
            assertEquals(4, server.batches.size());
            assertEquals(0, stored(context).size());
        }
    }

    @Test
    public void oneEventIsStoredPerPushAndTypeAndNoneWithoutPushId() throws Exception {
        APushFcmCore.INSTANCE.recordEvent(context, "p1", APushFcmCore.EventType.DELIVERED);
        // The repeated DELIVERED event for p1 is stored once, while CLICKED for p1 is stored
        // separately.
        APushFcmCore.INSTANCE.recordEvent(context, "p1", APushFcmCore.EventType.DELIVERED);
        APushFcmCore.INSTANCE.recordEvent(context, "p1", APushFcmCore.EventType.CLICKED);
        // An empty push id stores nothing.
        APushFcmCore.INSTANCE.recordEvent(context, "", APushFcmCore.EventType.CLICKED);
        assertEquals(new TreeSet<>(List.of("clicked:p1", "delivered:p1")), stored(context));
    }

    @Test
    public void eventsOlderThan30DaysAndBeyondThe200NewestAreDropped() throws Exception {
        long now = System.currentTimeMillis();
        // Two events are 31 days old, past the 30-day limit, and 205 are 29 days old with p0 the
        // oldest.
        store("old", 2, now - 31 * DAY);
        store("p", 205, now - 29 * DAY);
        // 205 recent events plus "new" make 206, and keeping the newest 200 leaves "new" with p6
        // to p204, so p0 to p5 are dropped.
        APushFcmCore.INSTANCE.recordEvent(context, "new", APushFcmCore.EventType.DISPLAYED);
        TreeSet<String> events = stored(context);
        assertEquals(200, events.size());
        assertTrue(events.contains("displayed:new"));
        assertTrue(events.contains("delivered:p6"));
        assertTrue(!events.contains("delivered:p5") && !events.contains("delivered:old1"));
    }
}
