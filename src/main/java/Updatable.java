/**
 * Marker interface in GameCanvas's header; it has no members.
 */
public interface Updatable {
}
