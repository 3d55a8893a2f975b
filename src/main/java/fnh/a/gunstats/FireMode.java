package fnh.a.gunstats;

/**
 * The endgame fire policy RoundStats.chooseMode picks: fire as usual, or hold and wait.
 * Not predictability.FireMode, the tick modes of TickCounter.
 */
enum FireMode {
    NORMAL, WAIT
}
