/**
 * Marks the game screen; nothing calls a member of it.
 */
public interface RandomSource {
}
