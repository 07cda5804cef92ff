/**
 * Type of GameCanvas's attackEffect and hitEffect fields, which nothing uses.
 */
public class Effect {
}
