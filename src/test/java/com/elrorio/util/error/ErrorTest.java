/*
 * Exercises the command and event registry of DefaultContext and the error bookkeeping of
 * AbstractErrorHandler through small test doubles. Step and Note are payloads registered against a
 * handler class, and Run and Tell are the handlers that the context is asked to execute or
 * dispatch to; they record what reached them. A context attribute set before execute switches Run
 * into throwing, so one registry shows both normal completion and a wrapped failure.
 */
package com.elrorio.util.error;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ErrorTest {

    /**
     * calls counts how often a Run was handed this step, so the test can see which registrations
     * were reached.
     */
    static class Step implements Command2 {
        final boolean handles;
        int calls;

        Step(boolean handles) {
            this.handles = handles;
        }
    }

    static class Run implements CommandHandler<Step> {
        boolean completed;

        @Override
        public boolean handle(Step step, Context context) throws Exception {
            step.calls++;
            // Throws only for a step that would claim the command, and only once the context
            // carries a "fail" attribute, so the failure path needs both.
            if (step.handles && context.getAttribute("fail") != null) {
                throw new IllegalStateException("fail");
            }
            return step.handles;
        }

        @Override
        public void complete() {
            completed = true;
        }
    }

    static class Note implements Event {
        final List<String> seen = new ArrayList<String>();
    }

    static class Tell implements EventHandler<Note> {
        @Override
        public void handle(Note note, Context context) {
            note.seen.add(context.getName());
            // Throws on the first record only; the test expects dispatchTo to keep that failure to
            // itself.
            if (note.seen.size() == 1) {
                throw new IllegalStateException("ignored");
            }
        }
    }

    @Test
    void contextRunsCommandsUntilOneHandlesAndWrapsTheirFailures() throws Exception {
        DefaultContext context = new DefaultContext("ctx");
        Step skip = new Step(false), take = new Step(true), late = new Step(true);
        context.addCommandHandler(skip, Run.class);
        context.addCommandHandler(take, Run.class);
        context.addCommandHandler(late, Run.class);
        // skip returns false and take returns true, so execution is expected to stop at take: late
        // is never called and complete() is not reached.
        Run run = context.execute(new Run());
        assertFalse(run.completed);
        assertEquals(1, take.calls);
        assertEquals(0, late.calls);
        context.removeCommandHandler(take, Run.class);
        context.removeCommandHandler(late, Run.class);
        // With only skip left, no registration claims the command, and complete() is expected to
        // run, just as it does with an empty registry.
        assertTrue(context.execute(new Run()).completed);
        context.clearRegistry();
        assertTrue(context.execute(new Run()).completed);
        context.addCommandHandler(take, Run.class);
        Run failing = new Run();
        // setAttribute returns the context, so it chains; the ContextException carries the command
        // being executed and the handler's exception as its cause.
        ContextException ex = assertThrows(ContextException.class, () -> context.setAttribute("fail", true).execute(failing));
        assertSame(failing, ex.context);
        assertTrue(ex.getCause() instanceof IllegalStateException);
    }

    @Test
    void eventsReachTheRegisteredReceiversAndTheirFailuresStayInside() {
        DefaultContext context = new DefaultContext("ctx");
        Note note = new Note();
        context.addEventHandler(note, Tell.class);
        context.addEventHandler(note, Tell.class);
        context.dispatchTo(new Tell());
        // Both registrations are for the same note. The first delivery throws, and that round is
        // expected to end quietly with one name seen. In the next round neither delivery throws,
        // because size is already past 1, so two more names arrive: 1 + 2 = 3.
        assertEquals(1, note.seen.size());
        context.dispatchTo(new Tell());
        assertEquals(3, note.seen.size());
    }

    /**
     * The smallest concrete AbstractErrorHandler, built on a fresh DefaultContext.
     */
    static class Handler extends AbstractErrorHandler {
        Handler() {
            super(new DefaultContext());
        }
    }

    @Test
    void errorHandlerRethrowsWhatItWasHandedAndInsistsOnOne() throws Exception {
        Handler handler = new Handler();
        // Before any error has been handed over, ensureHandled fails while throwIfError has
        // nothing to throw.
        assertThrows(UnhandledException.class, handler::ensureHandled);
        handler.throwIfError();
        IllegalStateException cause = new IllegalStateException("x");
        handler.handleWithMessage("broke", cause);
        handler.ensureHandled();
        HandledException ex = assertThrows(HandledException.class, handler::throwIfError);
        assertEquals("broke", ex.getMessage());
        assertSame(cause, ex.getCause());
    }
}
