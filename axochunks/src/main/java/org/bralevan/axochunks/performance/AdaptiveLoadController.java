/*
 * Decides, on each call for one chunk task, whether to change its worker concurrency or to pause
 * or resume it. The decision uses a smoothed PerformanceSnapshot and the adaptive settings.
 * evaluate checks in this order: an auto-paused task that may resume, a critical condition that
 * pauses the task, concurrency above the current safe cap, a reason to cut, and a stability window
 * long enough to raise it. The safe cap comes from the configured limits, the processor count,
 * online players and heap use. Per-task timers live in a map, and each adjustment made while
 * adaptive control is on returns a message describing it.
 */
package org.bralevan.axochunks.performance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bralevan.axochunks.AxoChunksSettings;
import org.bralevan.axochunks.AxoChunksSettings.AdaptivePerformance;
import org.bralevan.axochunks.AxoChunksSettings.Generation;
import org.bralevan.axochunks.AxoChunksSettings.Players;
import org.bralevan.axochunks.generation.ChunkTask;
import org.bralevan.axochunks.generation.ChunkTaskStatus;

public final class AdaptiveLoadController {

    /**
     * Timing state keyed by normalizedName, so tasks with the same normalized name share one
     * entry. An entry is created the first time a task gets past the status filter in evaluate.
     */
    private final Map<String, ControlState> states = new HashMap<>();
    /**
     * Replaced by updateSettings; evaluate and effectiveMaximum read it on every call, so new
     * thresholds apply from the next evaluation.
     */
    private AxoChunksSettings settings;

    public AdaptiveLoadController(AxoChunksSettings settings) {
        this.settings = settings;
    }

    public void updateSettings(AxoChunksSettings settings) {
        this.settings = settings;
    }

    /**
     * Both timers are differences between nowMillis values, so successive calls should pass
     * readings from the same clock. The result is empty unless the task's concurrency or run state
     * changed.
     */
    public synchronized Optional<String> evaluate(ChunkTask task, PerformanceSnapshot snapshot, long nowMillis) {
        AdaptivePerformance adaptive = settings.adaptivePerformance();
        Generation generation = settings.generation();
        // With adaptive control off, concurrency is only kept inside the configured bounds: 20
        // with bounds 2..16 becomes 16, and no message is returned.
        if (!adaptive.enabled()) {
            int fixed = clamp(task.currentConcurrency(), generation.minimumConcurrency(), generation.maximumConcurrency());
            task.setCurrentConcurrency(fixed);
            return Optional.empty();
        }

        ChunkTaskStatus status = task.status();
        // Terminal, PAUSED and READY tasks are left untouched and get no state entry.
        if (status.isTerminal() || status == ChunkTaskStatus.PAUSED || status == ChunkTaskStatus.READY) {
            return Optional.empty();
        }

        // A new state starts its stable timer at creation, so a task that is stable from its first
        // evaluation can grow once secondsBeforeIncrease has passed since then.
        ControlState state = states.computeIfAbsent(task.normalizedName(), ignored -> new ControlState(nowMillis));
        int minimum = generation.minimumConcurrency();
        int maxAllowed = effectiveMaximum(snapshot);
        int current = task.currentConcurrency();

        // An auto-paused task is only checked for recovery; the critical, cap and reduction rules
        // are skipped until it runs again.
        if (status == ChunkTaskStatus.AUTO_PAUSED) {
            return evaluateResume(task, snapshot, nowMillis, adaptive, state, minimum);
        }

        Optional<String> criticalReason = criticalReason(snapshot, adaptive);
        if (criticalReason.isPresent()) {
            // Pausing restarts both timers, so a later resume needs a fresh, unbroken recovery
            // window.
            task.markAutoPaused(nowMillis);
            state.reset(nowMillis);
            return Optional.of("Generacion pausada temporalmente: " + criticalReason.get() + ".");
        }

        // The cap can fall between calls, for example when players join or memory rises, so
        // concurrency drops straight to it before any gradual rule applies.
        if (current > maxAllowed) {
            task.setCurrentConcurrency(maxAllowed);
            state.reset(nowMillis);
            return Optional.of("Concurrencia reducida de " + current + " a " + maxAllowed + ": limite seguro actual.");
        }

        Optional<String> reductionReason = reductionReason(snapshot, adaptive);
        if (reductionReason.isPresent()) {
            // The cut is the smaller of halving and subtracting three, and never goes below
            // minimum. Current 10 gives max(5, 7) = 7, current 4 gives max(2, 1) = 2, and with
            // minimum 3 a current of 4 gives 3.
            int next = Math.max(minimum, Math.max(current / 2, current - 3));
            if (next < current) {
                task.setCurrentConcurrency(next);
                state.reset(nowMillis);
                return Optional.of("Concurrencia reducida de " + current + " a " + next + ": " + reductionReason.get() + ".");
            }
            // At the minimum nothing changes, but the stable timer is cleared, so growth needs a
            // new stable window once the pressure ends.
            state.stableSinceMillis = 0L;
            return Optional.empty();
        }

        if (isStable(snapshot, adaptive)) {
            // Zero means no stable period is running; the first stable reading starts one.
            if (state.stableSinceMillis == 0L) {
                state.stableSinceMillis = nowMillis;
            }
            long stableMillis = nowMillis - state.stableSinceMillis;
            long requiredMillis = adaptive.stability().secondsBeforeIncrease() * 1000L;
            // With secondsBeforeIncrease 30, growth happens once stableMillis reaches 30000. reset
            // then restarts the timer, so each further step waits another full window.
            if (stableMillis >= requiredMillis && current < maxAllowed) {
                int increase = increaseStep(snapshot, adaptive);
                // The step of 1 or 2 is capped at maxAllowed: current 7, step 2 and cap 8 give 8.
                int next = Math.min(maxAllowed, current + increase);
                task.setCurrentConcurrency(next);
                state.reset(nowMillis);
                return Optional.of("Concurrencia aumentada de " + current + " a " + next + ": " + increaseReason(snapshot) + ".");
            }
        } else {
            // A reading that is neither stable nor bad enough to reduce still restarts the
            // stability window, so concurrency stays put.
            state.stableSinceMillis = 0L;
        }
        return Optional.empty();
    }

    /**
     * Resumes only after recovery holds without a break for secondsBeforeResume. The task restarts
     * at minimum concurrency and then grows back only through the normal stability steps.
     */
    private Optional<String> evaluateResume(ChunkTask task,
                                            PerformanceSnapshot snapshot,
                                            long nowMillis,
                                            AdaptivePerformance adaptive,
                                            ControlState state,
                                            int minimum) {
        if (isRecovered(snapshot, adaptive)) {
            if (state.resumeSinceMillis == 0L) {
                state.resumeSinceMillis = nowMillis;
            }
            long requiredMillis = adaptive.stability().secondsBeforeResume() * 1000L;
            if (nowMillis - state.resumeSinceMillis >= requiredMillis) {
                task.setCurrentConcurrency(minimum);
                task.markRunning(nowMillis);
                state.reset(nowMillis);
                return Optional.of("Servidor recuperado. Continuando generacion con concurrencia " + minimum + ".");
            }
            return Optional.empty();
        }
        // One unrecovered reading clears the recovery timer.
        state.resumeSinceMillis = 0L;
        return Optional.empty();
    }

    /**
     * Caps concurrency in turn by the configured maximum, processors times a load-based
     * multiplier, a percentage cut while players are online, and heap pressure, then clamps to the
     * configured bounds. Example: maximum 32, 8 processors and multiplier 4 give 32; with players
     * online and reductionPercent 25 that becomes floor(32 × 0.75) = 24.
     */
    private int effectiveMaximum(PerformanceSnapshot snapshot) {
        Generation generation = settings.generation();
        int max = generation.maximumConcurrency();
        // The processor limit is floored at the configured minimum, so a low processor count
        // cannot push the cap below it.
        int processorLimit = Math.max(generation.minimumConcurrency(), snapshot.processors() * processorMultiplier(snapshot));
        max = Math.min(max, processorLimit);

        Players players = settings.adaptivePerformance().players();
        if (players.reduceWhenPlayersOnline() && snapshot.playersOnline() > 0) {
            int reduced = (int) Math.floor(max * ((100.0 - players.reductionPercent()) / 100.0));
            max = Math.max(generation.minimumConcurrency(), reduced);
        }
        max = applyMemoryPressureLimit(max, snapshot, settings.adaptivePerformance(), generation);
        // The final clamp keeps the cap within the configured minimum and maximum whatever the
        // earlier steps produced.
        return clamp(max, generation.minimumConcurrency(), generation.maximumConcurrency());
    }

    /**
     * Tightens the cap in bands, checked from the highest threshold down. At or above
     * pauseAtPercent it allows only the minimum. From resumeBelowPercent upward it allows up to
     * the processor count. Within ten points below resumeBelowPercent it allows twice the
     * processor count, and below that the cap is unchanged. Example: resumeBelowPercent 80, memory
     * 75, 4 processors and cap 16 give min(16, 8) = 8.
     */
    private int applyMemoryPressureLimit(int max,
                                         PerformanceSnapshot snapshot,
                                         AdaptivePerformance adaptive,
                                         Generation generation) {
        int minimum = generation.minimumConcurrency();
        int processors = Math.max(1, snapshot.processors());
        int memory = snapshot.memoryPercent();
        int softLimit = Math.max(1, adaptive.memory().resumeBelowPercent() - 10);
        if (memory >= adaptive.memory().pauseAtPercent()) {
            return minimum;
        }
        if (memory >= adaptive.memory().reduceAtPercent()) {
            return Math.max(minimum, Math.min(max, processors));
        }
        if (memory >= adaptive.memory().resumeBelowPercent()) {
            return Math.max(minimum, Math.min(max, processors));
        }
        if (memory >= softLimit) {
            return Math.max(minimum, Math.min(max, processors * 2));
        }
        return max;
    }

    /**
     * Picks 6 when the server is idle: no players, mspt at most 60% of target, memory headroom, no
     * errors and no request waiting 5 s. Picks 4 when mspt is on target, memory is below
     * reduceAtPercent and there are no errors, and 2 otherwise. Example: with a target of 50, the
     * top tier needs mspt of 30 or less.
     */
    private int processorMultiplier(PerformanceSnapshot snapshot) {
        AdaptivePerformance adaptive = settings.adaptivePerformance();
        if (snapshot.playersOnline() == 0
            && snapshot.mspt() <= adaptive.mspt().target() * 0.60D
            && hasAggressiveMemoryHeadroom(snapshot, adaptive)
            && snapshot.recentErrors() == 0
            && snapshot.oldestRequestWaitMillis() < 5_000L) {
            return 6;
        }
        if (snapshot.mspt() <= adaptive.mspt().target()
            && snapshot.memoryPercent() < adaptive.memory().reduceAtPercent()
            && snapshot.recentErrors() == 0) {
            return 4;
        }
        return 2;
    }

    /**
     * The first matching condition wins, so the message names one cause even when several apply. A
     * request waiting 45 s or more counts as critical on its own.
     */
    private Optional<String> criticalReason(PerformanceSnapshot snapshot, AdaptivePerformance adaptive) {
        if (snapshot.mspt() >= adaptive.mspt().pauseAt()) {
            return Optional.of("MSPT elevado (" + format(snapshot.mspt()) + ")");
        }
        if (snapshot.tps() <= adaptive.tps().pauseBelow()) {
            return Optional.of("TPS bajo (" + format(snapshot.tps()) + ")");
        }
        if (snapshot.memoryPercent() >= adaptive.memory().pauseAtPercent()) {
            return Optional.of("memoria al " + memoryDetails(snapshot));
        }
        if (snapshot.oldestRequestWaitMillis() >= 45_000L) {
            return Optional.of("solicitudes esperando demasiado");
        }
        return Optional.empty();
    }

    /**
     * Milder thresholds than criticalReason, checked in order with the first match winning. A slow
     * chunk average of 2.5 s or more counts only while requests are pending.
     */
    private Optional<String> reductionReason(PerformanceSnapshot snapshot, AdaptivePerformance adaptive) {
        if (snapshot.mspt() >= adaptive.mspt().reduceAt()) {
            return Optional.of("MSPT elevado");
        }
        if (snapshot.tps() <= adaptive.tps().reduceBelow()) {
            return Optional.of("TPS bajo");
        }
        if (snapshot.memoryPercent() >= adaptive.memory().reduceAtPercent()) {
            return Optional.of("memoria alta (" + memoryDetails(snapshot) + ")");
        }
        if (snapshot.recentErrors() > 0) {
            return Optional.of("errores recientes de generacion");
        }
        if (snapshot.oldestRequestWaitMillis() >= 15_000L) {
            return Optional.of("solicitudes pendientes lentas");
        }
        if (snapshot.averageChunkMillis() >= 2_500D && snapshot.pendingRequests() > 0) {
            return Optional.of("chunks tardando demasiado");
        }
        return Optional.empty();
    }

    /**
     * Stable needs mspt on target, TPS at the resume level, memory at or below resumeBelowPercent,
     * no errors, an oldest wait under 8 s and an average chunk time under 1.25 s. Readings between
     * these and the reduction thresholds therefore neither grow nor shrink concurrency.
     */
    private boolean isStable(PerformanceSnapshot snapshot, AdaptivePerformance adaptive) {
        return snapshot.mspt() <= adaptive.mspt().target()
            && snapshot.tps() >= adaptive.tps().resumeAbove()
            && snapshot.memoryPercent() <= adaptive.memory().resumeBelowPercent()
            && snapshot.recentErrors() == 0
            && snapshot.oldestRequestWaitMillis() < 8_000L
            && (snapshot.averageChunkMillis() <= 0D || snapshot.averageChunkMillis() < 1_250D);
    }

    /**
     * Doubles the growth step under nearly the same idle conditions as the top processor
     * multiplier, except that chunk time under 1.25 s replaces the error check.
     */
    private int increaseStep(PerformanceSnapshot snapshot, AdaptivePerformance adaptive) {
        if (snapshot.playersOnline() == 0
            && snapshot.mspt() <= adaptive.mspt().target() * 0.60D
            && hasAggressiveMemoryHeadroom(snapshot, adaptive)
            && snapshot.averageChunkMillis() < 1_250D
            && snapshot.oldestRequestWaitMillis() < 5_000L) {
            return 2;
        }
        return 1;
    }

    private String increaseReason(PerformanceSnapshot snapshot) {
        return snapshot.playersOnline() == 0 ? "servidor estable y sin jugadores" : "servidor estable";
    }

    /**
     * Recovery ignores errors and chunk time and allows waits up to 10 s. It compares mspt with
     * the resumeBelow threshold rather than the target.
     */
    private boolean isRecovered(PerformanceSnapshot snapshot, AdaptivePerformance adaptive) {
        return snapshot.mspt() <= adaptive.mspt().resumeBelow()
            && snapshot.tps() >= adaptive.tps().resumeAbove()
            && snapshot.memoryPercent() <= adaptive.memory().resumeBelowPercent()
            && snapshot.oldestRequestWaitMillis() < 10_000L;
    }

    /**
     * Headroom means memory at least ten points under resumeBelowPercent, with the limit floored
     * at 1: resumeBelowPercent 80 gives a limit of 70.
     */
    private boolean hasAggressiveMemoryHeadroom(PerformanceSnapshot snapshot, AdaptivePerformance adaptive) {
        return snapshot.memoryPercent() <= Math.max(1, adaptive.memory().resumeBelowPercent() - 10);
    }

    /**
     * Puts the smoothed memory figure next to the raw used and committed heap percentages in the
     * message.
     */
    private String memoryDetails(PerformanceSnapshot snapshot) {
        return snapshot.memoryPercent() + "%, heap usado " + snapshot.heapUsedPercent()
            + "%, reservado " + snapshot.heapCommittedPercent() + "%";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String format(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the server locale, so 52.347
        // prints as 52.35.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Per-task timers, where 0 in either field means that timer is not running. reset restarts the
     * stable window at now and stops the recovery timer; evaluate calls it after every pause,
     * resume and concurrency change.
     */
    private static final class ControlState {
        private long stableSinceMillis;
        private long resumeSinceMillis;

        private ControlState(long nowMillis) {
            this.stableSinceMillis = nowMillis;
        }

        private void reset(long nowMillis) {
            this.stableSinceMillis = nowMillis;
            this.resumeSinceMillis = 0L;
        }
    }
}
