/**
 * Callback that receives an AnimationTrack through its single onEvent method.
 */
interface Listener {
    void onEvent(AnimationTrack track);
}
