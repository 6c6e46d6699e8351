/*
 * Keeps a persistent level and XP progression that Compose can observe, shared through one
 * process-wide instance. The three int states are loaded from SharedPreferences at construction.
 * addXp carries surplus XP across the thresholds from calculateXpForLevel, writes all three values
 * back, and then emits an XpGainEvent. syncFromServer overwrites the local state with the server's
 * values when the server total is not lower. Both write paths are synchronized on the instance, so
 * their read-modify-write steps do not interleave.
 */
package de.melsatro.sentinel.gamification

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import de.melsatro.sentinel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class CortexGamificationStore private constructor(context: Context) {

    companion object {
        const val PREF_NAME = "sentinel_gamification_prefs"
        
        const val KEY_CURRENT_LEVEL = "cortex_level"
        const val KEY_CURRENT_XP = "cortex_xp"
        const val KEY_TOTAL_XP = "cortex_total_xp"
        
        const val PAYLOAD_KEY_LEVEL = "cortex_level"
        const val PAYLOAD_KEY_XP = "cortex_xp"
        const val PAYLOAD_KEY_TOTAL_XP = "cortex_total_xp"

        // XP rewards granted per action
        const val XP_REWARD_SINKHOLE_BLOCK = 2
        const val XP_REWARD_TELEMETRY_SYNC = 25
        const val XP_REWARD_BARISTA_IMPULSE = 5

        /**
         * Set once under the companion's lock; only the first caller's context is used to build
         * the store.
         */
        @Volatile
        private var sInstance: CortexGamificationStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): CortexGamificationStore {
            if (sInstance == null) {
                sInstance = CortexGamificationStore(context)
            }
            return sInstance!!
        }
    }

    /**
     * Only the application context is kept, so the singleton does not hold on to the Activity or
     * Service that created it.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Main.immediate emits in place when addXp is already on the main thread and dispatches to it
     * otherwise.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Stored values below the floor are read as the floor: a level of 0 or less becomes 1, and
     * negative XP becomes 0.
     */
    private val _levelState = mutableIntStateOf(prefs.getInt(KEY_CURRENT_LEVEL, 1).coerceAtLeast(1))
    val levelState: State<Int> = _levelState

    private val _xpState = mutableIntStateOf(prefs.getInt(KEY_CURRENT_XP, 0).coerceAtLeast(0))
    val xpState: State<Int> = _xpState

    private val _totalXpState = mutableIntStateOf(prefs.getInt(KEY_TOTAL_XP, 0).coerceAtLeast(0))
    val totalXpState: State<Int> = _totalXpState

    /**
     * No replay, so collectors only see events emitted after they subscribe; the 16 extra slots
     * let emit return without waiting on slow collectors.
     */
    private val _xpEventFlow = MutableSharedFlow<XpGainEvent>(extraBufferCapacity = 16)
    val xpEventFlow: SharedFlow<XpGainEvent> = _xpEventFlow.asSharedFlow()

    data class XpGainEvent(val amount: Int, val reason: String, val timestamp: Long = System.currentTimeMillis())

    val currentLevel: Int
        get() = _levelState.intValue

    val currentXp: Int
        get() = _xpState.intValue

    val totalXp: Int
        get() = _totalXpState.intValue

    val xpForNextLevel: Int
        get() = calculateXpForLevel(currentLevel)

    val progressRatio: Float
        get() {
            val required = xpForNextLevel
            // The denominator is at least 100, so the division is safe. For example, level 2 with
            // 70 XP gives 70 / 175 = 0.4.
            return (currentXp.toFloat() / required.toFloat()).coerceIn(0f, 1f)
        }

    /**
     * Escalating leveling curve for RPG progression.
     * Level 1 to 2: 100 XP
     * Level 2 to 3: 175 XP
     * Level 3 to 4: 280 XP
     */
    fun calculateXpForLevel(level: Int): Int {
        // The curve is quadratic in n = level - 1. For level 4, n = 3, which gives 100 + 180 + 135
        // = 415. A level of 0 or less is treated as level 1.
        val n = level.coerceAtLeast(1) - 1
        return 100 + (n * 60) + (15 * (n * n))
    }

    /**
     * Maximum number of visible cortex nodes for the given level (at least 1).
     */
    fun getMaxVisibleNodes(level: Int): Int {
        return level.coerceAtLeast(1)
    }

    /**
     * Localized evolution stage name for the given level.
     */
    fun getEvolutionStageName(context: Context, level: Int): String {
        return when {
            level >= 50 -> context.getString(R.string.gamification_stage_6)
            level >= 35 -> context.getString(R.string.gamification_stage_5)
            level >= 20 -> context.getString(R.string.gamification_stage_4)
            level >= 10 -> context.getString(R.string.gamification_stage_3)
            level >= 5 -> context.getString(R.string.gamification_stage_2)
            else -> context.getString(R.string.gamification_stage_1)
        }
    }

    @Synchronized
    fun addXp(amount: Int, reason: String): Boolean {
        // Zero or negative grants change nothing, persist nothing and emit no event.
        if (amount <= 0) return false

        var currentLevelVal = _levelState.intValue
        var currentXpVal = _xpState.intValue + amount
        val currentTotalXp = _totalXpState.intValue + amount
        var didLevelUp = false

        var requiredXp = calculateXpForLevel(currentLevelVal)
        // The loop allows several level-ups from one grant. For example, level 1 with 90 XP gains
        // 200: 290 - 100 leaves 190 at level 2, then 190 - 175 leaves 15 at level 3, and 15 < 280
        // stops the loop.
        while (currentXpVal >= requiredXp) {
            currentXpVal -= requiredXp
            currentLevelVal++
            didLevelUp = true
            requiredXp = calculateXpForLevel(currentLevelVal)
        }

        _levelState.intValue = currentLevelVal
        _xpState.intValue = currentXpVal
        _totalXpState.intValue = currentTotalXp

        // apply() commits to memory at once and writes to disk asynchronously.
        prefs.edit().apply {
            putInt(KEY_CURRENT_LEVEL, currentLevelVal)
            putInt(KEY_CURRENT_XP, currentXpVal)
            putInt(KEY_TOTAL_XP, currentTotalXp)
            apply()
        }

        // The event carries the raw grant amount, not the remaining XP or the level.
        scope.launch {
            _xpEventFlow.emit(XpGainEvent(amount, reason))
        }

        return didLevelUp
    }

    /**
     * Synchronizes server-side progression parameters into the store.
     * The server state is applied only if its cumulative XP is not below the local one.
     */
    @Synchronized
    fun syncFromServer(serverLevel: Int, serverXp: Int, serverTotalXp: Int) {
        // A non-positive server level drops the whole sync, including the XP values.
        if (serverLevel <= 0) return

        // Server wins if its cumulative total experience is at least as high
        if (serverTotalXp >= _totalXpState.intValue) {
            _levelState.intValue = serverLevel
            _xpState.intValue = serverXp
            _totalXpState.intValue = serverTotalXp

            prefs.edit().apply {
                putInt(KEY_CURRENT_LEVEL, serverLevel)
                putInt(KEY_CURRENT_XP, serverXp)
                putInt(KEY_TOTAL_XP, serverTotalXp)
                apply()
            }
        }
    }
}
