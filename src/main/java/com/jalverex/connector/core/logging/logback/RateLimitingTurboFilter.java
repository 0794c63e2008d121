package com.jalverex.connector.core.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Rate limits repetitive log output per configured scope. Mutation of configuration properties is
 * expected before logback starts the filter.
 */
public final class RateLimitingTurboFilter extends TurboFilter {

    /**
     * A default of 0 disables the count trigger, so by default only the time trigger emits
     * summaries.
     */
    static final long DEFAULT_COUNT_THRESHOLD = 0L;

    /**
     * Default time-trigger interval, and the fallback staleness threshold when {@code intervalMs} is 0
     * (the effective staleness is {@code intervalMs > 0 ? intervalMs : DEFAULT_INTERVAL_MS}).
     */
    static final long DEFAULT_INTERVAL_MS = 300_000L;

    static final String DEFAULT_LEVEL = "WARN";

    /** Maximum tracked buckets before new buckets fail open. */
    static final int MAX_KEYS = 1_000;

    /**
     * Stands in for a missing exception or workflow id in bucket keys and summaries.
     */
    private static final String ABSENT = "-";

    /**
     * Volatile because every logging thread reads these fields without locking.
     */
    private volatile boolean enabled = true;

    private volatile long countThreshold = DEFAULT_COUNT_THRESHOLD;

    private volatile long intervalMs = DEFAULT_INTERVAL_MS;

    private volatile String minLevel = DEFAULT_LEVEL;

    /**
     * Integer form of minLevel. It is recomputed only in start(), so setLevel after start does not
     * change filtering.
     */
    private volatile int minLevelInt = Level.WARN.levelInt;

    private final LongSupplier clock;

    private final int maxKeys;

    private final ConcurrentMap<String, WindowState> states = new ConcurrentHashMap<>();

    /**
     * Long.MIN_VALUE means "never swept". The first call only schedules the first real sweep.
     */
    private final AtomicLong nextSweepAtMs = new AtomicLong(Long.MIN_VALUE);

    /**
     * Set while this filter logs its own summaries or warnings, so those events pass decide
     * without being counted.
     */
    private final ThreadLocal<@Nullable Boolean> emittingSummary = new ThreadLocal<>();

    /**
     * Keeps the bucket-limit warning to one until a sweep brings the map below maxKeys.
     */
    private final AtomicBoolean maxKeysWarned = new AtomicBoolean();

    public RateLimitingTurboFilter() {
        this(RateLimitingTurboFilter::monotonicTimeMs, MAX_KEYS);
    }

    /**
     * clock must return non-decreasing milliseconds. maxKeys caps how many buckets are tracked.
     */
    RateLimitingTurboFilter(LongSupplier clock, int maxKeys) {
        this.clock = clock;
        this.maxKeys = maxKeys;
    }

    @Override
    public FilterReply decide(
            @Nullable Marker marker,
            Logger logger,
            Level level,
            @Nullable String format,
            Object @Nullable [] params,
            @Nullable Throwable t
    ) {
        // No message (e.g. isXEnabled() checks that pass null with no args) -> let through
        if (format == null || !enabled || (countThreshold == 0 && intervalMs == 0)) {
            return FilterReply.NEUTRAL;
        }

        // Only rate-limit at or above the threshold level; lower severities always pass.
        // Deny only when the event would itself reach a logger that logs it
        if (level.levelInt < minLevelInt || level.levelInt < logger.getEffectiveLevel().levelInt) {
            return FilterReply.NEUTRAL;
        }

        // Never rate-limit our own summary emissions (re-entrancy guard)
        if (emittingSummary.get() != null) {
            return FilterReply.NEUTRAL;
        }

        long now = clock.getAsLong();
        sweepIdleWindowsIfDue(now);

        var exceptionClass = exceptionClassOf(t, params);
        var workflowId = workflowId();
        // Example key: "a.B|WARN|java.io.IOException|-".
        var key = logger.getName() + "|" + level + "|" + exceptionClass + "|" + workflowId;
        var state = states.get(key);
        if (state == null) {
            // At the limit, new buckets are not tracked and their events always pass.
            if (states.size() >= maxKeys) {
                warnMaxKeysReached();
                return FilterReply.NEUTRAL;
            }
            // The first occurrence of a bucket is always logged in full. If another thread
            // inserted first, this event counts as a repeat in that bucket.
            state = states.putIfAbsent(key, new WindowState(now, logger, level, exceptionClass, workflowId));
            if (state == null) {
                return FilterReply.NEUTRAL;
            }
        }

        return onRepeat(key, state, now);
    }

    private FilterReply onRepeat(String key, WindowState state, long now) {
        // Staleness is passed separately from intervalMs so that a zero interval still expires
        // idle buckets.
        var occurrence = state.recordOccurrence(now, stalenessMs(), countThreshold, intervalMs);
        // A sweep evicted this state concurrently. Remove it only if it is still mapped, then
        // start a fresh bucket with this event.
        if (occurrence.evicted()) {
            states.remove(key, state);
            states.putIfAbsent(key,
                    new WindowState(now, state.logger, state.level, state.exceptionClass, state.workflowId));
        }
        // Counts from a flush or a stale restart are reported before this event is let through or
        // denied.
        if (occurrence.suppressed() > 0) {
            emitSummary(state.logger, state.level, state.exceptionClass, state.workflowId,
                    occurrence.suppressed(), occurrence.total());
        }
        // The repeat that triggers a summary is itself denied; it is counted in that summary.
        return occurrence.loggedInFull() ? FilterReply.NEUTRAL : FilterReply.DENY;
    }

    private void sweepIdleWindowsIfDue(long now) {
        var due = nextSweepAtMs.get();
        if (now < due) {
            return;
        }
        // Overflow guard: with a very large staleness, now + staleness wraps negative, so the
        // deadline is pinned at Long.MAX_VALUE.
        var nextDue = now + stalenessMs();
        if (nextDue < now) {
            nextDue = Long.MAX_VALUE;
        }
        // Only the thread that wins the CAS sweeps. Other threads skip the sweep rather than wait.
        if (!nextSweepAtMs.compareAndSet(due, nextDue)) {
            return;
        }
        // Skip eviction on the first sweep: it only schedules the next one.
        if (due == Long.MIN_VALUE) {
            return;
        }
        // Idle buckets are evicted and removed atomically per key; their unflushed suppressed counts
        // are surfaced as a summary.
        @Nullable PendingCounts[] pendingHolder = new @Nullable PendingCounts[1];
        for (var entry : states.entrySet()) {
            pendingHolder[0] = null;
            // Marking a state evicted and removing its entry happen together per key; returning
            // null removes the entry.
            states.computeIfPresent(entry.getKey(), (key, current) -> {
                pendingHolder[0] = current.evictIfIdle(now, stalenessMs());
                return pendingHolder[0] == null ? current : null;
            });
            var pending = pendingHolder[0];
            if (pending != null && pending.suppressed() > 0) {
                var state = entry.getValue();
                emitSummary(state.logger, state.level, state.exceptionClass, state.workflowId,
                        pending.suppressed(), pending.total());
            }
        }
        // Re-arms the bucket-limit warning once the sweep has freed room.
        if (states.size() < maxKeys) {
            maxKeysWarned.set(false);
        }
    }

    /**
     * Example: intervalMs 0 gives a staleness of 300000 ms.
     */
    private long stalenessMs() {
        return intervalMs > 0 ? intervalMs : DEFAULT_INTERVAL_MS;
    }

    /**
     * Monotonic time in millis.
     */
    private static long monotonicTimeMs() {
        // Based on nanoTime, so wall-clock changes do not shift windows. Only differences between
        // values are meaningful.
        return System.nanoTime() / 1_000_000;
    }

    private void emitSummary(Logger logger, Level level, String exceptionClass, String workflowId,
                             long suppressed, long total) {
        // Example: "[rate-limited] 5 occurrences of WARN events (exception -, workflow -)
        // suppressed since last log; 12 total since first seen".
        var message = ("[rate-limited] %d occurrences of %s events (exception %s, workflow %s)"
                + " suppressed since last log; %d total since first seen")
                .formatted(suppressed, level, exceptionClass, workflowId, total);
        // The summary carries the bucket's workflow id in the MDC. The caller's value is restored
        // afterwards.
        var ambientWorkflowId = MDC.get("workflow_id");
        if (ABSENT.equals(workflowId)) {
            MDC.remove("workflow_id");
        } else {
            MDC.put("workflow_id", workflowId);
        }
        try {
            logGuarded(() -> {
                // The summary is logged at the bucket's own level. Any other level falls back to
                // info.
                switch (level.levelInt) {
                    case Level.TRACE_INT -> logger.trace(message);
                    case Level.DEBUG_INT -> logger.debug(message);
                    case Level.WARN_INT -> logger.warn(message);
                    case Level.ERROR_INT -> logger.error(message);
                    default -> logger.info(message);
                }
            });
        } finally {
            if (ambientWorkflowId != null) {
                MDC.put("workflow_id", ambientWorkflowId);
            } else {
                MDC.remove("workflow_id");
            }
        }
    }

    /**
     * The guard is removed in finally so it does not stay set on a reused thread if logging
     * throws.
     */
    private void logGuarded(Runnable logAction) {
        emittingSummary.set(Boolean.TRUE);
        try {
            logAction.run();
        } finally {
            emittingSummary.remove();
        }
    }

    private static String workflowId() {
        var workflowId = MDC.get("workflow_id");
        return workflowId != null ? workflowId : ABSENT;
    }

    /**
     * Normalized exception type: the cause chain's root if present, else the surface throwable.
     * Reads a trailing {@link Throwable} parameter too, as the throwable may arrive as the last
     * entry of {@code params} instead of {@code t}.
     */
    private static String exceptionClassOf(@Nullable Throwable t, Object @Nullable [] params) {
        var throwable = t;
        // A trailing Throwable argument is taken as the event's exception, as SLF4J does.
        if (throwable == null && params != null && params.length > 0 && params[params.length - 1] instanceof Throwable lastParam) {
            throwable = lastParam;
        }
        if (throwable == null) {
            return ABSENT;
        }
        var rootCause = ExceptionUtils.getRootCause(throwable);
        // Uses the throwable itself when getRootCause yields null.
        return (rootCause != null ? rootCause : throwable).getClass().getName();
    }

    private void warnMaxKeysReached() {
        if (!maxKeysWarned.compareAndSet(false, true)) {
            return;
        }
        var message = "Tracked log bucket limit of %d reached; events in new buckets are not rate-limited"
                .formatted(maxKeys) + " until idle buckets are evicted";
        // addWarn reports to logback's status system. The guarded log call keeps this warning out
        // of rate limiting.
        addWarn(message);
        logGuarded(() -> LoggerFactory.getLogger(RateLimitingTurboFilter.class).warn(message));
    }

    /**
     * evicted means the state was swept and must be replaced. A suppressed count of 0 means no
     * summary is emitted.
     */
    private record Occurrence(boolean loggedInFull, boolean evicted, long suppressed, long total) {
    }

    private record PendingCounts(long suppressed, long total) {
    }

    /**
     * Counters for one bucket. All mutation is synchronized on the instance, and evicted never
     * resets.
     */
    private static final class WindowState {

        private final Logger logger;
        private final Level level;
        private final String exceptionClass;
        private final String workflowId;
        private long windowStartMs;
        private long lastOccurrenceMs;
        private long suppressedSinceSummary;
        private long totalOccurrences;
        private boolean evicted;

        /**
         * total starts at 1 because the creating event is the first occurrence.
         */
        private WindowState(long firstSeenMs, Logger logger, Level level, String exceptionClass, String workflowId) {
            this.windowStartMs = firstSeenMs;
            this.lastOccurrenceMs = firstSeenMs;
            this.totalOccurrences = 1;
            this.logger = logger;
            this.level = level;
            this.exceptionClass = exceptionClass;
            this.workflowId = workflowId;
        }

        private synchronized Occurrence recordOccurrence(long now, long stalenessMs, long countThreshold, long intervalMs) {
            if (evicted) {
                return new Occurrence(true, true, 0, 0);
            }
            // After `stalenessMs` of quiet, the key starts fresh; any unflushed suppressed occurrences are returned for the caller to surface.
            if (now - lastOccurrenceMs >= stalenessMs) {
                var pendingSuppressed = suppressedSinceSummary;
                var pendingTotal = totalOccurrences;
                suppressedSinceSummary = 0;
                // The event that restarts a stale bucket counts toward the total but not as
                // suppressed.
                totalOccurrences++;
                windowStartMs = now;
                lastOccurrenceMs = now;
                return new Occurrence(true, false, pendingSuppressed, pendingTotal);
            }
            suppressedSinceSummary++;
            totalOccurrences++;
            lastOccurrenceMs = now;

            // Example: countThreshold 10 and intervalMs 0. The 10th suppressed repeat flushes 10
            // and resets the count. With intervalMs 60000, any repeat at least 60 s after the
            // window start also flushes.
            boolean flush = (countThreshold > 0 && suppressedSinceSummary >= countThreshold)
                    || (intervalMs > 0 && now - windowStartMs >= intervalMs);
            if (!flush) {
                return new Occurrence(false, false, 0, 0);
            }

            var flushedSuppressed = suppressedSinceSummary;
            var flushedTotal = totalOccurrences;
            suppressedSinceSummary = 0;
            windowStartMs = now;
            return new Occurrence(false, false, flushedSuppressed, flushedTotal);
        }

        /**
         * Returns counts only on the transition to evicted. null means the entry is kept.
         */
        private synchronized @Nullable PendingCounts evictIfIdle(long now, long stalenessMs) {
            if (evicted || now - lastOccurrenceMs < stalenessMs) {
                return null;
            }
            evicted = true;
            return new PendingCounts(suppressedSinceSummary, totalOccurrences);
        }
    }

    /** Whether rate limiting is active. Defaults to true; disable to pass all events through. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Minimum logback level to rate limit; events below it pass through. */
    public String getLevel() {
        return minLevel;
    }

    public void setLevel(String level) {
        this.minLevel = level;
    }

    /**
     * Occurrences suppressed before a summary is emitted. 0 disables the count trigger.
     */
    public long getCountThreshold() {
        return countThreshold;
    }

    public void setCountThreshold(long countThreshold) {
        this.countThreshold = countThreshold;
    }

    /**
     * Milliseconds between summary emissions; also the idle-cycle length after which a duplication
     * bucket is dropped. 0 disables the time trigger; idle eviction then falls back to
     * {@link #DEFAULT_INTERVAL_MS}.
     */
    public long getIntervalMs() {
        return intervalMs;
    }

    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /** The next throttled-sweep deadline in millis (monotonic clock), or {@code Long.MIN_VALUE} before the first sweep. */
    long nextSweepDueMs() {
        return nextSweepAtMs.get();
    }

    @Override
    public void start() {
        // Unknown names yield null here instead of a default, so falling back to WARN is explicit
        // and reported.
        var parsedMinLevel = Level.toLevel(minLevel, null);
        if (parsedMinLevel == null) {
            addWarn("level must be a logback level name but was \"%s\"; using the default of %s"
                    .formatted(minLevel, DEFAULT_LEVEL));
            minLevel = DEFAULT_LEVEL;
            parsedMinLevel = Level.WARN;
        }
        minLevelInt = parsedMinLevel.levelInt;

        // Negative values become 0, which disables that trigger.
        if (countThreshold < 0) {
            addWarn("countThreshold must be >= 0 but was %d; disabling the count trigger".formatted(countThreshold));
            countThreshold = 0;
        }
        if (intervalMs < 0) {
            addWarn("intervalMs must be >= 0 but was %d; disabling the time trigger".formatted(intervalMs));
            intervalMs = 0;
        }
        super.start();
    }
}
