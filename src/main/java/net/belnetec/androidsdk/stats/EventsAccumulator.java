package net.belnetec.androidsdk.stats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONObject;

/**
 * Routes timed events into the persistent journal until they complete, and plain events into the
 * current pack. The pack goes to the uploader once it holds MaxEventsCountInPack events or an
 * urgent event arrives.
 */
public class EventsAccumulator {

    // Events uploader
    EventsUploader _uploader;
    // Work directory
    File _workDir;
    // Current events pack
    EventsPack _currentEventsPack;
    // Unsubmitted (timed) events journal
    EventsJournal _uncompletedEvents;

    // Internal constants
    private static final int MaxEventsCountInPack = 3;

    /**
    *  Initialize accumulator.
    */
    public EventsAccumulator(File workDir, EventsUploader uploader) {
        if (workDir == null)
            throw new AssertionError("workDir is null");
        if (uploader == null)
            throw new AssertionError("uploader is null");

        _workDir = workDir;
        _uploader = uploader;
        _uncompletedEvents = new EventsJournal(_workDir);
    }

    /**
    * Runs the events uploader.
    */
    public void run() {
        _uploader.run();
    }

    /**
    * Adds new event to the upload queue.
    */
    public void addEvent(final Event event) {
        Log.fv("Add event '%s' [%s] timed=%s urgent=%s", event.name(), event.id(), (event.timed() ? "YES" : "NO"), (event.urgent() ? "YES" : "NO"));

        // Timed events never enter a pack here; they reach one only through completeTimedEvent or
        // completeTimedEvents.
        if (event.timed()) {
            //
            // Add uncompleted event to the journal
            //
            addUncompletedEvent(event);
        }
        else
        {
            //
            // Add a new complete event to the current pack
            //
            EventsPack pack = currentEventsPack();
            // If the pack could not be created, the event is only logged and not stored anywhere.
            if (pack != null) {
                pack.addEvent(event);
                // With the limit of 3, the third non-urgent event added to a pack triggers the
                // push.
                if (event.urgent())
                    // Should deliver asap - push pack to uploader immediately
                    pushCurrentEventsPackToUpload();
                else
                    // Try to push pack to uploader if it has about N (3 by default) events inside
                    pushCurrentEventsPackToUploadIfOverflow();
            }
        }
    }

    /**
    * Pauses all uncomplete events.
    */
    public void pauseTimedEvents() {
        //
        // Pause all uncompleted events
        //
        Iterator<Event> iterator = _uncompletedEvents.descendingIterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            event.setPaused(true);
        }
    }

    /**
    * Resumes all uncomplete events.
    */
    public void resumeTimedEvents() {
        //
        // Resume all uncompleted events
        //
        Iterator<Event> iterator = _uncompletedEvents.descendingIterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            event.setPaused(false);
        }
    }

    /**
    * Update duration of the given uncompleted event with specified name.
    *
    * @param name        Event name.
    * @param tillTime    Event end time
    * @param sinceLastResumeTime    Time of last "resume" call.
    * @param props       Event properties.
    */
    public void updateTimedEventDuration(final String name, final Date tillTime, final Date sinceLastResumeTime, final JSONObject props) {
        Log.fv("updateTimedEventDuration:%s tillTime:%s sinceLastResumeTime:%s", name, DateHelper.stringFromDate(tillTime), DateHelper.stringFromDate(sinceLastResumeTime));

        //
        // Find event by name
        //
        Iterator<Event> iterator = _uncompletedEvents.descendingIterator();
        // The descending iterator visits the newest events first, so when several share the name
        // only the most recently added one is prolonged.
        while (iterator.hasNext()) {
            Event event = iterator.next();
            if (event.name().equals(name)) {
                //
                // Prolong event and save diff to journal
                //
                EventDiff diff = event.addProps(props, event.prolongDurationTill(tillTime, sinceLastResumeTime, null));
                // The diff is appended to the journal, so the new duration is reapplied when the
                // journal is loaded again.
                _uncompletedEvents.modifyEvent(diff);
                return;
            }
        }
        Log.fw("Event '%s' was not found in uncompleted events!", name);
    }

    /**
    * Update duration of all uncompleted events.
    *
    * @param tillTime    Event end time
    * @param sinceLastResumeTime    Time of last "resume" call.
    */
    public void updateTimedEventsDurationTill(Date tillTime, Date sinceLastResumeTime) {
        Log.fv("updateTimedEventsDurationTill:%s sinceLastResumeTime:%s", DateHelper.stringFromDate(tillTime), DateHelper.stringFromDate(sinceLastResumeTime));

        //
        // Update all uncompleted events and save diff to journal
        //
        Iterator<Event> iterator = _uncompletedEvents.descendingIterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            // Paused events are skipped, so their duration does not grow.
            if (!event.paused()){
                EventDiff diff = event.prolongDurationTill(tillTime, sinceLastResumeTime, null);
                _uncompletedEvents.modifyEvent(diff);
            }
        }
    }

    /**
    * Cpmpletes timed event.
    *
    * @param name        Event name.
    */
    public void completeTimedEvent(final String name) {
        Log.fv("Complete event '%s'", name);
        //
        // Find event by name
        //
        Iterator<Event> iterator = _uncompletedEvents.descendingIterator();
        while (iterator.hasNext()) {

            final Event event = iterator.next();
            // As in updateTimedEventDuration, only the newest event with this name is completed.
            if (event.name().equals(name)) {
                //
                // Move event from uncompleted journal to current submition pack
                //
                final EventsJournal uncompletedEvents = _uncompletedEvents;
                final EventsPack pack = currentEventsPack();
                if (pack != null) {
                    // The event leaves the journal only when the handler reports async completion;
                    // with async false this handler leaves the journal untouched.
                    pack.addEvent(event, new EventsPack.AddEventCompletionHandler() {
                        @Override
                        public void onComplete(boolean async, Event event) {
                            // Remove uncompleted event
                            if (async) {
                                Log.fv("Event '%s' [%s] completed", event.name(), event.id());
                                uncompletedEvents.removeEvent(event);
                            }
                        }
                    });
                    pushCurrentEventsPackToUploadIfOverflow();
                }
                // Stop at the first match, so at most one event is completed per call.
                return;
            }
        }
        Log.fw("Event '%s' was not found in uncompleted events!", name);
    }

    /**
    * Completes all timed.
    */
    public void completeTimedEvents() {
        Log.fv("Complete all timed events");

        final EventsJournal uncompletedEvents = _uncompletedEvents;
        // Iterate over a copy, because the completion handler removes events from the journal's
        // own deque.
        for (final Event event: new ArrayList<Event>(_uncompletedEvents.events())) {

            //
            // Move event from uncompleted journal to current submition pack
            //
            final EventsPack pack = currentEventsPack();
            // No overflow check runs in this loop, so all timed events go into one pack whatever
            // its size. If the pack cannot be created, the event stays in the journal.
            if (pack != null) {
                pack.addEvent(event, new EventsPack.AddEventCompletionHandler() {
                    @Override
                    public void onComplete(boolean async, Event event) {
                        // Remove uncompleted event
                        if (async) {
                            Log.fv("Event '%s' [%s] completed", event.name(), event.id());
                            uncompletedEvents.removeEvent(event);
                        }
                    }
                });
            }
        }
    }

    /**
    * Initiates upload of all completed events asycnhronously.
    */
    public void uploadCompletedEvents() {
        //
        // Upload all compleded events asynchronously
        //
        Log.d("Force upload completed events async");
        pushCurrentEventsPackToUpload();
    }

    /**
    * Initiates synchronous upload of all completed events. It can take some time to execute!
    */
    public void uploadCompletedEventsSync() {
        //
        // Upload all compleded events synchronously
        //
        Log.d("Force upload completed events sync");

        // An empty pack is left open for reuse rather than sent.
        if ((_currentEventsPack != null) && (_currentEventsPack.eventsCount() > 0)) {
            //
            // Close pack synchronously and send it for upload immediately
            //
            EventsPackContent packContent = _currentEventsPack.closeSync();
            // Clearing the field makes the next event create a fresh pack.
            _currentEventsPack = null;
            _uploader.addEventsPack(packContent);
        }

        //
        // Synchronously upload all queued completed events packs
        //
        _uploader.flushSync();

        //
        // All compleded events have been uploaded
        //
        Log.d("Force upload completed events sync complete");
    }

    /**
    * Synchronize event queue journals.
    */
    public void sync() {
        _uncompletedEvents.sync();
        if (_currentEventsPack != null)
            _currentEventsPack.sync();
    }

    /**
    * Releases all resources.
    */
    public void dispose() {
        //
        // Free events journal
        //
        _uncompletedEvents.dispose();
        //
        // Free uploader
        //
        _uploader.dispose();
    }

    //
    // Private
    //

    private EventsPack currentEventsPack() {

        // The pack is created lazily. After an IOException the field stays null, so the next call
        // tries again, and callers must handle null.
        if (_currentEventsPack == null)
        {
            //
            // Create new events pack
            //
            try {
                _currentEventsPack = EventsPack.create(this._workDir);
            } catch (IOException e) {
                Log.e("Error while creating events pack", e);
            }
        }

        return _currentEventsPack;
    }

    private void addUncompletedEvent(Event event) {
        if (event == null)
            throw new AssertionError("event is nil!");
        if (event.timed() == false)
            throw new AssertionError("event is not timed!");

        _uncompletedEvents.addEvent(event);
    }

    private void pushCurrentEventsPackToUpload() {
        //
        // Push events to uploader if any inside
        //
        if ((_currentEventsPack != null) && (_currentEventsPack.eventsCount() > 0)) {
            // The uploader receives the content only when the asynchronous close finishes.
            _currentEventsPack.closeAsync(new EventsPack.CloseCompletionHandler() {
                @Override
                public void onComplete(EventsPackContent packContent) {
                    _uploader.addEventsPack(packContent);
                }
            });
            // The field is cleared without waiting for the close, so events added meanwhile go
            // into a new pack.
            _currentEventsPack = null;
        }
    }

    private void pushCurrentEventsPackToUploadIfOverflow() {
        if ((_currentEventsPack != null) && (_currentEventsPack.eventsCount() >= MaxEventsCountInPack)) {
            pushCurrentEventsPackToUpload();
        }
    }
}
